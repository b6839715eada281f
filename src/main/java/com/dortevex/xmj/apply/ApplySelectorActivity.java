/*
 * Shows four tappable rows, two of which open ApplyActivity with a role type. That type is the one
 * from this screen's own launch intent when there is one, otherwise a fixed default for each row.
 * The type is read once in onCreate and reused for every click.
 */
package com.dortevex.xmj.apply;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.userinfo.UserInfoUtil;

/**
 * Menu screen that passes the caller's "com.dortevex.EXTRA_TYPE" extra, unchanged, to
 * ApplyActivity from two of its four entries; opened from the More grid without one, they apply
 * for the investor and the landlord role.
 */
public class ApplySelectorActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mBreakRelativeLayout;
    private RelativeLayout mCityRelativeLayout;
    private RelativeLayout mCityUserRelativeLayout;
    private RelativeLayout mNextRelativeLayout;
    private String mUserType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.apply_selector_title));
        setContentView(R.layout.activity_apply_selector);
        // Null when the launching intent carries no such extra; onClick treats null as the signal
        // to fall back to a per-row default.
        mUserType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
        mBreakRelativeLayout = findViewById(R.id.breakRelativeLayout);
        mCityRelativeLayout = findViewById(R.id.cityRelativeLayout);
        mCityUserRelativeLayout = findViewById(R.id.cityUserRelativeLayout);
        mNextRelativeLayout = findViewById(R.id.nextRelativeLayout);
        mBreakRelativeLayout.setOnClickListener(this);
        mCityRelativeLayout.setOnClickListener(this);
        mCityUserRelativeLayout.setOnClickListener(this);
        mNextRelativeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.breakRelativeLayout:
                Intent intent = new Intent(this, ApplyActivity.class);
                // A non-null incoming type wins for both rows, so a caller passing the landlord
                // type gets landlord here too; only a null falls back to TYPE_INVESTOR.
                intent.putExtra("com.dortevex.EXTRA_TYPE", mUserType != null ? mUserType : UserInfoUtil.TYPE_INVESTOR);
                startActivity(intent);
                break;
            // These two rows have listeners, but their cases do nothing, so tapping them leaves
            // the screen as it is.
            case R.id.cityRelativeLayout:
                break;
            case R.id.cityUserRelativeLayout:
                break;
            case R.id.nextRelativeLayout:
                Intent intent1 = new Intent(this, ApplyActivity.class);
                intent1.putExtra("com.dortevex.EXTRA_TYPE", mUserType != null ? mUserType : UserInfoUtil.TYPE_LANDLORD);
                startActivity(intent1);
                break;
        }
    }
}
