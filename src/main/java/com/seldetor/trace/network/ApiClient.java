package com.seldetor.trace.network;

import com.seldetor.trace.AppState;
import com.seldetor.trace.api.model.Response;

import e.a.j_2;
import e.a.k;
import e.a.r.e_2;

import j.s;
import j.x.a.h_2;
import j.y.a.a;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiClient {

    private static ApiClient instance;

    private final ApiService service;

    private ApiClient() {
        // The second interceptor appends the common query parameters to every request.
        OkHttpClient.Builder addInterceptor = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(AppState.isDebugEnabled() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(chain -> chain.proceed(new CommonParamsAppender().appendCommonParams(chain.request())));
        this.service = new s.b_2()
                .g(addInterceptor.build())
                .b(a.f())
                .a(h_2.d())
                .c("http://backend.example/")
                .e()
                .b(ApiService.class);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static k createTransformer() {
        return upstream -> upstream.B(new ErrorMapper()).n(new ResponseMapper<>());
    }

    public ApiService getService() {
        return this.service;
    }

    private static class ErrorMapper implements e_2<Throwable, j_2> {
        @Override
        public j_2 apply(Throwable th) {
            return e.a.f_2.l(ApiException.from(th));
        }
    }

    private static class ResponseMapper<T extends Response> implements e_2<T, j_2> {
        @Override
        public j_2<T> apply(T t) {
            if (t.status == 0) {
                return e.a.f_2.w(t);
            }
            return e.a.f_2.l(new ApiException(t.status, "服务端异常"));
        }
    }
}
