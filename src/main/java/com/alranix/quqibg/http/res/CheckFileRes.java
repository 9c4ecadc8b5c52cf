/*
 * Server reply to an upload check, with a token and an address.
 */
package com.alranix.quqibg.http.res;

public class CheckFileRes {

    public int check_node_name;
    public String token;
    public String url;
}
