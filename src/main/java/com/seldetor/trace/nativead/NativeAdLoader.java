/*
 * Loads native ads from the ad SDK, places them as blocks in a BlockAdapter, and then fills in and
 * wires up each ad row when it is bound. loadAds stores the host and the position name, then
 * either starts a single load of expectCount ads or, once a NativeUnifiedAD exists, inserts right
 * away. onADLoaded keeps the returned list and calls insertAds with the stored host.
 * bindAdToHolder reads the NativeADBlock from the row's tag to set text, images, listeners,
 * buttons and video; destroyAds clears the list, so later inserts do nothing.
 */
package com.seldetor.trace.nativead;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.model.Extra;
import com.seldetor.trace.model.NativeADBlock;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader implements NativeADUnifiedListener {

    private final String adPosId;
    /**
     * Number of ads requested, and also the number of slots insertAds tries to fill.
     */
    private final int expectCount;
    /**
     * First block index that gets an ad; step below is the gap between ad blocks.
     */
    private final int offset;
    private final int step;

    /**
     * Created only on the first loadAds call; later calls reuse the ads already loaded.
     */
    private NativeUnifiedAD nativeAD;
    private List<NativeUnifiedADData> ads;
    /**
     * Saved by loadAds so that onADLoaded can insert into the right host when the result arrives.
     */
    private BlockAdapter host;
    private String adPosition;

    public NativeAdLoader(final String adPosId, int expectCount, int offset, int step) {
        this.adPosId = adPosId;
        this.expectCount = expectCount;
        this.offset = offset;
        this.step = step;
    }

    private void logAd(String tips, NativeUnifiedADData data) {
        String info = String.format("ad: [title:%s, desc:%s, pattern-type: %s, image-url:%s]",
                data.getTitle(), data.getDesc(), data.getAdPatternType(), data.getImgUrl());
        LogUtils.d("#native-ad", tips + ", " + info);
    }

    private void bindContent(final NativeUnifiedADData adInfo, BlockAdapter.NativeAdHolder holder) {
        holder.titleView.setText(adInfo.getTitle());
        holder.descView.setText(adInfo.getDesc());

        // Pattern types 1 and 2 fill both the logo and the poster, type 4 puts the main image into
        // the logo view, and any other type gets text only.
        switch (adInfo.getAdPatternType()) {
            case 1:
            case 2: {
                Glide.with(AppState.getApp()).load(adInfo.getIconUrl())
                        .dontAnimate().dontTransform().into(holder.logoView);
                Glide.with(AppState.getApp()).load(adInfo.getImgUrl())
                        .dontAnimate().dontTransform().centerCrop().into(holder.posterView);
                break;
            }
            case 4: {
                Glide.with(AppState.getApp()).load(adInfo.getImgUrl())
                        .dontAnimate().dontTransform().into(holder.logoView);
                break;
            }
        }
    }

    private void registerListener(final BlockAdapter.NativeAdHolder holder, final NativeUnifiedADData data) {
        LogUtils.d("#native-ad", "设置监听, " + data.getTitle());
        // Each event goes to the debug log and to Analytics, with the pattern type and title as
        // the event parameter.
        data.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                logAd("广告曝光", data);
                Analytics.getInstance().onEventWithParam("native_ad_expose",
                        data.getAdPatternType() + "-" + data.getTitle());
            }

            @Override
            public void onADClicked() {
                logAd("广告点击", data);
                Analytics.getInstance().onEventWithParam("native_ad_click",
                        data.getAdPatternType() + "-" + data.getTitle());
            }

            @Override
            public void onADError(AdError error) {
                LogUtils.d("#native-ad", "错误回调 error code :" + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
                Analytics.getInstance().onEventWithParam("native_ad_error",
                        "item-" + data.getAdPatternType() + "-" + data.getTitle() + "-" + error.getErrorCode());
            }

            @Override
            public void onADStatusChanged() {
                // Any exception here is swallowed, so a failed status update leaves the button
                // text as it was.
                try {
                    // Only update the button while the holder still shows this ad
                    if (!data.getTitle().equals(holder.titleView.getText())) {
                        return;
                    }
                    setDownloadButtonText(holder.downloadButton, data);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Non-app ads always get the browse label. App ads get one label per app status: status 4
     * shows the download progress as a percentage, such as 37%, and any unlisted status falls back
     * to the browse label.
     */
    public static void setDownloadButtonText(Button button, NativeUnifiedADData data) {
        if (!data.isAppAd()) {
            button.setText("浏览");
        } else {
            switch (data.getAppStatus()) {
                case 0:
                    button.setText("下载");
                    break;
                case 1:
                    button.setText("启动");
                    break;
                case 2:
                    button.setText("更新");
                    break;
                case 4:
                    button.setText(data.getProgress() + "%");
                    break;
                case 8:
                    button.setText("安装");
                    break;
                case 16:
                    button.setText("下载失败，重新下载");
                    break;
                default:
                    button.setText("浏览");
                    break;
            }
        }
    }

    public void insertAds(BlockAdapter host, String type) {
        // Does nothing before ads are loaded or after destroyAds.
        if (ads == null || ads.size() == 0) {
            return;
        }

        // Also returns when the host's unifiedAdPositions list is not empty.
        if (host.unifiedAdPositions.size() > 0) {
            return;
        }

        LogUtils.d("#native-ad", "add native ads, type: " + type);
        final int size = ads.size();
        try {
            int totalPosition;
            // totalPosition is the host's block count taken before any insertion, and every target
            // position is checked against it.
            if (host.getBlocks() != null) {
                totalPosition = host.getBlocks().getBlockCount();
            } else {
                totalPosition = 0;
            }

            // Spread the loaded ads over the positions offset, offset + step, offset + 2 * step, ...
            for (int i = 0; i < expectCount; i++) {
                // With offset 2, step 5 and expectCount 3 the targets are 2, 7 and 12; with 10
                // blocks, 12 is skipped.
                int position = offset + i * step;
                if (position >= totalPosition) {
                    continue;
                }

                // Ads are reused in turn when fewer came back than expected: with 2 ads, slots 0,
                // 1 and 2 get ads 0, 1 and 0.
                NativeUnifiedADData ad = ads.get(i % size);
                if (ad == null) {
                    continue;
                }

                // Negative positions, which only a negative offset or step can produce, are
                // skipped here.
                if (position >= 0 && position < totalPosition) {
                    NativeADBlock block = new NativeADBlock(1004, ad);
                    block.extra = new Extra();
                    block.extra.put("na_pos_id", type);
                    host.addBlock(position, block);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindAdToHolder(BlockAdapter.NativeAdHolder holder) {
        // Expects the row's tag to hold the NativeADBlock created in insertAds.
        NativeADBlock adBlock = (NativeADBlock) holder.itemView.getTag();
        NativeUnifiedADData adData = adBlock.ad;
        logAd("bindADToView", adData);
        bindContent(adData, holder);

        // The download button and the poster are the views passed to the SDK as clickable.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(holder.downloadButton);
        clickableViews.add(holder.posterView);
        registerListener(holder, adData);
        adData.bindAdToView(AppState.getApp(), holder.adContainer, null, clickableViews);
        setDownloadButtonText(holder.downloadButton, adData);

        List<View> ctaViews = new ArrayList<>();
        ctaViews.add(holder.ctaButton);
        adData.bindCTAViews(ctaViews);

        // Non-empty CTA text shows the CTA button and hides the download button, and empty text
        // does the reverse; INVISIBLE keeps the hidden button's space in the layout.
        String ctaText = adData.getCTAText();
        if (!TextUtils.isEmpty(ctaText)) {
            holder.ctaButton.setText(ctaText);

            holder.ctaButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.INVISIBLE);
        } else {
            holder.ctaButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setVisibility(View.VISIBLE);
        }

        // Only pattern type 2 binds a media view, muted, with auto-play policy 0; the media
        // callbacks only write to the log.
        if (adData.getAdPatternType() == 2) {
            VideoOption videoOption = new VideoOption.Builder()
                    .setAutoPlayPolicy(0)
                    .setAutoPlayMuted(true)  // 自动播放时为静音
                    .build();

            adData.bindMediaView(holder.mediaView, videoOption, new NativeADMediaListener() {
                @Override
                public void onVideoInit() {
                    LogUtils.d("#native-ad", "onVideoInit: ");
                }

                @Override
                public void onVideoLoading() {
                    LogUtils.d("#native-ad", "onVideoLoading: ");
                }

                @Override
                public void onVideoReady() {
                    LogUtils.d("#native-ad", "onVideoReady: ");
                }

                @Override
                public void onVideoLoaded(int videoDuration) {
                    LogUtils.d("#native-ad", "onVideoLoaded: ");
                }

                @Override
                public void onVideoStart() {
                    LogUtils.d("#native-ad", "onVideoStart: ");
                }

                @Override
                public void onVideoPause() {
                    LogUtils.d("#native-ad", "onVideoPause: ");
                }

                @Override
                public void onVideoResume() {
                    LogUtils.d("#native-ad", "onVideoResume: ");
                }

                @Override
                public void onVideoCompleted() {
                    LogUtils.d("#native-ad", "onVideoCompleted: ");
                }

                @Override
                public void onVideoError(AdError error) {
                    LogUtils.d("#native-ad", "onVideoError: ");
                }

                @Override
                public void onVideoStop() {
                }

                @Override
                public void onVideoClicked() {
                }
            });
        }
    }

    public void destroyAds() {
        if (ads != null) {
            for (NativeUnifiedADData data : ads) {
                // Each ad is destroyed before the list is dropped.
                data.destroy();
            }
        }

        ads = null;
    }

    public void loadAds(String position, BlockAdapter host) {
        adPosition = position;
        this.host = host;
        if (nativeAD == null) {
            nativeAD = new NativeUnifiedAD(AppState.getApp(), adPosId, this);
            nativeAD.loadData(expectCount);
        } else {
            insertAds(host, position);
        }
    }

    public void resumeAds() {
        if (ads == null) {
            return;
        }

        for (NativeUnifiedADData data : ads) {
            data.resume();
        }
    }

    @Override
    public void onADLoaded(List<NativeUnifiedADData> adList) {
        // A null or empty result keeps any earlier ads and inserts nothing.
        if (adList == null || adList.size() <= 0) {
            return;
        }

        ads = adList;
        LogUtils.d("#native-ad", "onADLoaded, ad-pos-id = " + adPosId
                + ", expect-count = " + expectCount + ", count = " + adList.size());
        // host and adPosition hold the values from the latest loadAds call, so loadAds must run
        // before this callback can insert anything.
        insertAds(host, adPosition);
    }

    @Override
    public void onNoAD(AdError error) {
        // A no-fill error is logged and reported with a block- prefix, while errors on single ads
        // use item-.
        LogUtils.d("#native-ad", "onNoAd error code: " + error.getErrorCode() + ", error msg: " + error.getErrorMsg());
        Analytics.getInstance().onEventWithParam("native_ad_error",
                "block-" + error.getErrorCode());
    }
}
