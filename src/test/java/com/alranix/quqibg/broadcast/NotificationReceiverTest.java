/*
 * Broadcasts a notification tap to NotificationReceiver and checks which activity it opens. With
 * no cookie it opens the login screen. Once the process list holds only another package's process,
 * it opens the launch screen with the task-reset flag. A broadcast with no extras also opens the
 * launch screen. tap() sends the broadcast, takes the started intent and checks that the action
 * and pageCode 3 are passed on unchanged.
 */
package com.alranix.quqibg.broadcast;

import android.app.ActivityManager;
import android.content.Intent;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.activity.LoginActivity;
import com.alranix.quqibg.activity.SplashActivity;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationReceiverTest extends AppTest {

    private static Intent tap() {
        app().sendBroadcast(new Intent(app(), NotificationReceiver.class).setAction("TYPE_GT_NOTIFICATION").putExtra("pageCode", 3));
        runFor(0);
        Intent open = nextStarted();
        assertEquals("TYPE_GT_NOTIFICATION", open.getAction());
        assertEquals(3, open.getIntExtra("pageCode", 0));
        return open;
    }

    @Test
    public void opensLoginWithoutACookieAndTheLauncherWhenTheAppIsNotAlive() {
        Intent open = tap();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());

        // Replacing the process list with one foreign process makes the app count as not running,
        // so the same tap now goes to the launch screen.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "com.other";
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        open = tap();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The started intent must carry exactly these two flags; an extra flag would fail the
        // equality.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, open.getFlags());

        app().sendBroadcast(new Intent(app(), NotificationReceiver.class)); // no extras
        runFor(0);
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
