/*
 * Drives ForgetPwdActivity the way a user reaches it, from the login screen's forgot-password
 * link, against the test server. One test follows the code button's sixty-second countdown and
 * then a good submit that ends with RESULT_OK. The other walks the field checks in their order and
 * then a password the server refuses.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.widget.TextView;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForgetPwdActivityTest extends AppTest {
    private static final String PHONE = "13800000001";
    private ForgetPwdActivity forget;

    /**
     * The account is registered before the login screen exists. The forgot screen is then built
     * from the intent nextStarted() returns after the tap, so it gets whatever that tap put in it.
     */
    private void open() {
        server.addAccount(PHONE, "abc123", "张三");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_pwd).performClick();
        forget = Robolectric.buildActivity(ForgetPwdActivity.class, nextStarted()).setup().get();
    }

    private TextView view(int id) {
        return forget.findViewById(id);
    }

    private void submit(String phone, String password) {
        view(R.id.et_phone).setText(phone);
        // On this screen the code field takes the password: submit fills it with the password, and
        // the empty-password check moves focus to it.
        view(R.id.et_verify_code).setText(password);
        view(R.id.bt_login).performClick();
    }

    @Test
    public void codeButtonCountsDownAndSubmitLogsInWithResultOk() {
        open();
        TextView getCode = view(R.id.tv_get_verify_code);
        getCode.performClick();
        assertEquals("验证码已发送", latestToast());
        // One second in, the label shows 59 seconds left; after 60 more seconds the countdown is
        // over and the button is enabled again.
        runFor(1000);
        assertEquals("重新发送(59)", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        runFor(60000);
        assertEquals("重新发送", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        submit(PHONE, "abc123");
        // The login answer does not arrive at once, so the test waits for the screen to finish
        // instead of asserting straight away.
        waitFor("the login", forget::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());
    }

    @Test
    public void fieldChecksInOrderThenAWrongPasswordStays() {
        open();
        submit("", "abc123");
        assertEquals("请输入手机号", latestToast());
        // Ten digits, one short of PHONE, fail the format check.
        submit("1380000000", "abc123");
        assertEquals("手机号格式不正确", latestToast());
        submit(PHONE, "");
        assertEquals("请输入密码", latestToast());
        assertTrue(view(R.id.et_verify_code).isFocused());
        submit(PHONE, "abc124");
        // Only the wrong password reaches the server, because the three earlier submits stop at
        // local checks; that is why exactly one password-login hit is expected.
        waitFor("the answer", () -> "手机号或密码错误".equals(latestToast()));
        assertFalse(forget.isFinishing());
        assertEquals(1, server.hits("/auth/person/login/password"));
    }
}
