/*
 * Runs the launch screen: it requests remote configs in the background, then either goes straight
 * to the main page or, after a phone-state and storage permission request on Android M and later,
 * loads a splash ad whose SDK callbacks arrive in the onAd methods. A shown ad pushes back the
 * next time ads may appear, and a failed ad falls back to a local placeholder with a skip
 * countdown. Closing, skipping, a finished countdown or returning after a click all end in
 * enterMainPage, which may first send the user to the all-files access settings.
 */
package com.seldetor.trace.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.admobiletop.adsuyi.ad.ADSuyiSplashAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiAdInfo;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdSize;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiSplashAdListener;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.ui.BaseFragment;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.action.SimpleCallback;
import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.activate.ActivationManager;
import com.seldetor.trace.api.model.Configs;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.network.ApiClient;
import com.seldetor.trace.network.ApiException;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.LaunchUtils;
import com.seldetor.trace.utils.NetworkUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;
import com.rxjava.rxlife.RxLife;
import com.seldetor.intro.view.utils.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 启动页
 */
public class SplashFragment2 extends BaseFragment implements ADSuyiSplashAdListener {

    private TextView skipView;
    private ImageView splashHolder;
    private ViewGroup splashContainer;
    /**
     * Set by a tap on the ad or the placeholder; onResume then leaves the splash when the user
     * comes back, and the countdown's end no longer dismisses.
     */
    private boolean clicked = false;
    private TextView sloganView;

    public ADSuyiSplashAd splashAd;

    /**
     * Shared by the skip text and the placeholder image; onSplashClick tells them apart by view
     * id.
     */
    private final View.OnClickListener clickListener = v -> onSplashClick(v);

    private void requestSplashAd() {
        fetchSplashAd(getActivity(), splashContainer, "YOUR_SPLASH_POS_ID");
    }

    private void fetchSplashAd(Activity activity, ViewGroup container, String posId) {
        splashAd = new ADSuyiSplashAd(activity, container);

        // The ad gets the full screen width and the screen height less this strip; on a 1080 by
        // 2340 px screen where dpToPx returns 192, the size is 1080 by 2148.
        int adHeight = Utils.dpToPx(64);
        ADSuyiExtraParams extraParams = new ADSuyiExtraParams.Builder().adSize(new ADSuyiAdSize(com.seldetor.trace.utils.Tools.getScreenWidth(), com.seldetor.trace.utils.Tools.getScreenHeight() - adHeight)).build();
        splashAd.setLocalExtraParams(extraParams);
        splashAd.setImmersive(true);
        splashAd.setListener(this);
        // posId 广告位 id
        splashAd.loadAd(posId);
        LogUtils.d("#splash-ad(cp=1)","fetchSplashAD");
    }

    /**
     * Requests configs on an io thread and handles results on the main thread; success stores them
     * with putConfigs, and only an ApiException with code 1007 gets extra handling here, the
     * network dialog.
     */
    private void loadConfigs() {
        ApiClient.getInstance().getService().getConfigs()
                .compose(ApiClient.createTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<Configs>() {
                    @Override
                    public void onNext(Configs configs) {
                        Preferences.getInstance().putConfigs(configs);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            ApiException e = (ApiException) throwable;
                            if (e.code == 1007) {
                                showNetworkForbidDialog();
                            }
                        }
                    }
                });
    }

    private void showNetworkForbidDialog() {
        // The event is recorded before the liveness check, so it is logged even when no dialog can
        // be shown; confirming opens the app's detail page.
        Analytics.getInstance().onEventWithParam("detect_network_forbid", "detect");
        if (!isFragmentAlive()) return;
        DialogHelper.getShared().showMessageDialog(getActivity(), getActivity().getString(R.string.request_network), getString(R.string.ok), null, new SimpleCallback() {
            @Override
            public void onConfirm() {
                Analytics.getInstance().onEventWithParam("detect_network_forbid", "try grant");
                LaunchUtils.startAppDetailPage(getActivity());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning after a tap on the ad or the placeholder moves on to the main page through
        // onADDismissed.
        if (clicked) {
            onADDismissed();
        }
    }

    @Override
    protected void initData() {
        splashContainer = (ViewGroup) findView(R.id.splash_container);
        skipView = (TextView) findView(R.id.skip_view);
        sloganView = (TextView) findView(R.id.slogan_tv);
        splashHolder = (ImageView) findView(R.id.splash_holder);
        sloganView.setText(Preferences.getInstance().getString("splash_text", getString(R.string.slogan)));
        // The request is asynchronous, so the check below reads whatever preferences are already
        // stored.
        loadConfigs();
        // Ads are skipped when ad_enable is false (its default), the time is at or before the ad
        // manager's next ad time, or the user has paid.
        if (!Preferences.getInstance().getBoolean("ad_enable", false) || System.currentTimeMillis() <= AdManager.getInstance().getAdNextTime() || ActivationManager.getInstance().paid()) {
            enterMainPage();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // RxPermissions emits one result, true only when all three permissions are
                // granted.
                new RxPermissions(this).request(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(this::onPermissionResult);
            } else {
                requestSplashAd();
            }
        }
    }

    private void onSplashClick(View v) {
        switch (v.getId()) {
            case R.id.skip_view: {
                onADDismissed();
            }
            break;
            case R.id.splash_holder: {
                clicked = true;
                // Opens the stored splash AD's url, or an empty url with source "default" when
                // none is stored; clicked makes onResume leave the splash on return.
                Configs.BaseAD ad = DataManager.getInstance().getSplashAD();
                String url = "";
                String source = "default";
                if (ad != null) {
                    url = ad.url;
                    source = ad.title;
                }
                Analytics.getInstance().onEventWithParam("splash_ad_click", source);
                LaunchUtils.startChromePage(v.getContext(), getString(R.string.ad_detail_page_title), url);
            }
            break;
            default:
                break;
        }
    }

    private void onPermissionResult(Boolean granted) {
        if (granted) {
            requestSplashAd();
            // After a grant FileConfig is re-initialized only while permissions_granted is unset;
            // on denial it is always re-initialized and the ad is skipped.
            if (!Preferences.getInstance().getBoolean("permissions_granted", false)) {
                FileConfig.reInit(AppState.getApp());
            }
        } else {
            FileConfig.reInit(AppState.getApp());
            enterMainPage();
        }
    }

    private void enterMainPage() {
        if (isFragmentAlive()) {
            // On Android R and later without all-files access, the settings screen opens with
            // request code 1024 and onActivityResult continues; if it can't be started, the main
            // page opens directly.
            if (Tools.sinceAndroidR() && !Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    startActivityForResult(intent, 1024);
                } catch (Exception e) {
                    e.printStackTrace();
                    LaunchUtils.startMainPage(getActivity());
                    getActivity().finish();
                }
            } else {
                LaunchUtils.startMainPage(getActivity());
                // Finishing the activity takes the splash off the back stack.
                getActivity().finish();
            }
        }
    }

    public void onADDismissed() {
        // Shares the SDK close path, passing null ad info.
        onAdClose(null);
    }

    @Override
    public void onADTick(long l) {
        LogUtils.d("#splash-ad(cp=1)","onSplashADTick, " + l);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The main page is launched whatever the user chose in settings; access isn't checked
        // again here.
        if (requestCode == 1024) {
            LaunchUtils.startMainPage(getActivity());
            getActivity().finish();
        }
    }

    @Override
    public void onAdClick(ADSuyiAdInfo adSuyiAdInfo) {
        LogUtils.d("#splash-ad(cp=1)","onSplashADClick");
        Analytics.getInstance().onEventWithParam("splash_ad_click", "unknown");
        clicked = true;
    }

    @Override
    public void onAdClose(ADSuyiAdInfo adSuyiAdInfo) {
        LogUtils.d("#splash-ad(cp=1)","onSplashADClose");
        enterMainPage();
    }

    @Override
    public void onAdExpose(ADSuyiAdInfo adSuyiAdInfo) {
        LogUtils.d("#splash-ad(cp=1)","onSplashADExpose");
        // The placeholder is hidden once the ad is actually on screen.
        splashHolder.setVisibility(View.INVISIBLE);
        // Ads are held off for ad_interval minutes, default 1; an interval of 30 stores now plus
        // 1,800,000 ms as ad_next_time.
        Preferences.getInstance().putLong("ad_next_time", System.currentTimeMillis() + Preferences.getInstance().getLong("ad_interval", 1L) * 60 * 1000);
        Analytics.getInstance().onEvent("splash_ad_expose");
    }

    @Override
    public void onAdFailed(ADSuyiError error) {
        // A null error goes straight to the main page; otherwise the failure is logged, and if the
        // fragment is alive and online the placeholder stays up with a skip countdown in place of
        // the ad.
        if (error != null) {
            LogUtils.d("#splash-ad(cp=1)","onSplashAdFailed, " + error.toString());
            Analytics.getInstance().onEventWithParam("native_ad_error", "splash-no-ad-" + error.getCode());
            Configs.BaseAD ad = DataManager.getInstance().getSplashAD();
            String source = "default";
            if (ad != null) {
                source = ad.title;
            }
            Analytics.getInstance().onEventWithParam("splash_ad_present", source);
            if (!isFragmentAlive()) return;
            if (!NetworkUtils.isNetWorkAvailable(getActivity())) {
                enterMainPage();
                return;
            }
            skipView.setVisibility(View.VISIBLE);
            skipView.setOnClickListener(clickListener);
            splashHolder.setOnClickListener(clickListener);
            // take(skip) stops after skip ticks and map turns ticks 0, 1, … into remaining
            // seconds; with the default 5 the label reads 5, 4, 3, 2, 1 and completion follows the
            // fifth tick, about 4 s in. RxLife ends the subscription with the fragment.
            int skip = Preferences.getInstance().getInt("ad_skip_time", 5);
            // 每秒倒计时一次，结束后未点击则关闭启动页
            Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(skip)
                    .map(aLong -> skip - aLong)
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(RxLife.as(SplashFragment2.this))
                    .subscribe(new LogSubscriber<Long>() {
                        @Override
                        public void onNext(Long latest) {
                            skipView.setText(String.format(getString(R.string.click_to_skip), latest));
                        }

                        @Override
                        public void onComplete() {
                            // After a tap, onResume handles leaving instead.
                            if (!clicked) {
                                onADDismissed();
                            }
                        }
                    });
            return;
        }
        enterMainPage();
    }

    @Override
    public void onAdReceive(ADSuyiAdInfo adSuyiAdInfo) {
        // Only logs the serving platform and its position id; showing and closing come through
        // other callbacks.
        StringBuffer bf = new StringBuffer("onSplashADReceive, ");
        if (adSuyiAdInfo != null) {
            bf.append("ptf: " + adSuyiAdInfo.getPlatform());
            bf.append(", ptf-pos-id:" + adSuyiAdInfo.getPlatformPosId());
        }
        LogUtils.d("#splash-ad(cp=1)",bf.toString());
    }

    @Override
    public void onAdSkip(ADSuyiAdInfo adSuyiAdInfo) {
        LogUtils.d("#splash-ad(cp=1)","onADSkip");
    }
}
