/*
 * Runs the sign-up screen, where the user gets a verification code for a phone number and then
 * submits the phone, code, name and password. Tapping the code button calls requestVerifyCode,
 * which first asks the server whether the phone is free and only then calls sendVerifyCode; a
 * successful send starts a 60-second countdown on that button. attemptRegister checks the fields
 * locally, calls register, and passes the returned id to checkPassport, which polls until the
 * account is confirmed and then closes with RESULT_OK. countDownTimer is the only state kept
 * between calls, and onDestroy cancels it.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.alranix.quqibg.http.res.RegisterRes;
import com.alranix.quqibg.widget.ClearableEditText;

/**
 * @Description : 注册页面
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Assigned in initViews; the listeners set in initListeners and the request callbacks read
     * these views, so initViews must run first.
     */
    private ClearableEditText phoneInput;
    private ClearableEditText verifyCodeInput;
    private TextView getVerifyCodeView;
    private ClearableEditText usernameInput;
    private ClearableEditText passwordInput;
    private ClearableEditText confirmPasswordInput;
    /**
     * Stays null until a code is sent successfully; each successful send replaces it with a new
     * running timer.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_register;
    }

    @Override
    protected void initViews() {
        setTitleText("注册");
        phoneInput = findViewById(R.id.et_phone);
        verifyCodeInput = findViewById(R.id.et_verify_code);
        getVerifyCodeView = findViewById(R.id.tv_get_verify_code);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        confirmPasswordInput = findViewById(R.id.et_confirm_password);
    }

    @Override
    protected void initListeners() {
        // This button submits the registration form, not a login.
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
        getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });
        // Closing this screen returns to the screen that opened it, with no result set.
        findViewById(R.id.tv_goto_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in WebViewDetailActivity, which reads the "url" and "title"
                // extras.
                Intent intent = new Intent(context, WebViewDetailActivity.class);
                intent.putExtra("url", "https://yunduo.example/p/tiaokuan.html");
                intent.putExtra("title", "服务条款");
                startActivity(intent);
            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one toast is
     * shown and that field gets focus. For example, with an empty phone and an empty password,
     * only the phone error appears.
     */
    private void attemptRegister() {
        LogUtil.logDebug("yunduo", "register");
        String phone = phoneInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // cancel and focusView are always set together, so focusView is non-null whenever cancel
        // is true.
        boolean cancel = false;
        View focusView = null;
        // Check for a valid phone address.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
            focusView = phoneInput;
            cancel = true;
        } else if (!AppUtils.isPhoneNumber(phone)) {
            Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            focusView = phoneInput;
            cancel = true;
        } else if (!AppUtils.isSixDigitCode(verifyCode)) {
            Toast.makeText(context, R.string.error_invalid_verify_code, Toast.LENGTH_SHORT).show();
            focusView = verifyCodeInput;
            cancel = true;
        }else if (TextUtils.isEmpty(username)) {
            Toast.makeText(context, "姓名不能为空", Toast.LENGTH_SHORT).show();
            focusView = usernameInput;
            cancel = true;
        } else if (username.length() > 20) {
            Toast.makeText(context, "姓名需小于20个字符", Toast.LENGTH_SHORT).show();
            focusView = usernameInput;
            cancel = true;
        }else if (TextUtils.isEmpty(password)) {
            Toast.makeText(context, R.string.error_null_password, Toast.LENGTH_SHORT).show();
            focusView = passwordInput;
            cancel = true;
        } else if (!AppUtils.isValidPassword(password)) {
            Toast.makeText(context, "密码为6位以上英文数字混合", Toast.LENGTH_SHORT).show();
            focusView = passwordInput;
            cancel = true;
        }else if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(context, "请确认密码", Toast.LENGTH_SHORT).show();
            focusView = confirmPasswordInput;
            cancel = true;
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(context, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
            focusView = confirmPasswordInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // 去注册
            showLoading("注册中....");
            // The confirmation is sent to the server along with the password, even though the two
            // were already checked for equality here.
            RequestController.INSTANCE.register(phone, verifyCode, username, password, confirmPassword, new HttpCallback() {
                @Override
                public void onSuccess(ESResponse esResponse) {
                    RegisterRes item = (RegisterRes) esResponse.data;
                    // Registration counts as accepted only if err is RESPONSE_SUCCESS, data is
                    // non-null and personal_quqi_id is non-empty. In that case the loading dialog
                    // stays up while checkPassport polls.
                    if (esResponse.err == RequestController.RESPONSE_SUCCESS && item != null && !TextUtils.isEmpty(item.personal_quqi_id)) {
                        checkPassport(item.personal_quqi_id);
                    } else {
                        hideLoading();
                        // The code field is cleared on any server rejection, so the user must type
                        // a code again before retrying.
                        verifyCodeInput.setText("");
                        Toast.makeText(context, esResponse.msg, Toast.LENGTH_SHORT).show();
                        hideLoading();
                        LogUtil.logDebug("yunduo", "caode : " + esResponse.err);
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    // On a request exception the loading dialog is dismissed and all fields except
                    // none are kept, so the user can resubmit as is.
                    Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
                    LogUtil.logDebug("yunduo", "error : " + throwable.getMessage());
                    hideLoading();
                }
            });
        }
    }

    @Override
    protected void loadData() {

    }

    /**
     * Checks only the phone field, then asks the server whether the number is already registered
     * before any code is sent.
     */
    public void requestVerifyCode() {
        String phone = phoneInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone address.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
            focusView = phoneInput;
            cancel = true;
        } else if (!AppUtils.isPhoneNumber(phone)) {
            Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            focusView = phoneInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // 判断是否注册
            getVerifyCodeView.setEnabled(false);
            getVerifyCodeView.setText("正在发送");
            RequestController.INSTANCE.checkPhoneIsRegistered(phone, new HttpCallback() {
                @Override
                public void onSuccess(ESResponse esResponse) {

                    // For this endpoint, RESPONSE_SUCCESS means the phone is not yet registered,
                    // which is the only case that goes on to send a code.
                    if (esResponse.err == RequestController.RESPONSE_SUCCESS) {
                        // 未注册 发送验证码
                        sendVerifyCode();
                    } else {
                        // Any other err, such as an already registered phone, shows the server
                        // message and restores the button's original label.
                        getVerifyCodeView.setEnabled(true);
                        getVerifyCodeView.setText("获取验证码");
                        Toast.makeText(context, esResponse.msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                    getVerifyCodeView.setEnabled(true);
                    getVerifyCodeView.setText("重新发送");
                    Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Reads and validates the phone field again, because the text may have changed while the
     * registration check was running.
     */
    public void sendVerifyCode() {
        LogUtil.logDebug("yunduo", "verifyCodeLogin");
        String phone = phoneInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone address.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, R.string.error_null_phone, Toast.LENGTH_SHORT).show();
            focusView = phoneInput;
            cancel = true;
        } else if (!AppUtils.isPhoneNumber(phone)) {
            Toast.makeText(context, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
            focusView = phoneInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // 去发送验证码
            RequestController.INSTANCE.getVerify(phone, "register", new HttpCallback() {
                @Override
                public void onSuccess(ESResponse esResponse) {
                    if (esResponse.err == RequestController.RESPONSE_SUCCESS) {
                        Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show();
                        // The button stays disabled on success; the countdown takes over its label
                        // and re-enables it when it ends.
                        startResendCountdown();
                    } else {
                        Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                        LogUtil.logDebug("yunduo", "caode : " + esResponse.err);
                        getVerifyCodeView.setEnabled(true);
                        getVerifyCodeView.setText("重新发送");
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                    LogUtil.logDebug("yunduo", "error : " + throwable.getMessage());
                    getVerifyCodeView.setEnabled(true);
                    getVerifyCodeView.setText("重新发送");
                }
            });
        }

    }

    /**
     * Counts down 60000 ms in 1000 ms ticks. Integer division truncates the remaining time shown
     * in the label; for example, 45800 ms shows as 45.
     */
    public void startResendCountdown() {
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                getVerifyCodeView.setText("重新发送(" + millisUntilFinished / 1000 + ")");
            }

            // The button becomes tappable again only here after a successful send.
            public void onFinish() {
                getVerifyCodeView.setEnabled(true);
                getVerifyCodeView.setText("重新发送");
            }
        }.start();
    }


    /**
     * 检查注册是否成功
     */
    public void checkPassport(final String passport) {
        // Polls until the server confirms the account, with the loading dialog still shown. Each
        // non-zero err schedules another check one second later on the Looper of the thread
        // running this callback. Polling stops only on err == 0 (RESULT_OK, screen closes), on
        // an exception, or once the screen is left.
        RequestController.INSTANCE.checkPassport(passport, new HttpCallback() {

            @Override
            public void onSuccess(ESResponse esResponse) {
                // A confirmed account hides the loader and returns RESULT_OK, so the screen that
                // opened this one can tell a finished sign-up from a cancel.
                if (esResponse.err == RequestController.RESPONSE_SUCCESS) {
                    // 成功
                    hideLoading();
                    Toast.makeText(context, "成功!", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (!isFinishing()) {
                    // 递归
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkPassport(passport);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                // An exception ends the polling loop; the account may already exist on the server
                // even though the user sees a failure message.
                Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
                hideLoading();
            }

        });
    }

    /**
     * Closes the screen without calling setResult, so the caller receives the default canceled
     * result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks from updating the button after the screen is destroyed; the timer is
        // null if no code was ever sent.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
