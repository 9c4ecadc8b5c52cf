/*
 * Produces OkHttp clients for plain, upload and download traffic from one shared static builder,
 * so every client gets the same timeouts. Each getter clears the builder's interceptor list before
 * adding its own interceptor, so the built client carries only that one. build() copies the list,
 * so a later clear does not affect clients that were already built.
 */
package com.alranix.quqibg.http.core;

import com.alranix.quqibg.http.interceptor.DownloadProgressInterceptor;
import com.alranix.quqibg.http.interceptor.DownloadProgressListener;
import com.alranix.quqibg.http.interceptor.HttpInterceptor;
import com.alranix.quqibg.http.interceptor.UploadProgressInterceptor;
import com.alranix.quqibg.http.interceptor.UploadProgressListener;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientHelper {
    private static final int CONNECT_TIMEOUT = 20;
    private static final int READ_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;

    static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

    /**
     * The connect timeout is 20 seconds, while read and write use minutes, allowing 60 minutes
     * each for long transfers.
     */
    private static OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.MINUTES)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.MINUTES);

    public static OkHttpClient getDownloadHttpClient(DownloadProgressListener listener) {
        builder.interceptors().clear();
        return builder
                .addInterceptor(new DownloadProgressInterceptor(listener))
                .build();
    }

    public static OkHttpClient getHttpClient() {
        builder.interceptors().clear();
        builder.addInterceptor(new HttpInterceptor());
        return builder.build();
    }

    public static OkHttpClient getUploadHttpClient(UploadProgressListener listener) {
        builder.interceptors().clear();
        builder.interceptors().add(new UploadProgressInterceptor(listener));
        return builder.build();
    }
}
