/*
 * Server reply carrying three video recording parameters, as ints.
 */
package com.alranix.quqibg.http.res;

public class VideoRecordParamsRes {

    public int vod_quality;
    public int vod_size;
    public int vod_time;
}
