// Stand-in for the ADSuyi ad SDK: splash ad callbacks (the stand-in only ever calls onAdFailed).
package cn.admobiletop.adsuyi.ad.listener;

import cn.admobiletop.adsuyi.ad.data.ADSuyiAdInfo;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;

public interface ADSuyiSplashAdListener {
    void onAdReceive(ADSuyiAdInfo info);

    void onAdExpose(ADSuyiAdInfo info);

    void onAdClick(ADSuyiAdInfo info);

    void onAdSkip(ADSuyiAdInfo info);

    void onAdClose(ADSuyiAdInfo info);

    void onADTick(long millisUntilFinished);

    void onAdFailed(ADSuyiError error);
}
