/*
 * Runs a VoidCallback at once, on the caller's thread, through an instance from create(); a null
 * callback does nothing.
 */
package com.alranix.quqibg.util;

import android.content.Context;

import com.alranix.quqibg.callback.VoidCallback;

public class ActionRunner {

    public static ActionRunner create() {
        return new ActionRunner();
    }

    public void run(Context context, boolean isFile, VoidCallback callback) {
        if (callback != null) {
            callback.execute();
        }
    }
}
