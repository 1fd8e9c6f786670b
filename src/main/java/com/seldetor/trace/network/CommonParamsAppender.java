/*
 * Rebuilds a request's URL from its current one, keeping the existing query and adding three
 * parameters: deviceid from DataManager, a fixed appid, and codever, the package version code as
 * text. It logs the final URL and returns the rebuilt request.
 */
package com.seldetor.trace.network;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.Tools;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class CommonParamsAppender {
    public Request appendCommonParams(Request request) {
        HttpUrl.Builder baseBuilder = request.url().newBuilder();

        baseBuilder.addQueryParameter("deviceid", DataManager.getInstance().getDeviceId());
        baseBuilder.addQueryParameter("appid", "YOUR_APP_ID");
        // Concatenating with an empty string turns the numeric version code into its decimal text.
        baseBuilder.addQueryParameter("codever", "" + Tools.getPackageVersionCode(AppState.getApp()));
        Request newRequest = request.newBuilder().url(baseBuilder.build()).build();
        LogUtils.d("final url: " + newRequest.url().toString());

        return newRequest;
    }
}
