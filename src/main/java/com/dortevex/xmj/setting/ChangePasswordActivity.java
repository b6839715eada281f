/*
 * Shows the change-password screen: it sets the toolbar title from a string resource, then
 * inflates the layout, with no further logic.
 */
package com.dortevex.xmj.setting;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class ChangePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.change_password_title);
        setContentView(R.layout.activity_change_password);
    }

}
