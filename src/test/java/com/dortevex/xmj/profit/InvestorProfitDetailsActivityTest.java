/*
 * Covers the investor's per-holder profit screen, opened the way a profit-list row opens it: an
 * Intent carrying the holder's id, a type and the row's JSON. The first test reads the all-time
 * profit, picks May 2024 to get that month's one order and its totals, and follows it to
 * InvestorOrderDetailsActivity. The second turns on test-profit mode and checks a sample order's
 * start time, duration and profit. The third pulls the one-order list up past its end and checks
 * the refresh leaves the row count at one.
 */
package com.dortevex.xmj.profit;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.investor.InvestorTestBase;
import com.dortevex.xmj.investororder.InvestorOrderDetailsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InvestorProfitDetailsActivityTest extends InvestorTestBase {

    @Test
    public void aHoldersProfitInAllAndInTheMonthWithItsOrders() throws Exception {
        signIn("13800000002");
        // As a row of the profit list opens it: the device's row, and the list's period (month).
        Intent row = new Intent().putExtra("com.dortevex.EXTRA_ID", "X0000001").putExtra("com.dortevex.EXTRA_TYPE", 1)
                .putExtra("com.dortevex.EXTRA_ORDER_INFO", new JSONObject().put("articleequipmentsn", "X0000001")
                        .put("amount", "12.5").put("leftoverday", 540).toString());
        InvestorProfitDetailsActivity details = Robolectric.buildActivity(InvestorProfitDetailsActivity.class, row).setup().get();
        assertTrue(await(() -> text(details, R.id.allProfitTextView).equals("12.5")));
        assertTrue(await(() -> text(details, R.id.nameTextView).equals("phoneholder")));
        // With no period picked yet, rows is passed an expected count of 0; order rows only appear
        // once a period is chosen.
        rows(details, R.id.listview, 0);

        // The right-hand button opens the period picker that pickPeriod answers.
        details.findViewById(R.id.rightRelativeLayout).performClick();
        // As the list test uses it, a last argument of 1 picks a whole month, here May 2024, and 0
        // picks a single day.
        pickPeriod(2024, 5, 1, 1);
        ListView orders = rows(details, R.id.listview, 1);
        assertTrue(await(() -> text(details, R.id.dayProfitTextView).equals("12.5")));
        // The order count matches the single row that the month list shows.
        assertEquals("1", text(details, R.id.orderNumberTextView));
        tapRow(orders, 0);
        InvestorOrderDetailsActivity order = open(details);
        assertTrue(await(() -> text(order, R.id.profitTextView).equals("12.5")));
    }

    @Test
    public void inTestProfitModeTheSampleOrdersShowTheirTimesAndProfit() throws Exception {
        signIn("13800000002");
        // Test-profit mode is set after sign-in and before the screen is built, so the screen
        // lists its sample orders instead of server data; the Intent carries no EXTRA_TYPE.
        mUser.setIsTestProfit(true);
        Intent row = new Intent().putExtra("com.dortevex.EXTRA_ID", "AAAD322")
                .putExtra("com.dortevex.EXTRA_ORDER_INFO", new JSONObject().put("totalinvestorprofit", "3.00").toString());
        InvestorProfitDetailsActivity details = Robolectric.buildActivity(InvestorProfitDetailsActivity.class, row).setup().get();
        // Six sample order rows are expected.
        ListView orders = rows(details, R.id.listview, 6);
        // Adding 1 to the header count skips the header views and reaches the second data row.
        View second = orders.getAdapter().getView(orders.getHeaderViewsCount() + 1, null, orders);
        // Only the end of the start time is checked, so the date's leading part is not pinned.
        assertTrue(((TextView) second.findViewById(R.id.startTimeTextView)).getText().toString().endsWith("06-04 12:03:00"));
        // The duration is shown as days, hours and minutes: 2天5时22分.
        assertEquals("2天5时22分", ((TextView) second.findViewById(R.id.timeLongTextView)).getText().toString());
        assertEquals("4.5", ((TextView) second.findViewById(R.id.moneyTextView)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h800dp") // tall enough that the list under the header can be pulled
    public void pullingUpUnderTheLastOrderAddsNoRowTwice() throws Exception {
        signIn("13800000002");
        Intent row = new Intent().putExtra("com.dortevex.EXTRA_ID", "X0000001").putExtra("com.dortevex.EXTRA_TYPE", 1)
                .putExtra("com.dortevex.EXTRA_ORDER_INFO", new JSONObject().put("articleequipmentsn", "X0000001")
                        .put("amount", "12.5").put("leftoverday", 540).toString());
        InvestorProfitDetailsActivity details = Robolectric.buildActivity(InvestorProfitDetailsActivity.class, row).setup().get();
        rows(details, R.id.listview, 0);
        details.findViewById(R.id.rightRelativeLayout).performClick();
        pickPeriod(2024, 5, 1, 1);
        rows(details, R.id.listview, 1);

        // A finger pulls the list up from under its only row: the one page is all there is.
        PullToRefreshListView list = details.findViewById(R.id.listview);
        // One gesture shares a single down time. It starts 10px above the list's bottom edge,
        // makes 20 moves spaced 10ms and 10px apart, ending 200px higher, and lifts at down+210ms
        // at y-200.
        long down = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 10f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y - step * 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 210, MotionEvent.ACTION_UP, x, y - 200, 0));
        // The drag must have started a refresh, otherwise the count check below would prove
        // nothing.
        assertTrue(list.isRefreshing());
        // Advances 2500ms so the refresh can finish before the rows are counted again.
        tick(2500);
        // The single page is all there is, so after the refresh the list must still hold exactly
        // one row.
        rows(details, R.id.listview, 1);
    }
}
