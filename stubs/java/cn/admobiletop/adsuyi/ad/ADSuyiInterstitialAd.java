// Stand-in for the ADSuyi ad SDK's interstitial ad: loads no ad, and reports that through onAdFailed on the main thread.
package cn.admobiletop.adsuyi.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiInterstitialAdListener;

public class ADSuyiInterstitialAd {
    private ADSuyiInterstitialAdListener listener;

    public ADSuyiInterstitialAd(Activity activity) {
    }

    public void setListener(ADSuyiInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String posId) {
        final ADSuyiInterstitialAdListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> target.onAdFailed(new ADSuyiError(-1, "no ad SDK present")));
    }

    public void release() {
        listener = null;
    }
}
