/*
 * Builds Retrofit service proxies that return RxJava observables and parse replies with Gson. Each
 * proxy is backed by a fresh OkHttp client from HttpClientHelper, set up for plain, upload or
 * download use.
 */
package com.alranix.quqibg.http.core;

import com.alranix.quqibg.http.interceptor.DownloadProgressListener;
import com.alranix.quqibg.http.interceptor.UploadProgressListener;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit网络请求基础类
 */
public class RetrofitClient {
    private Retrofit.Builder builder;

    private RetrofitClient() {
        builder = new Retrofit.Builder()
                .baseUrl("http://www.test.com")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
    }

    /**
     * Returns a new instance on every call, so builders are never shared between requests.
     */
    public static RetrofitClient getInstance() {
        return new RetrofitClient();
    }

    public <T> T createService(Class<T> service) {

        // client() replaces any earlier client on this builder, and each create call builds a new
        // Retrofit around it.
        return builder.client(HttpClientHelper.getHttpClient())
                .build()
                .create(service);
    }

    public <T> T createUploadService(Class<T> service, UploadProgressListener listener) {
        return builder.client(HttpClientHelper.getUploadHttpClient(listener))
                .build()
                .create(service);
    }

    public <T> T createDownloadService(Class<T> service, DownloadProgressListener listener) {
        return builder.client(HttpClientHelper.getDownloadHttpClient(listener))
                .build()
                .create(service);
    }
}
