/*
 * Server reply with a media type code and its URI.
 */
package com.alranix.quqibg.http.res;

public class OpenMediaRes {

    public int type;
    public String uri;
}
