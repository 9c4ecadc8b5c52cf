package com.alranix.quqibg.plugin;

import android.app.Dialog;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.activity.MainActivity;
import com.luck.picture.lib.tools.DoubleUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The page's side of the Cordova bridge: MainActivity's plugins, called as the page calls them. */
abstract class PluginPage extends AppTest {
    static final String PHONE = "13800000001";
    protected ActivityController<MainActivity> main;
    /** The plugins' answers to the page: "OK:msg" / "ERROR:msg", "+" when the callback is kept. */
    protected final List<String> answers = new ArrayList<>();
    protected int quqi;

    /** A logged-in account (the cookie as the login stores it) and the main screen. */
    protected void open() {
        quqi = server.addAccount(PHONE, "pw123456", "张三");
        login(PHONE, "pw123456");
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** What PluginManager.exec does for the page: the plugin of that feature name runs the action. */
    protected void call(String plugin, String action, String rawArgs) throws Exception {
        // PictureSelector ignores a second start within 800 ms of real time (a double tap)
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        CordovaWebView view = ReflectionHelpers.getField(main.get(), "appView");
        CallbackContext page = new CallbackContext("id", view) {
            @Override
            public void sendPluginResult(PluginResult r) {
                answers.add((r.getStatus() == 1 ? "OK:" : "ERROR:") + r.getMessage() + (r.getKeepCallback() ? "+" : ""));
            }
        };
        // as on a device, the page's call runs on the WebView's bridge thread, which has no Looper
        Exception[] thrown = {null};
        Thread bridge = new Thread(() -> {
            try {
                view.getPluginManager().getPlugin(plugin).execute(action, rawArgs, page);
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        if (thrown[0] != null) throw thrown[0];
        runFor(0);
    }

    protected void answered(String what) {
        waitFor(what, () -> !answers.isEmpty());
    }

    protected static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? visibleTexts(d.getWindow().getDecorView()) : new ArrayList<>();
    }

    protected static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}
