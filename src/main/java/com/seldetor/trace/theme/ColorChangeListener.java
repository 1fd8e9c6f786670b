/*
 * Callback interface that is handed a color as an int when that color changes.
 */
package com.seldetor.trace.theme;

public interface ColorChangeListener {
    void onColorChanged(int color);
}
