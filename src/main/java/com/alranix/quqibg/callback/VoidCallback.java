/*
 * Callback with no arguments and no result.
 */
package com.alranix.quqibg.callback;

public interface VoidCallback {
    void execute();
}
