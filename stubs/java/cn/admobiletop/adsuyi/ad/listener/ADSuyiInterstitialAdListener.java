// Stand-in for the ADSuyi ad SDK: interstitial ad callbacks (the stand-in only ever calls onAdFailed).
package cn.admobiletop.adsuyi.ad.listener;

import cn.admobiletop.adsuyi.ad.data.ADSuyiInterstitialAdInfo;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;

public interface ADSuyiInterstitialAdListener {
    void onAdReceive(ADSuyiInterstitialAdInfo info);

    void onAdReady(ADSuyiInterstitialAdInfo info);

    void onAdExpose(ADSuyiInterstitialAdInfo info);

    void onAdClick(ADSuyiInterstitialAdInfo info);

    void onAdClose(ADSuyiInterstitialAdInfo info);

    void onAdFailed(ADSuyiError error);
}
