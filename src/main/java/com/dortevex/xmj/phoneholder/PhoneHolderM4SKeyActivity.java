/*
 * Shows a key description image chosen by the EXTRA_TYPE intent extra: "ms2" in any letter case
 * selects the ms2 picture, while any other value or a missing extra falls back to the m4s picture.
 */
package com.dortevex.xmj.phoneholder;

import android.os.Bundle;
import android.widget.ImageView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class PhoneHolderM4SKeyActivity extends BaseActivity {

	private ImageView mImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.phone_holder_key_desc_title);
		setContentView(R.layout.activity_phone_holder_m4s_key);
		mImage = (ImageView) findViewById(R.id.image);

		// hasExtra is checked first because getStringExtra returns null for a missing extra, and
		// calling equalsIgnoreCase on null would throw.
		if (getIntent().hasExtra("com.dortevex.EXTRA_TYPE")) {
			if (getIntent().getStringExtra("com.dortevex.EXTRA_TYPE").equalsIgnoreCase("ms2")) {
				mImage.setBackgroundResource(R.drawable.ic_key_ms2_desc_image);
			} else {
				mImage.setBackgroundResource(R.drawable.ic_key_m4s_desc_image);
			}
		} else {
			mImage.setBackgroundResource(R.drawable.ic_key_m4s_desc_image);
		}
	}

			
}
