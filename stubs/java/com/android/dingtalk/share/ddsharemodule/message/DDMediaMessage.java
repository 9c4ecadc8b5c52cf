// Stand-in for the DingTalk share SDK's DDMediaMessage: the shared object with its title, text and
// thumbnail url. Only web pages are shared by the app, so the object is a DDWebpageMessage.
package com.android.dingtalk.share.ddsharemodule.message;

public class DDMediaMessage {
    public DDWebpageMessage mMediaObject;
    public String mTitle;
    public String mContent;
    public String mThumbUrl;
}
