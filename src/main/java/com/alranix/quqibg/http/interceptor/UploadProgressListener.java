/*
 * Callback for upload progress: bytes written so far, total, and finished flag.
 */
package com.alranix.quqibg.http.interceptor;

public interface UploadProgressListener {

    void  progress(long current, long total, boolean done);

}
