/*
 * Exercises LoginActivity's three ways in (password, SMS code and WeChat), along with its local
 * field checks and the answers the server refuses. Every success is checked by landsOnMain. It
 * expects the screen to close, main to start with the launch intent's from extra passed on, and a
 * stored cookie that names the account's quqi id. open registers one account and launches the
 * screen with from set to share. It keeps the controller so the WeChat test can pause and resume
 * the same screen.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.PreferenceHelper;
import com.alranix.quqibg.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {
    private static final String PHONE = "13800000001";
    /**
     * Kept so a test can pause, stop, restart and resume the same screen around a round trip to
     * another app.
     */
    private ActivityController<LoginActivity> screen;
    private LoginActivity login;

    private void open() {
        server.addAccount(PHONE, "abc123", "张三");
        screen = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("from", "share")).setup();
        login = screen.get();
    }

    private TextView view(int id) {
        return login.findViewById(id);
    }

    /**
     * In code mode the password field holds the SMS code, so type fills the second field in both
     * modes.
     */
    private void type(String phone, String password) {
        view(R.id.et_phone).setText(phone);
        view(R.id.et_password).setText(password);
    }

    private void tap(int id) {
        login.findViewById(id).performClick();
    }

    private void landsOnMain() {
        waitFor("Main", login::isFinishing);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("share", next.getStringExtra("from"));
        // The stored cookie must start with quqiid=<id>;qsession= for the account behind PHONE;
        // for example, quqiid=7;qsession= if its personal id is 7.
        assertTrue(PreferenceHelper.getInstance().getUserCookie().startsWith("quqiid=" + server.personalQuqiId(PHONE) + ";qsession="));
    }

    @Test
    public void passwordLoginSavesThePhoneAndOpensMain() {
        open();
        type(PHONE, "abc123");
        tap(R.id.bt_login);
        landsOnMain();
        // Only the password login is checked for saving the phone, and the failure test expects
        // the saved phone to stay empty.
        assertEquals(PHONE, PreferenceHelper.getInstance().getUserPhone());
    }

    @Test
    public void codeLoginWithTheSmsCode() {
        open();
        type(PHONE, "abc123");
        tap(R.id.linear_login_by_code);
        // Switching to code mode clears whatever was typed in the password field.
        assertEquals("", view(R.id.et_password).getText().toString());
        TextView getCode = view(R.id.tv_get_verify_code);
        getCode.performClick();
        waitFor("the code", () -> "验证码已发送".equals(latestToast()));
        runFor(1000);
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().startsWith("重新发送("));
        runFor(60000);
        assertTrue(getCode.isEnabled());
        // The code typed is the last one the server issued for PHONE.
        type(PHONE, server.lastCode(PHONE));
        tap(R.id.bt_login);
        landsOnMain();
    }

    @Test
    public void weChatLoginWithTheCodeWeChatAnswers() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm makes WeChat count as present; without it the
        // tap only shows a toast, as the last test shows.
        shadowOf(app().getPackageManager()).installPackage(weChat);
        open();
        tap(R.id.tv_login_by_wx);
        Intent toWeChat = nextStarted();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilding the request from the outgoing extras recovers the scope, and also the state
        // that the answer has to echo back.
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        // The login screen is paused and stopped, as if WeChat were in front while it answers.
        screen.pause().stop();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = server.issueWechatCode(PHONE);
        resp.state = req.state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + login.getString(R.string.wx_appid);
        String pkg = app().getPackageName();
        // The answer is addressed by class name to the app's own wxapi entry activity, and the
        // resolveActivity check below proves the manifest declares that activity.
        Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        assertNotNull(app().getPackageManager().resolveActivity(answer, 0));
        // The entry activity closes at once and leaves the code in CallbackState; the test expects
        // the login screen to pick it up once it is resumed.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        assertEquals(resp.code, CallbackState.getInstance().wxLoginCode);

        screen.restart().resume();
        landsOnMain();
    }

    /**
     * Each rejection must end with the expected toast and with focus moved to the field at fault.
     */
    private void rejects(String phone, String password, int button, String toast, int focus) {
        type(phone, password);
        tap(button);
        assertEquals(toast, latestToast());
        assertTrue(view(focus).isFocused());
    }

    @Test
    public void fieldChecksGoInOrderWithOneToastAndFocus() throws Exception {
        open();
        rejects("", "", R.id.bt_login, "请输入手机号", R.id.et_phone);
        rejects("1380000000", "", R.id.bt_login, "手机号格式不正确", R.id.et_phone);
        // Having eleven digits is not enough: a number that starts with 2 also fails the format
        // check.
        rejects("23800000001", "abc123", R.id.bt_login, "手机号格式不正确", R.id.et_phone);
        rejects(PHONE, "", R.id.bt_login, "请输入密码", R.id.et_password);
        // With both fields emptied again after a rejected password, the phone check is the first
        // to fail once more.
        rejects("", "", R.id.bt_login, "请输入手机号", R.id.et_phone);
        tap(R.id.linear_login_by_code);
        rejects("", "123456", R.id.bt_login, "请输入手机号", R.id.et_phone);
        // In code mode the second field must hold six digits; five digits fail with the
        // six-digit-code toast and focus that field.
        rejects(PHONE, "12345", R.id.bt_login, "请输入6位验证码", R.id.et_password);
        // The get-code button runs the same phone check before it asks the server for anything.
        rejects("1380000000", "", R.id.tv_get_verify_code, "手机号格式不正确", R.id.et_phone);
        // A short sleep lets any request that slipped past a check reach the server before the
        // counts are read; all three endpoints must stay at zero.
        Thread.sleep(300);
        assertEquals(0, server.hits("/auth/person/login/password") + server.hits("/auth/person/login/phonecode")
                + server.hits("/auth/person/register/check"));
    }

    @Test
    public void wrongPasswordWrongCodeUnregisteredNumberOrNoWeChatStayOnLogin() {
        open();
        type(PHONE, "abc124");
        tap(R.id.bt_login);
        waitFor("the answer", () -> "手机号或密码错误".equals(latestToast()));
        tap(R.id.linear_login_by_code);
        type(PHONE, "123456");
        // Tapping the code tab again while already in code mode keeps the mode and does not clear
        // the typed code, since the next login gets the wrong-code answer rather than the
        // wrong-password one.
        tap(R.id.linear_login_by_code);
        assertEquals("123456", view(R.id.et_password).getText().toString());
        tap(R.id.bt_login);
        waitFor("the answer", () -> "手机号或验证码错误".equals(latestToast()));
        // An unregistered number is refused by the register check before any code is sent, and the
        // button goes back to its first label.
        type("13900000002", "");
        tap(R.id.tv_get_verify_code);
        waitFor("the check", () -> "该手机号未注册".equals(latestToast()));
        assertTrue(view(R.id.tv_get_verify_code).isEnabled());
        assertEquals("获取验证码", view(R.id.tv_get_verify_code).getText().toString());
        assertNull(server.lastCode("13900000002"));
        // No package named com.tencent.mm is installed in this test, so the WeChat tap only shows
        // a toast and starts nothing.
        tap(R.id.tv_login_by_wx);
        assertEquals("未安装微信", latestToast());
        assertNull(nextStarted());
        assertFalse(login.isFinishing());
        // None of the failed attempts saved the phone.
        assertEquals("", PreferenceHelper.getInstance().getUserPhone());
    }
}
