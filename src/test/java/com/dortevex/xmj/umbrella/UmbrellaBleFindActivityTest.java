/*
 * Follows the tester's path to the umbrella stand console and checks a command round trip. The
 * test clears every registered device and puts one stand in range. It opens the stand search
 * screen from the More grid tile, waits for exactly one row and opens the console for that row.
 * The console is then connected and a typed command sent. Between checks, serving pumps the GATT
 * link so the stand's replies can reach the screen.
 */
package com.dortevex.xmj.umbrella;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.phone.GattStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.phoneholder.HolderTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tester's umbrella stand console: stands in range, connecting one, a typed command and its answer. */
public class UmbrellaBleFindActivityTest extends HolderTestBase {

    @Test
    public void findsAStandConnectsAndShowsTheAnswerToATypedCommand() throws Exception {
        // Only this stand in range: devices earlier tests left would be listed too.
        for (String mac : new java.util.ArrayList<>(com.ble.ble.DeviceStandIn.inRange())) {
            // The loop walks a copy of the in-range list, so unregistering does not change the
            // collection being iterated.
            com.ble.ble.DeviceStandIn.unregister(mac);
        }
        // Registered by the bare MAC; the console is later expected to show it in colon form,
        // A4:C1:38:00:02:01.
        inRange("A4C138000201", "um01");
        signIn("13800000005");
        InvestorMoreActivity more = open(new Intent(RuntimeEnvironment.getApplication(), InvestorMoreActivity.class));
        GridView grid = more.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (withText(grid.getAdapter().getView(i, null, grid), "伞架蓝牙") != null) {
                shadowOf(grid).performItemClick(i);
            }
        }
        Intent tile = shadowOf(more).getNextStartedActivity();
        UmbrellaBleFindActivity find = open(new Intent(tile).setClassName(more,
                more.getPackageManager().resolveActivity(tile, 0).activityInfo.name));
        advertise();
        // Idles 3000 after advertising so the scan can run before the row count is polled.
        idle(3000);
        final ListView stands = find.findViewById(R.id.listView);
        assertNotNull(await(() -> stands.getAdapter().getCount() == 1));
        shadowOf(stands).performItemClick(0);
        // The console must carry the MAC of the clicked row.
        final UmbrellaBleControlActivity console = openNext(find);
        assertEquals("A4:C1:38:00:02:01", ((TextView) console.findViewById(R.id.macTextView)).getText().toString());

        console.findViewById(R.id.connectionRelativeLayout).performClick();
        // The connect toast only appears while the link is being served, so a plain wait would not
        // see it.
        assertTrue(serving(() -> "蓝牙连接成功".equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) console.findViewById(R.id.inputEditText)).setText("mac:A4C138000201");
        final TextView log = console.findViewById(R.id.logTextView);
        // The send click is repeated on every pass, so a command sent before the link could answer
        // is sent again; the wait ends once the log shows a received entry with code:400/.
        assertTrue(serving(() -> {
            console.findViewById(R.id.sendRelativeLayout).performClick();
            return log.getText().toString().contains("接收=code:400/");
        }));
    }

    /** Waits for the condition while the stand serves its GATT link. */
    private static boolean serving(Callable<Boolean> condition) throws Exception {
        // At most 100 passes; each one serves the link, idles with 100 and then checks, so even a
        // condition already true costs one serve.
        for (int i = 0; i < 100; i++) {
            GattStandIn.serve();
            idle(100);
            if (condition.call()) {
                return true;
            }
        }
        // Returning false instead of throwing leaves the caller's assertTrue to report the
        // failure.
        return false;
    }
}
