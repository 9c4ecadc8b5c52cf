package com.alranix.quqibg.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alranix.quqibg.R;
import com.alranix.quqibg.broadcast.NotificationReceiver;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.NotificationHelper;
import com.alranix.quqibg.util.PreferenceHelper;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.GTTransmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Receives the push client id and push messages.
 *
 * A message payload is a JSON object:
 * {"title": "...", "content": "...", "todoUnread": 2, "dynamicUnread": 3, "pageCode": 1, "type": 1}
 * The unread counts are stored for the badge, pageCode goes to CallbackState.pushPageCode (the page
 * that nativeReloadJsPage reloads) and type to CallbackState.pushType; MainActivity reloads the
 * page only when both are present (not -1). The notification's tap is a "TYPE_GT_NOTIFICATION"
 * broadcast to NotificationReceiver carrying the same fields as extras.
 */
public class MyGTIntentService extends GTIntentService {
    public static final String ACTION_GT_NOTIFICATION = "TYPE_GT_NOTIFICATION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_TODO_UNREAD = "todoUnread";
    public static final String KEY_DYNAMIC_UNREAD = "dynamicUnread";
    public static final String KEY_PAGE_CODE = "pageCode";
    public static final String KEY_TYPE = "type";

    private static final String TAG = "quqi";

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        LogUtil.logDebug(TAG, "onReceiveClientId: " + clientId);
        // RequestController.bindGT and unbindGT read the client id from pushClientId.
        CallbackState.getInstance().pushClientId = clientId;
        RequestController.INSTANCE.bindGT(null);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
        byte[] payload = message.getPayload();
        if (payload == null) {
            return;
        }
        String data = new String(payload, StandardCharsets.UTF_8);
        LogUtil.logDebug(TAG, "onReceiveMessageData: " + data);
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            LogUtil.logDebug(TAG, "onReceiveMessageData: not a JSON payload");
            return;
        }

        String title = json.optString(KEY_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        String content = json.optString(KEY_CONTENT);
        int pageCode = json.optInt(KEY_PAGE_CODE, -1);
        int type = json.optInt(KEY_TYPE, -1);

        if (json.has(KEY_TODO_UNREAD)) {
            PreferenceHelper.getInstance().setTodoUnread(json.optInt(KEY_TODO_UNREAD, 0));
        }
        if (json.has(KEY_DYNAMIC_UNREAD)) {
            PreferenceHelper.getInstance().setDynamicUnread(json.optInt(KEY_DYNAMIC_UNREAD, 0));
        }
        CallbackState.getInstance().pushPageCode = pageCode;
        CallbackState.getInstance().pushType = type;

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(ACTION_GT_NOTIFICATION);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_PAGE_CODE, pageCode);
        intent.putExtra(KEY_TYPE, type);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.showNotification(context, title, content, title, pendingIntent,
                R.mipmap.ic_launcher, R.mipmap.ic_launcher);
    }
}
