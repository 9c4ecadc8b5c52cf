/*
 * Wraps another request body and counts the bytes as they go out. Type, length and content all
 * come from the wrapped body; only writeTo adds counting. Each write posts (bytes so far, total,
 * done) to the listener on the main thread.
 */
package com.alranix.quqibg.http.interceptor;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Request body that counts the bytes as they are written and posts each count to the main thread,
 * with done set once all contentLength bytes are out.
 */
public class UploadProgressRequestBody extends RequestBody {

    private RequestBody requestBody;
    private UploadProgressListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public UploadProgressRequestBody(RequestBody requestBody, UploadProgressListener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        // Forwarding sink that passes each write on, then adds its size to current; buffered so
        // the wrapped body can write in any chunk size.
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long current = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                current += byteCount;
                // The posted runnable runs later, after current has moved on, so it is given this
                // snapshot. For example, writes of 6000 and 4000 bytes of a 10000-byte body post
                // (6000, 10000, false) and then (10000, 10000, true).
                final long written = current;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.progress(written, total, written == total);
                        }
                    });
                }
            }
        });
        requestBody.writeTo(counting);
        // Bytes still held in the buffer reach the real sink, and are counted, only when it is
        // flushed.
        counting.flush();
    }
}
