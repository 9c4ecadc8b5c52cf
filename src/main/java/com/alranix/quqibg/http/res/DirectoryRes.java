/*
 * Listing of one directory, with the entries directly inside it.
 */
package com.alranix.quqibg.http.res;

import java.util.List;

public class DirectoryRes {

    public List<Dir> dir;
    public String name;
    public String node_name;
    public int parent_id;

    /**
     * One entry in the listing; is_dir is an int flag, not a boolean.
     */
    public static class Dir {
        public int is_dir;
        public String name;
        public int nid;
        public int parent_id;
        public int tid;
    }
}
