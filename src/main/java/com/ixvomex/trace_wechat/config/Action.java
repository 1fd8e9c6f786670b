/*
 * Defines the string constants used as custom intent actions; a sender and its receiver must use
 * the same constant for the intent to match.
 */
package com.ixvomex.trace_wechat.config;

public class Action {
    public static final String ACTION_PASSWORD_SET = "android.intent.action.CN_PASSWORD_SET"; //只是设置手势密码
    public static final String ACTION_PASSWORD_INPUT = "android.intent.action.CN_PASSWORD_INPUT";  //输入手势
    public static final String ACTION_PASSWORD_MODIFY = "android.intent.action.CN_PASSWORD_MODIFY";
    public static final String ACTION_PASSWORD_CLOSE = "android.intent.action.CN_PASSWORD_CLOSE"; //关闭提示
    public static final String ACTION_HOME = "android.intent.action.CN_HOME";
}
