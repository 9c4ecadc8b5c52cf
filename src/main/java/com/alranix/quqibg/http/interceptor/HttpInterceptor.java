package com.alranix.quqibg.http.interceptor;

import android.text.TextUtils;

import com.alranix.quqibg.util.CookieUtil;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds a User-Agent and the stored cookie, and stores cookies from responses with several
 * Set-Cookie headers.
 */
public class HttpInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        String cookie = PreferenceHelper.getInstance().getUserCookie();
        // The stored cookie goes with the request, so each request is sent once.
        if (!TextUtils.isEmpty(cookie)) {
            LogUtil.logDebug("cloud", "------------add cookie----------");
            builder.addHeader("Cookie", cookie);
        }
        Request request = builder.addHeader("User-Agent", CookieUtil.getUserAgent()).build();
        Response response = chain.proceed(request);

        List<String> tmpCookies = response.headers("Set-Cookie");
        // A response with a single Set-Cookie header is not stored.
        if (!tmpCookies.isEmpty() && tmpCookies.size()>1) {
            LogUtil.logDebug("cloud", "------------get cookie----------");
            StringBuffer sb = new StringBuffer();
            for (String item : tmpCookies) {
                // Keeps only the name=value part. Headers "a=1; Path=/" and "b=2; HttpOnly" are
                // stored as "a=1;b=2;".
                String cookie_item = item.split(";")[0];
                sb.append(cookie_item).append(";");
            }

            PreferenceHelper.getInstance().setUserCookie(sb.toString());
        }

        return response;
    }
}
