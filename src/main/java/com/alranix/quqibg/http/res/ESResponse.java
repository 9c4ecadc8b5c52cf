/*
 * Generic server reply envelope holding the payload, an error code and a message.
 */
package com.alranix.quqibg.http.res;

public class ESResponse<T> {
    public T data;
    public int err;
    public String msg;
}
