/*
 * Shows the page named by the url extra in a WebView with JavaScript and DOM storage enabled and a
 * custom user agent, with a loading dialog until a page finishes. The toolbar title comes from the
 * page when it is short, otherwise from the title extra. When the page requests a URL under the
 * site's /m/ path, the site cookie is saved to preferences, MainActivity starts and this screen
 * finishes. finish tears the WebView down before the activity closes.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alranix.quqibg.R;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.CookieUtil;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;

public class WebViewDetailActivity extends BaseActivity {

    private WebView webView;
    private RelativeLayout container;

    private String title = "sample_app_v_";

    @Override
    protected void initViews() {
        setTitleText("加载中...");
        toolbar.setLeftIcon(R.drawable.ic_close);
        toolbar.setLeftTitle("关闭");
        webView = findViewById(R.id.web_view);
        container = findViewById(R.id.parent_of_webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(CookieUtil.getUserAgent());
        LogUtil.logDebug("sample", "initViews: agent: " + settings.getUserAgentString());

        AppUtils.updateFullscreen(context.getResources().getConfiguration(), getWindow());
    }

    @Override
    protected void initListeners() {
        // Shown before loadData runs; hideLoading is called only from onPageFinished.
        showLoading("加载中...");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                hideLoading();
                String webTitle = webView.getTitle();
                // Page titles of 8 or more characters fall back to the title field: a 4-character
                // title such as Home is shown as is, while a 12-character one is replaced by the
                // title extra.
                if (TextUtils.isEmpty(webTitle) || webTitle.length() >= 8) {
                    setTitleText(title);
                } else {
                    setTitleText(webTitle);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                LogUtil.logDebug("sample", "onPageStarted: url:" + url);
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                LogUtil.logDebug("sample", "shouldInterceptRequest: url:" + url);
                // This callback runs off the UI thread, so finish is posted with runOnUiThread.
                // The empty WebResourceResponse stops the WebView from loading the matched URL,
                // while returning null lets every other request load normally.
                if(url.contains("https://sample.example/m/")) {
                    String cookieStr = CookieManager.getInstance().getCookie("https://sample.example");
                    PreferenceHelper.getInstance().setUserCookie(cookieStr);
                    LogUtil.logDebug("sample", "shouldInterceptRequest: -----------------------------------cookie saved");
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    return new WebResourceResponse(null, null, null);
                }
                return null;
            }
        });
    }

    @Override
    protected void loadData() {
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "URL为空, 无法打开", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Overwrites the field default; the result is null when the intent has no title extra.
        title = getIntent().getStringExtra("title");
        webView.loadUrl(url);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_webview_layout;
    }

    @Override
    protected void onLeftClick() {
        // Leaving from the phone-binding page opens LoginActivity instead of just closing.
        if (webView.getUrl() != null && webView.getUrl().contains("/p/mobile/bindPhone")) {
            startActivity(new Intent(context, LoginActivity.class));
        }
        finish();
    }

    @Override
    public void finish() {
        // The WebView is stopped, detached from its container and then destroyed before the
        // activity goes away; the null check covers a finish that comes before initViews assigned
        // it.
        if (webView != null) {
            webView.stopLoading();
            container.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the screen only when there is no earlier
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the fullscreen setting for the new configuration, as initViews did for the
        // starting one.
        AppUtils.updateFullscreen(newConfig, getWindow());
    }
}
