/*
 * Shares a webpage to DingTalk from a ShareConfig. shareWebpage first registers the app through
 * DDShareHelper. It then wraps the URL in a webpage object inside a media message that carries the
 * title, description and thumbnail URL. Finally it sends the request through the same cached API.
 */
package com.alranix.quqibg.ddshare;

import android.content.Context;

import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.alranix.quqibg.model.ShareConfig;

public class DDShareSender {

    private Context context;
    private static DDShareSender instance;

    public DDShareSender(Context context){
        this.context = context;
    }

    public static DDShareSender getInstance(Context context){
        // The first context given is kept for the life of the cached instance.
        if (instance == null){
            instance = new DDShareSender(context);
        }
        return instance;
    }

    public void shareWebpage(ShareConfig config){
        // When DingTalk is missing, registration only shows a toast and returns, and the request
        // below is still built and sent.
        DDShareHelper.registerApp(context);

        DDWebpageMessage webPage = new DDWebpageMessage();
        webPage.mUrl = config.url;

        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = webPage;
        mediaMessage.mTitle = config.title;
        mediaMessage.mContent = config.description;
        mediaMessage.mThumbUrl = config.thumbUrl;

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;

        DDShareHelper.getApi(context).sendReq(req);
    }
}
