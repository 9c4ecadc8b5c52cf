package com.prirevio.ctdialog.callback;

/**
 * The two buttons of a common dialog; the dialog is already dismissed when either is called.
 */
public interface DialogListener {
    void onCancel();
    void onConfirm();
}
