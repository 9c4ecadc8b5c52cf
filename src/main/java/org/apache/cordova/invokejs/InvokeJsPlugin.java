/*
 * Lets native code push string messages into JavaScript. The web layer registers by calling the
 * invokeJs action, and its callback context is kept in a static field. callJs later sends results
 * through that context, and keepCallback lets one context carry any number of messages.
 */
package org.apache.cordova.invokejs;

import android.support.v7.app.AppCompatActivity;

import com.alranix.quqibg.util.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class InvokeJsPlugin extends CordovaPlugin {
    private static final String KEY_INVOKE_JS = "invokeJs";
    /**
     * Static so callJs can reach it without a plugin instance; each new invokeJs call replaces the
     * previous one.
     */
    private static CallbackContext mCallbackContext;

    public static void callJs(final String params, final AppCompatActivity activity) {
        LogUtil.logDebug("quqi","callJs: calljS");
        if (mCallbackContext != null) {
            LogUtil.logDebug("quqi","callJs: calljS...not null");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, params);
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        }else {    //异常时关闭返回
            // If JavaScript has not registered yet, the params are dropped and the given activity
            // is finished.
            activity.finish();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        LogUtil.logDebug("quqi", "execute: InvokeJsPlugin ---- " + action);


        if (KEY_INVOKE_JS.equals(action)) {
            mCallbackContext = callbackContext;
            return true;
        }

        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }


}
