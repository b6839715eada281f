/*
 * Checks that the dispatch time dialog's day wheel moves into the next month when rolled past the
 * month's last day, and that confirming writes the new start day to the screen.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.cabinet.CabinetDispatchPositionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DispatchTimeSelectorDialogTest extends HomeTestBase {

    /** Turns the wheel to the value, or one step on (past its maximum to its minimum) without one. */
    static void roll(Dialog dialog, int id, Integer value) {
        NumberPicker picker = dialog.findViewById(id);
        int old = picker.getValue();
        // Without a value, the wheel steps on by one, wrapping from its maximum to its minimum: at
        // 31 of 31 it goes to 1, at 1 it goes to 2.
        int now = value != null ? value : old == picker.getMaxValue() ? picker.getMinValue() : old + 1;
        picker.setValue(now);
        // setValue does not notify the listener, so it is called with the old and new values as a
        // user's scroll would report them.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, now);
    }

    @Test
    public void rollingTheStartDayPastTheMonthEndAndOnPicksTheNextMonthsDays() throws Exception {
        signIn("13800000007");
        CabinetDispatchPositionActivity screen = Robolectric.buildActivity(CabinetDispatchPositionActivity.class).setup().get();
        screen.findViewById(R.id.timeTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        roll(dialog, R.id.yearNumberPicker, 2024);
        // Moving the month away and back fires two changes, so the dialog rebuilds the day range
        // for the final month.
        roll(dialog, R.id.monthNumberPicker, 6);
        roll(dialog, R.id.monthNumberPicker, 1);
        roll(dialog, R.id.dayNumberPicker, 15);
        roll(dialog, R.id.dayNumberPicker, 31);
        // 31 January on to 1 February, then on to 2 February.
        roll(dialog, R.id.dayNumberPicker, null);
        roll(dialog, R.id.dayNumberPicker, null);
        dialog.findViewById(R.id.okRelativeLayout).performClick();
        String time = ((TextView) screen.findViewById(R.id.timeTextView)).getText().toString();
        // Only the start part before "~~" is checked, with the hour at 00.
        assertTrue(time, time.startsWith("02月02日00时~~"));
    }
}
