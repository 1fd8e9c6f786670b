package com.ixvomex.trace_wechat.utils;

import java.util.Locale;

// 扩展国际化
public class ExLocale {
    /** 维吾尔语中国 */
    public static final Locale UG_CN = new Locale("ug", "CN");
}
