/*
 * Builds a WeChat web-page message from a ShareConfig and sends it through WxApiHelper. The scene,
 * friend chat or timeline, comes from isTimeLine.
 */
package com.alranix.quqibg.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alranix.quqibg.R;
import com.alranix.quqibg.model.ShareConfig;
import com.alranix.quqibg.util.AppUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

/**
 * Shares a web page to a WeChat friend or to the timeline, with the app icon as its thumb.
 */
public class WxShareSender {
    private static WxShareSender instance;
    /**
     * The context of the first getInstance call is kept for the life of the singleton; contexts
     * passed later are ignored.
     */
    private Context context;

    private WxShareSender(Context context) {
        this.context = context;
    }

    public static WxShareSender getInstance(Context context) {
        if (instance == null) {
            instance = new WxShareSender(context);
        }
        return instance;
    }

    public void share(ShareConfig config) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = config.url;

        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = config.title;
        message.description = config.description;
        // The launcher icon is decoded on each share and used as the thumb.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        message.thumbData = AppUtils.toPngBytes(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp keeps each request's transaction tag distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = config.isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // If WeChat is missing, send shows a toast and returns false; the result is not passed on,
        // so the page hears nothing back from this path.
        WxApiHelper.getInstance(context).send(req);
    }
}
