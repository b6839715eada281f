package com.dortevex.xmj.investorxmj;

import android.os.Bundle;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

/**
 * The owners of one holder, opened from its details with the holder's sn under EXTRA_JID. The
 * first commit gives no list call for it, so it shows the holder it was opened for.
 */
public class InvestorPhoneHolderOwnerListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.investor_phone_holder_owner_list_title);
        setContentView(R.layout.activity_investor_phone_holder_owner_list);
        ((TextView) findViewById(R.id.snTextView)).setText(getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
    }
}
