/*
 * Server reply to registration, holding the new personal id as a string.
 */
package com.alranix.quqibg.http.res;

public class RegisterRes {

    public String personal_quqi_id;

}
