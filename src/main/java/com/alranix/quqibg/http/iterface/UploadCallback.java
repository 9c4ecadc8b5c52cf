/*
 * Request callback that also receives upload progress: bytes sent, total, finished flag.
 */
package com.alranix.quqibg.http.iterface;

public interface UploadCallback extends HttpCallback {

    void progress(long current, long total, boolean done);
}
