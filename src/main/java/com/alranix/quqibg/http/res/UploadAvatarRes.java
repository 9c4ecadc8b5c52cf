/*
 * Server reply with the address of an uploaded avatar or icon.
 */
package com.alranix.quqibg.http.res;

public class UploadAvatarRes {
    public String avatar_url;
    public String icon_url;
}
