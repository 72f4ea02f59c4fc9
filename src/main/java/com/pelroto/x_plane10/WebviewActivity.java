/*
 * Shows one page full-screen: the launching intent must carry extras with a "URL" string, which is
 * loaded into a WebView with JavaScript enabled.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewActivity extends Activity {
    private WebView m_webview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString("URL");

        m_webview = new WebView(this);
        setContentView(m_webview);

        m_webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view.
        m_webview.setWebViewClient(new WebViewClient());

        m_webview.loadUrl(url);
    }
}
