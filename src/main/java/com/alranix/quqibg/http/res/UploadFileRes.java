/*
 * Server reply to a file upload; every id is kept as a string.
 */
package com.alranix.quqibg.http.res;

public class UploadFileRes {
    public String node_id;
    public String node_name;
    public String parent_id;
    public String quqi_id;
    public String tree_id;
}
