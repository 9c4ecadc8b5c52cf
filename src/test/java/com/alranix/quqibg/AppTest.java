package com.alranix.quqibg;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alranix.quqibg.activity.LoginActivity;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.util.PreferenceHelper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.apache.cordova.CordovaActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android runs it under Robolectric, against a fresh stand-in server per test (the
 * "quqi.server" setting points the app at it) and with the app's process-wide singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        System.setProperty("quqi.server", server.base());
        resetSingletons();
    }

    /**
     * Pages still open are closed as Android closes them: a page that never finished loading would
     * otherwise report Cordova's 20 s load timeout, an "Application Error" dialog, into a later test.
     */
    @After
    public void stopServer() {
        for (Stage stage : EnumSet.range(Stage.CREATED, Stage.STOPPED)) {
            for (Activity page : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (page instanceof CordovaActivity) {
                    InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(page);
                }
            }
        }
        server.stop();
        System.clearProperty("quqi.server");
    }

    /** What a new process would start with. */
    public static void resetSingletons() {
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.alranix.quqibg.common.CallbackState.class, "instance", null);
        ReflectionHelpers.setStaticField(com.alranix.quqibg.wxapi.WxApiHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.alranix.quqibg.wxapi.WxShareSender.class, "instance", null);
        ReflectionHelpers.setStaticField(com.alranix.quqibg.ddshare.DDShareHelper.class, "api", null);
        ReflectionHelpers.setStaticField(com.alranix.quqibg.ddshare.DDShareSender.class, "instance", null);
        ReflectionHelpers.setStaticField(com.alranix.quqibg.util.NotificationHelper.class, "notificationManager", null);
        ReflectionHelpers.setStaticField(com.igexin.sdk.PushManager.class, "instance", null);
        // a device with its storage mounted; FileProvider keeps the roots of the last test's dirs
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Logs in as the login screen does, so that the session cookie is stored. */
    public static void login(String phone, String password) {
        RequestController.INSTANCE.loginByPwd(phone, password, null);
        waitFor("login", () -> !PreferenceHelper.getInstance().getUserCookie().isEmpty());
    }

    /** Runs the main looper (and real time, for the network threads) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's clock run, as timers and countdowns need. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Logs in on the login screen that the intent opens, as the user does; returns what it starts. */
    public static Intent logInOnScreen(Intent login, String phone, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((TextView) screen.findViewById(R.id.et_phone)).setText(phone);
        ((TextView) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.bt_login).performClick();
        waitFor("the login screen to close", screen::isFinishing);
        return nextStarted();
    }

    /** Runs the services that the app has started, as Android would: each is created and given its start. */
    public static void runStartedServices() {
        for (Intent start; (start = shadowOf(app()).getNextStartedService()) != null; ) {
            Robolectric.buildService(AppTest.<Service>classOf(start), start).create().startCommand(0, 1);
        }
    }

    /** The class of the component that an explicit intent starts. */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> classOf(Intent intent) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the shown views of a screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
