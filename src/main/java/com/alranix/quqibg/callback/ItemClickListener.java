/*
 * Callback that reports the position of a clicked item.
 */
package com.alranix.quqibg.callback;

public interface ItemClickListener {
    void onClick(int position);
}
