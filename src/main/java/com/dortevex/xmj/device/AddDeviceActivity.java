package com.dortevex.xmj.device;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

/**
 * Adding a holder, opened from the holder list: a title and its hint.
 */
public class AddDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.add_device_title);
        setContentView(R.layout.activity_add_device);
    }
}
