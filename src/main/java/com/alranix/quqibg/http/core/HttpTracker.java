/*
 * Holds a request's URL and serves as an identity key for HttpController's cancellation map.
 */
package com.alranix.quqibg.http.core;

/**
 * Http 请求Tracker
 */
public class HttpTracker {
    private String url;
    public HttpTracker(String url) {
        this.url = url;
    }
}
