// Stand-in for the DingTalk share SDK's DDShareApiFactory. The api it creates asks the
// PackageManager whether DingTalk is installed, starts DingTalk with a share request in the intent
// extras, and reads DingTalk's answer (or request) from an intent; see IDDShareApi for the extras.
package com.android.dingtalk.share.ddsharemodule;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public class DDShareApiFactory {

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new DDShareApi(context.getApplicationContext(), appId);
    }

    private static class DDShareApi implements IDDShareApi {
        private static final String TAG = "DDShareApi";
        private final Context context;
        private String appId;
        private boolean registered = false;

        DDShareApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null) {
                return false;
            }
            if (extras.containsKey(EXTRA_ERR_CODE)) {
                BaseResp resp = new BaseResp();
                resp.mErrCode = extras.getInt(EXTRA_ERR_CODE);
                handler.onResp(resp);
                return true;
            }
            if (extras.containsKey(EXTRA_URL)) {
                DDWebpageMessage webPage = new DDWebpageMessage();
                webPage.mUrl = extras.getString(EXTRA_URL);
                DDMediaMessage mediaMessage = new DDMediaMessage();
                mediaMessage.mMediaObject = webPage;
                mediaMessage.mTitle = extras.getString(EXTRA_TITLE);
                mediaMessage.mContent = extras.getString(EXTRA_CONTENT);
                mediaMessage.mThumbUrl = extras.getString(EXTRA_THUMB_URL);
                SendMessageToDD.Req req = new SendMessageToDD.Req();
                req.mMediaMessage = mediaMessage;
                handler.onReq(req);
                return true;
            }
            return false;
        }

        @Override
        public boolean isDDAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(DD_PACKAGE_NAME, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp(String appId) {
            if (!isDDAppInstalled()) {
                return false;
            }
            this.appId = appId;
            registered = true;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!registered || !isDDAppInstalled() || !(req instanceof SendMessageToDD.Req)) {
                Log.w(TAG, "sendReq: not sent, registered = " + registered);
                return false;
            }
            DDMediaMessage mediaMessage = ((SendMessageToDD.Req) req).mMediaMessage;
            if (mediaMessage == null) {
                return false;
            }
            Intent intent = new Intent(ACTION_SHARE);
            intent.setPackage(DD_PACKAGE_NAME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_APP_ID, appId);
            intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
            intent.putExtra(EXTRA_TITLE, mediaMessage.mTitle);
            intent.putExtra(EXTRA_CONTENT, mediaMessage.mContent);
            intent.putExtra(EXTRA_THUMB_URL, mediaMessage.mThumbUrl);
            if (mediaMessage.mMediaObject != null) {
                intent.putExtra(EXTRA_URL, mediaMessage.mMediaObject.mUrl);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "sendReq: DingTalk cannot take the share", e);
                return false;
            }
        }
    }
}
