// Stand-in for the DingTalk share SDK's IDDAPIEventHandler: receives what IDDShareApi.handleIntent
// reads from an intent, a request from DingTalk or DingTalk's answer to a share.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;

public interface IDDAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
