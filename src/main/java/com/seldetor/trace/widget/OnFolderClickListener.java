/*
 * A callback for a tap on a folder entry, given the view and its position.
 */
package com.seldetor.trace.widget;

import android.view.View;

public interface OnFolderClickListener {
    void onFolderClick(View view, int position);
}
