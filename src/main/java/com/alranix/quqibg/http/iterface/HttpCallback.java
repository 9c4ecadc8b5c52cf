/*
 * Receives either a parsed server response or the error raised by a request.
 */
package com.alranix.quqibg.http.iterface;

import com.alranix.quqibg.http.res.ESResponse;

public interface HttpCallback {

    void onSuccess(ESResponse esResponse);

    void onException(Throwable throwable);
}
