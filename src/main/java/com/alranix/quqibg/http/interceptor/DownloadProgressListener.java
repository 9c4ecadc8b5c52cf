package com.alranix.quqibg.http.interceptor;

/**
 * Receives download progress on the main thread, one call per read.
 */
public interface DownloadProgressListener {

    void  progress(long current, long total, boolean done);

}
