package com.alranix.quqibg.wxapi;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alranix.quqibg.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's one WeChat API object, registered with the app id on creation. WeChat's answers come
 * back through WXEntryActivity.
 */
public class WxApiHelper {
    private static WxApiHelper instance;
    private Context context;
    private IWXAPI api;

    private WxApiHelper(Context context) {
        this.context = context.getApplicationContext();
        String appId = context.getString(R.string.wx_appid);
        api = WXAPIFactory.createWXAPI(this.context, appId, false);
        api.registerApp(appId);
    }

    public static WxApiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WxApiHelper(context);
        }
        return instance;
    }

    /**
     * WeChat not installed: toast and false. Otherwise the request goes to WeChat.
     */
    public boolean send(BaseReq req) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
            return false;
        }
        return api.sendReq(req);
    }

    /**
     * Asks WeChat to authorise the login; the code arrives in WXEntryActivity.
     */
    public void requestLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "quqi_login";
        send(req);
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }
}
