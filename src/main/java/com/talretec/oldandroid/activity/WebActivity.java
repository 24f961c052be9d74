/*
 * Shows a single web page in a WebView, with a toolbar back button and a loading progress bar.
 * onCreate reads the url and title extras, enables JavaScript and loads the page, while
 * ProgressChromeClient shows the bar during loading and hides it at 100.
 */
package com.talretec.oldandroid.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.talretec.oldandroid.R;

public class WebActivity extends EventActivity {

    private Toolbar toolbar;
    private ProgressBar progressBar;
    WebView webView;
    String url;

    class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Any value below 100 shows the bar if it is hidden and sets its progress, so 35
            // leaves it visible at 35. A value of 100 hides it until the next lower report.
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.holo_dark_ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        url = getIntent().getStringExtra("url");
        // Only a missing url falls back to about:blank; an empty string is passed to loadUrl
        // unchanged.
        if (url == null) {
            url = "about:blank";
        }
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());

        webView.loadUrl(url);

    }
}
