/*
 * Server reply carrying a version string from the switch-host check.
 */
package com.alranix.quqibg.http.res;

public class CheckSwitchRes {
    public String version;
}
