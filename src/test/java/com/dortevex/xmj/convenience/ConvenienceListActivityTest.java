/*
 * Tests the landlord's list of convenience cabinets: listing them, adding one by scanning its
 * code, taking one out of its place, and the console reached by tapping a row, which talks to the
 * cabinet over Bluetooth. The console test registers a device under PANEL_MAC through
 * DeviceStandIn. The @After hook unregisters it so it does not carry into later tests. Rows hold
 * the cabinet inside a nested sharedpanel object, which is why this sns differs from the cabinet
 * list's.
 */
package com.dortevex.xmj.convenience;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.cabinet.CabinetListActivityTest;
import com.dortevex.xmj.field.PlacesTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Convenience cabinets: the landlord's list, adding one by its code, taking one out of its place, its console. */
public class ConvenienceListActivityTest extends PlacesTestBase {

    private static final String PANEL_MAC = "A4:C1:38:00:03:01";

    @After
    public void outOfRange() {
        DeviceStandIn.unregister(PANEL_MAC);
    }

    private static String sns(PullToRefreshListView list) {
        // The adapter is read once; if it is null the loop never runs and the result is empty.
        ListAdapter rows = rows(list);
        StringBuilder sns = new StringBuilder();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Each row's SN sits inside its sharedpanel object, not at the top level as in plain
            // cabinet rows.
            sns.append(sns.length() > 0 ? "|" : "").append(((JSONObject) rows.getItem(i)).optJSONObject("sharedpanel").optString("panelequipmentsn"));
        }
        return sns.toString();
    }

    @Test
    public void aConvenienceCabinetIsAddedByItsCodeAndTakenOutOfItsPlace() throws Exception {
        signIn("13800000003");
        ConvenienceListActivity list = openTile("convenience", ConvenienceListActivity.class);
        PullToRefreshListView rows = list.findViewById(R.id.listview);
        // The landlord starts with one convenience cabinet.
        assertNotNull(run(() -> sns(rows).equals("P0000001")));

        list.findViewById(R.id.addRelativeLayout).performClick();
        ConvenienceAddActivity add = open(list, ConvenienceAddActivity.class);
        // Waits for the place address the add screen fills in before scanning.
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.addressDetails)).getText().length() > 0));
        add.findViewById(R.id.scanRelativeLayout).performClick();
        scan(add, "P0000002");
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.snTextView)).getText().toString().equals("P0000002")));
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Pharmacy");
        ((EditText) add.findViewById(R.id.phoneEditText)).setText("13800000003");
        add.findViewById(R.id.addButton).performClick();
        assertNotNull(run(add::isFinishing));
        // The server stores the typed name as the cabinet's nickname.
        assertEquals("Pharmacy", form("getXMJInfo", "sn", "P0000002").getJSONObject("record").getString("nickname"));

        // Row 0 is P0000001, and its delete button opens the confirm dialog.
        rows(rows).getView(0, null, rows).findViewById(R.id.delRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertNotNull(run(() -> sns(rows).isEmpty()));
        // Taking it out clears its placeid on the server, while getXMJInfo still returns a record
        // for it.
        assertEquals("", form("getXMJInfo", "sn", "P0000001").getJSONObject("record").optString("placeid"));
    }

    @Test
    public void theConsoleOpensTheDoorsAndTheTv() throws Exception {
        DeviceStandIn.register(PANEL_MAC, -60).setModel("mxs01", "123456");
        signIn("13800000003");
        ConvenienceListActivity list = openTile("convenience", ConvenienceListActivity.class);
        PullToRefreshListView rows = list.findViewById(R.id.listview);
        assertNotNull(run(() -> sns(rows).equals("P0000001")));
        // The clicked position is moved past the header views of the pull-to-refresh list, so it
        // lands on the first data row.
        rows.getRefreshableView().performItemClick(null, rows.getRefreshableView().getHeaderViewsCount(), 0);
        ConvenienceDetailsActivity console = open(list, ConvenienceDetailsActivity.class);
        // The console learns the cabinet's MAC and password from the server first.
        awaitQuiet();
        console.findViewById(R.id.leftDoorRelativeLayout).performClick();
        // Before connecting, a door tap only shows a toast asking to connect the cabinet's
        // Bluetooth first.
        assertEquals("请先连接便民柜蓝牙", ShadowToast.getTextOfLatestToast());

        console.findViewById(R.id.connectionRelativeLayout).performClick();
        TextView left = console.findViewById(R.id.leftDoorStatusTextView);
        // Once connected, the left door reports "关闭" (closed).
        assertNotNull(run(() -> left.getText().toString().equals("关闭")));
        console.findViewById(R.id.leftDoorRelativeLayout).performClick();
        // A tap on the left door opens it, shown as "打开".
        assertNotNull(run(() -> left.getText().toString().equals("打开")));
        console.findViewById(R.id.tvRelativeLayout).performClick();
        assertNotNull(run(() -> ((TextView) console.findViewById(R.id.tvStatusTextView)).getText().toString().equals("打开")));
        // Opening the left door and the TV leaves the right door reported closed.
        assertEquals("关闭", ((TextView) console.findViewById(R.id.rightDoorStatusTextView)).getText().toString());
    }
}
