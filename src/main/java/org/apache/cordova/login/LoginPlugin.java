/*
 * Handles login, offline and logout requests from JavaScript by returning the user to
 * LoginActivity. Login and offline go straight to gotoLogin, while logout first asks for
 * confirmation in a dialog on the UI thread. gotoLogin calls unbindGT on the shared
 * RequestController. Whether that succeeds or throws, processLoginOut then starts LoginActivity in
 * a cleared task and finishes the current activity. execute saves each call's callback context so
 * that onActivityResult reports to the most recent caller.
 */
package org.apache.cordova.login;

import android.app.Activity;
import android.content.Intent;

import com.prirevio.ctdialog.callback.DialogListener;
import com.prirevio.ctdialog.common.CommonDialog;
import com.alranix.quqibg.activity.LoginActivity;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.util.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class LoginPlugin extends CordovaPlugin {

    private static final String KEY_LOGIN = "login";

    private static final String KEY_LOGOUT = "logout";

    private static final String KEY_OFFLINE = "offline";

    /**
     * Replaced on every execute call, unknown actions included, so only the last caller receives
     * the onActivityResult outcome.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (KEY_LOGIN.equals(action) || KEY_OFFLINE.equals(action)) {
            gotoLogin();
            return true;
        } else if (KEY_LOGOUT.equals(action)) {
            // Cordova calls execute off the UI thread, and the dialog needs it.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonDialog dialog = new CommonDialog(cordova.getActivity(), "是否要退出当前账号?", new DialogListener() {

                        @Override
                        public void onConfirm() {
                            gotoLogin();
                        }

                        // Cancelling keeps the current session and sends nothing to JavaScript.
                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                }
            });
            return true;
        }

        // Unknown actions also return true, without sending any result.
        return true;
    }


    public void gotoLogin() {
            // The logout flow waits for this request, so LoginActivity opens only after unbindGT
            // answers or fails.
            RequestController.INSTANCE.unbindGT(new HttpCallback() {
                    @Override
                    public void onSuccess(ESResponse response) {
                        processLoginOut();
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        //当出现异常时 仍需要退出
                        processLoginOut();
                    }

            });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        LogUtil.logDebug("quqi","onActivityResult: LoginPlugin............");

        // Any result code other than RESULT_OK, including RESULT_CANCELED, is reported to
        // JavaScript as a failure.
        if (resultCode == Activity.RESULT_OK) {
            callbackContext.success("登陆成功");
        } else {
            callbackContext.error("登录失败");
        }
    }

    public void processLoginOut() {
        Intent intent = new Intent(cordova.getActivity(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the existing task, so Back
        // cannot return to the logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cordova.getActivity().startActivity(intent);
        // Finishing after startActivity also closes the hosting activity itself.
        cordova.getActivity().finish();
    }
}
