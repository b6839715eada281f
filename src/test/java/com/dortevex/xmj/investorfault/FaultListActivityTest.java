package com.dortevex.xmj.investorfault;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.investor.InvestorTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FaultListActivityTest extends InvestorTestBase {

    @Test
    public void theFaultTileListsTheFaultsIDeclaredFiltersAndOpensOne() throws Exception {
        signIn("13800000002");
        FaultListActivity faults = openTile(Robolectric.buildActivity(InvestorMoreActivity.class).setup().get(), "故障");
        assertEquals("X0000002", row(rows(faults, R.id.listview, 1), 0).getString("articleequipmentsn"));

        faults.findViewById(R.id.right2RelativeLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.noRepairRelativeLayout).performClick();
        assertEquals("未维修", text(faults, R.id.right2TextView));

        tapRow(rows(faults, R.id.listview, 1), 0);
        assertEquals(FaultDetailsActivity.class.getName(), nextScreen(faults).getComponent().getClassName());
        Robolectric.buildActivity(FaultDetailsActivity.class).setup();
    }
}
