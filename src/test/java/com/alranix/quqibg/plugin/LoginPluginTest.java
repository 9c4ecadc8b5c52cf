package com.alranix.quqibg.plugin;

import android.content.Intent;

import com.alranix.quqibg.R;
import com.alranix.quqibg.activity.LoginActivity;
import com.alranix.quqibg.common.CallbackState;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginPluginTest extends PluginPage {

    /** The push client id as the push service keeps it; MainActivity binds it on start. */
    private void openWithPush() {
        CallbackState.getInstance().pageTitle = "cid-1";
        open();
        waitFor("the push binding", () -> server.boundClientIds().contains("cid-1"));
    }

    private void assertLoginOpenedWithTaskCleared() {
        waitFor("the unbinding", () -> main.get().isFinishing());
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(server.boundClientIds().isEmpty());
    }

    @Test
    public void loginUnbindsPushAndOpensLoginWithTheTaskCleared() throws Exception {
        openWithPush();
        call("LoginPlugin", "login", "[]");
        assertLoginOpenedWithTaskCleared();
    }

    @Test
    public void logoutAsksFirstAndCancelKeepsTheUser() throws Exception {
        openWithPush();
        call("LoginPlugin", "logout", "[]");
        assertEquals(Arrays.asList("提示", "是否要退出当前账号?", "取消", "确定"), dialogTexts());
        tapInDialog(R.id.tv_cancel);
        runFor(1000);
        assertFalse(main.get().isFinishing());
        assertNull(nextStarted());
        assertEquals(1, server.boundClientIds().size());

        call("LoginPlugin", "logout", "[]");
        tapInDialog(R.id.tv_confirm);
        assertLoginOpenedWithTaskCleared();
    }
}
