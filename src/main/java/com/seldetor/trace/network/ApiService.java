/*
 * Declares three Retrofit GET endpoints as RxJava Observables, with paths resolved against
 * ApiClient's base URL. registerKey also sends its argument as the "key" query parameter.
 */
package com.seldetor.trace.network;

import com.seldetor.trace.api.model.Activate;
import com.seldetor.trace.api.model.Configs;
import com.seldetor.trace.api.model.Upgrade;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    @GET("/service/wei/getconfiginfo")
    Observable<Configs> getConfigs();

    @GET("/service/wei/getupgradeinfo")
    Observable<Upgrade> getUpgrade();

    @GET("/service/wei/registerkey")
    Observable<Activate> registerKey(@Query("key") String key);
}
