package com.raltetec.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltetec.app.R;

/**
 * Shows the page given in the "url" extra, titled by the "title" extra or the app name. Without
 * "url" it closes at once.
 */
public class WebviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webview);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras!= null&&extras.containsKey("url")) {
            String urlS= extras.getString("url");
            if(extras.containsKey("title"))
                setTitle(extras.getString("title"));
            else
                setTitle(getString(R.string.app_name));

            final WebView webView= (WebView)findViewById(R.id.webview);
            webView.setWebViewClient(new WebViewClient() {

                // Returning true means the WebView never follows a link by itself. Every
                // navigation goes through this choice, and outside links leave through
                // ACTION_VIEW.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links to the site stay in the WebView, other links open in a browser
                    if(!url.startsWith("https://site.example/"))
                    {
                        Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    else {
                        webView.loadUrl(url);
                    }
                    return true;
                }

            });

            // Enable Javascript
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webView.loadUrl(urlS);
        }
        else {
            // on ne peut appeler ce genre d activity que via une URL
            finish();
        }
    }

    // The terms page is also shown to a visitor, before sign-up
    @Override
    protected boolean isOpenToVisitors() {
        return true;
    }
}
