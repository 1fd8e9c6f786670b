/*
 * Holds one shared Retrofit ApiService, created on the first getInstance call. Its OkHttp client
 * has a 3-second connect timeout, a logging interceptor, and an interceptor that adds
 * CommonParamsAppender's query parameters. Responses use Gson and RxJava2 adapters. Callers apply
 * createTransformer to turn any failure, or any response whose status is not 0, into an
 * ApiException error.
 */
package com.seldetor.trace.network;

import com.seldetor.trace.AppState;
import com.seldetor.trace.api.model.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiClient {

    /**
     * Null until the first getInstance call builds it.
     */
    private static ApiClient instance;

    private final ApiService service;

    private ApiClient() {
        // The second interceptor appends the common query parameters to every request.
        OkHttpClient.Builder addInterceptor = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(AppState.isDebugEnabled() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(chain -> chain.proceed(new CommonParamsAppender().appendCommonParams(chain.request())));
        this.service = new Retrofit.Builder()
                .client(addInterceptor.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                // the "api.base.url" setting points the client at another server, e.g. the local stand-in
                .baseUrl(System.getProperty("api.base.url", "http://backend.example/"))
                .build()
                .create(ApiService.class);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static ObservableTransformer createTransformer() {
        // The error mapper comes first, so it only wraps upstream failures, and ApiExceptions
        // raised later by ResponseMapper pass through unwrapped.
        return upstream -> upstream.onErrorResumeNext(new ErrorMapper()).flatMap(new ResponseMapper<>());
    }

    public ApiService getService() {
        return this.service;
    }

    private static class ErrorMapper implements Function<Throwable, ObservableSource> {
        @Override
        public ObservableSource apply(Throwable th) {
            // Every upstream throwable is converted with ApiException.from and re-emitted as an
            // error.
            return Observable.error(ApiException.from(th));
        }
    }

    private static class ResponseMapper<T extends Response> implements Function<T, ObservableSource> {
        @Override
        public ObservableSource<T> apply(T t) {
            // Only status 0 passes through, so a response with status 5 becomes an ApiException
            // with code 5.
            if (t.status == 0) {
                return Observable.just(t);
            }
            return Observable.error(new ApiException(t.status, "服务端异常"));
        }
    }
}
