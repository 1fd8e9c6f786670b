package com.seldetor.trace.api.model;

import java.util.List;

/**
 * Remote configuration: the ad switches and the upgrade info.
 */
public class Configs extends Response {

    /**
     * Fields common to the ad kinds. interval_time is in minutes.
     */
    public static class BaseAD {
        public boolean enable;
        public long interval_time;
        public String title;
        public String url;
    }

    public static class SplashAD extends BaseAD {
        /**
         * Back on the main page sends the app to the launcher instead of closing it.
         */
        public boolean back_home;
        public boolean full;
    }

    public static class InterstitialAD extends BaseAD {
    }

    public static class NativeAD {
    }

    public static class GDTADConfig {
        public String app_id;
        public String splash_ap_id;
        public String n_apid_1;
        public String n_apid_2;
    }

    public static class AD {
        public boolean enable;
        public long interval_time = 30;
        public int splash_ad_timeout = 1200;
        public int skip_time = 3;
        public int ad_cp;
        public int n_ad_count;
        public int n_ad_start;
        public int n_ad_interval;
        public String splash_text;
        public SplashAD splash_ad;
        public InterstitialAD interstitial_ad;
        public GDTADConfig gdt_ad;
        public List<NativeAD> native_ads;
    }

    public static class UpgradeCfg {
        public static class Data {
            public Upgrade trace;
        }

        public Data data;
    }

    public AD ad;
    public UpgradeCfg upgrade;
}
