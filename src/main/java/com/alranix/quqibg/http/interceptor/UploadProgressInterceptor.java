/*
 * Adds a User-Agent header to each request, and the saved cookie when one is stored. It then
 * replaces the request body with an UploadProgressRequestBody that wraps the original body and the
 * listener. The request keeps its own HTTP method and is forwarded down the chain.
 */
package com.alranix.quqibg.http.interceptor;

import android.text.TextUtils;

import com.alranix.quqibg.util.CookieUtil;
import com.alranix.quqibg.util.PreferenceHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UploadProgressInterceptor implements Interceptor {

    private UploadProgressListener listener;

    public UploadProgressInterceptor(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String sCookie = PreferenceHelper.getInstance().getUserCookie();
        Request.Builder builder = request.newBuilder();
        builder.addHeader("User-Agent", CookieUtil.getUserAgent());
        if (!TextUtils.isEmpty(sCookie)) {
            builder.addHeader("Cookie", sCookie);
        }

        Request newRequest = builder.method(request.method(), new UploadProgressRequestBody(request.body(), listener))
                .build();
        return chain.proceed(newRequest);
    }
}
