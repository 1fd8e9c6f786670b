// Stand-in for the ADSuyi ad SDK: native ad callbacks (the stand-in only ever calls onAdFailed).
package cn.admobiletop.adsuyi.ad.listener;

import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;

import java.util.List;

public interface ADSuyiNativeAdListener {
    void onAdReceive(List<ADSuyiNativeAdInfo> list);

    void onAdExpose(ADSuyiNativeAdInfo info);

    void onAdClick(ADSuyiNativeAdInfo info);

    void onAdClose(ADSuyiNativeAdInfo info);

    void onRenderFailed(ADSuyiNativeAdInfo info, ADSuyiError error);

    void onAdFailed(ADSuyiError error);
}
