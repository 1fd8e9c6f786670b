/*
 * Loads a batch of native ads through the ADSuyi SDK and splices them into a BlockAdapter at
 * evenly spaced positions. loadAd stores the adapter, builds a screen-width request and registers
 * this object as the listener. onAdReceive keeps the returned list and calls fillNativeAds, which
 * inserts one MixNativeADBlock per slot; the close and render-failure callbacks remove that ad
 * from the adapter again. Those callbacks use the adapter stored by loadAd, so loadAd must be the
 * first call on an instance.
 */
package com.seldetor.trace.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import cn.admobiletop.adsuyi.ad.ADSuyiNativeAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdNativeStyle;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdSize;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiNativeAdListener;
import cn.admobiletop.adsuyi.util.ADSuyiDisplayUtil;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.model.MixNativeADBlock;
import com.seldetor.trace.utils.Tools;

import java.util.List;

public class MixNativeAdLoader implements ADSuyiNativeAdListener {

    private final String adPosId;
    private final int expectCount;
    private final int startPos;
    private final int interval;

    private BlockAdapter listAdapter;
    /**
     * Ads from the latest onAdReceive; while null, fillNativeAds does nothing.
     */
    private List<ADSuyiNativeAdInfo> adInfos;

    public MixNativeAdLoader(final String adPosId, final int expectCount, final int startPos, final int interval) {
        this.adPosId = adPosId;
        this.expectCount = expectCount;
        this.startPos = startPos;
        this.interval = interval;
    }

    /**
     * Uses 10dp padding in two of the four style slots and zero in the other two.
     */
    private ADSuyiAdNativeStyle createNativeStyle() {
        int padding = ADSuyiDisplayUtil.dp2px(10);
        return new ADSuyiAdNativeStyle(0, padding, 0, padding);
    }

    private void logInfo(String msg, final ADSuyiNativeAdInfo info) {
        final String itemMsg = msg + ", " + info;
        LogUtils.d("#mix-native-ad", itemMsg);
    }

    /**
     * Skipped when no ads arrived or when the adapter already records mixed-ad positions, so a
     * second fill on the same adapter adds nothing.
     */
    public void fillNativeAds() {
        if(adInfos == null || adInfos.size() == 0) {
            return;
        }
        if(listAdapter.mixAdPositions.size() > 0) {
            return;
        }
        final int count = adInfos.size();
        try {
            // With no block list the size stays 0, every slot fails the bounds check, and nothing
            // is inserted.
            int listSize = 0;
            if (listAdapter.getBlocks() != null) {
                listSize = listAdapter.getBlocks().getBlockCount();
            }
            // Insert an ad every "interval" blocks from startPos, cycling through the received ads
            for (int i = 0; i < expectCount; i++) {
                // With start 6, interval 12, expectCount 10 and 40 blocks, slots 6, 18 and 30 are
                // filled and 42 onward are skipped. If 2 ads arrived, i % count places ads 0, 1,
                // 0.
                int pos = startPos + i * interval;
                if (pos < listSize) {
                    final ADSuyiNativeAdInfo info = adInfos.get(i % count);
                    if (info != null && pos >= 0 && pos < listSize) {
                        listAdapter.addBlock(pos, MixNativeADBlock.build(info));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAd(Context context, BlockAdapter adapter) {
        // A context that is not an Activity gives the SDK a null Activity.
        final Activity activity = context instanceof Activity ? (Activity) context : null;
        this.listAdapter = adapter;
        final ADSuyiNativeAd nativeAd = new ADSuyiNativeAd(activity);
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int margin = Tools.dp2px(context, 10f);
        // Ad width is the screen width minus 10dp on each side; for example, 1080px at 3x density
        // gives 1080 - 60 = 1020. Height 0 is passed.
        final int width = dm.widthPixels - margin * 2;
        final ADSuyiExtraParams extraParams = new ADSuyiExtraParams.Builder()
                .adSize(new ADSuyiAdSize(width, 0))
                .nativeAdPlayWithMute(true)
                .nativeStyle(createNativeStyle())
                .build();
        nativeAd.setLocalExtraParams(extraParams);
        nativeAd.setListener(this);
        nativeAd.loadAd(adPosId, expectCount);
    }

    @Override
    public void onAdClick(ADSuyiNativeAdInfo nativeAdInfo) {
        logInfo("onAdClick", nativeAdInfo);
        Analytics.getInstance().onEventWithParam("native_ad_click", nativeAdInfo.getPlatform());
    }

    @Override
    public void onAdClose(ADSuyiNativeAdInfo nativeAdInfo) {
        logInfo("onAdClose", nativeAdInfo);
        // Removes the closed ad's block from the list.
        listAdapter.removeAd(nativeAdInfo);
    }

    @Override
    public void onAdExpose(ADSuyiNativeAdInfo nativeAdInfo) {
        logInfo("onAdExpose", nativeAdInfo);
        Analytics.getInstance().onEventWithParam("native_ad_expose", nativeAdInfo.getPlatform());
    }

    @Override
    public void onAdFailed(ADSuyiError adSuyiError) {
        LogUtils.d("#mix-native-ad", "onAdFailed, code : " + adSuyiError.getCode() + "  error: " + adSuyiError.getError());
        Analytics.getInstance().onEventWithParam("native_ad_error", "item-" + adSuyiError.getCode() + "-" + adSuyiError.getError());
    }

    @Override
    public void onAdReceive(List<ADSuyiNativeAdInfo> list) {
        // An empty or missing batch keeps any earlier list and inserts nothing.
        if(list == null || list.size() <= 0) {
            return;
        }
        adInfos = list;
        LogUtils.d("#mix-native-ad", "onAdReceive, ad-pos-id = " + adPosId + ", expect-count = " + expectCount + ", count = " + list.size());
        fillNativeAds();
    }

    @Override
    public void onRenderFailed(ADSuyiNativeAdInfo nativeAdInfo, ADSuyiError adSuyiError) {
        // An ad that fails to render is removed, so its block does not stay in the list.
        listAdapter.removeAd(nativeAdInfo);
    }
}
