/*
 * Signs in the seeded investor, checks that the launch opens the investor main screen, and then
 * checks its profit list and the details page that a row opens. Server answers arrive on other
 * threads, so the row count and the details sum are awaited instead of read at once.
 */
package com.dortevex.xmj.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.profit.TotalProfitDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvestorNewMainActivityTest extends HomeTestBase {

    @Test
    public void listsTheProfitOfEachGainerRoleAndARowOpensItsDetails() throws Exception {
        // signIn returns the intent the launch started; its component shows which main screen this
        // role is given.
        assertEquals(InvestorNewMainActivity.class.getName(), signIn("13800000002").getComponent().getClassName());
        InvestorNewMainActivity main = Robolectric.buildActivity(InvestorNewMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        // Two rows are expected, one for each gainer role that has profit for this user.
        assertTrue(await(() -> list.getAdapter().getCount() == 2));
        // The test profit (fortest) is not counted.
        assertEquals("20.5元", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.moneyTextView)).getText().toString());
        assertEquals("一级收益：", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.typeTextView)).getText().toString());

        // Clicking row 0 passes that row's data as JSON in an extra, and its gainerrole must be
        // investor.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(TotalProfitDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("investor", new JSONObject(details.getStringExtra("com.dortevex.EXTRA_ORDER_INFO")).getString("gainerrole"));

        TotalProfitDetailsActivity page = Robolectric.buildActivity(TotalProfitDetailsActivity.class, details).setup().get();
        TextView sum = page.findViewById(R.id.moneyTextView);
        // The sum is filled once the server answers, so only a non-empty text is required.
        assertTrue(await(() -> sum.getText().length() > 0));
    }
}
