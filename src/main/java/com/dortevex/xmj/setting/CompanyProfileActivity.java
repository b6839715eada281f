/*
 * Shows the company profile screen by setting a fixed toolbar title and inflating a static layout.
 * It has no other behavior.
 */
package com.dortevex.xmj.setting;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class CompanyProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle("公司简介");
		setContentView(R.layout.activity_company_profile);
	}

}
