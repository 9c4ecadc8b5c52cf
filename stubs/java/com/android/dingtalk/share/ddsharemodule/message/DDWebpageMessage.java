// Stand-in for the DingTalk share SDK's DDWebpageMessage: a shared web page's url.
package com.android.dingtalk.share.ddsharemodule.message;

public class DDWebpageMessage {
    public String mUrl;
}
