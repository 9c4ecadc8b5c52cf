// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which is not served.
// It remembers the application context and the app's intent-service class. Once that service is
// registered it gives this installation a client id (made here on first use and kept) and starts
// the service with it, as the channel does; deliverClientId / deliverMessage, called by tests or a
// start command in place of the push channel, start it with another client id or a message payload.
package com.igexin.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static final String TAG = "PushManager";
    private static PushManager instance;

    private Context context;
    private Class<? extends GTIntentService> intentServiceClass;

    private PushManager() {}

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Keeps the application context. The channel here is in-process (the deliver methods), so the
     * service it would run in is not started.
     */
    public void initialize(Context context, Class<? extends PushService> pushServiceClass) {
        this.context = context.getApplicationContext();
        Log.d(TAG, "initialize: " + pushServiceClass.getName());
    }

    /**
     * Keeps the service that client ids and messages are delivered to, and delivers this
     * installation's client id to it.
     */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        this.context = context.getApplicationContext();
        this.intentServiceClass = serviceClass;
        Log.d(TAG, "registerPushIntentService: " + serviceClass.getName());
        deliverClientId(installationClientId());
    }

    /** The client id of this installation: made on first use and kept in the stand-in's own preferences. */
    private String installationClientId() {
        SharedPreferences preferences = context.getSharedPreferences("com.igexin.sdk.standin", Context.MODE_PRIVATE);
        String clientId = preferences.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("client_id", clientId).apply();
        }
        return clientId;
    }

    /**
     * The channel has given this device a client id. Returns false when no intent service is
     * registered yet or the service could not be started.
     */
    public boolean deliverClientId(String clientId) {
        Intent intent = newServiceIntent();
        if (intent == null) {
            return false;
        }
        intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId);
        return start(intent);
    }

    /**
     * A transparent message arrived: the payload (UTF-8 text, JSON for the app) goes to the
     * registered intent service.
     */
    public boolean deliverMessage(String payload) {
        Intent intent = newServiceIntent();
        if (intent == null) {
            return false;
        }
        intent.putExtra(GTIntentService.EXTRA_PAYLOAD, payload.getBytes(StandardCharsets.UTF_8));
        return start(intent);
    }

    private Intent newServiceIntent() {
        if (context == null || intentServiceClass == null) {
            Log.w(TAG, "no intent service registered, nothing delivered");
            return null;
        }
        return new Intent(context, intentServiceClass);
    }

    private boolean start(Intent intent) {
        ComponentName started = context.startService(intent);
        return started != null;
    }
}
