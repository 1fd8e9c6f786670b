// Stand-in for the ADSuyi ad SDK's display helpers: dp to pixels on the device's density.
package cn.admobiletop.adsuyi.util;

import android.content.res.Resources;

public class ADSuyiDisplayUtil {
    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
