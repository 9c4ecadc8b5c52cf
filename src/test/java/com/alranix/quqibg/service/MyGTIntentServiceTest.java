/*
 * Checks the push intent service. After a login and a launch, the client id from the push channel
 * is bound on the server. A pushed message shows a notification on the app's channel and stores
 * the unread counts; tapping it makes Main load a JavaScript reload for the message's pageCode.
 * push() hands a message or client id to PushManager and runs the started services. An empty
 * client id sends no bind request.
 */
package com.alranix.quqibg.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.activity.MainActivity;
import com.alranix.quqibg.activity.SplashActivity;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.PreferenceHelper;
import com.igexin.sdk.PushManager;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyGTIntentServiceTest extends AppTest {

    /** The push channel hands a client id or a message to the service the launch registered. */
    private static void push(boolean message, String what) {
        if (message) {
            PushManager.getInstance().deliverMessage(what);
        } else {
            PushManager.getInstance().deliverClientId(what);
        }
        // The service handles the id or message only when the started services are run here.
        runStartedServices();
    }

    /** A user logged in through the app's own login, so the stored cookie is the server's session. */
    private void loggedIn() {
        server.addAccount("13800000001", "pw123456", "张三");
        login("13800000001", "pw123456");
    }

    @Test
    public void onceLoggedInTheInstallationsClientIdIsBoundAndATappedMessageReloadsThePage() throws Exception {
        loggedIn();
        // create() is enough for the launch to register with the push channel; the services it
        // started are run next.
        Robolectric.buildActivity(SplashActivity.class).create();
        runStartedServices();
        String clientId = CallbackState.getInstance().pushClientId;
        waitFor("the bind", () -> !clientId.isEmpty() && server.boundClientIds().equals(Collections.singleton(clientId)));

        // Main is running before the push, so the tapped notification's intent can reach it as a
        // new intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        push(true, "{\"title\":\"新消息\",\"content\":\"待办\",\"todoUnread\":2,\"dynamicUnread\":3,\"pageCode\":5,\"type\":1}");
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("待办", n.extras.getString(Notification.EXTRA_TEXT));
        // dropped on API 26+ without the channel
        assertEquals("quqi_office_channel_id", n.getChannelId());
        assertEquals(5, PreferenceHelper.getInstance().getTodoUnread() + PreferenceHelper.getInstance().getDynamicUnread());

        n.contentIntent.send();
        runFor(0);
        // Handing the started intent to the running Main makes it load nativeReloadJsPage with the
        // pageCode 5 from the message.
        main.newIntent(nextStarted());
        CordovaWebView web = ReflectionHelpers.getField(main.get(), "appView");
        assertEquals("javascript:nativeReloadJsPage(5)", shadowOf((WebView) web.getView()).getLastLoadedUrl());
    }

    @Test
    public void anEmptyClientIdSendsNothing() {
        loggedIn();
        Robolectric.buildActivity(SplashActivity.class).create();
        // Clearing the launch's started services leaves only the two pushes below to run.
        shadowOf(app()).clearStartedServices();
        // The empty id goes first, so a bind sent for it would show as a second hit on the bind
        // path.
        push(false, "");
        push(false, "cid-2");
        waitFor("the bind", () -> server.boundClientIds().contains("cid-2"));
        // cid-2's bind alone, sent once, with the cookie
        assertEquals(1, server.hits("/push/bindappclientid"));
    }
}
