/*
 * Tests the lease-order list, which shows the orders that earned in a period picked in the time
 * dialog. pickPeriod turns the date wheels and switches the period. From the asserted results,
 * zero switches picks a day, one picks a month and two pick a year. Tapping a row opens the
 * order's details, whose profit and other fields load after the screen opens.
 */
package com.dortevex.xmj.investororder;

import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.investor.InvestorTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InvestorOrderListActivityTest extends InvestorTestBase {

    @Test
    public void theLeaseOrderTileListsTheOrdersThatEarnedByPeriodAndOpensOne() throws Exception {
        signIn("13800000002");
        InvestorOrderListActivity list = openTile(Robolectric.buildActivity(InvestorMoreActivity.class).setup().get(), "租赁订单");
        awaitQuiet();
        // Before any period is picked, the list is empty for this account.
        rows(list, R.id.listview, 0);

        list.findViewById(R.id.rightRelativeLayout).performClick();
        // One switch picks a month, shown as 2024年05月, and two orders fall in May 2024.
        pickPeriod(2024, 5, 2, 1);
        assertEquals("2024年05月", text(list, R.id.timeTextView));
        ListView rows = rows(list, R.id.listview, 2);
        assertEquals("X0000002", row(rows, 0).getString("articleequipmentsn"));

        tapRow(rows, 0);
        InvestorOrderDetailsActivity details = open(list);
        // The details screen fills its profit only after a call returns, so the test waits for the
        // text.
        assertTrue(await(() -> text(details, R.id.profitTextView).equals("8.0")));
        assertEquals("Normal user", text(details, R.id.userTextView));
        assertEquals("Civic Center Mall", text(details, R.id.cityTextView));
        assertEquals("50%", text(details, R.id.proportionTextView));
    }

    @Test
    public void aDayShowsThatDaysOrdersAndAYearAllOfIt() throws Exception {
        signIn("13800000002");
        InvestorOrderListActivity list = Robolectric.buildActivity(InvestorOrderListActivity.class).setup().get();
        awaitQuiet();
        list.findViewById(R.id.rightRelativeLayout).performClick();
        // Zero switches picks the single day 1 May 2024, which has one order, X0000001.
        pickPeriod(2024, 5, 1, 0);
        assertEquals("X0000001", row(rows(list, R.id.listview, 1), 0).getString("articleequipmentsn"));
        list.findViewById(R.id.rightRelativeLayout).performClick();
        // Two switches pick a whole year: 2023 has no orders, and 2024 has the same two that May
        // 2024 has.
        pickPeriod(2023, 5, 1, 2);
        rows(list, R.id.listview, 0);
        list.findViewById(R.id.rightRelativeLayout).performClick();
        pickPeriod(2024, 5, 1, 2);
        assertEquals("2024年", text(list, R.id.timeTextView));
        rows(list, R.id.listview, 2);
    }
}
