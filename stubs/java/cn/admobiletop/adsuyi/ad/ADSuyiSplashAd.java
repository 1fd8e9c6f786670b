// Stand-in for the ADSuyi ad SDK's splash ad: loads no ad, and reports that through onAdFailed on the main thread.
package cn.admobiletop.adsuyi.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiSplashAdListener;

public class ADSuyiSplashAd {
    private ADSuyiSplashAdListener listener;

    public ADSuyiSplashAd(Activity activity, ViewGroup container) {
    }

    public void setLocalExtraParams(ADSuyiExtraParams params) {
    }

    public void setImmersive(boolean immersive) {
    }

    public void setListener(ADSuyiSplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String posId) {
        final ADSuyiSplashAdListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> target.onAdFailed(new ADSuyiError(-1, "no ad SDK present")));
    }
}
