/*
 * Signs a user in by phone and password, by phone and SMS code, or by WeChat, then hands off to
 * MainActivity. The password field also serves as the code field, and codeLoginMode decides which
 * check and request the login button runs. Getting a code takes two chained server calls:
 * checkPhoneRegistered first, then requestVerifyCode. The button stays disabled until a failure
 * branch re-enables it or the 60-second countdown ends. Each successful login ends in
 * navigateToMain, which forwards this activity's own intent. loadData and onNewIntent clear the
 * stored unread counts, the badge and the cookies.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alranix.quqibg.MyApplication;
import com.alranix.quqibg.R;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.ActionRunner;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.CookieUtil;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.widget.ClearableEditText;
import com.alranix.quqibg.wxapi.WxApiHelper;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * context, toolbar, showLoading and hideLoading used throughout are inherited, not declared here.
 */
public class LoginActivity extends BaseActivity {

    private ClearableEditText phoneInput;
    private ClearableEditText passwordInput;
    private TextView pwdLoginTab;
    private TextView codeLoginTab;
    private TextView registerText;
    private View codeModeDivider;
    private View pwdLine;
    private View codeLine;
    private TextView verifyCodeButton;
    private TextView wxLoginButton;
    private CountDownTimer countDownTimer;

    /**
     * False selects password mode. Only the two tab containers flip it, and each flip is followed
     * by switchLoginMode so the views match the flag.
     */
    private boolean codeLoginMode = false;
    // Error code returned by the server when the phone number is already registered
    private int registeredErrCode = 1101;

    /**
     * Validates in a fixed order and stops at the first failure: empty phone, then phone format
     * via AppUtils.isPhoneNumber, then empty password. Only the failing field gets focus and a
     * single toast; for example, a valid phone with an empty password focuses passwordInput.
     * TextUtils.isEmpty checks only for null or zero length, so a password of spaces is sent.
     */
    private void loginByPassword() {
        LogUtil.logDebug("drivebox", "passwordLogin");
        final String phoneNumber = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean hasError = false;
        View errorView = null;
        if (TextUtils.isEmpty(phoneNumber)) {
            hasError = true;
            errorView = phoneInput;
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
        } else {
            if (AppUtils.isPhoneNumber(phoneNumber)) {
                if (TextUtils.isEmpty(password)) {
                    hasError = true;
                    errorView = passwordInput;
                    Toast.makeText(context, R.string.error_null_password, Toast.LENGTH_SHORT).show();
                }
            } else {
                hasError = true;
                errorView = phoneInput;
                Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            }
        }

        if (hasError) {
            // errorView is assigned on every branch that sets hasError, so it is non-null here.
            errorView.requestFocus();
        } else {
            showLoading("登录中....");
            RequestController.INSTANCE.loginByPwd(phoneNumber, password, new HttpCallback() {
                @Override
                public void onException(Throwable ex) {
                    Toast.makeText(context, "登陆失败", Toast.LENGTH_SHORT).show();
                    LogUtil.logDebug("drivebox", "error : " + ex.getMessage());
                    hideLoading();
                }

                @Override
                public void onSuccess(ESResponse res) {
                    // Hidden first so the dialog closes on both outcomes, as onException also
                    // does.
                    hideLoading();
                    // Only RESPONSE_SUCCESS counts; any other err shows the phone/password
                    // mismatch message. The phone is stored so that loadData prefills it on the
                    // next visit.
                    if (res.err == RequestController.RESPONSE_SUCCESS) {
                        PreferenceHelper.getInstance().setUserPhone(phoneNumber);
                        navigateToMain();
                    } else {
                        Toast.makeText(context, R.string.error_not_match_phone_password, Toast.LENGTH_SHORT).show();
                        LogUtil.logDebug("drivebox", "caode : " + res.err);
                    }
                }
            });
        }
    }

    @Override
    protected void initViews() {
        setTitleText(getString(R.string.app_name));
        toolbar.setLeftIconVisible(View.INVISIBLE);
        toolbar.setLeftTitleVisible(View.INVISIBLE);
        toolbar.setVisibility(View.VISIBLE);

        phoneInput = findViewById(R.id.et_phone);
        passwordInput = findViewById(R.id.et_password);
        codeModeDivider = findViewById(R.id.line2);
        pwdLine = findViewById(R.id.pwd_line);
        codeLine = findViewById(R.id.code_line);
        verifyCodeButton = findViewById(R.id.tv_get_verify_code);
        wxLoginButton = findViewById(R.id.tv_login_by_wx);
        pwdLoginTab = findViewById(R.id.tv_login_by_pwd_title);
        codeLoginTab = findViewById(R.id.tv_login_by_code_title);
        registerText = findViewById(R.id.tv_register);

        ActionRunner.create().run(context, true, null);
    }

    @Override
    protected void initListeners() {
        // The initial tab state comes from codeLoginMode, which is false at start, so the password
        // tab shows as selected. switchLoginMode repeats these two calls on every change.
        pwdLoginTab.setSelected(!codeLoginMode);
        codeLoginTab.setSelected(codeLoginMode);

        verifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhoneRegistered();
            }
        });

        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both modes; the flag picks which validator and request run.
                if (codeLoginMode) {
                    loginByVerifyCode();
                } else {
                    loginByPassword();
                }
            }
        });

        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WxApiHelper.getInstance(context).requestLogin();
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegisterActivity.class);
                // Request code 0 is the value onActivityResult checks to go straight to
                // MainActivity when registration returns RESULT_OK.
                startActivityForResult(intent, 0);
            }
        });

        findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ForgetPwdActivity.class));
            }
        });

        findViewById(R.id.linear_login_by_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The early return keeps a tap on the already active tab from running
                // switchLoginMode, which would clear the typed text.
                if (!codeLoginMode) {
                    return;
                }
                codeLoginMode = false;
                switchLoginMode();
            }
        });

        findViewById(R.id.linear_login_by_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLoginMode) {
                    return;
                }
                codeLoginMode = true;
                switchLoginMode();
            }
        });
    }

    @Override
    protected void loadData() {
        phoneInput.setText(PreferenceHelper.getInstance().getUserPhone());
        // Entering the login screen drops the previous session's local state before anything else
        // happens.
        resetSession();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_login;
    }

    public void switchLoginMode() {
        // The same field holds a password or a code, so switching clears it. This keeps one mode's
        // text from being submitted in the other.
        passwordInput.setText("");
        pwdLoginTab.setSelected(!codeLoginMode);
        codeLoginTab.setSelected(codeLoginMode);

        pwdLine.setVisibility(codeLoginMode ? View.INVISIBLE : View.VISIBLE);
        codeLine.setVisibility(codeLoginMode ? View.VISIBLE : View.INVISIBLE);

        codeModeDivider.setVisibility(codeLoginMode ? View.VISIBLE : View.GONE);
        // GONE removes the code button and divider from the layout in password mode. The two
        // underline views use INVISIBLE and so keep their space.
        verifyCodeButton.setVisibility(codeLoginMode ? View.VISIBLE : View.GONE);
        passwordInput.setHint(codeLoginMode ? R.string.verify_code : R.string.password);
        // Code mode accepts digits only; password mode masks the text.
        passwordInput.setInputType(codeLoginMode ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * Uses the same fixed-order checks as loginByPassword, except that the second field must pass
     * AppUtils.isSixDigitCode instead of merely being non-empty.
     */
    public void loginByVerifyCode() {
        LogUtil.logDebug("drivebox", "verifyCodeLogin");
        final String phoneNumber = phoneInput.getText().toString();
        String verificationCode = passwordInput.getText().toString();
        boolean hasError = false;
        View errorView = null;
        if (TextUtils.isEmpty(phoneNumber)) {
            hasError = true;
            errorView = phoneInput;
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
        } else {
            if (AppUtils.isPhoneNumber(phoneNumber)) {
                // A passing code leaves hasError false, which is why this branch is empty; only a
                // failing code sets the error.
                if (AppUtils.isSixDigitCode(verificationCode)) {

                } else {
                    hasError = true;
                    errorView = passwordInput;
                    Toast.makeText(context, R.string.error_invalid_verify_code, Toast.LENGTH_SHORT).show();
                }
            } else {
                hasError = true;
                errorView = phoneInput;
                Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            }
        }

        if (hasError) {
            errorView.requestFocus();
        } else {
            showLoading("登录中....");
            RequestController.INSTANCE.loginByVerifyCode(phoneNumber, verificationCode, new HttpCallback() {
                @Override
                public void onException(Throwable ex) {
                    Toast.makeText(context, "登陆失败", Toast.LENGTH_SHORT).show();
                    LogUtil.logDebug("drivebox", "error : " + ex.getMessage());
                    hideLoading();
                }

                @Override
                public void onSuccess(ESResponse res) {
                    hideLoading();
                    // Any err other than RESPONSE_SUCCESS shows the phone/code mismatch message.
                    if (res.err != RequestController.RESPONSE_SUCCESS) {
                        Toast.makeText(context, R.string.error_not_match_phone_code, Toast.LENGTH_SHORT).show();
                        LogUtil.logDebug("drivebox", "caode : " + res.err);
                    } else {
                        navigateToMain();
                    }
                }
            });
        }
    }

    /**
     * First step of getting a code: validates the phone, disables the button, and asks the server
     * whether the number is registered. Only the registered answer (registeredErrCode) moves on to
     * requestVerifyCode. Any other err is treated as unregistered and restores the button's
     * original label.
     */
    public void checkPhoneRegistered() {
        final String phone = phoneInput.getText().toString();
        boolean hasError = false;
        View errorView = null;
        if (TextUtils.isEmpty(phone)) {
            hasError = true;
            errorView = phoneInput;
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
        } else {
            if (!AppUtils.isPhoneNumber(phone)) {
                hasError = true;
                errorView = phoneInput;
                Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            }
        }

        if (hasError) {
            errorView.requestFocus();
        } else {
            // Disabled before the call so repeated taps do not send overlapping requests. The
            // failure branches below re-enable it; on the registered path it stays disabled into
            // requestVerifyCode.
            verifyCodeButton.setEnabled(false);
            verifyCodeButton.setText(("正在发送"));
            RequestController.INSTANCE.checkPhoneIsRegistered(phone, new HttpCallback() {
                @Override
                public void onException(Throwable ex) {
                    ex.printStackTrace();
                    verifyCodeButton.setEnabled(true);
                    verifyCodeButton.setText("重新发送");
                    Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(ESResponse res) {
                    if (res.err == registeredErrCode) {
                        requestVerifyCode();
                    } else {
                        verifyCodeButton.setEnabled(true);
                        verifyCodeButton.setText("获取验证码");
                        Toast.makeText(context, "该手机号未注册", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code 0 used for RegisterActivity. Any other request code or result
        // leaves the user on this screen.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            LogUtil.logDebug("drivebox", "onActivityResult: result_ok");
            navigateToMain();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this activity directly rather than using the inherited back handling.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one that navigateToMain later forwards to
        // MainActivity.
        this.setIntent(intent);
        // A repeated launch resets the session, just as loadData does on the first launch.
        resetSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty wxLoginCode starts WeChat login on every resume until loginByWeChat resets
        // the state.
        if (!TextUtils.isEmpty(CallbackState.getInstance().wxLoginCode)) {
            loginByWeChat();
        }
    }

    /**
     * Second step of getting a code: re-reads and re-checks the phone with the same rules as
     * checkPhoneRegistered, then asks the server to send a code with purpose "login". On success
     * it starts the countdown, which keeps the button disabled. On failure it re-enables the
     * button with the resend label.
     */
    public void requestVerifyCode() {
        LogUtil.logDebug("drivebox", "verifyCodeLogin");
        final String phoneNumber = phoneInput.getText().toString();

        boolean hasError = false;
        View errorView = null;
        if (TextUtils.isEmpty(phoneNumber)) {
            hasError = true;
            errorView = phoneInput;
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
        } else {
            if (AppUtils.isPhoneNumber(phoneNumber)) {
            } else {
                hasError = true;
                errorView = phoneInput;
                Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            }
        }

        if (hasError) {
            errorView.requestFocus();
        } else {
            verifyCodeButton.setEnabled(false);
            verifyCodeButton.setText("正在发送");
            RequestController.INSTANCE.getVerify(phoneNumber, "login", new HttpCallback() {
                @Override
                public void onException(Throwable ex) {
                    Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                    LogUtil.logDebug("drivebox", "error : " + ex.getMessage());
                    verifyCodeButton.setEnabled(true);
                    verifyCodeButton.setText("重新发送");
                }

                @Override
                public void onSuccess(ESResponse res) {
                    if (res.err == RequestController.RESPONSE_SUCCESS) {
                        Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show();
                        startResendCountdown();
                    } else {
                        Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                        LogUtil.logDebug("drivebox", "caode : " + res.err);
                        verifyCodeButton.setEnabled(true);
                        verifyCodeButton.setText("重新发送");
                    }
                }
            });
        }
    }

    /**
     * wxLoginCode is read and passed before the reset on the last line. The reset runs right after
     * the request is sent, not when it completes, so a later onResume does not send it again.
     */
    public void loginByWeChat() {
        showLoading("登录中....");
        RequestController.INSTANCE.wxLogin(CallbackState.getInstance().wxLoginCode, new HttpCallback() {
            @Override
            public void onException(Throwable ex) {
                // Transport errors only close the dialog; unlike the server-error branch, no toast
                // is shown.
                hideLoading();
            }

            @Override
            public void onSuccess(ESResponse res) {
                hideLoading();
                if (res.err != RequestController.RESPONSE_SUCCESS) {
                    Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                } else {
                    navigateToMain();
                }
            }
        });
        CallbackState.getInstance().reset();
    }

    /**
     * Counts 60,000 ms down in 1,000 ms steps. The label shows whole seconds by integer division,
     * so 45,800 ms left shows (45). The timer is kept in countDownTimer so that onDestroy can
     * cancel it.
     */
    public void startResendCountdown() {
        countDownTimer = new CountDownTimer(60*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                verifyCodeButton.setText("重新发送" + "(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // On the successful-send path, this is the only place the button is re-enabled.
                verifyCodeButton.setEnabled(true);
                verifyCodeButton.setText("重新发送");
            }
        }.start();
    }

    /**
     * Clears local state tied to the previous account: both unread counters, the launcher-icon
     * badge and the cookie store.
     */
    public void resetSession() {
        PreferenceHelper.getInstance().setTodoUnread(0);
        PreferenceHelper.getInstance().setDynamicUnread(0);
        ShortcutBadger.removeCount(MyApplication.getInstance());
        CookieUtil.clearCookies();
    }

    /**
     * Reuses this activity's own intent with only the target class changed. The action, data and
     * extras it arrived with, such as a share routed here by ProcessShareActivity, therefore reach
     * MainActivity.processIntent. finish removes the login screen from the back stack.
     */
    public void navigateToMain() {
        Intent intent = getIntent();
        intent.setClass(context, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no code was ever sent. Cancelling stops onTick and onFinish from touching
        // views after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
