package com.seldetor.trace.theme;

import android.graphics.Color;

public class ColorHelper {

    /**
     * The status bar shade of a theme colour: the same hue, a fifth darker.
     */
    public static int toStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
