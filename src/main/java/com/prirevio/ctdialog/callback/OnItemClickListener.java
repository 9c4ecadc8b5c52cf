/*
 * Receives a clicked row's position; the action sheet sends 0 for cancel.
 */
package com.prirevio.ctdialog.callback;

public interface OnItemClickListener {
    void onClick(int position);
}
