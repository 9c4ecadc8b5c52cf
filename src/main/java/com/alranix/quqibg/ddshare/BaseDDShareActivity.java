/*
 * Receives the results of DingTalk shares. onCreate and onNewIntent pass the launching intent to
 * the DingTalk API held by DDShareHelper, and that API calls back onReq or onResp on this
 * activity. onResp turns the result code into a toast and reports the outcome to the Cordova share
 * plugin's static callback context when one is set. It then closes the activity.
 */
package com.alranix.quqibg.ddshare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.LogUtil;

import org.apache.cordova.share.SharePlugin;

public class BaseDDShareActivity extends AppCompatActivity implements IDDAPIEventHandler {

    private IDDShareApi shareApi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareApi = DDShareHelper.getApi(this);
        shareApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //must call setIntent,otherwise getIntent() will get the first Intent will cause some problems
        this.setIntent(intent);

        shareApi = DDShareHelper.getApi(this);
        shareApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.logDebug("quqi", "钉钉分享 errorCode : " + resp.mErrCode);
        int tips = 0;
        // Codes 0, -2 and -4 get their own messages, and any other code goes to the unknown-error
        // string; for example, -1 shows the unknown-error text.
        switch (resp.mErrCode) {
            case 0:
                tips = R.string.share_errcode_success;
                break;
            case -2:
                tips = R.string.share_errcode_cancel;
                break;
            case -4:
                tips = R.string.share_errcode_deny;
                break;
            default:
                tips = R.string.errcode_unknown;
                break;
        }

        if (SharePlugin.mCallbackContext != null) {
            // Only code 0 counts as success for the plugin, so a cancelled share (-2) is reported
            // to it as an error.
            if (resp.mErrCode == 0) {
                SharePlugin.mCallbackContext.success("分享成功!");
            } else {
                SharePlugin.mCallbackContext.error("分享失败");
            }
        }

        Toast.makeText(this, tips, Toast.LENGTH_LONG).show();
        finish();
    }

}
