/*
 * Checks the landlord's cabinet list: what it loads, the online and offline filters picked from a
 * popup menu, and the place search with its two-character minimum. It also covers adding a cabinet
 * by scanning its code and removing one through a row's confirm dialog. sns turns the loaded rows
 * into SNs joined by bars, and every list check waits on that string with run. The search keeps
 * whichever status filter was picked last, so the order of the filter and search steps decides the
 * expected lists.
 */
package com.dortevex.xmj.cabinet;

import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.field.PlacesTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CabinetListActivityTest extends PlacesTestBase {

    /** The cabinets the list shows, by SN, in its order. */
    static String sns(PullToRefreshListView list) {
        StringBuilder sns = new StringBuilder();
        // A null adapter gives an empty string. Otherwise each row's panelequipmentsn is joined in
        // list order, with a bar before every SN but the first.
        for (int i = 0; rows(list) != null && i < rows(list).getCount(); i++) {
            sns.append(sns.length() > 0 ? "|" : "").append(((JSONObject) rows(list).getItem(i)).optString("panelequipmentsn"));
        }
        return sns.toString();
    }

    @Test
    public void aLandlordListsHisCabinetsFiltersTheOnlineOnesAndSearchesByPlace() throws Exception {
        signIn("13800000003");
        CabinetListActivity cabinets = openTile("cabinet", CabinetListActivity.class);
        PullToRefreshListView list = cabinets.findViewById(R.id.listview);
        assertNotNull(run(() -> sns(list).equals("C0000001|C0000002|C0000003|C0000004|XG00002")));
        // Row 1 is C0000002, the only cabinet the online filter keeps below, so its status text
        // reads "在线" (online).
        TextView first = rows(list).getView(1, null, list).findViewById(R.id.statusTextView);
        assertEquals("在线", first.getText().toString());

        cabinets.findViewById(R.id.rightRelativeLayout).performClick();
        // The filter menu opens as a popup window, which is reached through the application's
        // shadow rather than the activity's.
        shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.onlineRelativeLayout).performClick();
        assertNotNull(run(() -> sns(list).equals("C0000002")));
        cabinets.findViewById(R.id.rightRelativeLayout).performClick();
        shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.offlineRelativeLayout).performClick();
        // The offline filter shows the other four cabinets, everything except C0000002.
        assertNotNull(run(() -> sns(list).equals("C0000001|C0000003|C0000004|XG00002")));

        ((EditText) cabinets.findViewById(R.id.snEditText)).setText("C");
        cabinets.findViewById(R.id.searchRelativeLayout).performClick();
        // A one-character query is refused with a toast asking for at least two characters.
        assertEquals("输入的店名需两个字符以上", ShadowToast.getTextOfLatestToast());
        // The search keeps the offline filter, and names no product: the place's umbrella stand comes too.
        ((EditText) cabinets.findViewById(R.id.snEditText)).setText("Civic");
        cabinets.findViewById(R.id.searchRelativeLayout).performClick();
        assertNotNull(run(() -> sns(list).equals("C0000001|C0000003|H0000001")));
    }

    @Test
    public void aCabinetIsAddedByItsCodeAndRemovedFromItsPlace() throws Exception {
        signIn("13800000003");
        CabinetListActivity cabinets = openTile("cabinet", CabinetListActivity.class);
        PullToRefreshListView list = cabinets.findViewById(R.id.listview);
        // Waits for the first load, so the row views used at the end exist.
        assertNotNull(run(() -> sns(list).length() > 0));
        cabinets.findViewById(R.id.addRelativeLayout).performClick();
        CabinetAddActivity add = open(cabinets, CabinetAddActivity.class);
        // The add screen fills in the place address by itself, and the test waits for it before
        // scanning.
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.addressDetails)).getText().length() > 0));
        add.findViewById(R.id.scanRelativeLayout).performClick();
        scan(add, "H0000002");
        // An H-prefixed code is refused with a toast saying it is not a cabinet device.
        assertNotNull(run(() -> "不是机柜设备，请重新扫码".equals(ShadowToast.getTextOfLatestToast())));
        // The refused code leaves no cabinet to add.
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Station 5");
        ((EditText) add.findViewById(R.id.phoneEditText)).setText("13800000003");
        add.findViewById(R.id.addButton).performClick();
        // Pressing add with no accepted scan shows the scan tip and keeps the screen open.
        assertEquals(add.getString(R.string.field_add_scan_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        add.findViewById(R.id.scanRelativeLayout).performClick();
        scan(add, "C0000005");
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.snTextView)).getText().toString().equals("C0000005")));
        add.findViewById(R.id.addButton).performClick();
        // The screen finishes once the cabinet is added, and the server's record then names user
        // 1003 as its owner.
        assertNotNull(run(add::isFinishing));
        assertEquals("1003", form("getXMJInfo", "sn", "C0000005").getJSONObject("record").getString("ownerid"));

        // The row's remove button takes a cabinet out of its place; one that is not the landlord's goes.
        rows(list).getView(1, null, list).findViewById(R.id.editRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        // After the confirm, C0000002, the row that was removed, is gone from the list.
        assertNotNull(run(() -> sns(list).equals("C0000001|C0000003|C0000004|XG00002")));
    }
}
