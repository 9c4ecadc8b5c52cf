/*
 * Callback pair: a path or URL on success, a message on failure.
 */
package com.alranix.quqibg.callback;

public interface ResultCallback {
    void onSuccess(String path);
    void onFailure(String msg);
}
