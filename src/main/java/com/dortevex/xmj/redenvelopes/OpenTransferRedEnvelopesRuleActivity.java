/*
 * Shows a fixed layout of rule text under a toolbar title; the title is resolved to a string first
 * rather than passed as a resource id.
 */
package com.dortevex.xmj.redenvelopes;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

/** The rules of passed-on red envelopes, as text. */
public class OpenTransferRedEnvelopesRuleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.open_transfer_rule));
        setContentView(R.layout.activity_open_transfer_red_envelopes_rule);
    }
}
