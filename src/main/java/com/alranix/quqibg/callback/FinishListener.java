/*
 * Callback that receives a finished task's path, which may be null.
 */
package com.alranix.quqibg.callback;

public interface FinishListener {
    void onFinish(String path);
}
