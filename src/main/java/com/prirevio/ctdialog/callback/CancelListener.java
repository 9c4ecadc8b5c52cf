package com.prirevio.ctdialog.callback;

/**
 * Told when a dialog is cancelled (back press, outside touch or its cancel button).
 */
public interface CancelListener {
    void onCancel();
}
