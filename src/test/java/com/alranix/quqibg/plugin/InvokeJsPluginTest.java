/*
 * Checks InvokeJsPlugin.callJs against its static kept callback. With none stored, as in a new
 * process, callJs finishes the activity it is given. After the page calls invokeJs, which answers
 * nothing at once, each callJs string reaches the page as an OK result with the callback kept (the
 * trailing "+"), in call order, and the activity stays open.
 */
package com.alranix.quqibg.plugin;

import com.alranix.quqibg.activity.LoginActivity;

import org.apache.cordova.invokejs.InvokeJsPlugin;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InvokeJsPluginTest extends PluginPage {

    @Test
    public void callJsReachesTheKeptCallbackElseClosesTheActivity() throws Exception {
        ReflectionHelpers.setStaticField(InvokeJsPlugin.class, "mCallbackContext", null); // a new process
        open();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        InvokeJsPlugin.callJs("{\"a\":1}", screen);
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        call("InvokeJsPlugin", "invokeJs", "[]");
        assertTrue(answers.isEmpty());
        InvokeJsPlugin.callJs("{\"a\":1}", screen);
        InvokeJsPlugin.callJs("done", screen);
        assertEquals(Arrays.asList("OK:\"{\\\"a\\\":1}\"+", "OK:\"done\"+"), answers);
        assertFalse(screen.isFinishing());
    }
}
