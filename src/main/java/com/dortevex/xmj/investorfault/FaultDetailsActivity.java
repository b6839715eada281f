/*
 * Opens a screen titled with the fault-details string that shows the activity_investor_fault_list
 * layout and nothing more.
 */
package com.dortevex.xmj.investorfault;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class FaultDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.fault_details_title);
        setContentView(R.layout.activity_investor_fault_list);
    }

}
