/*
 * Holds the server base address, two full addresses and the API path constants. getUrl joins HOST
 * and a path and hands the result to onServer, which may point it at another server.
 */
package com.alranix.quqibg.http.iterface;

public class ApiUrl {

    public static final String HOST = "https://cloud.example";

    /**
     * These two are full addresses rather than paths, so they are passed to onServer directly
     * instead of through getUrl.
     */
    public static final String CHECK_SWITCH_HOST_URL = "https://cloud.example/auth/getVersion";
    public static final String CHECK_VERSION_URL = "https://version.cloud.example:7001/api/info";

    public static final String WX_LOGIN_URL = "/auth/wechat/mobile/login";
    public static final String GET_LAST_VISIT = "/auth/getPriorityVisitQuqiId";
    public static final String LOGIN_BY_PWD_URL = "/auth/person/login/password";
    public static final String LOGIN_BY_VERIFY_CODE_URL = "/auth/person/login/phonecode";
    public static final String GET_VERIFY_URL = "/auth/code";
    public static final String INITDATA_URL = "/auth/initdata";
    public static final String REGISTER_URL = "/auth/person/register";
    public static final String CHECK_PHONE_IS_REGISTERED = "/auth/person/register/check";

    public static final String CHECK_PASSPORT = "/api/checkpassportsync";
    public static final String UPDATE_PERSONAL_AVATAR = "/auth/account/setavatarurl";
    public static final String UPDATE_TEAM_AVATAR = "/auth/company/setIcon";

    public static final String BIND_GT_URL = "/push/bindappclientid";
    public static final String UNBIND_GT_URL = "/push/unbindappclientid";

    public static final String  GET_VIDEO_PARAMS_URL = "/api/vod/getVodQuality";
    public static final String GET_DIR_LIST_URL = "/api/dir/ls";
    public static final String MAKE_DIR_URL = "/api/dir/mkDir";

    public static final String UPLOADFILE_CHECK_URL = "/api/doc/checkUploadFile";
    public static final String UPLOADFILE_URL = "/api/doc/upload";

    public static String getUrl(String url) {
        return onServer(HOST + url);
    }

    /**
     * The "quqi.server" setting (e.g. -Dquqi.server=http://127.0.0.1:8080), when given, takes the
     * place of the scheme, host and port of a server address; without it the address stays.
     */
    public static String onServer(String url) {
        String server = System.getProperty("quqi.server");
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }
}
