// Stand-in for the intro-guide view library's helpers (not served): dp to pixels on the device's density.
package com.seldetor.intro.view.utils;

import android.content.res.Resources;

public class Utils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
