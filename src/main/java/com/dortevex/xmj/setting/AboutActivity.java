/*
 * Shows the about screen: it sets the toolbar title, fills the version label from the package
 * manager, and routes taps on four rows to other screens. The privacy row and the
 * service-agreement row both open WebActivity and differ only in the boolean "agreement" extra.
 * onLoading works separately from onCreate. It gives mWebView JavaScript, zoom, file access and
 * cache-first loading, loads mUrl, and shows page progress on mLoadProgressBar.
 */
package com.dortevex.xmj.setting;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.WebActivity;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView mVersionTextView;
    private RelativeLayout mPushRelativeLayout, mCompanyRelativeLayout, mAgreementRelativeLayout, mPrivacyRelativeLayout;

    /**
     * onLoading loads this address into mWebView. Links followed inside the page stay in the same
     * view through shouldOverrideUrlLoading.
     */
    private String mUrl = "http://about.example/h5/aboutus";
    private WebView mWebView;
    private ProgressBar mLoadProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setToolBarTitle(R.string.about_title);
        mVersionTextView = (TextView) findViewById(R.id.versionTextView);
        mPushRelativeLayout = (RelativeLayout) findViewById(R.id.pushRelativeLayout);
        mCompanyRelativeLayout = (RelativeLayout) findViewById(R.id.companyRelativeLayout);
        mAgreementRelativeLayout = (RelativeLayout) findViewById(R.id.agreementRelativeLayout);
        mPrivacyRelativeLayout = (RelativeLayout) findViewById(R.id.privacyRelativeLayout);

        mPushRelativeLayout.setOnClickListener(this);
        mCompanyRelativeLayout.setOnClickListener(this);
        mAgreementRelativeLayout.setOnClickListener(this);
        mPrivacyRelativeLayout.setOnClickListener(this);

        try {
            // Looks up the versionName of this app's own package; flag 0 asks for no extra package
            // details. If the lookup throws, the error is only logged and the label keeps its
            // layout text.
            String version = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName;
            mVersionTextView.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by view id. An id not listed here falls through with no action.
        switch (v.getId()) {
            case R.id.pushRelativeLayout:
                startActivity(new Intent(this, PushSettingActivity.class));
                break;
            case R.id.companyRelativeLayout:
                startActivity(new Intent(this, CompanyProfileActivity.class));
                break;
            case R.id.privacyRelativeLayout://隐私条款
                Intent privacyIntent = new Intent(this, WebActivity.class);
                // The same WebActivity serves both the privacy row and the service row. Only this
                // boolean differs: true here, false for the service agreement.
                privacyIntent.putExtra("agreement", true);
                startActivity(privacyIntent);
                break;
            case R.id.agreementRelativeLayout://服务协议
                Intent serviceIntent = new Intent(this, WebActivity.class);
                serviceIntent.putExtra("agreement", false);
                startActivity(serviceIntent);

                break;
        }
    }
    public void onLoading() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached content even if it is stale. It goes to the
        // network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar goes GONE. Any other value makes it VISIBLE again, so later loads
                // show their progress.
                if (newProgress == 100) {
                    mLoadProgressBar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    if (View.VISIBLE != mLoadProgressBar.getVisibility()) {
                        mLoadProgressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                    }
                    mLoadProgressBar.setProgress(newProgress);//设置进度值
                }
            }
        });
        mWebView.loadUrl(mUrl);//H5网址请求
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link into the same view and returning true keeps navigation inside
                // this WebView rather than handing it off to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hides the bar on a load error so it does not stay stuck at partial progress.
                mLoadProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load. The bar is then hidden the same way as
                // for other errors.
                super.onReceivedSslError(view, handler, error);
                mLoadProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }
}
