/*
 * Shows the key description screen, with its toolbar title taken from a string resource and a
 * static layout.
 */
package com.dortevex.xmj.phoneholder;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class PhoneHolderKeyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.phone_holder_key_desc_title);
		setContentView(R.layout.activity_phone_holder_key);
		
	}

			
}
