/*
 * Screen with a phone field, a code field and two buttons. The login button runs requestLogin,
 * which checks the inputs in order and, if they pass, sends the phone and code through
 * RequestController.loginByPwd; a success code finishes the screen with RESULT_OK for the caller.
 * The code button shows a toast, disables itself and starts a 60-second countdown. The countdown's
 * timer is kept in a field so onDestroy can cancel it.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alranix.quqibg.R;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.widget.ClearableEditText;

public class ForgetPwdActivity extends BaseActivity {

    private ClearableEditText phoneEdit;
    private ClearableEditText codeEdit;
    private TextView getCodeButton;
    /**
     * Set by startCountdown and cancelled in onDestroy; it stays null until the code button is
     * first pressed.
     */
    private CountDownTimer countDownTimer;

    private void requestLogin() {
        LogUtil.logDebug("quqi", "passwordLogin");
        String phone = phoneEdit.getText().toString();
        String pwd = codeEdit.getText().toString();

        // The checks stop at the first failure, and every failing branch also sets focusViews, so
        // focusViews is never null when cancel is true.
        boolean cancel = false;
        View focusViews = null;

        // Check for a valid phone number and a non-empty password.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
            focusViews = phoneEdit;
            cancel = true;
        } else if (!AppUtils.isPhoneNumber(phone)) {
            Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            focusViews = phoneEdit;
            cancel = true;
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(context, R.string.error_null_password, Toast.LENGTH_SHORT).show();
            focusViews = codeEdit;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusViews.requestFocus();
        } else {
            // The loading indicator is hidden in both callbacks, so either outcome of the request
            // clears it.
            showLoading("登录中....");
            RequestController.INSTANCE.loginByPwd(phone, pwd, new HttpCallback() {

                @Override
                public void onSuccess(ESResponse res) {
                    hideLoading();
                    // Any err value other than RESPONSE_SUCCESS is shown as a phone/password
                    // mismatch, and the screen stays open for another try.
                    if (res.err == RequestController.RESPONSE_SUCCESS) {
                        finishWithResult();
                    } else {
                        Toast.makeText(context, R.string.error_not_match_phone_password, Toast.LENGTH_SHORT).show();
                        hideLoading();
                        LogUtil.logDebug("quqi", "caode : " + res.err);
                    }
                }

                @Override
                public void onException(Throwable e) {
                    Toast.makeText(context, "登陆失败", Toast.LENGTH_SHORT).show();
                    LogUtil.logDebug("quqi", "error : " + e.getMessage());
                    hideLoading();
                }
            });
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void initViews() {
        setTitleText("忘记密码");
        phoneEdit = findViewById(R.id.et_phone);
        codeEdit = findViewById(R.id.et_verify_code);
        getCodeButton = findViewById(R.id.tv_get_verify_code);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLogin();
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context,"验证码已发送", Toast.LENGTH_SHORT).show();
                // The button is disabled here and re-enabled only in onFinish, so the countdown
                // cannot be started a second time while it runs.
                getCodeButton.setEnabled(false);
                startCountdown();
            }
        });
    }

    @Override
    protected void loadData() {

    }

    public void startCountdown() {

        // The timer runs 60000 ms in total with a tick every 1000 ms. onTick shows the whole
        // seconds left using integer division, so 42900 ms reads as 42.
        countDownTimer = new CountDownTimer(60000, 1000){
            @Override
            public void onFinish() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("重新发送");
            }
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText("重新发送(" + millisUntilFinished / 1000 + ")");
            }
        }.start();

    }

    public void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Closes without calling setResult, so the caller gets the default RESULT_CANCELED rather
        // than RESULT_OK.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks and onFinish from touching the button after the screen is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
