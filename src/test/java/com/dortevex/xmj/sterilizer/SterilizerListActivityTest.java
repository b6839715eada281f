/*
 * Runs two landlord flows on the sterilizer list. The first adds a sterilizer by scanned code
 * after a wrong code is refused, renames the first row and deletes the second. After each step it
 * reloads the list through the search row and compares the joined nicknames. The second registers
 * a Bluetooth sterilizer at a fixed MAC, checks that the console refuses a door command before
 * connecting, then connects and asks the device which doors are open. The MAC is unregistered
 * after each test.
 */
package com.dortevex.xmj.sterilizer;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.field.PlacesTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Sterilizers: the landlord's list, adding, editing and deleting one, its console. */
public class SterilizerListActivityTest extends PlacesTestBase {

    private static final String STERILIZER_MAC = "A4:C1:38:00:05:01";

    @After
    public void outOfRange() {
        // JUnit runs this after each test, including a failing one, so the registered sterilizer
        // is not still in range for later tests.
        DeviceStandIn.unregister(STERILIZER_MAC);
    }

    /**
     * Joins every row's nickname with "|"; two rows give, for example, "Kitchen sterilizer|Hall
     * sterilizer".
     */
    private static String names(PullToRefreshListView list) {
        ListAdapter rows = rows(list);
        StringBuilder names = new StringBuilder();
        // The null check in the loop condition makes a list whose adapter is not yet set read as
        // the empty string, so the polled comparisons are false instead of throwing.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Rows are cast to JSONObject; optString gives an empty name for a row without a
            // nickname rather than throwing.
            names.append(names.length() > 0 ? "|" : "").append(((JSONObject) rows.getItem(i)).optString("nickname"));
        }
        return names.toString();
    }

    @Test
    public void aSterilizerIsAddedByItsCodeRenamedAndDeleted() throws Exception {
        signIn("13800000003");
        SterilizerListActivity list = openTile("sterilizer", SterilizerListActivity.class);
        PullToRefreshListView rows = list.findViewById(R.id.listview);
        assertNotNull(run(() -> names(rows).equals("Kitchen sterilizer")));

        list.findViewById(R.id.addRelativeLayout).performClick();
        SterilizerAddActivity add = open(list, SterilizerAddActivity.class);
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.addressDetails)).getText().length() > 0));
        add.findViewById(R.id.scanRelativeLayout).performClick();
        // A C-prefixed code is expected to be refused with a toast; only the S-prefixed code
        // scanned next fills the serial field.
        scan(add, "C0000005");
        assertNotNull(run(() -> ShadowToast.getTextOfLatestToast() != null));
        add.findViewById(R.id.scanRelativeLayout).performClick();
        scan(add, "S0000002");
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.snTextView)).getText().toString().equals("S0000002")));
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Hall sterilizer");
        ((EditText) add.findViewById(R.id.phoneEditText)).setText("13800000003");
        add.findViewById(R.id.addButton).performClick();
        assertNotNull(run(add::isFinishing));
        // Clicking the search row reloads the list, which must then include the new sterilizer.
        list.findViewById(R.id.searchRelativeLayout).performClick();
        assertNotNull(run(() -> names(rows).equals("Kitchen sterilizer|Hall sterilizer")));

        // The edit button lives inside the row view, so row 0 is built from the adapter and its
        // button clicked directly; the edit screen must open prefilled with that row's name.
        rows(rows).getView(0, null, rows).findViewById(R.id.editRelativeLayout).performClick();
        SterilizerAddActivity edit = open(list, SterilizerAddActivity.class);
        assertEquals("Kitchen sterilizer", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Back kitchen");
        assertNotNull(run(() -> ((TextView) edit.findViewById(R.id.addressDetails)).getText().length() > 0));
        edit.findViewById(R.id.addButton).performClick();
        assertNotNull(run(edit::isFinishing));
        list.findViewById(R.id.searchRelativeLayout).performClick();
        assertNotNull(run(() -> names(rows).equals("Back kitchen|Hall sterilizer")));

        // Row 1 is the sterilizer added above; the delete only goes through once the confirmation
        // dialog's button is clicked.
        rows(rows).getView(1, null, rows).findViewById(R.id.deleteRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertNotNull(run(() -> names(rows).equals("Back kitchen")));
    }

    @Test
    public void theConsoleOpensADoorAndTheTv() throws Exception {
        // Registered at a signal of -60; the handle returned is asked later which doors the
        // console opened.
        DeviceStandIn sterilizer = DeviceStandIn.register(STERILIZER_MAC, -60).setModel("mxs01", "123456");
        signIn("13800000003");
        SterilizerListActivity list = openTile("sterilizer", SterilizerListActivity.class);
        PullToRefreshListView rows = list.findViewById(R.id.listview);
        assertNotNull(run(() -> names(rows).equals("Kitchen sterilizer")));
        rows.getRefreshableView().performItemClick(null, rows.getRefreshableView().getHeaderViewsCount(), 0);
        SterilizerDetailsActivity console = open(list, SterilizerDetailsActivity.class);
        awaitQuiet();
        // Before connecting, a door click must only show the toast and not reach the device.
        console.findViewById(R.id.rightDoorRelativeLayout).performClick();
        assertEquals("请先连接消毒柜蓝牙", ShadowToast.getTextOfLatestToast());

        console.findViewById(R.id.connectionRelativeLayout).performClick();
        assertNotNull(run(() -> ((TextView) console.findViewById(R.id.connectionTextView)).getText().toString().equals("已连接")));
        console.findViewById(R.id.rightDoorRelativeLayout).performClick();
        assertNotNull(run(() -> sterilizer.isOpen("right")));
        console.findViewById(R.id.tvRelativeLayout).performClick();
        assertNotNull(run(() -> sterilizer.isOpen("tvdoor")));
        // The left door stays shut, so each button reaches only its own door.
        assertEquals(false, sterilizer.isOpen("left"));
    }
}
