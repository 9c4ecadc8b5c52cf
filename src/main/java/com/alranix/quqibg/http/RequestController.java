/*
 * Builds the form parameters, target URL and Gson response type for each server call the app
 * makes. It hands the request to HttpController, or to WxLoginRequester for WeChat login, and
 * returns at once; results arrive later through the caller's callback. Each method starts from a
 * fresh map from getCommonParams, fills it, and picks a TypeToken of ESResponse wrapping the
 * expected payload class so the reply JSON is parsed into it. Several calls read shared state from
 * CallbackState and MyApplication. Some endpoints put quqi_id in the query string themselves so
 * that HttpController.doPost does not add it again.
 */
package com.alranix.quqibg.http;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alranix.quqibg.MyApplication;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.http.core.HttpController;
import com.alranix.quqibg.http.core.HttpTracker;
import com.alranix.quqibg.http.iterface.ApiUrl;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.iterface.UploadCallback;
import com.alranix.quqibg.http.res.CheckFileRes;
import com.alranix.quqibg.http.res.CheckSwitchRes;
import com.alranix.quqibg.http.res.CheckVersionRes;
import com.alranix.quqibg.http.res.DirectoryRes;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.http.res.InitDataRes;
import com.alranix.quqibg.http.res.LastVisitRes;
import com.alranix.quqibg.http.res.LoginRes;
import com.alranix.quqibg.http.res.RegisterRes;
import com.alranix.quqibg.http.res.UploadAvatarRes;
import com.alranix.quqibg.http.res.UploadFileRes;
import com.alranix.quqibg.http.res.VideoRecordParamsRes;
import com.alranix.quqibg.model.UploadFileInfo;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.wxapi.login.WxLoginRequester;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Single-element enum used as a singleton; it keeps no fields, so each call depends only on its
 * arguments and the shared app state it reads.
 */
public enum RequestController {
    INSTANCE;
    
    public static final int RESPONSE_SUCCESS = 0;
    public static final int SESSION_TIMEOUT = 1;
    
    /**
     * Returns a new, empty TreeMap on each call, so requests never share a parameter map; TreeMap
     * keeps the parameter names sorted by key.
     */
    public static TreeMap<String, String> getCommonParams() {
        return new TreeMap<String, String>();
    }

    public void bindGT(HttpCallback callback) {
        LogUtil.logDebug("cloudapp", "bindGT: ...... + clientId:"+CallbackState.getInstance().pushClientId);
        // With no push client id there is nothing to bind, so the call returns without sending and
        // the callback is never invoked.
        if (TextUtils.isEmpty(CallbackState.getInstance().pushClientId)) return;
        TreeMap<String, String> params = getCommonParams();
        params.put("client_id", CallbackState.getInstance().pushClientId);
        // App type 1 is sent as app_type "0" and any other app type as "1".
        params.put("app_type", (MyApplication.getInstance().getAppType() == 1?0:1) + "");
        // Object is the payload type, so the data field comes back as whatever generic structure
        // Gson builds from the JSON.
        Type type = new TypeToken<ESResponse<Object>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.BIND_GT_URL), params, type, callback);
    }
    
    public void checkPassport(String passport, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        // The passport is sent as quqi_id, so doPost also uses it in the URL instead of the id
        // stored in preferences.
        params.put("quqi_id", passport);
        Type type = new TypeToken<ESResponse<Object>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.CHECK_PASSPORT), params, type, callback);
    }

    public void checkPhoneIsRegistered(String phone, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("phone", phone);
        Type type = new TypeToken<ESResponse<LoginRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.CHECK_PHONE_IS_REGISTERED), params, type, callback);
    }
    
    public void checkSwitchHost(HttpCallback callback) {
        Type type = new TypeToken<ESResponse<CheckSwitchRes>>(){}.getType();
        // The URL constant is passed as is, without ApiUrl.getUrl, and as a GET the request
        // carries no form parameters.
        HttpController.INSTANCE.doGet(ApiUrl.CHECK_SWITCH_HOST_URL, type, callback);
    }

    public void checkUploadFile(String filePath, String quqiId, String treeId, String parentId, int uploadSelect, HttpCallback callback) {
        File file = new File(filePath);
        TreeMap<String, String> params = getCommonParams();
        params.put("quqi_id", quqiId);
        params.put("tree_id", treeId);
        params.put("parent_id", parentId);
        // File.length() yields 0 when the file does not exist, so a missing file is reported with
        // size 0 rather than failing here.
        params.put("size", file.length()+"");
        params.put("filename", FileUtil.getFileNameFromUrl(filePath));
        // -1 means no upload choice; any other value is sent as upload_select.
        if (uploadSelect != -1)
            params.put("upload_select", uploadSelect+"");
        Type type = new TypeToken<ESResponse<CheckFileRes>>(){}.getType();
        // quqi_id is already in the query string, so doPost leaves this URL as built; for example
        // quqiId "42" adds "?quqi_id=42" to the endpoint.
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.UPLOADFILE_CHECK_URL)+"?quqi_id="+quqiId, params, type, callback);
    }
    
    public void checkVersion(String packageName, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("apiToken", "YOUR_API_TOKEN");
        params.put("packageName", packageName);
        params.put("type", "new");
        Type type = new TypeToken<ESResponse<CheckVersionRes>>(){}.getType();
        // Unlike the other calls, this URL is a fixed absolute address routed through
        // ApiUrl.onServer rather than ApiUrl.getUrl; the token, package name and type "new" travel
        // as form fields.
        HttpController.INSTANCE.doPost(ApiUrl.onServer("https://update.cloud.example:7001/api/info"), params, type, callback);
    }

    public HttpTracker downloadFile(String url, UploadCallback callback) {
        // A null version makes HttpController save the file in the download directory under the
        // URL's file name instead of a temporary APK path.
        return downloadFile(url, null, callback);
    }
    public HttpTracker downloadFile(String url, String version, UploadCallback callback) {
        Type type = new TypeToken<ESResponse<UploadFileRes>>(){}.getType();
        return HttpController.INSTANCE.downloadFile(url, version, type, callback);
    }

    public void getDirList(final int quqiId, final int parentId, final int treeId, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("quqi_id", quqiId+"");
        // parentId is sent under the name node_id, not parent_id as makeDir and checkUploadFile
        // use.
        params.put("node_id", parentId+"");
        params.put("tree_id", treeId + "");
        Type type = new TypeToken<ESResponse<DirectoryRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.GET_DIR_LIST_URL)+"?quqi_id="+quqiId, params, type, callback);
    }

    public void getLastVisit(HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        // The raw app type is sent here, unlike bindGT and unbindGT, which map it to 0 or 1.
        params.put("quqi_type", MyApplication.getInstance().getAppType()+"");
        Type type = new TypeToken<ESResponse<LastVisitRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.GET_LAST_VISIT), params, type, callback);
    }

    public void getVerify(String phone, String purpose, HttpCallback callback) {
        Type type = new TypeToken<ESResponse<LoginRes>>(){}.getType();
        // Both values go into the query string as given, with no URL encoding; purpose fills the
        // type parameter.
        HttpController.INSTANCE.doGet(ApiUrl.getUrl(ApiUrl.GET_VERIFY_URL) + "?type=" + purpose + "&phone=" + phone, type, callback);
    }

    public void getVideoParams(String passport, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("quqi_id", passport);
        Type type = new TypeToken<ESResponse<VideoRecordParamsRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.GET_VIDEO_PARAMS_URL), params, type, callback);
    }
    
    public void initData(HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        // Only app type 2 sends a version field; other types post an empty form, and doPost may
        // still add the stored quqi_id to the URL.
        if(MyApplication.getInstance().getAppType() == 2) {
            params.put("version", "5.4.2");
        }
        Type type = new TypeToken<ESResponse<InitDataRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.INITDATA_URL), params, type, callback);
    }

    public void loginByPwd(String phone, String pwd, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("phone", phone);
        params.put("password", pwd);
        Type type = new TypeToken<ESResponse<LoginRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.LOGIN_BY_PWD_URL), params, type, callback);
    }

    public void loginByVerifyCode(String phone, String verifyCode, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("phone", phone);
        params.put("validate_code", verifyCode);
        Type type = new TypeToken<ESResponse<LoginRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.LOGIN_BY_VERIFY_CODE_URL), params, type, callback);
    }

    public void makeDir(final int quqiId, int parentId, int treeId, String name, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("quqi_id", quqiId+"");
        params.put("parent_id", parentId + "");
        params.put("tree_id", treeId + "");
        // name + "" sends the text "null" when name is null.
        params.put("name", name + "");
        Type type = new TypeToken<ESResponse<DirectoryRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.MAKE_DIR_URL)+"?quqi_id="+quqiId, params, type, callback);
    }

    public void register(String phone, String verifyCode, String name, String pwd, String confirmPwd, HttpCallback callback) {
        TreeMap<String, String> params = getCommonParams();
        params.put("phone", phone);
        params.put("validate_code", verifyCode);
        params.put("name", name);
        params.put("password", pwd);
        params.put("confirm_password", confirmPwd);
        Type type = new TypeToken<ESResponse<RegisterRes>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.REGISTER_URL), params, type, callback);
    }

    public void unbindGT(HttpCallback callback) {
        // Same empty-id guard and app_type mapping as bindGT, posting to the unbind endpoint
        // instead.
        if (TextUtils.isEmpty(CallbackState.getInstance().pushClientId)) return;
        TreeMap<String, String> params = getCommonParams();
        params.put("client_id", CallbackState.getInstance().pushClientId);
        params.put("app_type", (MyApplication.getInstance().getAppType() == 1?0:1) + "");
        Type type = new TypeToken<ESResponse<Object>>(){}.getType();
        HttpController.INSTANCE.doPost(ApiUrl.getUrl(ApiUrl.UNBIND_GT_URL), params, type, callback);
    }

    public HttpTracker uploadAvatar(String apiName, String filePath, String passport, final HttpCallback callback) {
        // Returns null and sends nothing when the path is empty, the file is missing, or its
        // Base64 encoding comes back empty, so callers must check the tracker for null.
        if (TextUtils.isEmpty(filePath)) return null;
        File file = new File(filePath);
        if (!file.exists()) return null;
        String base64 = FileUtil.encodeFileToBase64(filePath);
        if (TextUtils.isEmpty(base64)) return null;
        TreeMap<String, String> params = getCommonParams();
        // Without a passport the form has no quqi_id, and doPost falls back to the id stored in
        // preferences when it builds the URL.
        if (passport != null)
            params.put("quqi_id", passport);
        // The whole image is inlined as a data URI string in an ordinary form POST, not as
        // multipart, always labelled image/png whatever the file's real format.
        params.put("files", "data:image/png;base64,"+base64);
        Type type = new TypeToken<ESResponse<UploadAvatarRes>>(){}.getType();
        // apiName goes through ApiUrl.getUrl here, whereas uploadFile uses apiName directly as the
        // URL.
        return HttpController.INSTANCE.doPost(ApiUrl.getUrl(apiName), params, type, callback);
    }
    
    public HttpTracker uploadFile(String apiName, String filePath, String token, String quqiId, String treeId, String parentId, UploadCallback callback) {
        // Returns null without sending when the path is empty or the file does not exist.
        if (TextUtils.isEmpty(filePath)) return null;
        File file = new File(filePath);
        if (!file.exists()) return null;
        TreeMap<String, String> params = getCommonParams();
        String fileName = FileUtil.getFileNameFromUrl(filePath);
        params.put("t", token);
        params.put("files", fileName);
        params.put("quqi_id", quqiId);
        params.put("tree_id", treeId);
        params.put("parent_id", parentId);
        // The same five values are sent twice, as form fields and in the query string. Only the
        // file name passes through Uri.encode, so "my file.txt" becomes "my%20file.txt" in the
        // URL, while the other values are inserted raw.
        String requestUrl = apiName+"?t="+token+"&files="+Uri.encode(fileName)+"&quqi_id="+quqiId+"&tree_id="+treeId+"&parent_id="+parentId;
        List<UploadFileInfo> files = new ArrayList<>();
        // The file is sent as a single multipart part under the form key "files".
        files.add(new UploadFileInfo(filePath, "files"));
        Type type = new TypeToken<ESResponse<UploadFileRes>>(){}.getType();
        // doUpload reports byte progress through callback.progress while the body is written.
        return HttpController.INSTANCE.doUpload(requestUrl, params, type, files, callback);
    }

    public void wxLogin(String code, HttpCallback callback) {
        int wechatAppId;
        // App type 1 maps to WeChat app id 3000 and every other type to 3001.
        if(MyApplication.getInstance().getAppType() == 1) {
            wechatAppId = 3000;
        } else {
            wechatAppId = 3001;
        }

        TreeMap<String, String> params = getCommonParams();
        params.put("code", code+"");
        params.put("wechat_app_id", wechatAppId+"");
        Type type = new TypeToken<ESResponse<LoginRes>>(){}.getType();
        // The code and app id travel in the query string of the URL handed to WxLoginRequester,
        // which performs this request in place of HttpController.
        String requestUrl = ApiUrl.getUrl(ApiUrl.WX_LOGIN_URL)+"?code="+code+"&wechat_app_id="+wechatAppId;
        WxLoginRequester.INSTANCE.login(requestUrl, type, callback);
    }
    
}
