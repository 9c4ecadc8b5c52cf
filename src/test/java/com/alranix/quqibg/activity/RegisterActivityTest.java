/*
 * Tests RegisterActivity, which is reached from the login screen's register link. It sends a code
 * and counts down, then submits five fields. After polling it finishes with RESULT_OK, which the
 * login screen turns into opening main with a new cookie. The field checks run in a fixed order,
 * each with its own toast and focus. Rejections come from the register check for a known number
 * and from the server for a wrong code.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTest {
    private static final String PHONE = "13800000001";
    private RegisterActivity register;

    private void open(Intent intent) {
        register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private TextView view(int id) {
        return register.findViewById(id);
    }

    private void fill(String phone, String code, String name, String password, String confirm) {
        // Ids and texts pair up by index: phone, code, name, password and confirmation.
        int[] ids = {R.id.et_phone, R.id.et_verify_code, R.id.et_username, R.id.et_password, R.id.et_confirm_password};
        String[] texts = {phone, code, name, password, confirm};
        for (int i = 0; i < ids.length; i++) {
            view(ids[i]).setText(texts[i]);
        }
    }

    private void getCode(String phone, String toast) {
        view(R.id.et_phone).setText(phone);
        view(R.id.tv_get_verify_code).performClick();
        // Waits for the given toast, because the register check does not answer at once.
        waitFor(toast, () -> toast.equals(latestToast()));
    }

    @Test
    public void registerPollsThePassportThenLoginOpensMain() {
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loginScreen.findViewById(R.id.tv_register).performClick();
        Intent toRegister = nextStarted();
        open(toRegister);
        getCode(PHONE, "验证码已发送");
        runFor(1000);
        assertFalse(view(R.id.tv_get_verify_code).isEnabled());
        // The code the server last issued for PHONE is used, so the registration passes the
        // server's code check.
        fill(PHONE, server.lastCode(PHONE), "张三", "abc123", "abc123");
        view(R.id.bt_login).performClick();
        // Each poll advances the clock by half a second, which gives the screen's passport polling
        // time to run, until the screen finishes.
        waitFor("the passport", () -> {
            runFor(500);
            return register.isFinishing();
        });
        ShadowActivity done = shadowOf(register);
        assertEquals(Activity.RESULT_OK, done.getResultCode());

        // The result is handed to the login screen directly, as if it came back from
        // startActivityForResult; an OK result starts main and closes login.
        shadowOf(loginScreen).receiveResult(toRegister, done.getResultCode(), done.getResultIntent());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(loginScreen.isFinishing());
        assertTrue(PreferenceHelper.getInstance().getUserCookie().startsWith("quqiid=" + server.personalQuqiId(PHONE) + ";"));
    }

    private void rejects(String phone, String code, String name, String password, String confirm, String toast, int focus) {
        fill(phone, code, name, password, confirm);
        view(R.id.bt_login).performClick();
        assertEquals(toast, latestToast());
        assertTrue(view(focus).isFocused());
    }

    @Test
    public void fieldChecksGoInOrderWithOneToastAndFocus() throws Exception {
        open(new Intent());
        // Twenty characters, the most a name may have; one more fails.
        String name20 = "张三张三张三张三张三张三张三张三张三张三";
        rejects("", "", "", "", "", "请输入手机号", R.id.et_phone);
        rejects("1380000000", "123456", "张三", "abc123", "abc123", "手机号格式不正确", R.id.et_phone);
        rejects(PHONE, "12345", "张三", "abc123", "abc123", "请输入6位验证码", R.id.et_verify_code);
        rejects(PHONE, "123456", "", "abc123", "abc123", "姓名不能为空", R.id.et_username);
        // A twenty-character name passes, so the next check, the empty password, is the one that
        // fails.
        rejects(PHONE, "123456", name20, "", "abc123", "请输入密码", R.id.et_password);
        rejects(PHONE, "123456", name20 + "张", "abc123", "abc123", "姓名需小于20个字符", R.id.et_username);
        // A password must mix letters and digits and be at least six long: 123456 has no letters,
        // and abc12 has only five characters.
        rejects(PHONE, "123456", "张三", "123456", "123456", "密码为6位以上英文数字混合", R.id.et_password);
        rejects(PHONE, "123456", "张三", "abc12", "abc12", "密码为6位以上英文数字混合", R.id.et_password);
        rejects(PHONE, "123456", "张三", "abc123", "", "请确认密码", R.id.et_confirm_password);
        // The confirmation is compared only once it is not empty.
        rejects(PHONE, "123456", "张三", "abc123", "abc124", "两次密码输入不一致", R.id.et_confirm_password);
        fill("", "", "", "", "");
        view(R.id.tv_get_verify_code).performClick();
        assertEquals("请输入手机号", latestToast());
        // A short sleep lets any stray request land before the counts are read; both register
        // endpoints must stay at zero.
        Thread.sleep(300);
        assertEquals(0, server.hits("/auth/person/register") + server.hits("/auth/person/register/check"));
    }

    @Test
    public void aRegisteredNumberGetsNoCodeAndARejectionClearsTheCode() {
        server.addAccount(PHONE, "abc123", "张三");
        open(new Intent());
        // A number that is already registered gets no code, and the button is left at its first
        // label, ready for another try.
        getCode(PHONE, "该手机号已注册");
        assertTrue(view(R.id.tv_get_verify_code).isEnabled());
        assertEquals("获取验证码", view(R.id.tv_get_verify_code).getText().toString());

        fill("13900000002", "000000", "李四", "abc123", "abc123");
        view(R.id.bt_login).performClick();
        // The server rejects a wrong code. The code field is emptied and no account is made, so
        // the personal id lookup gives -1.
        waitFor("the rejection", () -> "验证码错误".equals(latestToast()));
        assertEquals("", view(R.id.et_verify_code).getText().toString());
        assertEquals(-1, server.personalQuqiId("13900000002"));
        assertFalse(register.isFinishing());

        // The terms link opens WebViewDetailActivity.
        view(R.id.tv_terms).performClick();
        assertEquals(WebViewDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
