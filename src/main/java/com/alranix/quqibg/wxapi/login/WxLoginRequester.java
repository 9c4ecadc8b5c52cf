package com.alranix.quqibg.wxapi.login;

import com.alranix.quqibg.http.core.HttpController;
import com.alranix.quqibg.http.iterface.HttpCallback;

import java.lang.reflect.Type;

/**
 * Logs in with the code that WeChat gave. The url already carries its query, so it goes as a GET
 * and no stored quqi_id is appended; the session cookies are kept as for any login.
 */
public enum WxLoginRequester {
    INSTANCE;

    public void login(String url, Type type, HttpCallback callback) {
        HttpController.INSTANCE.doGet(url, type, callback);
    }
}
