/*
 * Tests LoginPlugin's offline and logout actions against the fake server's push bindings.
 * openWithPush runs the real start-up path: launch screen, its started services, login, then Main.
 * This binds one push client id before each action. assertLoginOpenedWithTaskCleared waits for
 * Main to finish, then checks that the login screen started on a cleared task and that no binding
 * is left. Logout first shows a confirm dialog; its cancel button leaves the activity, the started
 * screens and the binding untouched.
 */
package com.alranix.quqibg.plugin;

import android.Manifest;
import android.content.Intent;

import com.alranix.quqibg.R;
import com.alranix.quqibg.activity.LoginActivity;
import com.alranix.quqibg.activity.MainActivity;
import com.alranix.quqibg.activity.SplashActivity;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginPluginTest extends PluginPage {

    /**
     * The app started from its launch screen, the services it starts run as Android runs them (the
     * push channel gives the client id), then logged in on the login screen: Main, with the id bound.
     */
    private void openWithPush() {
        // The account is added before the launch so that the login below is accepted by the fake
        // server.
        quqi = server.addAccount(PHONE, "pw123456", "张三");
        PreferenceHelper.getInstance().setGuideShown();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        runStartedServices();
        runFor(2000);
        waitFor("the login screen", () -> splash.get().isFinishing());
        main = Robolectric.buildActivity(MainActivity.class, logInOnScreen(nextStarted(), PHONE, "pw123456")).setup();
        // The id is read once login has run; the wait requires it to be non-empty and to be the
        // only bound id, so a stale or second binding also fails.
        String clientId = CallbackState.getInstance().pushClientId;
        waitFor("the push binding", () -> !clientId.isEmpty() && server.boundClientIds().equals(Collections.singleton(clientId)));
    }

    private void assertLoginOpenedWithTaskCleared() {
        // Main finishing is the sign that unbinding and navigation have happened, so the started
        // intent is read only after it.
        waitFor("the unbinding", () -> main.get().isFinishing());
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK removes Main and any screens under it, so back cannot return to
        // the logged-out session.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(server.boundClientIds().isEmpty());
    }

    @Test
    public void offlineUnbindsPushAndOpensLoginWithTheTaskCleared() throws Exception {
        openWithPush();
        call("LoginPlugin", "offline", "[]");
        assertLoginOpenedWithTaskCleared();
    }

    @Test
    public void logoutAsksFirstAndCancelKeepsTheUser() throws Exception {
        openWithPush();
        call("LoginPlugin", "logout", "[]");
        // The dialog's texts are read in view order: title, message, then the two buttons.
        assertEquals(Arrays.asList("提示", "是否要退出当前账号?", "取消", "确定"), dialogTexts());
        tapInDialog(R.id.tv_cancel);
        runFor(1000);
        assertFalse(main.get().isFinishing());
        // A null here means cancel started no screen at all.
        assertNull(nextStarted());
        // The binding made at login is still the only one after cancel.
        assertEquals(1, server.boundClientIds().size());

        call("LoginPlugin", "logout", "[]");
        tapInDialog(R.id.tv_confirm);
        assertLoginOpenedWithTaskCleared();
    }
}
