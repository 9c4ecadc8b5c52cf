package com.alranix.quqibg.http.interceptor;

import android.text.TextUtils;

import com.alranix.quqibg.util.CookieUtil;
import com.alranix.quqibg.util.PreferenceHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds a User-Agent and the stored cookie to each request and wraps the response body so that
 * reading it reports download progress to the listener.
 */
public class DownloadProgressInterceptor  implements Interceptor {

    protected DownloadProgressListener listener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder().addHeader("User-Agent", CookieUtil.getUserAgent());

        String sCookie = PreferenceHelper.getInstance().getUserCookie();
        // The header is added only when a cookie has been stored; an empty or null value adds
        // nothing.
        if (!TextUtils.isEmpty(sCookie)) {
            builder.addHeader("Cookie", sCookie);
        }
        Response originalResponse = chain.proceed(builder.build());

        // Progress is counted only as the caller reads the returned body; a body that is never
        // read reports nothing.
        return originalResponse.newBuilder().body(new DownloadProgressResponseBody(originalResponse.body(), listener)).build();
    }

}
