/*
 * Runs the launch screen: it requests remote configs in the background, then either opens the main
 * page at once or, after asking for phone and storage permissions on Android 6 and later, shows a
 * full-screen or normal splash ad. The ad SDK's callbacks drive the rest: onADPresent stores the
 * next allowed ad time, onADTick and onNoAD's fallback countdown update the skip label, and the
 * exits run through onADDismissed to gotoMainPage. adClicked is shared by these paths so that
 * after a click the countdowns stop dismissing and onResume leaves the screen instead.
 */
package com.seldetor.trace.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.ui.BaseFragment;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.action.SimpleCallback;
import com.seldetor.trace.activate.ActivationManager;
import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.api.model.Configs;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.network.ApiClient;
import com.seldetor.trace.network.ApiException;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.LaunchUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.rxjava.rxlife.RxLife;

import java.util.concurrent.TimeUnit;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SplashFragment extends BaseFragment implements SplashADListener {

    private ViewGroup splashContainer;
    private ViewGroup sloganContainer;
    private TextView skipView;
    private TextView sloganView;
    private ImageView splashHolder;

    /**
     * Created in fetchSplashAd; stays null when initData goes straight to the main page.
     */
    public SplashAD splashAd;

    /**
     * While true, tick and countdown ends skip dismissal, and the next onResume dismisses instead.
     */
    private boolean adClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    protected void initData() {
        splashContainer = (ViewGroup) findView(R.id.splash_container);
        sloganContainer = (ViewGroup) findView(R.id.splash_slogan);
        skipView = (TextView) findView(R.id.skip_view);
        sloganView = (TextView) findView(R.id.slogan_tv);
        splashHolder = (ImageView) findView(R.id.splash_holder);

        // Remote configs may override the slogan; the built-in string is the fallback.
        String slogan = Preferences.getInstance().getString("splash_text", getString(R.string.slogan));
        sloganView.setText(slogan);

        // 拉取配置
        fetchConfigs();

        // 广告
        boolean admobEnable = Preferences.getInstance().getBoolean("ad_enable", false);
        // The ad is skipped until the wall clock passes this time.
        long nextTime = AdManager.getInstance().getAdNextTime();
        boolean inActive = ActivationManager.getInstance().isPaid();

        // Any one condition skips the ad: ads disabled (the default when unset), still inside the
        // interval, or a paid install. E.g. with nextTime one minute ahead, now <= nextTime and
        // the main page opens at once.
        if (!admobEnable || System.currentTimeMillis() <= nextTime || inActive) {
            gotoMainPage();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                new RxPermissions(this).request(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(this::onPermissionResult);
            } else {
                // Below Android 6 permissions are granted at install, so the ad loads directly.
                loadSplashAd();
            }
        }
    }

    private void onPermissionResult(Boolean result) {
        // For a multi-permission request RxPermissions emits one value, true only when all three
        // were granted.
        if (result) {
            loadSplashAd();

            // After a grant FileConfig is re-initialized only while permissions_granted is still
            // false; on denial it is always re-initialized before leaving.
            boolean readPhone = Preferences.getInstance().getBoolean("permissions_granted", false);
            if (!readPhone) {
                FileConfig.reInit(AppState.getApp());
            }
        } else {
            FileConfig.reInit(AppState.getApp());
            gotoMainPage();
        }
    }

    private void loadSplashAd() {
        Configs.GDTADConfig gdtadConfig = DataManager.getInstance().getGDTADConfig();
        // A fixed placement id string is used when no remote ad config is cached.
        String appId = (gdtadConfig != null ? gdtadConfig.splash_ap_id : "SPLASH_AD_POS_ID");

        fetchSplashAd(getActivity(), splashContainer, appId, this, 0);
    }

    private void fetchSplashAd(Activity activity, ViewGroup adContainer,
                               String appId, SplashADListener adListener, int fetchDelay) {
        splashAd = new SplashAD(activity, appId, adListener, fetchDelay);

        Configs.SplashAD splash = DataManager.getInstance().getSplashAD();
        // The remote splash config selects full-screen mode, which also hides the slogan
        // container.
        if (splash != null && splash.full) {
            splashAd.fetchFullScreenAndShowIn(adContainer);
            sloganContainer.setVisibility(View.GONE);
        } else {
            splashAd.fetchAndShowIn(adContainer);
        }
        splashAd.preLoad();

        LogUtils.d("#splash-ad", "fetchSplashAD");
    }

    private void fetchConfigs() {
        // The request runs on the io scheduler and initData carries on at once, so its ad checks
        // read preferences stored by an earlier fetch.
        ApiClient.getInstance().getService()
                .getConfigs()
                .compose(ApiClient.createTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<Configs>() {
                    @Override
                    public void onNext(Configs appBaseBean) {
                        Preferences.getInstance().putConfigs(appBaseBean);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Only ApiException code 1007 leads to the dialog; other errors are
                        // ignored here.
                        if (t instanceof ApiException && ((ApiException) t).code == 1007) {
                            showNetworkDeniedDialog();
                        }
                    }
                });
    }

    private void showNetworkDeniedDialog() {
        // Logged even when the fragment is gone and no dialog can be shown.
        Analytics.getInstance().onEventWithParam("detect_network_forbid", "detect");

        if (!isFragmentAlive())
            return;

        DialogHelper.getShared().showMessageDialog(getActivity(),
                getActivity().getString(R.string.request_network), getString(R.string.ok), null,
                new SimpleCallback() {
                    @Override
                    public void onConfirm() {
                        Analytics.getInstance().onEventWithParam("detect_network_forbid", "try grant");
                        // Confirm logs the attempt and opens the app detail page; the dialog has
                        // no cancel callback.
                        LaunchUtils.startAppDetailPage(getActivity());
                    }
                });
    }

    // =============================================================================================
    //
    //   ad-life-cycle
    //
    // =============================================================================================

    /**
     * 广告点击
     */
    @Override
    public void onADClicked() {
        Analytics.getInstance().onEventWithParam("splash_ad_click", "unknown");
        // Recording the click holds the user on the ad: tick and countdown ends stop dismissing,
        // and onResume finishes the job.
        adClicked = true;
    }

    /**
     * 广告消失
     */
    @Override
    public void onADDismissed() {
        LogUtils.d("#splash-ad", "onSplashADDismissed");

        gotoMainPage();
    }

    /**
     * 广告曝光
     */
    @Override
    public void onADExposure() {
        LogUtils.d("#splash-ad", "onSplashADExposure");

        Analytics.getInstance().onEvent("splash_ad_expose");
    }

    /**
     * 广告加载成功
     */
    @Override
    public void onADLoaded(long expireTimestamp) {
        long nowTimestamp = android.os.SystemClock.elapsedRealtime();
        // Both values are on the elapsedRealtime clock; e.g. a gap of 1830000 ms gives 1830 s,
        // logged as 30 min 30 s.
        long duration = (expireTimestamp - nowTimestamp) / 1000;
        long min = duration / 60;
        long sec = duration - min * 60;

        LogUtils.d("onADLoaded, expireTimestamp:" + expireTimestamp
                + ", 将在" + min + "分" + sec + "秒后过期");
    }

    /**
     * 广告展示
     */
    @Override
    public void onADPresent() {
        LogUtils.d("#splash-ad", "onSplashADPresent");

        // The placeholder image is hidden once the real ad is on screen.
        splashHolder.setVisibility(View.INVISIBLE);

        // 下次广告时间
        long next = System.currentTimeMillis()
                + Preferences.getInstance().getLong("ad_interval", 1) * 60 * 1000;
        // ad_interval is in minutes: the default 1 gives now + 60000 ms, stored under
        // ad_next_time.
        Preferences.getInstance().putLong("ad_next_time", next);

        // 展示统计
        Analytics.getInstance().onEventWithParam("splash_ad_present", "default");
    }

    /**
     * 广告倒计时回调
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void onADTick(long millisUntilFinished) {
        int skipTime = Preferences.getInstance().getInt("ad_skip_time", 3);
        // The SDK countdown is shifted by skipTime - 5; with the default 3 and 4600 ms left,
        // round(4.6) = 5 and 5 - 2 shows 3, reaching 0 at about 2000 ms.
        int skipLeftTime = Math.round(millisUntilFinished / 1000f) + (skipTime - 5);

        // Views are not touched once the host activity is no longer active.
        if (!Tools.isActiveActivity(getActivity())) {
            return;
        }

        skipView.setText(String.format(getString(R.string.click_to_skip), skipLeftTime));
        // Reaching 0 ends the ad early unless the user clicked it.
        if (skipLeftTime == 0 && !adClicked) {
            onADDismissed();
        }
    }

    /**
     * 广告错误
     */
    @Override
    public void onNoAD(AdError adError) {
        LogUtils.d("#splash-ad", String.format("onNoSplashAD, errorCode=%d, errorMsg=%s", adError.getErrorCode(), adError.getErrorMsg()));
        Analytics.getInstance().onEventWithParam("native_ad_error", "splash-no-ad-" + adError.getErrorCode());

        Configs.BaseAD splash = DataManager.getInstance().getSplashAD();
        // Without a remote splash config the title falls back to default; this present event is
        // sent although no SDK ad was shown.
        String title = splash != null ? splash.title : "default";
        Analytics.getInstance().onEventWithParam("splash_ad_present", title);

        if (!isFragmentAlive())
            return;

        // 设置跳过监听
        skipView.setVisibility(View.VISIBLE);
        // Without an SDK ad the placeholder becomes the ad: clicking it opens the configured URL,
        // and the skip label dismisses.
        skipView.setOnClickListener(clickListener);
        splashHolder.setOnClickListener(clickListener);

        // 失败则消退计时
        int skipTime = Preferences.getInstance().getInt("ad_skip_time", 3);
        // With skipTime 3 the ticks at 0, 1 and 2 s map to 3, 2 and 1, then onComplete fires; a
        // skipTime of 0 completes at once.
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(skipTime)
                .map(aLong -> skipTime - aLong)
                .observeOn(AndroidSchedulers.mainThread())
                .as(RxLife.as(this))
                .subscribe(new LogSubscriber<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        LogUtils.d("#splash-ad", "aLong:" + aLong);
                        skipView.setText(String.format(getString(R.string.click_to_skip), aLong));
                    }

                    @Override
                    public void onComplete() {
                        if (!adClicked) {
                            onADDismissed();
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from an ad click moves on to the main page.
        if (adClicked) {
            onADDismissed();
        }
    }

    private void gotoMainPage() {
        if (!isFragmentAlive())
            return;

        LaunchUtils.startMainPage(getActivity());
        // Finishing the host activity keeps the splash out of the back stack, so Back from the
        // main page does not return here.
        getActivity().finish();
    }

    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.splash_holder:
                adClicked = true;

                Configs.BaseAD splash = DataManager.getInstance().getSplashAD();
                // With no remote splash config the URL is empty and the title is default.
                String detailUrl = splash != null ? splash.url : "";
                String ad_title = splash != null ? splash.title : "default";
                Analytics.getInstance().onEventWithParam("splash_ad_click", ad_title);

                LaunchUtils.startChromePage(view.getContext(), getString(R.string.ad_detail_page_title), detailUrl);
                break;
            case R.id.skip_view:
                onADDismissed();
                break;
        }
    }

    /**
     * One listener serves the skip label and the placeholder; onViewClicked dispatches by view id.
     */
    private final View.OnClickListener clickListener = this::onViewClicked;
}
