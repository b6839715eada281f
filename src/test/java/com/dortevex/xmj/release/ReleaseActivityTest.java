/*
 * Covers publishing one holder from ReleaseActivity after its code is scanned. scan waits for the
 * address, answers the scanner with a QR URL, and waits for the sn to show with no dialog left
 * open. A holder registered at 85% battery is published with a 2元 red envelope at the located
 * point, and it then appears in ReleaseListActivity. A holder at 30% is refused. With the old-app
 * flag set, the release tile and non-M4S publishing are both refused with messages.
 */
package com.dortevex.xmj.release;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReleaseActivityTest extends ReleaseTestBase {

    /** The located screen, with the holder's code scanned and its answer shown. */
    private ReleaseActivity scan(ReleaseActivity release, String sn) throws Exception {
        TextView details = release.findViewById(R.id.addressDetails);
        assertTrue(run(() -> details.getText().length() > 0));
        release.findViewById(R.id.scanRelativeLayout).performClick();
        // The scanner is answered by handing a RESULT_OK Intent with the QR URL back to the
        // activity that was started for result; the screen must get the sn from it, since
        // snTextView is then expected to equal sn.
        shadowOf(release).receiveResult(shadowOf(release).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "https://qr.dortevex.com/xmj/" + sn));
        TextView snView = release.findViewById(R.id.snTextView);
        // The wait also needs the latest dialog to be closed, so the release is not pressed while
        // the scan's dialog is still up.
        assertTrue(run(() -> snView.getText().toString().equals(sn) && !ShadowDialog.getLatestDialog().isShowing()));
        return release;
    }

    @Test
    public void publishesAScannedHolderAfterTheBatteryCheckWithARedEnvelopeAndShowsItInMyPublications() throws Exception {
        // The holder is registered under HOLDER_MAC with model m4s2 and 85% battery, above the 50%
        // that publishing requires.
        DeviceStandIn.register(HOLDER_MAC, -60).setModel("m4s2", "123456").setBattery(85);
        home("13800000001");
        ReleaseActivity release = scan((ReleaseActivity) tile("release"), "X0000007");
        release.findViewById(R.id.redEnvelopesLinearLayout).performClick();
        // The red-envelope dialog's second choice sets 2元, which the screen shows at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.release2RelativeLayout).performClick();
        assertEquals("2元", ((TextView) release.findViewById(R.id.redEnvelopesTextView)).getText().toString());

        release.findViewById(R.id.releaseButton).performClick();
        assertToast("发布成功");
        assertTrue(release.isFinishing());
        JSONArray published = records("getReleaseRecordNew", "articleequipmentsn", "X0000007");
        assertEquals(1, published.length());
        assertEquals(22.5431, published.getJSONObject(0).getDouble("latitude"), 1e-6);
        // The server record keeps the chosen envelope amount, 2.0, beside the located latitude.
        assertEquals(2.0, published.getJSONObject(0).getDouble("redenvelopeamount"), 1e-6);
        // The wallet figure read for M4S2 after the 2元 envelope is 48.0.
        assertEquals(48.0, wallet("M4S2"), 1e-6);

        // With a publication on record, the release tile now opens ReleaseListActivity, and its
        // one row shows the holder's name with the sn in brackets.
        ReleaseListActivity mine = (ReleaseListActivity) tile("release");
        assertTrue(run(() -> rows(mine).getCount() == 1));
        assertEquals("phoneholder(X0000007)", rowText(mine, 0, R.id.snTextView));
    }

    @Test
    public void aHolderBelowHalfItsBatteryIsNotPublished() throws Exception {
        // At 30% battery this holder is below the 50% limit, so the release is refused with a
        // message and no record is written.
        DeviceStandIn.register(LOW_HOLDER_MAC, -60).setModel("m4s2", "123456").setBattery(30);
        home("13800000001");
        scan((ReleaseActivity) tile("release"), "X0000008").findViewById(R.id.releaseButton).performClick();
        assertMessage("主人，小魔夹电量不足50%，不能发布喔");
        assertEquals(0, records("getReleaseRecordNew", "articleequipmentsn", "X0000008").length());
    }

    @Test
    public void theOldAppHasNoReleaseTileAndPublishesOnlyM4SHolders() throws Exception {
        mUser.setIsOldApp(true);
        home("13800000001");
        open(com.dortevex.xmj.activity.NormalMoreActivity.class, new Intent());
        // The grid position is the index of "release" in the normal_more_item array divided by 3.
        shadowOf((android.widget.GridView) open(com.dortevex.xmj.activity.NormalMoreActivity.class, new Intent())
                .findViewById(R.id.gridView)).performItemClick(java.util.Arrays.asList(RuntimeEnvironment.getApplication()
                .getResources().getStringArray(R.array.normal_more_item)).indexOf("release") / 3);
        assertMessage("一代小魔夹不支持发布，请在个人设置页面，小魔夹M4S关闭");

        // Even with the screen opened directly, an old-app release is refused with the M4S-only
        // message.
        scan(open(ReleaseActivity.class, new Intent()), "X0000007").findViewById(R.id.releaseButton).performClick();
        assertMessage("发布功能目前仅支持M4S小魔夹哦");
    }
}
