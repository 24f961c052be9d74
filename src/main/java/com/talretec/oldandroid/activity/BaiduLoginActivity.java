/*
 * Loads the configured login URL in a WebView and closes with RESULT_OK once LinkUtils.isValidLink
 * accepts the stored url. Every resource request the page makes posts an empty message to a
 * main-thread handler, and the handler runs that check. Pressing back runs the same check and
 * otherwise finishes without a result. A chrome client mirrors page load progress in a progress
 * bar.
 */
package com.talretec.oldandroid.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.common.LinkUtils;
import com.talretec.oldandroid.prefs.LinkConfig;

public class BaiduLoginActivity extends EventActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private String url;

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden; any lower value shows it again and sets its level, so a
            // later load makes it reappear.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    // Every request made by the page triggers a check whether login has completed
    class LoginWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This callback runs off the UI thread, so the check is passed to the main-thread
            // handler as a message instead of being run here.
            handler.sendEmptyMessage(0);
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The String overload posts the same message, so either WebView callback starts the
            // check.
            handler.sendEmptyMessage(0);
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public void onBackPressed() {
        if (LinkUtils.isValidLink(url)) {
            finishWithResult();
        } else {
            finish();
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage and finishWithResult run
     * there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (LinkUtils.isValidLink(url)) {
                finishWithResult();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_login);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The handler and onBackPressed both test this value, which is set only here.
        url = LinkConfig.getInstance().getLoginUrl();
        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and database storage are on for the login page; the app cache
        // lives in the app's cache directory.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webView.setWebViewClient(new LoginWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.loadUrl(url);
    }
}
