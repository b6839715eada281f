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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        setLeftButtonHide();
        setToolBarTitle(R.string.app_name);
    }
}
