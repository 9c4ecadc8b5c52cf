// Stand-in for the DingTalk share SDK's BaseResp: DingTalk's answer to a request, as read by
// IDDShareApi.handleIntent (0 success, -2 cancelled, -4 denied).
package com.android.dingtalk.share.ddsharemodule.message;

public class BaseResp {
    public int mErrCode;
}
