/*
 * Reports the typed text on confirm, or that input was cancelled.
 */
package com.prirevio.ctdialog.callback;

public interface InputCallback {
    void onConfirm(String inputText);
    void onCancel();
}
