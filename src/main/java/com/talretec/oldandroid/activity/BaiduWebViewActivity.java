/*
 * Opens a page in a full-screen WebView and returns the first resource URL that
 * DownloadLinkChecker accepts as a download link, as the download_link extra with RESULT_OK. If
 * LinkConfig requires login and LinkUtils rejects the url, it first starts BaiduLoginActivity with
 * request code 1 and loads the page only on RESULT_OK. Each page start shows a blocking loading
 * dialog and arms a timer. The shared flags pageFinished and retried let the timer, the title
 * check and the finish callback allow at most one reload, after which a timeout gives up with a
 * toast. The configured autolink script runs in each finished page.
 */
package com.talretec.oldandroid.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.common.LinkUtils;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.prefs.LinkConfig;
import com.talretec.oldandroid.ui.LoadingDialog;
import com.talretec.oldandroid.util.AsyncLogger;
import com.talretec.oldandroid.util.DownloadLinkChecker;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BaiduWebViewActivity extends EventActivity {
    private static final String TAG = BaiduWebViewActivity.class.getSimpleName();
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set from the req_for_link extra; it only changes the title.
     */
    private boolean fromLinkRequest;
    private String url;
    /**
     * False from each page start until its finish; the timeout checks it to tell a stalled load
     * from a finished one.
     */
    private boolean pageFinished;
    private Timer timer;
    /**
     * Shared by the timeout and the title check, so only one of them reloads. It also picks the
     * longer timeout and the retry dialog text.
     */
    private boolean retried = false;

    private void loadUrl(String url) {
        // Every load from this class goes through here. Any load in progress is stopped first, and
        // the request carries an empty X-Requested-With header.
        webView.stopLoading();
        HashMap<String,String> headers = new HashMap<String,String>();
        headers.put("X-Requested-With", "");
        webView.loadUrl(url, headers);
    }

    class PageWebViewClient extends WebViewClient {
        private LoadingDialog loadingDialog;

        // Retries once if the page has not finished loading, otherwise gives up
        private void onLoadTimeout() {
            // The timer fired after the page had finished, so there is nothing to do.
            if (pageFinished) {
                return;
            }
            if (!retried) {
                retried = true;
                // First timeout reloads. onPageStarted then sees retried, shows the retry message
                // and arms a 120 s timer.
                loadUrl(url);
            } else {
                ToastUtils.showError("获取链接失败,请稍后重试~");
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
            // Example: a start at 1000 ms and a finish at 3500 ms logs 2500 / 1000.0f = 2.5 s; the
            // float divisor keeps the fraction.
            long pageDuration = System.currentTimeMillis() - pageStartTime;
            AsyncLogger.debug(TAG, "加载时间:" + pageDuration / 1000.0f + "s");
            if (loadingDialog != null && loadingDialog.isShowing()) {
                // Exceptions from dismiss are caught and printed, so the script below still runs.
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Uses the view directly, not this class's loadUrl, so the page is not stopped and no
            // header is added; the script text comes from LinkConfig.
            view.loadUrl(LinkConfig.getInstance().getAutolinkJs());

        }

        long pageStartTime;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
            pageStartTime = System.currentTimeMillis();
            // A dialog from an earlier start, such as a redirect, is dismissed before a new one
            // replaces it, so dialogs do not stack.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = new LoadingDialog(BaiduWebViewActivity.this);
            // Back goes through the OnBackListener below, which closes both the dialog and the
            // activity.
            loadingDialog.setCancelable(false);
            if (retried) {
                loadingDialog.setMessage("获取失败,正在重新获取...");
            } else {
                loadingDialog.setMessage("正在获取链接...");
            }
            loadingDialog.setOnBackListener(new LoadingDialog.OnBackListener() {
                @Override
                public void onBack() {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            });
            loadingDialog.show();

            // Only one timer is live: each start cancels the previous one, so the timeout counts
            // from the latest page start.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, and onLoadTimeout touches views
                    // and the WebView, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadTimeout();
                        }
                    });
                }
            };
            // 20 s for the first attempt and 120 s once a retry has begun; for example, after the
            // first timeout reloads, the next start waits up to 120 s before giving up.
            long timeout;
            if (!retried) {
                timeout = 20000;
            } else {
                timeout = 120000;
            }
            timer.schedule(task, timeout);
        }

        // A direct download link is handed back to the caller instead of being loaded
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();
            String tips = "hello";
            WebResourceResponse response = null;
            // On a match the link goes back to the caller and the activity finishes, and the page
            // gets a small text/plain body instead of the real resource.
            if (DownloadLinkChecker.isDownloadLink(url)) {
                Log.v("baidu_dlink", url);
                returnDownloadLink(url);
                response = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(tips.getBytes()));
            } else {
                response = super.shouldInterceptRequest(view, request);
            }
            return response;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            String tips = "hello";
            WebResourceResponse response = null;
            // Same handling for the String overload, which WebViews older than Lollipop call.
            if (DownloadLinkChecker.isDownloadLink(url)) {
                Log.v("baidu_dlink", url);
                returnDownloadLink(url);
                response = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(tips.getBytes()));
            } else {
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the default keeps navigation inside the WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    class ChromeClient extends WebChromeClient {
        // Reloads once when the page title contains one of the configured failure keywords
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
                // The keywords come as one comma-separated string; a title that contains any
                // single key counts as a failure.
                String[] keywords = LinkConfig.getInstance().getFailKeywords().split(",");
                boolean fail = false;
                for (String key : keywords) {
                    if (title.contains(key)) {
                        fail = true;
                        break;
                    }
                }
                if (fail) {
                    // Only the first failing title reloads; later ones are left to the timeout.
                    if (!retried) {
                        retried = true;
                        loadUrl(url);
                    }
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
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

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            ToastUtils.showToast(message);
            // After the toast, false hands the alert back to the WebView's default handling.
            return false;
        }
    }

    /**
     * The caller reads the link from the download_link extra under RESULT_OK.
     */
    private void returnDownloadLink(String link) {
        Intent data = new Intent();
        data.putExtra("download_link", link);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * true turns both settings off and false turns them on.
     */
    private void setWideViewportDisabled(boolean disabled) {
        WebSettings webSettings = webView.getSettings();
        if (disabled) {
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setUseWideViewPort(false);
        } else {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
        }
    }


    private void initWebView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(LinkConfig.getInstance().getPageUa());
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());

        setWideViewportDisabled(false);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new ChromeClient());
        // Downloads started by the page are only logged; links reach the caller through
        // shouldInterceptRequest.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.v("handle-download", url);
            }
        });
        // An invalid url only shows a toast; loading still goes ahead.
        if (!DownloadLinkChecker.isValidUrl(url)) {
            ToastUtils.showToast(R.string.error_url_invalid);
        }
        if (fromLinkRequest) {
            setTitle("下载");
        } else {
            setTitle(R.string.title_activity_baidu_webview);
        }
        // Login comes first only when the config asks for it and LinkUtils rejects the url; the
        // result arrives in onActivityResult under request code 1.
        if (LinkConfig.getInstance().getNeedLogin() == 1 && !LinkUtils.isValidLink(url)) {
            startActivityForResult(new Intent(this, BaiduLoginActivity.class), 1);
        } else {
            loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // After a successful login the original url is loaded; any other result ends this
                // screen as well.
                loadUrl(url);
            } else {
                ToastUtils.showError("登录失败");
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before the content view is set, as the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_webview);
        setToolbar((Toolbar) findViewById(R.id.toolbar));

        url = getIntent().getStringExtra("url");
        // A missing or empty extra falls back to about:blank, so later code always has a url.
        if (TextUtils.isEmpty(url)) {
            url = "about:blank";
        }
        Log.v("Baidu_link", url);
        fromLinkRequest = getIntent().getBooleanExtra("req_for_link", false);
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a pending timeout from running onLoadTimeout after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }
}
