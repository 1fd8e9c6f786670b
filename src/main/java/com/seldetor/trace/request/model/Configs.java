/*
 * Holds the configuration response: an ad block, a rec block and an upgrade block whose nested
 * data carries an Upgrade entry in the field trace. Field initializers give the values in effect
 * until something assigns them.
 */
package com.seldetor.trace.request.model;

import java.io.Serializable;

/**
 * 描述: 获取配置信息 response entity
 */
public class Configs extends BaseEntity {

    public static class Rec {
        public int pos = 1;
        public int delay = 1000;
        public long interval_time = 12;
        public String poster;
        public String url;
        public String title;
        public String sub_title;
    }

    public static class AD {
        public long interval_time = 30;
        public int splash_ad_timeout = 1200;
        public int skip_time = 3;
        public boolean enable;

    }

    public static class UpgradeCfg {
        /**
         * Only Data among the nested types declares Serializable; a nested class gets no
         * interfaces from its enclosing class.
         */
        public static class Data implements Serializable{
            public Upgrade trace;
        }

        public Data data;
    }

    public AD ad;
    public Rec rec;
    public UpgradeCfg upgrade;
}
