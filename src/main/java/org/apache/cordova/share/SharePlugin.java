/*
 * Cordova plugin for the page's "share" action. It copies args[0] into a ShareConfig, keeps the
 * callback in a static field for the share apps' entry activities, and opens the share sheet on
 * the UI thread.
 */
package org.apache.cordova.share;

import com.alranix.quqibg.model.ShareConfig;
import com.alranix.quqibg.util.ShareDialogHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's "share": args[0] holds url, title, description and thumbUrl. The action sheet picks
 * the target; the share apps' answers reach mCallbackContext through their entry activities.
 */
public class SharePlugin extends CordovaPlugin {

    public static CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"share".equals(action)) {
            // False tells Cordova the action is unknown.
            return false;
        }
        mCallbackContext = callbackContext;
        // A missing args[0] throws JSONException out of execute; missing fields become empty
        // strings through optString.
        JSONObject fields = args.getJSONObject(0);
        final ShareConfig config = new ShareConfig();
        config.url = fields.optString("url");
        config.title = fields.optString("title");
        config.description = fields.optString("description");
        config.thumbUrl = fields.optString("thumbUrl");
        // Plugin calls do not arrive on the UI thread, so the dialog is posted there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareDialogHelper.showShareDialog(cordova.getActivity(), webView.getView(), config, 0);
            }
        });
        // True with no result sent leaves the callback pending until a share answer settles it.
        return true;
    }
}
