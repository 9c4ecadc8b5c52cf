/*
 * Hosts the Cordova web app: loads the index URL from DocUrlProvider, applies the app's user
 * agent, and installs a WebView client that serves file-scheme download links from the server
 * using the stored cookie. processIntent sends shared or viewed files to SaveFileActivity and
 * turns a push-notification intent into a JavaScript page reload. The launch intent waits for the
 * first page to finish loading, tracked by pendingProcessIntent, while onNewIntent handles later
 * intents at once. Back presses are offered to the page's script first.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.prirevio.ctdialog.callback.CancelListener;
import com.prirevio.ctdialog.loading.LoadingDialog;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.CookieUtil;
import com.alranix.quqibg.util.DocUrlProvider;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.ApiUrl;

import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

    protected LoadingDialog loadingDialog;

    /**
     * Set in onCreate and cleared on the first onPageFinished, so the launch intent is processed
     * once, after a page has loaded, and not on later page loads.
     */
    private boolean pendingProcessIntent = false;

    // Loads local download links from the remote host, sending the stored cookie and user agent
    public WebResourceResponse interceptDownloadRequest(String url) {
        if (!url.contains("///api/doc/getDownload")) {
            return null;
        }

        String newUrl = url.replace("file://", ApiUrl.onServer("https://drivebox.example"));
        LogUtil.logDebug("drivebox", "shouldInterceptRequest: newUrl : " + newUrl);
        try {
            URLConnection connection = new URL(newUrl).openConnection();
            connection.setRequestProperty("Cookie", PreferenceHelper.getInstance().getUserCookie());
            connection.setRequestProperty("User-Agent", CookieUtil.getUserAgent());
            // Content type and the "encoding" header are taken from the server response. Any
            // exception, such as a failed connection, falls through to the null return below.
            return new WebResourceResponse(connection.getContentType(), connection.getHeaderField("encoding"), connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void processIntent() {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        LogUtil.logDebug("drivebox", "processIntent: action = " + action);
        if (action == null) {
            return;
        }
        Uri uri = null;
        // Only these three actions do anything. A SEND with no stream or a VIEW with no data
        // yields a null uri, which openSaveFile ignores.
        switch (action) {
            case Intent.ACTION_SEND:
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                break;
            case Intent.ACTION_VIEW:
                uri = intent.getData();
                break;
            case "TYPE_GT_NOTIFICATION":
                // Both push fields must differ from -1 before the script runs; for example,
                // pushPageCode 3 calls nativeReloadJsPage(3). This case returns either way, so
                // notifications never reach openSaveFile.
                if (CallbackState.getInstance().pushPageCode != -1 && CallbackState.getInstance().pushType != -1) {
                    CallbackState.getInstance().finished = true;
                    appView.getEngine().loadUrl("javascript:nativeReloadJsPage(" + CallbackState.getInstance().pushPageCode + ")", true);
                }
                return;
            default:
                return;
        }
        openSaveFile(uri);
    }

    public void openSaveFile(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(this, SaveFileActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading(String message) {
        // The dialog is created lazily and reused. show is skipped when it is already visible, so
        // repeat calls only update the message.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The page decides what happens. Only a result string equal to "false" runs the default
        // back handling; any other value keeps the activity open.
        appView.getEngine().evaluateJavascript("javascript:androidBackPressed()", new ValueCallback() {

            @Override
            public void onReceiveValue(Object value) {
                handleResult((String) value);
            }

            public void handleResult(String value) {
                if ("false".equals(value)) {
                    MainActivity.super.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.updateFullscreen(newConfig, this.getWindow());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingProcessIntent = true;

        Bundle extras = getIntent().getExtras();
        // A launch with cdvStartInBackground set to true moves the task behind others while the
        // page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        RequestController.INSTANCE.bindGT(null);

        launchUrl = DocUrlProvider.getIndexUrl(this);
        LogUtil.logDebug("drivebox", "onCreate: launchUrl: " + launchUrl);

        // The loading dialog shown below is closed by the custom client's onPageFinished.
        loadUrl(launchUrl);
        CookieUtil.syncCookies();
        showLoading("加载中...");
        ((SystemWebView) appView.getView()).getSettings().setUserAgentString(CookieUtil.getUserAgent());
        ((SystemWebView) appView.getView()).setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                LogUtil.logDebug("drivebox", "shouldInterceptRequest: " + url);
                // Only file-scheme requests are considered, and interceptDownloadRequest narrows
                // them further to download links. Everything else returns null and loads normally.
                if (url.startsWith("file:")) {
                    return interceptDownloadRequest(url);
                }
                return null;
            }

            // The WebView asks in this form, which Cordova's client answers without the one above.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.logDebug("drivebox", "onPageFinished: .......................1");
                dismissLoading();
                if (pendingProcessIntent) {
                    pendingProcessIntent = false;
                    processIntent();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        processIntent();
    }
}
