/*
 * A WeChat callback activity with no UI. Each intent it receives, at creation or later, goes to
 * WxApiHelper's SDK object with this activity as the handler, and then it finishes. onResp sorts
 * the answer by type: a login stores its code or shows a failure toast, and any other answer
 * settles the share plugin's pending callback.
 */
package com.alranix.quqibg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.LogUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.apache.cordova.share.SharePlugin;

/**
 * WeChat's answers land here. A login's code is left in CallbackState.wxLoginCode for
 * LoginActivity, which logs in with it when it resumes; a share answers the share plugin.
 */
public class WXEntryActivity extends Activity implements com.tencent.mm.opensdk.openapi.IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxApiHelper.getInstance(this).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivery.
        setIntent(intent);
        WxApiHelper.getInstance(this).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.logDebug("quqi", "微信 errCode : " + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            // The code is stored only on success. LoginActivity picks it up from CallbackState
            // rather than receiving it directly.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                CallbackState.getInstance().wxLoginCode = ((SendAuth.Resp) resp).code;
            } else {
                Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
            }
        } else if (SharePlugin.mCallbackContext != null) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                SharePlugin.mCallbackContext.success("分享成功!");
            } else {
                SharePlugin.mCallbackContext.error("分享失败");
            }
        }
    }
}
