/*
 * Wraps a response body so that each read through its source posts the running byte count, the
 * body's content length and the raw read result to a handler on the main looper, and that handler
 * calls the listener. The counting source is built on the first source() call and then reused.
 * contentLength and contentType are passed straight through from the wrapped body.
 */
package com.alranix.quqibg.http.interceptor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadProgressResponseBody extends ResponseBody {

    private ResponseBody responseBody;
    private DownloadProgressListener listener;
    private BufferedSource bufferedSource;
    private DownloadHandler handler;

    public DownloadProgressResponseBody(ResponseBody responseBody, DownloadProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
        this.handler = new DownloadHandler(Looper.getMainLooper());
    }

    private Source countingSource(Source source) {
        return new ForwardingSource(source) {
            long current = 0L;
            long total = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long byteRead = super.read(sink, byteCount);

                if (listener != null) {
                    // The length is looked up on the first read, and again on any later read while
                    // it is still 0; an unknown length of -1 is kept and passed on as it is.
                    if (total == 0) {
                        total = responseBody.contentLength();
                    }
                    // A read of -1 marks end of stream and adds nothing, so reads of 4096, 1000
                    // and -1 give current values of 4096, 5096 and 5096.
                    current += byteRead != -1 ? byteRead : 0;

                    ProgressInfo info = new ProgressInfo(current, total, byteRead);
                    // 发一条msg
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = info;

                    // Each read, including the final -1 read, sends one message, so the done call
                    // reaches the listener only once the body has been read to its end.
                    handler.sendMessage(msg);
                }

                return byteRead;
            }
        };
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // The source is built on the first call and cached, so the counter keeps its totals across
        // repeated source() calls instead of starting again from zero.
        if (null == bufferedSource) {
            bufferedSource = Okio.buffer(countingSource(responseBody.source()));
        }
        return bufferedSource;
    }

    class ProgressInfo {

        public long current;
        public long total;
        public long byteRead;

        public ProgressInfo(long current, long total, long byteRead) {
            this.current = current;
            this.total = total;
            this.byteRead = byteRead;
        }
    }

    class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            ProgressInfo info = (ProgressInfo)msg.obj;

            if (listener != null) {
                // Runs on the main thread; done is true only for the message from the read that
                // returned -1.
                listener.progress(info.current, info.total, info.byteRead == -1);
            }
        }

    }

}
