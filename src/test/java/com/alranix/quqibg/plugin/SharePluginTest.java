/*
 * Drives SharePlugin through Cordova's PluginManager. It checks the share sheet, the request sent
 * to each target package and how answers reaching DDShareActivity come back to the page. share()
 * builds Main once and sets its native-to-JS queue's bridge mode, then calls share with callback
 * id cb7 and taps one sheet entry. Installed packages are added through the package manager
 * shadow; a missing one gives a toast and starts nothing.
 */
package com.alranix.quqibg.plugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.activity.MainActivity;
import com.alranix.quqibg.ddshare.DDShareActivity;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.share.SharePlugin;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharePluginTest extends AppTest {
    private CordovaWebView web;

    /**
     * Registering the package is what the plugin's installed check sees; without it the share
     * stops at a toast.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The page's share call through Cordova; taps entry i of the sheet it shows. */
    private void share(int i) {
        if (web == null) {
            // Main is built once per test and its appView is reused, so every share call and every
            // queue read use the same webview.
            web = ReflectionHelpers.getField(Robolectric.buildActivity(MainActivity.class).setup().get(), "appView");
            ((NativeToJsMessageQueue) ReflectionHelpers.getField(web, "nativeToJsMessageQueue")).setBridgeMode(0);
        }
        web.getPluginManager().exec("SharePlugin", "share", "cb7",
                "[{\"url\":\"https://s.example/p\",\"title\":\"T\",\"description\":\"D\",\"thumbUrl\":\"https://s.example/t.png\"}]");
        PopupWindow sheet = shadowOf(app()).getLatestPopupWindow();
        assertEquals(Arrays.asList("微信好友", "朋友圈", "钉钉", "取消"), visibleTexts(sheet.getContentView()));
        // Entries are found by position: child 1 of the sheet's root, its first child, then index
        // i. 0 sends to the session scene, 1 to the timeline scene and 2 to the DD package.
        ViewGroup row = (ViewGroup) ((ViewGroup) sheet.getContentView()).getChildAt(1);
        ((ViewGroup) row.getChildAt(0)).getChildAt(i).performClick();
    }

    private static SendMessageToWX.Req sentToWeChat() {
        Intent sent = nextStarted();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // Rebuilds the SDK request from the started intent's extras so its message fields can be
        // checked.
        return new SendMessageToWX.Req(sent.getExtras());
    }

    /** DingTalk's answer to a new or a still running DDShareActivity. */
    private static ActivityController<DDShareActivity> answer(ActivityController<DDShareActivity> dd, int code, String toast) {
        Intent answer = new Intent(app(), DDShareActivity.class).putExtra(IDDShareApi.EXTRA_ERR_CODE, code);
        // A null controller builds a new activity from the answer; otherwise newIntent delivers it
        // to the running one, the reused-screen path.
        dd = dd == null ? Robolectric.buildActivity(DDShareActivity.class, answer).setup() : dd.newIntent(answer);
        assertEquals(toast, latestToast());
        return dd;
    }

    @Test
    public void weChatFriendGetsThePageAndDingTalksAnswerReachesThePage() {
        install("com.tencent.mm");
        install(IDDShareApi.DD_PACKAGE_NAME);
        share(0);
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals("https://s.example/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        // The thumbnail bytes must be filled, not left empty.
        assertTrue(req.message.thumbData.length > 0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        share(2);
        Intent sent = nextStarted();
        assertEquals(IDDShareApi.DD_PACKAGE_NAME, sent.getPackage());
        assertEquals("https://s.example/p", sent.getStringExtra(IDDShareApi.EXTRA_URL));
        // Code 0 toasts success and finishes the activity.
        assertTrue(answer(null, 0, "分享成功").get().isFinishing());
        NativeToJsMessageQueue page = ReflectionHelpers.getField(web, "nativeToJsMessageQueue");
        // popAndEncode drains the messages queued for the page; the success message must carry
        // callback id cb7.
        String toPage = page.popAndEncode(false);
        assertTrue(toPage, toPage.contains("S01 cb7 s分享成功!"));

        share(2);
        nextStarted();
        // Code -2 toasts cancel, and the page gets a failure result for cb7.
        answer(null, -2, "分享已取消");
        toPage = page.popAndEncode(false);
        assertTrue(toPage, toPage.contains("F09 cb7 s分享失败"));
    }

    @Test
    public void timelineAndMissingApps() {
        share(0);
        // With neither package installed, both targets toast and no activity is started.
        assertEquals("未安装微信", latestToast());
        share(2);
        assertEquals("未安装钉钉", latestToast());
        assertNull(nextStarted());

        install("com.tencent.mm");
        share(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sentToWeChat().scene);
    }

    @Test
    public void dingTalkAnswerCodesToastAndAReusedScreenHandlesTheNextAnswer() {
        // With the static callback cleared, no page is waiting; codes -2, -4 and an unknown 7 each
        // give their own toast on one reused activity.
        SharePlugin.mCallbackContext = null;
        ActivityController<DDShareActivity> dd = answer(null, -2, "分享已取消");
        answer(dd, -4, "分享被拒绝");
        answer(dd, 7, "未知错误");
    }
}
