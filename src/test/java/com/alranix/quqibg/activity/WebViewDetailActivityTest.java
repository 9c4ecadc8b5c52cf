/*
 * Tests WebViewDetailActivity through ShadowWebView, whose client callbacks are called directly.
 * The page loads the url extra behind a loading dialog and shows the title extra until a short
 * page title replaces it. An intercepted request under /m/ saves the site cookie and opens Main.
 * Back walks the history, and closing on bindPhone opens Login.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static com.alranix.quqibg.activity.MainActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewDetailActivityTest extends AppTest {
    /**
     * The address that each page is opened with.
     */
    private static final String TERMS = "https://yunduo.example/p/tiaokuan.html";

    private static WebViewDetailActivity open(String url) {
        // The "url" extra is the address to load, and the "title" extra is the toolbar text shown
        // until a page title replaces it.
        Intent intent = new Intent(app(), WebViewDetailActivity.class).putExtra("url", url).putExtra("title", "服务条款");
        return Robolectric.buildActivity(WebViewDetailActivity.class, intent).setup().get();
    }

    private static WebView webView(WebViewDetailActivity page) {
        return page.findViewById(R.id.web_view);
    }

    /** The web view goes to a page and finishes it; here (the shadow's) title is the address. */
    private static void visit(WebViewDetailActivity page, String url) {
        shadowOf(webView(page)).pushEntryToHistory(url);
        shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), url);
    }

    private static void close(WebViewDetailActivity page) {
        ((ViewGroup) page.findViewById(R.id.tool_bar)).getChildAt(0).performClick();
    }

    @Test
    public void showsThePageThenASampleRequestSavesTheSiteCookieAndOpensMain() {
        WebViewDetailActivity page = open(TERMS);
        ShadowWebView web = shadowOf(webView(page));
        assertEquals(TERMS, web.getLastLoadedUrl());
        assertTrue(visibleTexts(page).contains("加载中..."));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Finishing the page hides the loading dialog and shows the title extra.
        web.getWebViewClient().onPageFinished(webView(page), TERMS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(visibleTexts(page).contains("服务条款"));

        // The request to TERMS passes through with null and starts nothing. The request to the
        // sample site's /m/index.html is answered with an empty response, copies that site's
        // cookie into the preferences, and opens Main.
        CookieManager.getInstance().setCookie("https://sample.example", "qsession=abc");
        assertNull(web.getWebViewClient().shouldInterceptRequest(webView(page), request(TERMS)));
        assertNull(nextStarted());
        WebResourceResponse empty = web.getWebViewClient().shouldInterceptRequest(webView(page),
                request("https://sample.example/m/index.html"));
        assertNull(empty.getData());
        assertEquals("qsession=abc", PreferenceHelper.getInstance().getUserCookie());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The finish is posted, so the main looper has to run before isFinishing is true.
        runFor(0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void emptyUrlClosesWithAToastAndOnlyPageTitlesUnderEightCharsAreShown() {
        // An empty url closes the screen at once with a toast.
        assertTrue(open("").isFinishing());
        assertEquals("URL为空, 无法打开", latestToast());

        WebViewDetailActivity page = open(TERMS);
        // The shadow's title is the address. A 7-character title is shown; an 8-character one is
        // not, and the title extra stays.
        visit(page, "1234567");
        assertTrue(visibleTexts(page).contains("1234567"));
        visit(page, "12345678");
        assertFalse(visibleTexts(page).contains("12345678"));
        assertTrue(visibleTexts(page).contains("服务条款"));
    }

    @Test
    public void backWalksTheHistoryFirstAndCloseOnBindPhoneOpensLogin() {
        WebViewDetailActivity page = open(TERMS);
        visit(page, TERMS);
        visit(page, "https://yunduo.example/p/mobile/bindPhone");
        // With two history entries, back goes back once instead of finishing. Closing after that
        // opens nothing.
        page.onBackPressed();
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());
        close(page);
        assertNull(nextStarted());
        assertTrue(page.isFinishing());

        page = open(TERMS);
        // With one history entry, back finishes the screen. Closing while bindPhone is showing
        // opens Login.
        visit(page, "https://yunduo.example/p/mobile/bindPhone");
        page.onBackPressed();
        assertTrue(page.isFinishing());

        page = open(TERMS);
        visit(page, "https://yunduo.example/p/mobile/bindPhone");
        close(page);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
