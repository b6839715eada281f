/*
 * Exercises the investor's profit list, opened from the 收益 tile of InvestorMoreActivity. It checks
 * the all-time total of 20.5, the two holder rows and the device count. It then narrows to one day
 * of May 2024, where only X0000002 earns 8.0, and widens to the whole month. X0000002's row leads
 * to its details with the month's order, and the withdrawal button leads to
 * CashWithdrawalActivity. A second test checks the fixed rows shown in test-profit mode.
 */
package com.dortevex.xmj.profit;

import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.investor.InvestorTestBase;
import com.dortevex.xmj.wallet.CashWithdrawalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InvestorProfitListActivityTest extends InvestorTestBase {

    @Test
    public void theProfitTileShowsTheTotalThePeriodAndEachHolderAndLeadsToDetailsAndWithdrawal() throws Exception {
        signIn("13800000002");
        InvestorProfitListActivity profit = openTile(Robolectric.buildActivity(InvestorMoreActivity.class).setup().get(), "收益");
        // The total fits X0000001's 12.5 plus the 8.0 that X0000002 shows on its day.
        assertTrue(await(() -> text(profit, R.id.allInvestorTextView).equals("20.5")));
        ListView holders = rows(profit, R.id.listview, 2);
        assertEquals("X0000001", row(holders, 0).getString("articleequipmentsn"));
        assertEquals("12.5", row(holders, 0).getString("amount"));
        // The device count agrees with the two holder rows above.
        assertEquals("2", text(profit, R.id.totalDeviceTextView));

        // The period tab: one day of May 2024, then the month.
        profit.findViewById(R.id.timeSelectorRelativeLayout).performClick();
        // screenLinearLayout opens the picker that pickPeriod answers; a third argument of 2 and a
        // last argument of 0 pick a single day, 2024-05-02.
        profit.findViewById(R.id.screenLinearLayout).performClick();
        pickPeriod(2024, 5, 2, 0);
        assertEquals("X0000002", row(rows(profit, R.id.listview, 1), 0).getString("articleequipmentsn"));
        assertTrue(await(() -> text(profit, R.id.dateTextView).equals("8.0")));
        profit.findViewById(R.id.screenLinearLayout).performClick();
        // The same picker with a last argument of 1 switches to the month, which the time label
        // then shows as 2024-05.
        pickPeriod(2024, 5, 2, 1);
        assertEquals("2024-05", text(profit, R.id.timeTextView));
        holders = rows(profit, R.id.listview, 2);
        assertTrue(await(() -> text(profit, R.id.dateTextView).equals("20.5")));

        // Row 1 is X0000002, since row 0 was checked above to be X0000001.
        tapRow(holders, 1);
        InvestorProfitDetailsActivity details = open(profit);
        assertEquals("X0000002", text(details, R.id.snTextView));
        // The details screen starts with no orders until a period is picked there as well.
        rows(details, R.id.listview, 0);
        details.findViewById(R.id.rightRelativeLayout).performClick();
        pickPeriod(2024, 5, 2, 1);
        // In May the holder's single order is L0000002.
        assertEquals("L0000002", row(rows(details, R.id.listview, 1), 0).getString("sharedorderid"));

        profit.findViewById(R.id.cashWithRelativeLayout).performClick();
        assertEquals(CashWithdrawalActivity.class.getName(), nextScreen(profit).getComponent().getClassName());
    }

    @Test
    public void inTestProfitModeTheFixedRowsShowTheirHolders() throws Exception {
        signIn("13800000002");
        // Test-profit mode is set before the screen is built, so the fixed rows are shown instead
        // of server data.
        mUser.setIsTestProfit(true);
        InvestorProfitListActivity profit = Robolectric.buildActivity(InvestorProfitListActivity.class).setup().get();
        assertEquals("11812.5", text(profit, R.id.allInvestorTextView));
        // Test mode fills the list with 100 rows, and the first row sits right after the header
        // views.
        ListView holders = rows(profit, R.id.listview, 100);
        android.view.View first = holders.getAdapter().getView(holders.getHeaderViewsCount(), null, holders);
        assertEquals("AAAD320", ((android.widget.TextView) first.findViewById(R.id.snTextView)).getText().toString());
        assertEquals("1.50", ((android.widget.TextView) first.findViewById(R.id.moneyTextView)).getText().toString());
        // The day column pairs two counts with a slash: 42/540.
        assertEquals("42/540", ((android.widget.TextView) first.findViewById(R.id.dayTextView)).getText().toString());
    }
}
