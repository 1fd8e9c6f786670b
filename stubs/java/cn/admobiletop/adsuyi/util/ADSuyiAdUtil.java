// Stand-in for the ADSuyi ad SDK's helpers: no interstitial ad ever loads, so there is nothing to show.
package cn.admobiletop.adsuyi.util;

import android.app.Activity;

import cn.admobiletop.adsuyi.ad.data.ADSuyiInterstitialAdInfo;

public class ADSuyiAdUtil {
    public static void showInterstitialAdConvenient(Activity activity, ADSuyiInterstitialAdInfo info) {
    }
}
