package com.alranix.quqibg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.alranix.quqibg.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Android's launch of the app, with Robolectric as the host and
 * the stand-in server behind it. The user allows storage, the countdown runs, and the screen the
 * app lands on is printed; then the app is started again, as after a restart.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        print(launch());
        resetSingletons();
        print(launch());
    }

    private Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.pause().resume();
        runFor(2000);
        waitFor("the next screen", () -> splash.get().isFinishing());
        Intent next = nextStarted();
        return Robolectric.buildActivity(AppTest.<Activity>classOf(next), next).setup().get();
    }

    private static void print(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName() + " " + visibleTexts(screen));
    }
}
