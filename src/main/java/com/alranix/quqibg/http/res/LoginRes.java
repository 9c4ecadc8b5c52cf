/*
 * Server reply to a login, holding a company string.
 */
package com.alranix.quqibg.http.res;

public class LoginRes {
    public String company;
}
