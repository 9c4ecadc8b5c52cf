// Stand-in for the DingTalk share SDK's BaseReq: the base of requests sent with IDDShareApi.sendReq.
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
}
