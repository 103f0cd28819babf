package com.ixnora.ttsnote.function;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixnora.ttsnote.R;

/**
 * The grapher's help page, shown in an in-app web view: how to write functions and how to move
 * the graph.
 */
public class Browser extends Activity {
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.graph_help_title);
        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.loadDataWithBaseURL(null, getString(R.string.graph_help_html), "text/html", "utf-8", null);
    }

    @Override
    public void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
