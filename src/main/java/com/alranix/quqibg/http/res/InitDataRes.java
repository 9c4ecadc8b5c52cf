/*
 * Login-time data parsed from JSON. It holds the registration flag, the last visited id, node
 * info, the personal space, the list of teams and the passport identity. The nested classes
 * describe the shape of each part, and field names follow the JSON keys directly.
 */
package com.alranix.quqibg.http.res;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class InitDataRes {

    public boolean is_new_register;
    public int last_visit_quqi_id;
    public node_info node_info;
    public String quqi_office_sort;
    public personal personal;
    @SerializedName("public")
    public List<Team> teams;
    public int passport_id;
    public String passport_name;

    public static class node_info {
        public int node_id;
        public int quqi_id;
        public int tree_id;
    }

    /**
     * Implements Serializable, unlike the other nested classes, so a Team can go through Java
     * serialization.
     */
    public static class Team implements Serializable {
        public int company_id;
        public String name;
        public int type;
        public boolean is_admin;
        public String user_name;
        public int quqi_id;
        public String on_off_str;
        public String common_on_off_str;
        public int quqi_type;
        public int max_upload;
    }

    public static class personal {
        public int quqi_id;
        public boolean is_admin;
        public String name;
        public String common_on_off_str;
        public String on_off_str;
    }

    public static class quqi_guide {
        public String common_quqi_guide;
        public String special_guide;
        public boolean contact_manage_guide_on;
        public boolean permission_assign_guide_on;
        public boolean notify_guide_on;
    }
}
