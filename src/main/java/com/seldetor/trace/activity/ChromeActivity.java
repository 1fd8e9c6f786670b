/*
 * Hosts a single WebView as the whole content view, whose WebViewClient keeps navigation in place,
 * and gives the action bar an up arrow that closes the screen.
 */
package com.seldetor.trace.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.ixvomex.trace_wechat.R;

/**
 * In-app web page: extras "title" (action bar) and "url"; an empty url shows R.string.help_content.
 */
public class ChromeActivity extends LockSecretaryActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open inside this page instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        setTitle(getIntent().getStringExtra("title"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            // The help text is handed over as HTML data with no base URL, so this case shows a
            // page without any network request.
            webView.loadDataWithBaseURL(null, getString(R.string.help_content), "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity instead of opening a parent, so the user returns to whichever
        // screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
