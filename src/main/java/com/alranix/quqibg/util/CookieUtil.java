/*
 * Moves login cookies between the WebView CookieManager and PreferenceHelper for one fixed drive
 * host, and builds the User-Agent string. saveCookies copies the manager's cookie string into
 * preferences and stores the numeric quqiid. syncCookies later wipes the manager and replays the
 * stored pieces, and clearCookies resets both sides.
 */
package com.alranix.quqibg.util;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.alranix.quqibg.MyApplication;

public class CookieUtil {
    /**
     * 将本地缓存的Cookies同步到CookieManager
     */
    public static void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Wiping first leaves the manager holding only what was saved, not cookies from an earlier
        // session.
        cookieManager.removeAllCookie();
        String rawCookies = PreferenceHelper.getInstance().getUserCookie();
        rawCookies = rawCookies.trim();
        if (!TextUtils.isEmpty(rawCookies)) {
            // Pieces keep their leading space: "a=1; quqiid=5; b=2" yields "a=1", " quqiid=5" and
            // " b=2", and the middle one is skipped.
            String[] cookieStrs = rawCookies.split(";");
            if (cookieStrs.length > 0) {
                for (String cookieStr : cookieStrs) {
                    if (!cookieStr.contains("quqiid")) {
                        cookieManager.setCookie("https://drive.example", cookieStr);
                    }
                }
            }
        }

        LogUtil.logDebug("quqi", "setCookie:" + cookieManager.getCookie("https://drive.example"));
    }

    /**
     * 保存Cookie到本地缓存
     * 这里保存所有的Cookies
     */
    public static void saveCookies(String quqiid) {
        CookieManager cookieManager = CookieManager.getInstance();
        PreferenceHelper.getInstance().setUserCookie(cookieManager.getCookie("https://drive.example"));
        if (TextUtils.isEmpty(quqiid)) {
            return;
        }
        // After trimming, quqiid must be a decimal integer, or Integer.parseInt throws
        // NumberFormatException; an empty or null value leaves the stored id unchanged.
        PreferenceHelper.getInstance().setQuqiId(Integer.parseInt(quqiid.trim()));
    }

    /**
     * 清除缓存的Cookies
     */
    public static void clearCookies() {
        PreferenceHelper.getInstance().setUserCookie("");
        // -1 is also what getQuqiId returns when nothing is stored.
        PreferenceHelper.getInstance().setQuqiId(-1);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * 生成User-Agent，非可见ASCII字符转义为\\uXXXX
     */
    public static String getUserAgent() {
        String userAgent = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(MyApplication.getInstance());
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        // App type 1 appends the quqiapp marker; any other type appends quqibg.
        sb.append(MyApplication.getInstance().getAppType() == 1 ? " quqiapp" : " quqibg");
        return sb.toString();
    }
}
