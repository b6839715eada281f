/*
 * Builds a read-only details screen: onCreate sets the toolbar title from a string resource,
 * inflates the details layout, then stores seven TextView references in fields so later code can
 * write to them without looking them up again.
 */
package com.dortevex.xmj.fieldorder;

import android.os.Bundle;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class FieldOrderDetailsActivity extends BaseActivity {
	
	private TextView			mNameTextView;
	private TextView			mCabinetNameTextView;
	private TextView			mSnTextView;
	private TextView			mMacTextView;
	private TextView			mOrderTextView;
	private TextView			mTimeTextView;
	private TextView			mDayProfitTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(getString(R.string.field_order_details_title));
		setContentView(R.layout.activity_field_order_details);
		// findViewById only finds these views once setContentView has inflated the layout, so
		// these lookups must stay after it or they return null.
		mNameTextView = (TextView)findViewById(R.id.nameTextView);
		mCabinetNameTextView = (TextView)findViewById(R.id.cabinetNameTextView);
		mSnTextView = (TextView)findViewById(R.id.snTextView);
		mMacTextView = (TextView)findViewById(R.id.macTextView);
		mOrderTextView = (TextView)findViewById(R.id.orderTextView);
		mTimeTextView = (TextView)findViewById(R.id.timeTextView);
		mDayProfitTextView = (TextView)findViewById(R.id.dayProfitTextView);
	}
}
