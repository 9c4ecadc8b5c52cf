// Stand-in for the DingTalk share SDK's IDDShareApi, with the intent protocol between the app and
// the DingTalk app as public constants: sendReq starts DingTalk (package DD_PACKAGE_NAME, action
// ACTION_SHARE) with the request fields as extras; DingTalk answers by starting the app's
// ddshare.DDShareActivity with EXTRA_ERR_CODE, which handleIntent turns into onResp.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public interface IDDShareApi {
    String DD_PACKAGE_NAME = "com.alibaba.android.rimet";
    String ACTION_SHARE = "com.android.dingtalk.share.action.SEND_MESSAGE";

    /** Request extras, set by sendReq. */
    String EXTRA_APP_ID = "dd_share_app_id";
    String EXTRA_CALLER_PACKAGE = "dd_share_caller_package";
    String EXTRA_TITLE = "dd_share_title";
    String EXTRA_CONTENT = "dd_share_content";
    String EXTRA_THUMB_URL = "dd_share_thumb_url";
    String EXTRA_URL = "dd_share_url";

    /** Answer extra (int): 0 success, -2 cancelled, -4 denied, other codes are errors. */
    String EXTRA_ERR_CODE = "dd_share_err_code";

    /** Reads a request or an answer from the intent; false when it carries neither. */
    boolean handleIntent(Intent intent, IDDAPIEventHandler handler);

    boolean isDDAppInstalled();

    /** Keeps the app id sent with each request; false when DingTalk is not installed. */
    boolean registerApp(String appId);

    /** Starts DingTalk with the request; false when it is not installed, not registered or fails. */
    boolean sendReq(BaseReq req);
}
