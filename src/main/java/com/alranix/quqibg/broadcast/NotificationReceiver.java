/*
 * Turns a received broadcast into an activity launch. If the app is alive, it opens LoginActivity
 * or MainActivity depending on the stored user cookie; otherwise it opens the package's launch
 * activity. The broadcast's extras and action are copied onto the new intent.
 */
package com.alranix.quqibg.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alranix.quqibg.activity.LoginActivity;
import com.alranix.quqibg.activity.MainActivity;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug("sample", "onReceive: received msg...........");
        Bundle extras = intent.getExtras();
        Intent mIntent;
        boolean isAlive = AppUtils.isAppAlive(context, context.getPackageName());
        int flags;
        if (isAlive) {
            // Only an exactly empty stored cookie leads to LoginActivity; any other value, null
            // included, opens MainActivity.
            if ("".equals(PreferenceHelper.getInstance().getUserCookie())) {
                mIntent = new Intent(context, LoginActivity.class);
            } else {
                mIntent = new Intent(context, MainActivity.class);
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        } else {
            mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        }
        // setFlags replaces any flags the launch intent already had; NEW_TASK is needed because a
        // receiver's context has no activity task to start into.
        mIntent.setFlags(flags);
        if (extras != null) {
            mIntent.putExtras(extras);
        }
        mIntent.setAction(intent.getAction());
        context.startActivity(mIntent);
    }
}
