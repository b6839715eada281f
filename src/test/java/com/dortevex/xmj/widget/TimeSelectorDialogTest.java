/*
 * Runs the same roll-past-month-end case on the investor profit list's date dialog, reusing the
 * dispatch test's roll helper, and checks the chosen date shown on screen once the dialog is
 * confirmed.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;

import com.dortevex.xmj.R;
import com.dortevex.xmj.investor.InvestorTestBase;
import com.dortevex.xmj.profit.InvestorProfitListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.dortevex.xmj.widget.DispatchTimeSelectorDialogTest.roll;
import static org.junit.Assert.assertEquals;

public class TimeSelectorDialogTest extends InvestorTestBase {

    @Test
    public void rollingTheDayPastTheMonthEndAndOnPicksTheNextMonthsDays() throws Exception {
        signIn("13800000002");
        InvestorProfitListActivity profit = Robolectric.buildActivity(InvestorProfitListActivity.class).setup().get();
        // The time selector is opened first; its screen control then shows the date dialog.
        profit.findViewById(R.id.timeSelectorRelativeLayout).performClick();
        profit.findViewById(R.id.screenLinearLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        roll(dialog, R.id.yearNumberPicker, 2024);
        roll(dialog, R.id.monthNumberPicker, 3);
        roll(dialog, R.id.dayNumberPicker, 15);
        roll(dialog, R.id.dayNumberPicker, 31);
        // 31 March on to 1 April, then on to 2 April.
        roll(dialog, R.id.dayNumberPicker, null);
        roll(dialog, R.id.dayNumberPicker, null);
        dialog.findViewById(R.id.okRelativeLayout).performClick();
        // The date is written in full as year-month-day with zero-padded parts.
        assertEquals("2024-04-02", text(profit, R.id.timeTextView));
    }
}
