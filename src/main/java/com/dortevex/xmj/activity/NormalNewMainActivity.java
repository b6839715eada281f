package com.dortevex.xmj.activity;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

/**
 * 普通用户首页.
 */
public class NormalNewMainActivity extends BaseActivity {

    /** The user's last known position, read by the screens that show a route from here. */
    public static double mCurrentLatitude;
    public static double mCurrentLongitude;
    /** The MAC of the device being added, cleared once it is added. */
    public static String mAddMac;
    /** Set once this screen is shown; an operator who then signs in is taken to the investor main. */
    public static boolean mIsNormalMainActivityShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        mIsNormalMainActivityShow = true;
        setLeftButtonHide();
        setToolBarTitle(R.string.app_name);
    }
}
