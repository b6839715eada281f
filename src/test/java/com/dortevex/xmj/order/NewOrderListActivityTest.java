/*
 * Tests the new order list for user 13800000001, opened through its "neworder" tile. One tab lists
 * holder orders and another lists umbrellas. The tests open details from rows and check the rental
 * time shown. They renew an order and check the new end and the balance, and rate a finished order
 * once. They check the problem dialog's call and fault-report options, and that quick tab switches
 * do not duplicate rows. Rows are found by serial number through the base's rowOf and read with
 * row and text.
 */
package com.dortevex.xmj.order;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.fault.ReportFailureActivity;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.widget.OrderProblemDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewOrderListActivityTest extends OrderTestBase {

    /**
     * openTile also asserts that the tile's implicit intent resolves to this screen.
     */
    private NewOrderListActivity open() throws Exception {
        signIn("13800000001");
        return openTile("neworder", NewOrderListActivity.class);
    }

    @Test
    public void theOrderTileListsHoldersAndUmbrellasAndOpensTheirDetailsFromTheServer() throws Exception {
        NewOrderListActivity orders = open();
        // rowOf waits until the row with this serial number is loaded and returns its index
        // without headers.
        int inUse = rowOf(orders, "X0000101");
        assertEquals("使用中", text(row(orders, inUse), R.id.stateTextView));
        assertEquals("Civic Center Mall", text(row(orders, inUse), R.id.nameTextView));
        int finished = rowOf(orders, "X0000003");
        assertEquals("已完成", text(row(orders, finished), R.id.stateTextView));
        assertEquals("Investor", text(row(orders, finished), R.id.nameTextView));

        // tapRow returns the started intent; Robolectric does not run it, so the details screen is
        // built from it here.
        Intent details = tapRow(orders, inUse);
        assertEquals(NewOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        NewOrderDetailsActivity holder = Robolectric.buildActivity(NewOrderDetailsActivity.class, details).setup().get();
        // Details come from the server after start-up, so the serial number is awaited.
        assertNotNull(await(() -> text(holder, R.id.snTextView).equals("X0000101")));
        assertEquals("C0000001", text(holder, R.id.cabinetSnTextView));

        // Switches the list to umbrella orders.
        orders.findViewById(R.id.outOrderRelativeLayout).performClick();
        Intent umbrella = tapRow(orders, rowOf(orders, "U0000101"));
        assertEquals(UmbrellaOrderDetailsActivity.class.getName(), umbrella.getComponent().getClassName());
        UmbrellaOrderDetailsActivity umbrellaDetails = Robolectric.buildActivity(UmbrellaOrderDetailsActivity.class, umbrella).setup().get();
        assertNotNull(await(() -> text(umbrellaDetails, R.id.cabinetSnTextView).equals("P0000001")));
        assertEquals("U0000101", text(umbrellaDetails, R.id.snTextView));
    }

    @Test
    public void anUmbrellaInUseShowsHowLongItHasBeenRented() throws Exception {
        NewOrderListActivity orders = open();
        orders.findViewById(R.id.outOrderRelativeLayout).performClick();
        int umbrella = rowOf(orders, "U0000101");
        // Rented at the seed's receive date, not given back yet.
        long minutes = Duration.between(OffsetDateTime.parse("2026-12-16T18:20:00.000+08:00"), OffsetDateTime.now()).toMinutes();
        String shown = text(row(orders, umbrella), R.id.timeLongTextView);
        // Accepts two adjacent minute counts, so a minute boundary passing between the two clock
        // reads does not fail the test.
        assertTrue(shown, shown.equals(TimeUtil.getLeaseTimeText((int) minutes)) || shown.equals(TimeUtil.getLeaseTimeText((int) minutes - 1)));
    }

    @Test
    public void renewingTakesTheDaysFeeAndMovesTheEndFiveDaysOn() throws Exception {
        NewOrderListActivity orders = open();
        NewOrderDetailsActivity holder = Robolectric.buildActivity(NewOrderDetailsActivity.class, tapRow(orders, rowOf(orders, "X0000101"))).setup().get();
        // Lets the details load before tapping renew.
        awaitQuiet();
        holder.findViewById(R.id.continueRelativeLayout).performClick();
        // Captures the digits between 扣除 and 天 in the confirmation message, the number of days
        // charged.
        Matcher days = Pattern.compile("扣除(\\d+)天").matcher(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msgTextView));
        assertTrue(days.find());
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        // The latest dialog may still be the confirmation or have no message view, so await gets
        // null until a message starting with 续费 shows.
        String done = await(() -> {
            View message = ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView);
            return message != null && ((TextView) message).getText().toString().startsWith("续费") ? ((TextView) message).getText().toString() : null;
        });
        assertEquals("续费" + days.group(1) + "天成功", done);

        // The list, loaded again, has the new end; the fee came off the balance.
        NewOrderListActivity again = openTile("neworder", NewOrderListActivity.class);
        int renewed = rowOf(again, "X0000101");
        // The adapter's positions include the headers, so the header count is added before reading
        // the row's end date.
        String end = ((org.json.JSONObject) list(again).getAdapter().getItem(list(again).getHeaderViewsCount() + renewed)).getString("privatizationexpirationdate");
        long hours = Duration.between(OffsetDateTime.now(), OffsetDateTime.parse(end)).toHours();
        // Five days is 120 hours; the new end is measured from a moment already past, and toHours
        // truncates, so 119 is also allowed.
        assertTrue(hours >= 119 && hours <= 120);
        // The wallet starts at 50 and each renewed day costs 2; with 3 days the balance is 44.
        assertEquals(50 - 2 * Integer.parseInt(days.group(1)), balance(), 0.001);
    }

    @Test
    public void aFinishedOrderIsRatedOnceWithTheStarsChosen() throws Exception {
        NewOrderListActivity orders = open();
        View finished = row(orders, rowOf(orders, "X0000003"));
        // A finished, unrated order offers the rating button in its row.
        assertEquals(View.VISIBLE, finished.findViewById(R.id.evaluateRelative).getVisibility());
        finished.findViewById(R.id.evaluateRelative).performClick();
        // The rating intent is kept to open the same order's rating a second time.
        Intent evaluate = shadowOf(orders).getNextStartedActivity();
        OrderEvaluateActivity rating = Robolectric.buildActivity(OrderEvaluateActivity.class, evaluate).setup().get();
        assertEquals("Investor", text(rating, R.id.nameTextView));
        rating.findViewById(R.id.star3RelativeLayout).performClick();
        // Choosing three stars changes the description shown.
        assertEquals("一般", text(rating, R.id.discTextView));
        rating.findViewById(R.id.submitButton).performClick();
        assertNotNull(await(rating::isFinishing));
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());

        // The finished order's details offer the same rating.
        NewOrderDetailsActivity details = Robolectric.buildActivity(NewOrderDetailsActivity.class, tapRow(orders, rowOf(orders, "X0000003"))).setup().get();
        details.findViewById(R.id.evaluateRelativeLayout).performClick();
        assertEquals(OrderEvaluateActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // Rated now: the row shows its stars, and a second rating is refused.
        NewOrderListActivity again = openTile("neworder", NewOrderListActivity.class);
        View rated = row(again, rowOf(again, "X0000003"));
        // Once rated, the row hides the rating button and shows the stars instead.
        assertEquals(View.GONE, rated.findViewById(R.id.evaluateRelative).getVisibility());
        assertEquals(View.VISIBLE, rated.findViewById(R.id.startLinearLayout).getVisibility());
        OrderEvaluateActivity second = Robolectric.buildActivity(OrderEvaluateActivity.class, evaluate).setup().get();
        // Submitting the same order again is refused by the server, and the screen stays open.
        second.findViewById(R.id.submitButton).performClick();
        assertEquals("该订单已评价", await(() -> "该订单已评价".equals(ShadowToast.getTextOfLatestToast()) ? ShadowToast.getTextOfLatestToast() : null));
        assertTrue(!second.isFinishing());
    }

    @Test
    public void aProblemWithAnOrderCallsServiceOrOpensTheFaultReportOnItsHolder() throws Exception {
        NewOrderListActivity orders = open();
        // Granted before the tap; the test then expects the dialog's call option to start
        // ACTION_CALL directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        int inUse = rowOf(orders, "X0000101");
        row(orders, inUse).findViewById(R.id.problemLinearLayout).performClick();
        Dialog problem = ShadowDialog.getLatestDialog();
        assertTrue(problem instanceof OrderProblemDialog);
        problem.findViewById(R.id.newPhoneLinearLayout).performClick();
        Intent call = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:000-00000000", call.getDataString());

        // The dialog is opened again, this time for its fault option.
        row(orders, inUse).findViewById(R.id.problemLinearLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.faultRelativeLayout).performClick();
        Intent report = shadowOf(orders).getNextStartedActivity();
        assertEquals(ReportFailureActivity.class.getName(), report.getComponent().getClassName());
        ReportFailureActivity failure = Robolectric.buildActivity(ReportFailureActivity.class, report).setup().get();
        assertEquals("X0000101", ((TextView) failure.findViewById(R.id.snEditText)).getText().toString());
        // The report arrives filled with the holder's serial number, so its scan option is hidden.
        assertEquals(View.GONE, failure.findViewById(R.id.scanRelativeLayout).getVisibility());
    }

    @Test
    public void switchingToUmbrellasAndBackBeforeTheRepliesLandListsEachHolderOrderOnce() throws Exception {
        NewOrderListActivity orders = open();
        // Waits for the first load; awaitQuiet then lets every pending reply land before counting.
        rowOf(orders, "X0000101");
        awaitQuiet();
        // Rows without the list's headers and footers.
        int holders = list(orders).getAdapter().getCount() - list(orders).getHeaderViewsCount() - list(orders).getFooterViewsCount();
        orders.findViewById(R.id.outOrderRelativeLayout).performClick();
        // Both taps come before the replies they trigger arrive; afterwards the list must hold the
        // same count, not each reply's rows added again.
        orders.findViewById(R.id.inOrderRelativeLayout).performClick();
        awaitQuiet();
        awaitRows(orders, holders);
    }

    /** The holder wallet's balance, as the server stand-in gives it. */
    private double balance() throws Exception {
        // A one-element array lets the callback, which runs off the test thread, hand back the
        // amount; NaN means no answer yet.
        final double[] amount = {Double.NaN};
        com.dortevex.xmj.api.ServiceApi.getNewWalletInfo(mUser.getUserToken(), new org.json.JSONObject().put("userid", mUser.getUserId()).toString(), new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                try {
                    org.json.JSONArray records = new org.json.JSONObject(response.body().string()).getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        // Keeps the amount of the record whose model is M4S2; if several match,
                        // the last one wins.
                        if ("M4S2".equals(records.getJSONObject(i).getString("articleproductmodel"))) {
                            amount[0] = records.getJSONObject(i).getDouble("amount");
                        }
                    }
                } catch (org.json.JSONException e) {
                    // onResponse may only throw IOException, so JSON errors are wrapped; the
                    // amount then stays NaN.
                    throw new java.io.IOException(e);
                }
            }
        });
        // Blocks until the callback has stored an amount.
        await(() -> !Double.isNaN(amount[0]));
        return amount[0];
    }
}
