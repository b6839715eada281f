/*
 * Shows one web page inside this activity. onCreate reads two optional boolean extras from the
 * intent, clears session cookies and the WebView cache, and uses the extras to pick the toolbar
 * title and the page address. It then calls onLoading, which sets up the WebView, attaches a
 * chrome client and a view client, and loads that address. Both clients share mLoadProgressBar:
 * the chrome client shows and advances it as the page loads, and the view client hides it when
 * loading fails.
 */
package com.dortevex.xmj.activity;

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

public class WebActivity extends BaseActivity {

    private WebView mWebView;
    private ProgressBar mLoadProgressBar;
    /**
     * This default is never what gets loaded, because every branch of the title/address chain in
     * onCreate assigns mUrl before onLoading runs.
     */
    private String mUrl = "http://about.example/h5/aboutus";
    private boolean mIsAgreement;
    private boolean mIsWxExplain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // This generic title only lasts until the branch below sets a specific one, since every
        // path through that if/else chain calls setToolBarTitle again.
        setToolBarTitle("说明");

        // Reset explicitly so the flag is true only when the intent carries the wxExplain extra
        // with the value true.
        mIsWxExplain = false;

        // The hasExtra guard plus the false default mean a missing extra leaves mIsAgreement at
        // its field default of false.
        if (getIntent().hasExtra("agreement")) {
            mIsAgreement = getIntent().getBooleanExtra("agreement", false);
        }

        if (getIntent().hasExtra("wxExplain")){
            mIsWxExplain = getIntent().getBooleanExtra("wxExplain", false);
        }

        mWebView = (WebView) findViewById(R.id.webView);
        mLoadProgressBar = (ProgressBar) findViewById(R.id.loadProgressBar);

        //同步Cookie并清除会话Cookie
        CookieSyncManager.createInstance(WebActivity.this);
        CookieSyncManager.getInstance().startSync();
        // Session cookies are those without an expiry, so each opening of this screen starts
        // without cookies left over from an earlier browsing session.
        CookieManager.getInstance().removeSessionCookie();

        // Passing true also deletes the on-disk cache files, not just the in-memory cache.
        mWebView.clearCache(true);

        // The order sets precedence. wxExplain wins over agreement, so if both extras are true the
        // deduction-instructions page loads, and if neither is true the user agreement page loads.
        if (mIsWxExplain){
            setToolBarTitle("委托扣款说明书");
            mUrl = "https://login.example/payscore/app.html";

        } else if (mIsAgreement) {
            setToolBarTitle("隐私政策");
            mUrl = "https://login.example/privacy/app.html";
        } else {
            setToolBarTitle("用户协议");
            mUrl = "https://login.example/agreement/user.html";
        }

        onLoading();
    }

    public void onLoading() {
        WebSettings settings = mWebView.getSettings();
        // JavaScript, zoom controls and file access are turned on for every page this WebView
        // opens, including pages reached by following links.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);

        // This mode uses cached resources even when they have expired and goes to the network only
        // on a cache miss. Because the cache was just cleared in onCreate, the first load still
        // comes from the network.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Progress runs from 0 to 100. At 100 the bar is hidden. Any lower value makes it
                // visible again, so a later navigation re-shows the bar that an earlier page hid.
                if (newProgress == 100) {
                    //加载完毕
                    mLoadProgressBar.setVisibility(View.GONE);
                } else {
                    if (View.VISIBLE != mLoadProgressBar.getVisibility()) {
                        mLoadProgressBar.setVisibility(View.VISIBLE);
                    }
                    mLoadProgressBar.setProgress(newProgress);
                }
            }
        });

        mWebView.loadUrl(mUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true keeps every clicked link
                // inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                //加载出错
                mLoadProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base implementation cancels the request, so the page does not finish loading
                // and the bar is hidden here.
                super.onReceivedSslError(view, handler, error);

                //加载出错
                mLoadProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }

        });
    }
}
