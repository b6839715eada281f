/*
 * Shows an investment contract page in a WebView with a progress bar. onCreate clears session
 * cookies and the WebView cache, then picks one of two agreement URLs based on a boolean intent
 * extra. It then calls onLoading, which configures the settings, attaches a progress client,
 * starts the load and sets a navigation client.
 */
package com.dortevex.xmj.investororder;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class InverstorContractActivity extends BaseActivity {

    private WebView mWebView;
    private ProgressBar mLoadProgressBar;

    /**
     * This is the default agreement page. onCreate replaces it only when the intent extra is true,
     * and that happens before onLoading reads it.
     */
    private String mUrl = "https://agreements.example/agreement/invest299.html";
    private boolean mIs288Contract;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle("投资合同");
        setContentView(R.layout.activity_web);

        mWebView = findViewById(R.id.webView);
        mLoadProgressBar = findViewById(R.id.loadProgressBar);

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        // Drops session cookies left by earlier pages, so the contract page starts without a
        // previous session.
        CookieManager.getInstance().removeSessionCookie();

        // Passing true also deletes cached files on disk. The first load under the
        // LOAD_CACHE_ELSE_NETWORK mode set later therefore goes to the network.
        mWebView.clearCache(true);

        mIs288Contract = false;
        try {
            // A missing extra yields the false default, which keeps the default URL.
            mIs288Contract = getIntent().getBooleanExtra("com.dortevex.EXTRA_VALUE", false);

            if (mIs288Contract) {
                mUrl = "https://agreements.example/agreement/invest288.html";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        onLoading();
    }

    public void onLoading() {
        // 允许javaScript调用
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // 允许访问文件
        webSettings.setAllowFileAccess(true);

        // Cached content is used whenever present, even if stale. The network is used only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // At 100 the bar becomes GONE. The check below re-shows it whenever it is not
                // visible, so later progress is shown again.
                if (newProgress == 100) {
                    mLoadProgressBar.setVisibility(View.GONE);
                } else {
                    if (View.VISIBLE != mLoadProgressBar.getVisibility()) {
                        mLoadProgressBar.setVisibility(View.VISIBLE);
                    }
                    // WebView reports progress from 0 to 100, so any value below 100 moves the bar
                    // directly.
                    mLoadProgressBar.setProgress(newProgress);
                }
            }
        });

        // The load is started before the WebViewClient below is set; both happen in this same
        // call.
        mWebView.loadUrl(mUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page opens is loaded in this same WebView. Returning true tells
                // WebView the app has handled the navigation.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // The base implementation cancels the load when an SSL error occurs.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }
}
