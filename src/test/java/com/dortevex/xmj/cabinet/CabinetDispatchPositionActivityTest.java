/*
 * Drives the dispatcher's slot-record screen through Robolectric and checks which records it
 * lists: the full list, searches by cabinet SN and by holder SN, and a picked time range. Two
 * tests first post eject reports to the server as the landlord and then sign in as the dispatcher,
 * so those records sit above the seed's. Each check turns the adapter's rows into one string with
 * records and waits on it with run. The static flag MyApplication.IS_NEW_APP changes what records
 * shows, so the one test that clears it sets it back in a finally block.
 */
package com.dortevex.xmj.cabinet;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.field.PlacesTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CabinetDispatchPositionActivityTest extends PlacesTestBase {

    /** The slot records the screen shows, as "cabinet/holder", newest first. */
    private static String records(PullToRefreshListView list) {
        StringBuilder records = new StringBuilder();
        // rows(list) is read again on every pass, and a null adapter ends the loop at once, so
        // before the screen sets its adapter the result is an empty string.
        for (int i = 0; rows(list) != null && i < rows(list).getCount(); i++) {
            JSONObject record = (JSONObject) rows(list).getItem(i);
            // The bar goes only before the second and later records. In old-app mode the holder
            // half is left blank, so a record reads "C0000001/" rather than "C0000001/X0000001".
            records.append(records.length() > 0 ? "|" : "").append(record.optString("panelequipmentsn"))
                    .append('/').append(MyApplication.IS_NEW_APP ? record.optString("articleequipmentsn") : "");
        }
        return records.toString();
    }

    /**
     * Follows a user's steps in order: open the search-type selector, pick the type by its view
     * id, type the text, then press search.
     */
    private void search(CabinetDispatchPositionActivity screen, int type, String text) {
        screen.findViewById(R.id.searchSelectorLinearLayout).performClick();
        screen.findViewById(type).performClick();
        ((EditText) screen.findViewById(R.id.snEditText)).setText(text);
        screen.findViewById(R.id.searchRelativeLayout).performClick();
    }

    /** The landlord ejects a faulty umbrella and a holder: two slot records. */
    private void twoEjects() throws Exception {
        signIn("13800000003");
        // The first count report for socket 02 of H0000001 succeeds with 200. The status report
        // for port 01 of the cabinet with MAC A4C138000001 follows, and the two leave the two new
        // records the lists below expect.
        assertEquals(200, form("upXMJOutNum", "userid", "1003", "socketsn", "02", "panelequipmentsn", "H0000001").getInt("code"));
        assertEquals(200, form("upDataOutXMJ", "cabinetmac", "A4C138000001", "portsn", "01", "phoneholdermac", "A4C138000101",
                "phoneholderpower", "95", "portstatus", "3").getInt("code"));
        // Sending the very same count report again is answered with 400, so this call adds no
        // third record.
        assertEquals(400, form("upXMJOutNum", "userid", "1003", "socketsn", "02", "panelequipmentsn", "H0000001").getInt("code"));
    }

    @Test
    public void theOldSlotLogApiSearchesByCabinetSn() throws Exception {
        twoEjects();
        signIn("13800000007");
        // The flag is static and shared by every test in the process, so the finally block sets it
        // back to true even when an assertion fails.
        MyApplication.IS_NEW_APP = false;
        try {
            CabinetDispatchPositionActivity screen = Robolectric.buildActivity(CabinetDispatchPositionActivity.class).setup().get();
            PullToRefreshListView list = screen.findViewById(R.id.listView);
            // The two ejects, then the seed's four records of C0000001.
            assertNotNull(run(() -> records(list).equals("C0000001/|H0000001/|C0000001/|C0000001/|C0000001/|C0000001/")));
            search(screen, R.id.cabinetSnRelativeLayout, "C0000001");
            // Searching by cabinet SN C0000001 drops only the H0000001 record, which leaves five
            // of the six.
            assertNotNull(run(() -> records(list).equals("C0000001/|C0000001/|C0000001/|C0000001/|C0000001/")));
            // Old-mode rendering hides the holder, so the newest record's holder SN is checked on
            // the JSON itself.
            assertEquals("X0000001", ((JSONObject) rows(list).getItem(0)).getString("phoneholdersn"));
        } finally {
            MyApplication.IS_NEW_APP = true;
        }
    }

    @Test
    public void aDispatcherSearchesTheSlotRecordsByCabinetAndHolderSn() throws Exception {
        twoEjects();
        signIn("13800000007");
        InvestorMoreActivity more = Robolectric.buildActivity(InvestorMoreActivity.class).setup().get();
        // Clicking the first tile of the investor menu's grid, then building the screen from the
        // intent that click started, reaches the screen as a user does, with whatever extras that
        // intent carries.
        shadowOf((GridView) more.findViewById(R.id.gridView)).performItemClick(0);
        Intent next = shadowOf(more).getNextStartedActivity();
        CabinetDispatchPositionActivity screen = Robolectric.buildActivity(CabinetDispatchPositionActivity.class, next).setup().get();
        PullToRefreshListView list = screen.findViewById(R.id.listView);
        assertNotNull(run(() -> records(list).equals("C0000001/X0000001|H0000001/U0000004|C0000001/X0000101"
                + "|C0000001/X0000002|C0000001/X0000002|C0000001/X0000001")));

        // The cabinet search accepts any SN. Searching H0000001 leaves just its one eject record.
        search(screen, R.id.cabinetSnRelativeLayout, "H0000001");
        assertNotNull(run(() -> records(list).equals("H0000001/U0000004")));
        // Two records name holder X0000001: the new eject and the oldest seed record.
        search(screen, R.id.xmjSnRelativeLayout, "X0000001");
        assertNotNull(run(() -> records(list).equals("C0000001/X0000001|C0000001/X0000001")));
        // An SN with no records empties the list instead of keeping the previous results.
        search(screen, R.id.xmjSnRelativeLayout, "X0000009");
        assertNotNull(run(() -> records(list).isEmpty()));
    }

    @Test
    public void aDispatcherSeesOnlyTheSlotRecordsOfThePickedTimeRange() throws Exception {
        // No ejects are posted here, so only the seed's four records are listed.
        signIn("13800000007");
        CabinetDispatchPositionActivity screen = Robolectric.buildActivity(CabinetDispatchPositionActivity.class).setup().get();
        PullToRefreshListView list = screen.findViewById(R.id.listView);
        assertNotNull(run(() -> records(list).equals("C0000001/X0000101|C0000001/X0000002|C0000001/X0000002|C0000001/X0000001")));
        screen.findViewById(R.id.timeTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 13 December 2026 00h to 14 December 2026 23h: the seed's two records of X0000002.
        int[][] wheels = {{R.id.yearNumberPicker, 2026}, {R.id.monthNumberPicker, 12}, {R.id.dayNumberPicker, 13},
                {R.id.endYearNumberPicker, 2026}, {R.id.endMonthNumberPicker, 12}, {R.id.endDayNumberPicker, 14}, {R.id.endHourNumberPicker, 23}};
        for (int[] wheel : wheels) {
            NumberPicker picker = dialog.findViewById(wheel[0]);
            // NumberPicker.setValue does not notify the value-change listener, so the listener is
            // called by hand with the old and new values, as a user's scroll would do.
            int old = picker.getValue();
            picker.setValue(wheel[1]);
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, wheel[1]);
        }
        dialog.findViewById(R.id.okRelativeLayout).performClick();
        // The newer X0000101 record and the older X0000001 record fall outside the range and drop
        // out.
        assertNotNull(run(() -> records(list).equals("C0000001/X0000002|C0000001/X0000002")));
    }
}
