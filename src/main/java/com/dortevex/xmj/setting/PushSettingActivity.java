/*
 * Shows the push settings screen as a local HTML page. It sets the toolbar title, inflates the
 * layout, and then loads push_setting.html from the app's packaged assets into its WebView.
 */
package com.dortevex.xmj.setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class PushSettingActivity extends BaseActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("推送设置");
        setContentView(R.layout.activity_push_setting);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.loadUrl("file:////android_asset/push_setting.html");
    }
}
