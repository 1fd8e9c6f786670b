package com.seldetor.trace.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.ixvomex.trace_wechat.R;

/**
 * Theme colours offered by the colour picker: a row of primary colours, and for each of them a
 * row of shades from light to dark with the colour itself in the middle.
 */
public class ColorPalette {
    private static final int[] PRIMARY_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFFF9800, 0xFFFF5722, 0xFF795548,
            0xFF9E9E9E, 0xFF607D8B
    };
    private static final int SHADES = 4;

    /**
     * The app's own colour_primary comes first, so the default theme is found in the palette.
     */
    public static int[] getPrimaryColors(Context context) {
        int appColor = ContextCompat.getColor(context, R.color.color_primary);
        int[] colors = new int[PRIMARY_COLORS.length + 1];
        int count = 0;
        colors[count++] = appColor;
        for (int color : PRIMARY_COLORS) {
            if (color != appColor) {
                colors[count++] = color;
            }
        }
        int[] result = new int[count];
        System.arraycopy(colors, 0, result, 0, count);
        return result;
    }

    public static int[] getShadeColors(Context context, int color) {
        int[] shades = new int[2 * SHADES + 1];
        for (int i = 0; i < shades.length; i++) {
            int step = i - SHADES;
            shades[i] = step < 0 ? ColorUtils.blendARGB(color, Color.WHITE, -step * 0.18f)
                    : ColorUtils.blendARGB(color, Color.BLACK, step * 0.15f);
        }
        return shades;
    }
}
