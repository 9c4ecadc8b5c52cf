/*
 * Lazily builds one process-wide DingTalk share API from the dd_appid string resource and
 * registers the app with it. Registration is skipped, with a short toast, when DingTalk is not
 * installed.
 */
package com.alranix.quqibg.ddshare;

import android.content.Context;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.alranix.quqibg.R;

public class DDShareHelper {

    private static IDDShareApi api = null;

    public static IDDShareApi getApi(Context context) {
        if (api == null) {
            // Built once with the first caller's context, and every later call returns the same
            // instance whatever context it passes.
            api = DDShareApiFactory.createDDShareApi(context, context.getResources().getString(R.string.dd_appid), false);
        }
        return api;
    }

    public static void registerApp(Context context) {
        if (!getApi(context).isDDAppInstalled()) {
            Toast.makeText(context, R.string.dd_not_installed_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        final String dingId = context.getResources().getString(R.string.dd_appid);
        getApi(context).registerApp(dingId);
    }
}
