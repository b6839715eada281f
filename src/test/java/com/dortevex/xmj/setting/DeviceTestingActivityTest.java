/*
 * Checks the device testing screen reached the way a tester reaches it. Every device left
 * registered is removed, two holders are put in range and the tester signs in. The test clicks the
 * More grid tile labelled with the device test text and opens the activity its intent resolves to.
 * After advertising, it waits for exactly two list rows and compares each row's name and signal
 * text in either order.
 */
package com.dortevex.xmj.setting;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.phoneholder.HolderTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The tester's device testing: the holders and cabinets in range, with their signal. */
public class DeviceTestingActivityTest extends HolderTestBase {

    @Test
    public void listsTheHoldersInRangeWithTheirSignal() throws Exception {
        // Only these two in range: devices earlier tests left would be listed too.
        for (String mac : new java.util.ArrayList<>(com.ble.ble.DeviceStandIn.inRange())) {
            // The loop walks a copy of the in-range list, so unregistering does not change the
            // collection being iterated.
            com.ble.ble.DeviceStandIn.unregister(mac);
        }
        // Rows are expected to show a model prefix and the MAC's last four hex digits:
        // A4C138000124 with m4s2 must read MS2_0124, and A4C138000001 with mgs02 must read
        // MGS_0001.
        inRange("A4C138000124", "m4s2");
        inRange("A4C138000001", "mgs02");
        signIn("13800000005");
        InvestorMoreActivity more = open(new Intent(RuntimeEnvironment.getApplication(), InvestorMoreActivity.class));
        GridView grid = more.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (withText(grid.getAdapter().getView(i, null, grid), "设备测试") != null) {
                shadowOf(grid).performItemClick(i);
            }
        }
        Intent tile = shadowOf(more).getNextStartedActivity();
        // The tile's intent is retargeted to the class the package manager resolves, so the
        // activity the manifest filter picks is the one opened.
        final DeviceTestingActivity testing = open(new Intent(tile).setClassName(more,
                more.getPackageManager().resolveActivity(tile, 0).activityInfo.name));
        advertise();
        final ListView list = testing.findViewById(R.id.listview);
        assertNotNull(await(() -> list.getAdapter().getCount() == 2));
        // Rows are joined as "name signal;" and searched with contains, so the order the holders
        // are listed in does not matter.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            rows.append(((TextView) row.findViewById(R.id.nameTextView)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.signalTextView)).getText()).append(';');
        }
        assertTrue(rows.toString(), rows.toString().contains("MS2_0124 -60db;"));
        assertTrue(rows.toString(), rows.toString().contains("MGS_0001 -60db;"));
    }
}
