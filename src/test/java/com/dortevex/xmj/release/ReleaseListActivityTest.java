/*
 * Covers cancelling the user's publications from ReleaseListActivity. cancelFirst registers the
 * published holder's MAC so the holder can answer over Bluetooth, then taps the first row's cancel
 * and confirms the dialog. The current-app test sees the list shrink from 2 to 1 and the server
 * keep one record for user 1002. The old-app test lists through the old API, cancels both
 * publications, and sees the screen close on the empty list with no records left.
 */
package com.dortevex.xmj.release;

import android.content.Intent;
import android.view.View;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReleaseListActivityTest extends ReleaseTestBase {

    /** Cancels the first publication of the list, the holder in reach. */
    private void cancelFirst(ReleaseListActivity mine) throws Exception {
        // The holder must be in reach before the cancel is confirmed, because the server record is
        // only cancelled once the holder answers.
        DeviceStandIn.register(PUBLISHED_MAC, -60).setModel("m4s2", "123456");
        // getView(0) builds the first row, which holds the cancel button.
        View row = rows(mine).getView(0, null, null);
        row.findViewById(R.id.cancelRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
    }

    @Test
    public void cancelsMyPublicationOnTheServerOnceTheHolderAnswersOverBluetooth() throws Exception {
        home("13800000002");
        ReleaseListActivity mine = (ReleaseListActivity) tile("release");
        // Newest first: X0000003, then X0000023, which the holders' seed has published.
        assertTrue(run(() -> rows(mine).getCount() == 2));
        cancelFirst(mine);
        assertToast("已取消发布");
        assertTrue(run(() -> rows(mine).getCount() == 1));
        assertEquals(1, records("getReleaseRecordNew", "supplieruserid", "1002").length());
    }

    @Test
    public void theOldAppListsAndCancelsThroughTheOldApiAndClosesOnAnEmptyList() throws Exception {
        mUser.setIsOldApp(true);
        home("13800000002");
        // In the old-app flow the published holder is registered under this MAC instead of
        // PUBLISHED_MAC.
        DeviceStandIn.register("A4:C1:38:00:01:23", -60).setModel("m4s2", "123456");
        ReleaseListActivity mine = open(ReleaseListActivity.class, new Intent());
        assertTrue(run(() -> rows(mine).getCount() == 2));
        assertEquals("X0000003", rowText(mine, 0, R.id.snTextView));
        // The city line joins the province and the city with a tab.
        assertEquals("广东省\t深圳市", rowText(mine, 0, R.id.cityTextView));
        cancelFirst(mine);
        assertTrue(run(() -> rows(mine).getCount() == 1));
        // The second cancel empties the list, so the screen shows the 暂无发布小魔夹 toast and finishes.
        cancelFirst(mine);
        assertToast("暂无发布小魔夹");
        assertTrue(run(mine::isFinishing));
        assertEquals(0, records("getReleaseRecordNew", "supplieruserid", "1002").length());
    }
}
