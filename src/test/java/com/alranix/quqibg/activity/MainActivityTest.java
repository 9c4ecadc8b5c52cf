/*
 * Tests MainActivity's Cordova web view. It covers what the view loads, how it passes on the
 * cookie and user agent, and how its client serves file-scheme download requests from the server.
 * It also covers orientation and back handling through the page's script, and which launch intents
 * make the finished page open something or reload. The static helpers find the SystemWebView in
 * the window, drive the client's page-finished handling and build a bare request. The share tests
 * reuse start and finishPage.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.PreferenceHelper;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    private static final int FULLSCREEN = WindowManager.LayoutParams.FLAG_FULLSCREEN;
    private static final String INDEX = "file:///android_asset/www/mobile-doc/www/index.html";

    /**
     * Searches the view tree depth first and returns the first SystemWebView, or null when there
     * is none; for a view that is not a ViewGroup, the loop does not run.
     */
    static SystemWebView webView(View v) {
        if (v instanceof SystemWebView) {
            return (SystemWebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SystemWebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A request as the web view hands it to its client. */
    static WebResourceRequest request(final String url) {
        // Every request is a GET with no headers, not for the main frame, not a redirect and
        // without a gesture, so only the URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Main started; returns its web view, whose page has not finished yet. */
    static SystemWebView start(ActivityController<MainActivity> main) {
        // setup runs create, start and resume, and the web view is then found inside the decor
        // view.
        return webView(main.setup().get().getWindow().getDecorView());
    }

    /** What the web view does once the page has loaded. */
    static void finishPage(SystemWebView view) {
        // Triggers the client's page-finished handling directly with the index URL, so each test
        // decides when the page counts as loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, INDEX);
    }

    @Test
    public void loadsTheIndexWithCookiesAndAgentAndFetchesDownloadsFromTheServer() throws Exception {
        int quqiId = server.addAccount("13800000001", "abc123", "云");
        int node = server.addFile(quqiId, 0, "a.txt", "hello".getBytes());
        login("13800000001", "abc123");
        String cookie = PreferenceHelper.getInstance().getUserCookie();

        SystemWebView view = start(Robolectric.buildActivity(MainActivity.class));
        ShadowWebView page = shadowOf(view);
        assertEquals(INDEX, page.getLastLoadedUrl());
        String synced = CookieManager.getInstance().getCookie("https://drive.example");
        // The web cookie holds only the qsession part of the stored cookie and leaves out quqiid.
        assertTrue(synced, synced.startsWith("qsession=") && !synced.contains("quqiid"));
        String agent = view.getSettings().getUserAgentString();
        // The app adds " quqibg" at the end of the web view's user agent.
        assertTrue(agent.endsWith(" quqibg"));
        // A dialog shows while the page loads and is dismissed once the page finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        finishPage(view);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A plain launch opens no other screen after the page finishes.
        assertNull(nextStarted());

        WebViewClient client = page.getWebViewClient();
        // A file-scheme URL under /api/doc/getDownload is answered by fetching from the server
        // with the stored cookie and the web view's agent; the file's bytes and type come back as
        // the response.
        WebResourceResponse file = client.shouldInterceptRequest(view,
                request("file:///api/doc/getDownload?quqi_id=" + quqiId + "&tree_id=1&node_id=" + node));
        assertArrayEquals("hello".getBytes(), file.getData().readAllBytes());
        assertEquals("text/plain", file.getMimeType());
        assertEquals(cookie, server.lastHeader("Cookie"));
        assertEquals(agent, server.lastHeader("User-Agent"));
        // The index page and download requests already aimed at the server pass through, because
        // the client returns null, and the server sees only the one fetch.
        assertNull(client.shouldInterceptRequest(view, request(INDEX)));
        assertNull(client.shouldInterceptRequest(view, request(server.base() + "/api/doc/getDownload")));
        assertEquals(1, server.hits("/api/doc/getDownload"));
    }

    @Test
    public void landscapeGoesFullscreenAndBackClosesOnlyOnThePagesFalse() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        ShadowWebView page = shadowOf(start(main));
        Configuration config = new Configuration(main.get().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(config);
        // Masking the flags with FLAG_FULLSCREEN isolates that bit: landscape sets it and portrait
        // clears it.
        assertEquals(FULLSCREEN, main.get().getWindow().getAttributes().flags & FULLSCREEN);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        main.configurationChange(config);
        assertEquals(0, main.get().getWindow().getAttributes().flags & FULLSCREEN);

        main.get().onBackPressed();
        // Back is first offered to the page through androidBackPressed, and the activity waits for
        // the answer.
        assertEquals("javascript:androidBackPressed()", page.getLastEvaluatedJavascript());
        // A "true" answer means the page handled back, so the activity stays; "false" closes it.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(main.get().isFinishing());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void noOrAnUnknownActionOpensNothingAndANotificationReloadsThePageOnlyWithBothCodes() {
        // Both a null action and ACTION_MAIN count as no special request.
        for (String action : new String[]{null, Intent.ACTION_MAIN}) {
            finishPage(start(Robolectric.buildActivity(MainActivity.class, new Intent(action))));
            assertNull(nextStarted());
        }

        // a notification's tap; the push message left its codes (page 3, type -1: none)
        Intent tap = new Intent("TYPE_GT_NOTIFICATION");
        // With only pushPageCode set, finishing the page leaves the index loaded and
        // CallbackState.finished unset.
        CallbackState.getInstance().pushPageCode = 3;
        SystemWebView view = start(Robolectric.buildActivity(MainActivity.class, tap));
        finishPage(view);
        assertEquals(INDEX, shadowOf(view).getLastLoadedUrl());
        assertFalse(CallbackState.getInstance().finished);

        // With pushType set as well, the finished page loads javascript:nativeReloadJsPage with
        // the page code, here 3, and the state is marked finished.
        CallbackState.getInstance().pushType = 1;
        view = start(Robolectric.buildActivity(MainActivity.class, tap));
        finishPage(view);
        assertEquals("javascript:nativeReloadJsPage(3)", shadowOf(view).getLastLoadedUrl());
        assertTrue(CallbackState.getInstance().finished);
        assertNull(nextStarted());
    }
}
