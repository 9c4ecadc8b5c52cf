// Stand-in for the DingTalk share SDK's SendMessageToDD: holds Req, the request that shares one
// DDMediaMessage to DingTalk.
package com.android.dingtalk.share.ddsharemodule.message;

public class SendMessageToDD {

    public static class Req extends BaseReq {
        public DDMediaMessage mMediaMessage;
    }
}
