/*
 * Callback for the item at a position changing its checked state.
 */
package com.seldetor.trace.widget.recyclerview;

public interface ItemCheckListener {
    void onItemChecked(int position, boolean checked);
}
