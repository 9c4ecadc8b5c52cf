/*
 * Sends a file upload requested by the Cordova web layer. execute reads four positional arguments
 * into fields. For the uploadAvatar action, it builds a FileUploader from those fields and a
 * callback that passes success, or the error message, back to the JavaScript caller. It then calls
 * confirmUpload on the UI thread. The fields are overwritten on every call, so they hold only the
 * latest request's values.
 */
package org.apache.cordova.file;

import android.content.Context;

import com.alranix.quqibg.callback.ResultCallback;
import com.alranix.quqibg.util.FileUploader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UploadFilePlugin extends CordovaPlugin {

    private Context mContext;

    private String quqiId;

    private String treeId;

    private String parentId;

    private String filePath = null;




    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        mContext = cordova.getActivity();
        // Fewer than four arguments is rejected before any field changes, and anything past the
        // fourth argument is ignored.
        if (args.length() < 4) {
            callbackContext.error("参数错误!");
            return false;
        }
        // Each value goes through toString, so a JSON number or null arrives as its text form
        // rather than being refused.
        quqiId = args.get(0).toString();
        treeId = args.get(1).toString();
        parentId = args.get(2).toString();
        filePath = args.get(3).toString();

        if ("uploadAvatar".equals(action)) {

            final FileUploader fileUpLoader = new FileUploader(mContext, filePath, quqiId, treeId, parentId, new ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    callbackContext.success();
                }

                @Override
                public void onFailure(String error) {
                    callbackContext.error(error);
                }
            });

            // Cordova calls execute off the UI thread, and the uploader's dialogs need it.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileUpLoader.confirmUpload();
                }
            });

            // Returning true here only means the request was accepted; the outcome reaches
            // JavaScript later through the ResultCallback.
            return true;
        }

        // Any other action still parses the arguments and returns true, but sends no result.
        return true;
    }



}
