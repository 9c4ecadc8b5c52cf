/*
 * Holds process-wide state in a lazily created singleton whose public fields callers read and
 * write directly; the int fields start at -1 and the strings start empty.
 */
package com.alranix.quqibg.common;

import org.apache.cordova.CallbackContext;

public class CallbackState {
    private static CallbackState instance;

    public String wxLoginCode = "";
    public String pushClientId = "";

    public boolean splashShown = false;
    public boolean finished = false;
    public int pushPageCode = -1;
    public int pushType = -1;
    public int position = -1;

    public CallbackContext callbackContext = null;

    private CallbackState() {}

    public static CallbackState getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new CallbackState();
        }
        return instance;
    }

    /**
     * Only wxLoginCode and callbackContext are cleared, and all other fields keep their values.
     */
    public void reset() {
        wxLoginCode = "";
        callbackContext = null;
    }
}
