package com.dortevex.xmj.activity;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

/**
 * 运营用户首页.
 */
public class InvestorNewMainActivity extends BaseActivity {

    /** The user's last known position, read by the screens that show a route from here. */
    public static double mCurrentLatitude;
    public static double mCurrentLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_investor_main);
        setLeftButtonHide();
        setToolBarTitle(R.string.app_name);
    }
}
