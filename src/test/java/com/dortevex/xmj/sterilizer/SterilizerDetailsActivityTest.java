/*
 * Checks that the sterilizer console shows fresh business hours after the sterilizer is saved from
 * the edit screen. The console is built through an ActivityController kept by the test, so it can
 * be paused and resumed after the edit screen finishes, as on returning to it. The same hours
 * TextView is read before and after that step.
 */
package com.dortevex.xmj.sterilizer;

import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.field.PlacesTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A sterilizer's console, back from editing the sterilizer. */
public class SterilizerDetailsActivityTest extends PlacesTestBase {

    @Test
    public void theEditedBusinessHoursShowOnReturn() throws Exception {
        signIn("13800000003");
        SterilizerListActivity list = openTile("sterilizer", SterilizerListActivity.class);
        PullToRefreshListView rows = list.findViewById(R.id.listview);
        assertNotNull(run(() -> rows(rows) != null && rows(rows).getCount() == 1));
        // The clicked position adds the header count, because the refreshable view counts its
        // headers before the first data row.
        rows.getRefreshableView().performItemClick(null, rows.getRefreshableView().getHeaderViewsCount(), 0);
        ActivityController<SterilizerDetailsActivity> details =
                Robolectric.buildActivity(SterilizerDetailsActivity.class, nextScreen(list)).setup();
        SterilizerDetailsActivity console = details.get();
        awaitQuiet();
        TextView hours = console.findViewById(R.id.timeTextView);
        // Before editing, the hours show as a plain hyphenated range.
        assertEquals("00:00-23:59", hours.getText().toString());

        console.findViewById(R.id.editLinearLayout).performClick();
        SterilizerAddActivity edit = open(console, SterilizerAddActivity.class);
        assertNotNull(run(() -> ((TextView) edit.findViewById(R.id.addressDetails)).getText().length() > 0));
        edit.findViewById(R.id.addButton).performClick();
        assertNotNull(run(edit::isFinishing));

        // Pausing and resuming the same instance, rather than building a new one, makes the later
        // text come from the reload done on return.
        details.pause().resume();
        // After saving unchanged, the hours are expected in the tilde form with the daily suffix,
        // so the reload must reformat them.
        assertNotNull(run(() -> hours.getText().toString().equals("00:00~23:59(每天)")));
    }
}
