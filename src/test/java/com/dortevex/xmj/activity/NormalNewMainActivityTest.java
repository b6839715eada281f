/*
 * Robolectric tests of NormalNewMainActivity, the main screen, built on HomeTestBase. They check
 * that the nearby list fills for a set location and that a row's navigation dialog starts a map
 * app with the place's coordinates. They also follow scanned codes from the main screen's own
 * scanner, from NearDeviceActivity, and from broadcasts to the intent that opens
 * PaySelectorActivity. Finally they check how the main screen reacts to an unknown code and to the
 * order-made broadcast.
 */
package com.dortevex.xmj.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.widget.UmbrellaLeaseSuccessDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NormalNewMainActivityTest extends HomeTestBase {

    @Test
    public void nearbyPlacesAreListedAndARowsNavigationButtonOffersTheMapApps() throws Exception {
        // The navigation intent asserted below must carry these same latitude and longitude
        // values.
        locateAt(22.5431, 114.0579);
        NormalNewMainActivity main = Robolectric.buildActivity(NormalNewMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        // The list is filled after setup returns, so the test waits for exactly one place before
        // reading row 0.
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Civic Center Mall", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());

        row.findViewById(R.id.navigationImageView).performClick();
        // The map choice is found by its label in the latest dialog's view tree, and clicking it
        // must start an intent for that map app's package.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "高德地图").performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", map.getPackage());
        assertTrue(map.getDataString().contains("dlat=22.5431&dlon=114.0579"));
    }

    @Test
    public void aScannedCabinetCodeIsLookedUpAndHandedToRenting() throws Exception {
        signIn("13800000001");
        NormalNewMainActivity main = Robolectric.buildActivity(NormalNewMainActivity.class).setup().get();
        main.findViewById(R.id.scanRelativeLayout).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());

        // The scanner is built from the very intent the main screen started, so its result can be
        // handed back against that request.
        ScanQRActivity scanner = Robolectric.buildActivity(ScanQRActivity.class, scan).setup().get();
        ((TextView) scanner.findViewById(android.R.id.input)).setText("https://app.example/device/C0000001");
        scanner.findViewById(android.R.id.button1).performClick();
        // The scanner's result code and data are delivered to the main screen as though the scan
        // had returned normally.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        Intent rent = nextScreen(main);
        assertEquals(PaySelectorActivity.class.getName(), rent.getComponent().getClassName());
        // The default here is true, so a missing extra fails the check; a cabinet code must give
        // false.
        assertFalse(rent.getBooleanExtra("com.dortevex.EXTRA_TYPE", true));
        assertTrue(rent.getStringExtra("com.dortevex.EXTRA_ORDER_INFO").contains("C0000001"));
    }

    @Test
    public void aCodeScannedOnTheMapReachesTheMainScreenAndAHolderIsRentedFromItsHolder() throws Exception {
        signIn("13800000001");
        NormalNewMainActivity main = Robolectric.buildActivity(NormalNewMainActivity.class).setup().get();
        // The main screen is set up before the map screen scans, because the rent intent is then
        // taken from main and not from the map screen.
        NearDeviceActivity near = Robolectric.buildActivity(NearDeviceActivity.class).setup().get();
        near.findViewById(R.id.scanRelativeLayout).performClick();
        Intent scan = shadowOf(near).getNextStartedActivity();
        // The map screen gets the scanned code in the "result" extra and is expected to finish
        // after passing it on.
        shadowOf(near).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "X0000003"));
        assertTrue(near.isFinishing());

        Intent rent = nextScreen(main);
        // The default is false, so only an explicit true passes; the holder code gives true,
        // unlike the cabinet code in the test above.
        assertTrue(rent.getBooleanExtra("com.dortevex.EXTRA_TYPE", false));
    }

    @Test
    public void anUnknownCodeShowsTheServersAnswerAndAMadeOrderItsSlot() throws Exception {
        signIn("13800000001");
        NormalNewMainActivity main = Robolectric.buildActivity(NormalNewMainActivity.class).setup().get();
        // The code arrives by broadcast, as a scan would send it; the server's answer for an
        // unknown code is shown as a toast.
        main.sendBroadcast(new Intent("scan_qr_success").putExtra("scan_result_info", "NOSUCH"));
        assertTrue(await(() -> "No such device".equals(ShadowToast.getTextOfLatestToast())));

        main.sendBroadcast(new Intent("CREAT_ORDER_SUCCESSFUL").putExtra("data_out_num", "3"));
        // The broadcast's effect is queued on the main looper, so it is idled before the latest
        // dialog is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UmbrellaLeaseSuccessDialog);
        assertEquals("小魔夹租借成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleTextView)).getText().toString());
    }
}
