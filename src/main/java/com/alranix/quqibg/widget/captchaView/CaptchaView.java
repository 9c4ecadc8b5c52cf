package com.alranix.quqibg.widget.captchaView;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.prirevio.ctdialog.widget.LoadingView;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.StringUtils;
import com.alranix.quqibg.util.WebUtils;

/***
 * <p>
 *   验证码 弹框
 */
public class CaptchaView extends FrameLayout {
    private WebView webView;

    private LoadingView loadingView;
    /**
     * Stays null until setListener is called. Results that arrive before then are dropped, but the
     * view still hides.
     */
    private CaptchaListener listener;

    public CaptchaView(Context context) {
        this(context, null);
    }

    public CaptchaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptchaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Loading about:blank unloads the captcha page, so the next show() starts from a fresh load.
     */
    private void hide(){
        setVisibility(GONE);
        if (webView != null){
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    /***
     * <p>
     *     显示
     */
    public void show(){
        setVisibility(VISIBLE);
        if (webView!=null){
            // The page loads again on every call, even if it is already showing.
            webView.loadUrl("https://app.example/p/appCaptcha.html");
        }
    }

    public void initView(Context context){
        setVisibility(GONE);
        // The layout is inflated with no parent and attached by addView at the end, so it becomes
        // this FrameLayout's only child.
        ViewGroup rootView = (ViewGroup) inflate(context, R.layout.catpcha_layout, null);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        //webView 背景透明
        webView.setBackgroundColor(0);

        loadingView = (LoadingView) rootView.findViewById(R.id.loading);
        WebSettings webSetting = webView.getSettings();
        // A fixed text zoom of 100 keeps the page layout independent of the system font size.
        webSetting.setTextZoom(100);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setUserAgentString(WebUtils.getUserAgent());
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowUniversalAccessFromFileURLs(true);
        WebUtils.setup();
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The indicator also hides after about:blank finishes, when hide() runs.
                loadingView.setVisibility(GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingView.setVisibility(VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs with this prefix are never loaded. Returning true stops the navigation, and
                // the query parameters are read instead.
                if (url.startsWith("app://operate/tencentCaptchaResult")){
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        int gonfigJson = StringUtils.toInt(uri.getQueryParameter("ret"));
                        // For example, ret=0 passes appid, randstr and ticket to onSuccess, and
                        // any other value calls onFail.
                        if (gonfigJson == 0){
                            if (listener!=null){
                                listener.onSuccess(uri.getQueryParameter("appid"), uri.getQueryParameter("randstr"), uri.getQueryParameter("ticket"));
                            }
                        }else if (listener!=null){
                            listener.onFail();
                        }
                        // The view hides whether the check passed or failed, and even when no
                        // listener is set.
                        hide();
                    }
                    return true;
                }
                // All other URLs get the default WebView handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        addView(rootView);
    }

    public void setListener(CaptchaListener listener) {
        this.listener = listener;
    }
}
