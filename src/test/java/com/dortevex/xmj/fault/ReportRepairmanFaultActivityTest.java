/*
 * Tests the maintenance log screen for account 13800000008, opened from the "maintain" tile with
 * storage already granted. scan() answers the screen's scanner with a code's text and waits for
 * the serial to show, and addPicture() adds photos through the grid's last cell and a camera
 * result written to the screen's output URI. The tests log a maintenance with two photos, read it
 * back with its photos, and revoke it. They also check that the grid stops at nine photos, that a
 * scanned code is required, and that a solved entry cannot be revoked.
 */
package com.dortevex.xmj.fault;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.order.OrderTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportRepairmanFaultActivityTest extends OrderTestBase {

    private ReportRepairmanFaultActivity open() throws Exception {
        signIn("13800000008");
        // Storage is granted before the screen opens, so the grid's cell leads straight to the
        // camera choice.
        grantStorage();
        return openTile("maintain", ReportRepairmanFaultActivity.class);
    }

    /** Scans the holder's code: the scanner hands back the code's text. */
    private static void scan(ReportRepairmanFaultActivity report, String code) throws Exception {
        report.findViewById(R.id.scanRelativeLayout).performClick();
        Intent scanner = shadowOf(report).getNextStartedActivity();
        shadowOf(report).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", code));
        // Waits until the serial view shows text, meaning the screen has handled the scan.
        await(() -> text(report, R.id.snTextView).length() > 0);
    }

    /** Adds a picture through the grid's empty cell and the camera. */
    private static void addPicture(ReportRepairmanFaultActivity report) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GridView grid = report.findViewById(R.id.gridView);
        // The last cell is the add cell; it is clicked by position with a null view and id 0.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        tapInDialog("拍照");
        Intent camera = shadowOf(report).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ParcelFileDescriptor file = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(output, "w");
        try (OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
            // A 32 by 32 PNG at quality 100 is written to the output URI the screen chose, and the
            // result then carries no data intent.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void aMaintenanceWithPhotosIsLoggedSeenWithItsPhotosAndRevoked() throws Exception {
        ReportRepairmanFaultActivity report = open();
        scan(report, "https://qr.example/X0000001");
        // The serial shown is the code URL's trailing X0000001.
        assertEquals("X0000001", text(report, R.id.snTextView));
        report.findViewById(R.id.noFinishLinearLayout).performClick();
        addPicture(report);
        // Two photos: the details later show picture slots 1 and 2, and slot 3 stays hidden.
        addPicture(report);
        ((EditText) report.findViewById(R.id.descEditText)).setText("更换卡扣");
        report.findViewById(R.id.submitButton).performClick();
        assertNotNull(await(report::isFinishing));
        assertEquals("故障申报成功", ShadowToast.getTextOfLatestToast());

        // The toolbar's right button starts the history; this account already had one entry, so
        // two rows are expected.
        report.findViewById(R.id.rightRelativeLayout).performClick();
        RepairmanFaultHistoryActivity history = Robolectric.buildActivity(RepairmanFaultHistoryActivity.class, shadowOf(report).getNextStartedActivity()).setup().get();
        awaitRows(history, 2);
        assertEquals("未解决", text(row(history, 0), R.id.stateTextView));
        // The new entry comes first as "未解决" (unsolved), the older one second as "已解决" (solved).
        assertEquals("已解决", text(row(history, 1), R.id.stateTextView));

        RepairmanFaultDetailsActivity details = Robolectric.buildActivity(RepairmanFaultDetailsActivity.class, tapRow(history, 0)).setup().get();
        assertEquals("更换卡扣", text(details, R.id.reasonTextView));
        // pic2 visible means both photos have loaded.
        assertNotNull(await(() -> details.findViewById(R.id.pic2ImageView).getVisibility() == View.VISIBLE));
        for (int slot = 1; slot <= 2; slot++) {
            details.findViewById(slot == 1 ? R.id.pic1ImageView : R.id.pic2ImageView).performClick();
            // Each slot's enlarge intent names a file ending in -1.png or -2.png, matching the
            // slot that was tapped.
            assertTrue(shadowOf(details).getNextStartedActivity().getStringExtra("com.dortevex.EXTRA_NAME").endsWith("-" + slot + ".png"));
        }
        assertEquals(View.GONE, details.findViewById(R.id.pic3ImageView).getVisibility());

        details.findViewById(R.id.rightRelativeLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(await(details::isFinishing));
        assertEquals("撤销成功", ShadowToast.getTextOfLatestToast());
        // After the revoke, a newly built history holds just the older entry.
        awaitRows(Robolectric.buildActivity(RepairmanFaultHistoryActivity.class).setup().get(), 1);
    }

    @Test
    public void aMaintenanceNeedsTheHoldersCodeAndTakesNinePhotosAtMost() throws Exception {
        ReportRepairmanFaultActivity report = open();
        for (int i = 0; i < 9; i++) {
            addPicture(report);
        }
        GridView grid = report.findViewById(R.id.gridView);
        // After nine adds the grid still has nine cells, so no add cell remains.
        assertEquals(9, grid.getAdapter().getCount());
        // Tapping position 8 now hits a photo, not the add cell, and starts no activity.
        grid.performItemClick(null, 8, 0);
        assertNull(shadowOf(report).getNextStartedActivity());

        ((EditText) report.findViewById(R.id.descEditText)).setText("更换卡扣");
        report.findViewById(R.id.submitButton).performClick();
        // Nine photos and a description are not enough: without a scanned code the screen shows
        // "请扫描设备二维码" (scan the device's QR code) and stays open.
        assertEquals("请扫描设备二维码", ShadowToast.getTextOfLatestToast());
        assertTrue(!report.isFinishing());
    }

    @Test
    public void onlyAnUnsolvedMaintenanceCanBeRevoked() throws Exception {
        open();
        RepairmanFaultHistoryActivity history = Robolectric.buildActivity(RepairmanFaultHistoryActivity.class).setup().get();
        // Without a new entry, the history holds only the account's existing solved entry.
        awaitRows(history, 1);
        // Clearing the last dialog lets the null checks below prove that neither tap opened a
        // dialog.
        ShadowAlertDialog.reset();
        row(history, 0).findViewById(R.id.buttonRelativeLayout).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        RepairmanFaultDetailsActivity solved = Robolectric.buildActivity(RepairmanFaultDetailsActivity.class, tapRow(history, 0)).setup().get();
        // The details confirm the entry is solved, and their revoke button opens no dialog either.
        assertEquals("已解决", text(solved, R.id.statusTextView));
        solved.findViewById(R.id.rightRelativeLayout).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
