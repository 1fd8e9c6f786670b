/*
 * Manages the app's advertising. At startup it initializes one of two ad SDKs, chosen by a stored
 * preference or a debug flag, and tags requests with a numeric channel id. List screens call
 * loadNativeAds, which hands the adapter either to a fresh MixNativeAdLoader or to one of two
 * lazily built NativeAdLoader instances keyed by string; setAdListener later binds a loaded ad
 * into a view holder. Interstitials go through showInterstitialAd, throttled by a timestamp kept
 * in Preferences. init must run before the other methods, because it sets the shared application
 * context; placement parameters are read once, in the private constructor.
 */
package com.seldetor.trace.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.admobiletop.adsuyi.ADSuyiSdk;
import cn.admobiletop.adsuyi.ad.ADSuyiInterstitialAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiInterstitialAdInfo;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiInterstitialAdListener;
import cn.admobiletop.adsuyi.config.ADSuyiInitConfig;
import cn.admobiletop.adsuyi.util.ADSuyiAdUtil;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.DebugFlags;
import com.seldetor.trace.activate.ActivationManager;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.nativead.NativeAdLoader;
import com.seldetor.trace.api.model.Configs;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.HashMap;
import java.util.Map;

public class AdManager {

    /**
     * Holds two loaders keyed by string. It stays null until the first loadNativeAd call, and
     * several methods check for that before touching it.
     */
    private Map<String, NativeAdLoader> nativeAds;
    /**
     * Count, start and interval are read once in the constructor from Preferences, with defaults
     * 10, 6 and 12, and every loader created here shares them. Because the instance is a
     * singleton, they stay fixed for the process.
     */
    private final int nativeAdCount;
    private final int nativeAdStart;
    private final int nativeAdInterval;
    /**
     * Application context set by init and read by the SDK initializers and getChannelId.
     */
    private Context context;
    /**
     * The one interstitial in flight. It is replaced on each showInterstitialAd call that passes
     * its checks, and cleared when the ad closes.
     */
    private ADSuyiInterstitialAd interstitialAd;

    /**
     * Builds the loader map once; later calls return at the first check. Ad position ids come from
     * the GDT config when DataManager has one; otherwise the literal defaults below are used.
     */
    private void initNativeAds() {
        if(nativeAds != null) {
            return;
        }
        String n_apid_1 = "YOUR_NATIVE_AD_POS_ID_1";
        String n_apid_2 = "YOUR_NATIVE_AD_POS_ID_2";
        final Configs.GDTADConfig gdtadConfig = DataManager.getInstance().getGDTADConfig();
        if(gdtadConfig != null) {
            n_apid_1 = gdtadConfig.n_apid_1;
            n_apid_2 = gdtadConfig.n_apid_2;
        }
        // Both loaders share the count, start and interval fields. An exception from either
        // constructor is printed and leaves the map with whatever was put before it, so later
        // lookups simply miss.
        nativeAds = new HashMap<>();
        try {
            nativeAds.put("0568912c0e5ad3951d", new NativeAdLoader(n_apid_1, nativeAdCount, nativeAdStart, nativeAdInterval));
            nativeAds.put("493fb6ff2738c04817", new NativeAdLoader(n_apid_2, nativeAdCount, nativeAdStart, nativeAdInterval));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the UMENG_CHANNEL manifest meta-data value to the number passed to
     * GlobalSetting.setChannel; for example "vivo" gives 7, and any channel not listed gives 999.
     */
    private int getChannelId() {
        String channel = Tools.getMetaDataValue(context, "UMENG_CHANNEL");
        int id;
        switch (channel) {
            case "oppo":
                id = 6;
                break;
            case "vivo":
                id = 7;
                break;
            case "huawei":
                id = 8;
                break;
            case "tencent":
                id = 9;
                break;
            case "xiaomi":
                id = 10;
                break;
            case "baidu":
                id = 1;
                break;
            default:
                id = 999;
                break;
        }
        return id;
    }

    public static AdManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class,
     * so construction is lazy without explicit locking.
     */
    private static class InstanceHolder {
        private static final AdManager instance = new AdManager();
    }

    /**
     * Configures the ADSuyi SDK with each data-use option and the privacy agreement set to true,
     * and debug mode following AppState. Any exception during build or init is printed and
     * swallowed.
     */
    private void initSuyiSdk() {
        try {
            final ADSuyiInitConfig config = new ADSuyiInitConfig.Builder()
                    .appId("YOUR_ADSUYI_APP_ID")
                    .debug(AppState.isDebugEnabled())
                    .agreePrivacyStrategy(true)
                    .isCanUseOaid(true)
                    .isCanUseWifiState(true)
                    .isCanUseLocation(true)
                    .isCanUsePhoneState(true)
                    .filterThirdQuestion(true)
                    .openFloatingAd(true)
                    .build();
            ADSuyiSdk.getInstance().init(context, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the literal app id when no GDT config has been loaded into DataManager.
     */
    private void initGdtSdk() {
        String app_id = "YOUR_GDT_APP_ID";
        final Configs.GDTADConfig gdtadConfig = DataManager.getInstance().getGDTADConfig();
        if(gdtadConfig != null) {
            app_id = gdtadConfig.app_id;
        }
        GDTAdSdk.init(context, app_id);
    }

    private boolean shouldUseAdSdk() {
        return true;
    }

    /**
     * Records the start time so the profiler log reports how long SDK setup took. The context is
     * reduced to the application context before being stored in the singleton.
     */
    public void init(Context context) {
        long time = System.currentTimeMillis();
        this.context = context.getApplicationContext();
        // Only one SDK is initialized: ADSuyi when isAdCpEnabled is true, GDT otherwise.
        if(shouldUseAdSdk()) {
            if(isAdCpEnabled()) {
                initSuyiSdk();
            } else {
                initGdtSdk();
            }
        } else {
            initGdtSdk();
        }
        // The channel is set on GlobalSetting whichever SDK was chosen.
        GlobalSetting.setChannel(getChannelId());
        LogUtils.profiler("#init ADManager(AD SDK)", time);
    }

    /**
     * True whenever DebugFlags.debug is set, or when the stored "ad_cp" preference equals 1; a
     * missing preference reads as 0. init and loadNativeAds each read it afresh.
     */
    public boolean isAdCpEnabled() {
        final int ad_cp = Preferences.getInstance().getInt("ad_cp", 0);
        return DebugFlags.debug || ad_cp == 1;
    }

    /**
     * Makes sure the map exists, then loads only when adPosId matches one of the two keys; any
     * other id is ignored.
     */
    private void loadNativeAd(String adPosId, BlockAdapter adapter) {
        initNativeAds();
        final NativeAdLoader adLoader = nativeAds.get(adPosId);
        if(adLoader != null) adLoader.loadAds(adPosId, adapter);
    }

    /**
     * Paid users get no native ads, and neither does a list with fewer items than nativeAdStart.
     * With the default of 6, an adapter holding 5 items returns here.
     */
    public void loadNativeAds(String adPosId , Context context, BlockAdapter adapter) {
        if(ActivationManager.getInstance().isPaid()) {
            return;
        }
        if (adapter.getItemCount() < nativeAdStart) {
            return;
        }
        // The mix path creates a new loader on every call, bound to this adapter; the other path
        // reuses the shared loaders.
        if(isAdCpEnabled()) {
            new MixNativeAdLoader(adPosId, nativeAdCount, nativeAdStart, nativeAdInterval).loadAd(context, adapter);
        } else {
            loadNativeAd(adPosId, adapter);
        }
    }

    /**
     * Does nothing until the loaders exist or when the id is empty. Errors from binding are
     * printed and swallowed.
     */
    public void setAdListener(String adPosId, BlockAdapter.NativeAdHolder holder) {
        if (nativeAds == null || TextUtils.isEmpty(adPosId)) {
            return;
        }
        try {
            final NativeAdLoader adLoader = nativeAds.get(adPosId);
            if(adLoader != null) adLoader.bindAdToHolder(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early until initNativeAds has built the map; exceptions from the loader are printed
     * and swallowed.
     */
    public void resumeNativeAd(int pos) {
        if (nativeAds == null) {
            return;
        }
        try {
            final NativeAdLoader adLoader = nativeAds.get(pos);
            if(adLoader != null) adLoader.resumeAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early until initNativeAds has built the map; exceptions from the loader are printed
     * and swallowed.
     */
    public void destroyNativeAd(int pos) {
        if (nativeAds == null) {
            return;
        }
        try {
            final NativeAdLoader adLoader = nativeAds.get(pos);
            if(adLoader != null) adLoader.destroyAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading needs the ad object built in showInterstitialAd; without one it does nothing.
     */
    private void loadInterstitialAd(String adPosId) {
        if(interstitialAd != null) {
            interstitialAd.loadAd(adPosId);
        }
    }

    /**
     * Epoch milliseconds before which no interstitial is shown. A value of 0, which is also the
     * default, lets the next check pass at once, and the "close_vip" flag forces 0.
     */
    public long getInterstitialAdNextTime() {
        if(Preferences.getInstance().getBoolean("close_vip", false)) {
            return 0L;
        }
        return Preferences.getInstance().getLong("interstitial_ad_next_time", 0L);
    }

    /**
     * Same rule as getInterstitialAdNextTime, for the "ad_next_time" key.
     */
    public long getAdNextTime() {
        if(Preferences.getInstance().getBoolean("close_vip", false)) {
            return 0L;
        }
        return Preferences.getInstance().getLong("ad_next_time", 0L);
    }

    /**
     * Shows an ad only when the server config exists and is enabled, the current time is past the
     * stored next time, and the user has not paid. The ad is displayed later, from onAdReady, once
     * loadInterstitialAd has fetched it.
     */
    public void showInterstitialAd(Activity activity, String posId) {
        final Configs.BaseAD baseAD = DataManager.getInstance().getInterstitialAD();
        final long nextTime = getInstance().getInterstitialAdNextTime();
        if (baseAD != null
                && baseAD.enable
                && System.currentTimeMillis() > nextTime
                && !ActivationManager.getInstance().isPaid()) {
            // Releases the previous interstitial before replacing it, so only one is held.
            if (interstitialAd != null) {
                interstitialAd.release();
            }
            interstitialAd = new ADSuyiInterstitialAd(activity);
            interstitialAd.setListener(new ADSuyiInterstitialAdListener() {
                @Override
                public void onAdClick(ADSuyiInterstitialAdInfo adSuyiInterstitialAdInfo) {
                    LogUtils.d("#interstitialAd", "onAdClick...");
                    Analytics.getInstance().onEventWithParam("interstitial_ad", "click");
                }

                @Override
                public void onAdClose(ADSuyiInterstitialAdInfo adSuyiInterstitialAdInfo) {
                    LogUtils.d("#interstitialAd", "onAdClose...");
                    // Releases and clears the ad on close, so the field no longer refers to the
                    // finished ad and the next call builds a new one.
                    if (interstitialAd != null) {
                        interstitialAd.release();
                        interstitialAd = null;
                    }
                    Analytics.getInstance().onEventWithParam("interstitial_ad", "close");
                }

                @Override
                public void onAdExpose(ADSuyiInterstitialAdInfo adSuyiInterstitialAdInfo) {
                    LogUtils.d("#interstitialAd", "onAdExpose...");
                    final Configs.BaseAD baseAD = DataManager.getInstance().getInterstitialAD();
                    if(baseAD != null) {
                        // The throttle starts at exposure. interval_time is in minutes, so 30
                        // gives now + 1,800,000 ms; the long literal keeps the multiplication in
                        // long arithmetic.
                        Preferences.getInstance().putLong("interstitial_ad_next_time", System.currentTimeMillis() + baseAD.interval_time * 60_000L);
                    }
                    Analytics.getInstance().onEventWithParam("interstitial_ad", "expose");
                }

                @Override
                public void onAdReceive(ADSuyiInterstitialAdInfo adSuyiInterstitialAdInfo) {
                    LogUtils.d("#interstitialAd", "onAdReceive...");
                }

                @Override
                public void onAdFailed(ADSuyiError adSuyiError) {
                    if(adSuyiError != null) {
                        LogUtils.w("#interstitialAd", "onAdFailed..." + adSuyiError.toString());
                        Analytics.getInstance().onEventWithParam("interstitial_ad", "error-" + adSuyiError.getCode());
                    }
                }

                @Override
                public void onAdReady(ADSuyiInterstitialAdInfo adSuyiInterstitialAdInfo) {
                    LogUtils.d("#interstitialAd", "onAdReady...");
                    // Displays the ad on the Activity passed to showInterstitialAd, which this
                    // listener captures.
                    ADSuyiAdUtil.showInterstitialAdConvenient(activity, adSuyiInterstitialAdInfo);
                }
            });
            loadInterstitialAd(posId);
        }
    }

    /**
     * Reads the placement parameters once; the log line prints only count and interval.
     */
    private AdManager() {
        nativeAdCount = Preferences.getInstance().getInt("native_ad_count", 10);
        nativeAdStart = Preferences.getInstance().getInt("native_ad_start", 6);
        nativeAdInterval = Preferences.getInstance().getInt("native_ad_interval", 12);
        LogUtils.d("#native-ad", "fetch native-ad, params = [count: " + nativeAdCount + ", interval: " + nativeAdInterval + "]");
    }

}
