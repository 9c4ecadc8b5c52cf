/*
 * Server reply carrying the id of the last visited space.
 */
package com.alranix.quqibg.http.res;

public class LastVisitRes {
    public int quqi_id;
}
