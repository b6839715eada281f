/*
 * Shows a discount screen with a fixed toolbar title and a static layout; it reads no extras and
 * keeps no state.
 */
package com.dortevex.xmj.phoneholder;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class PhoneHolderDiscountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle("小魔夹MRS");
		setContentView(R.layout.activity_phone_holder_discount);
		
	}
			
}
