/*
 * Tests the fault report screen, reached from the problem dialog on the order list's row for
 * holder X0000101 or opened directly. takePicture answers the screen's camera intent by writing a
 * PNG to the output URI the screen chose, as a phone's camera app does, and storage is granted
 * before each picture is taken. After submitting, the tests read the report back through the
 * history and details screens, enlarge its picture and revoke it. Other tests scan a holder's code
 * as account 13800000003, check that a picture and a description are both required, allow revoking
 * only while a report is still declared, and check that granting storage from the picture tip
 * starts no camera.
 */
package com.dortevex.xmj.fault;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.dortevex.xmj.R;
import com.dortevex.xmj.order.NewOrderListActivity;
import com.dortevex.xmj.order.OrderTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportFailureActivityTest extends OrderTestBase {

    /** The fault report on the holder in use, opened from the order list's problem dialog. */
    private ReportFailureActivity reportOnTheHolderInUse() throws Exception {
        // Account 13800000001, whose order list has a row for holder X0000101.
        signIn("13800000001");
        NewOrderListActivity orders = openTile("neworder", NewOrderListActivity.class);
        // The row's problem button opens a dialog; its fault item starts the report screen, which
        // is built from that intent.
        row(orders, rowOf(orders, "X0000101")).findViewById(R.id.problemLinearLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.faultRelativeLayout).performClick();
        return Robolectric.buildActivity(ReportFailureActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();
    }

    /** Takes picture 1 with the camera: the camera app writes it where the screen asked. */
    private static void takePicture(ReportFailureActivity report) throws Exception {
        // Both the camera feature and the camera permission are set, so the tap on the picture
        // slot reaches the camera intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        report.findViewById(R.id.pic1RelativeLayout).performClick();
        // The picture slot first offers a choice in a dialog; "拍照" (take photo) leads to the
        // camera intent.
        tapInDialog("拍照");
        Intent camera = shadowOf(report).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT means the picture is written to this URI rather
        // than returned in the result.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Written through the JDK, as the phone's camera does: closing the resolver's stream needs java.io opened.
        ParcelFileDescriptor file = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(output, "w");
        try (OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data intent because the picture already sits at the output URI;
        // the screen reads it from there.
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void aReportWithADescriptionAndAPictureLandsOnTheServerAndIsSeenEnlargedAndRevoked() throws Exception {
        ReportFailureActivity report = reportOnTheHolderInUse();
        // Storage has to be granted before the picture: without it, the slot's tap shows a
        // permission tip instead of the camera dialog.
        grantStorage();
        takePicture(report);
        ((EditText) report.findViewById(R.id.discEditText)).setText("充电口松动");
        report.findViewById(R.id.submitButton).performClick();
        assertNotNull(await(report::isFinishing));
        assertEquals("故障申报成功", ShadowToast.getTextOfLatestToast());

        // The toolbar's history button lists my reports.
        ReportFailureActivity again = Robolectric.buildActivity(ReportFailureActivity.class).setup().get();
        again.findViewById(R.id.rightRelativeLayout).performClick();
        FaultHistoryActivity history = Robolectric.buildActivity(FaultHistoryActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // This account has a single report, the one just submitted: X0000101 in state "已申报"
        // (declared).
        awaitRows(history, 1);
        assertEquals("X0000101", text(row(history, 0), R.id.snTextView));
        assertEquals("已申报", text(row(history, 0), R.id.stateTextView));

        FaultDetailsActivity details = Robolectric.buildActivity(FaultDetailsActivity.class, tapRow(history, 0)).setup().get();
        assertEquals("充电口松动", text(details, R.id.reasonTextView));
        // The picture view becomes visible only after its image loads, so the test waits for that.
        assertNotNull(await(() -> details.findViewById(R.id.pic1ImageView).getVisibility() == View.VISIBLE));
        details.findViewById(R.id.pic1ImageView).performClick();
        Intent enlarge = shadowOf(details).getNextStartedActivity();
        // The enlarge screen gets the picture's path in this extra; the path lies under the
        // server's /faultpics/ folder.
        assertTrue(enlarge.getStringExtra("com.dortevex.EXTRA_NAME").contains("/faultpics/"));
        FaultImageEnlargeActivity big = Robolectric.buildActivity(FaultImageEnlargeActivity.class, enlarge).setup().get();
        View content = big.findViewById(android.R.id.content);
        // A content width above zero shows that layout has run; the image must then match that
        // width.
        assertNotNull("the picture fills the width", await(() -> content.getWidth() > 0 && big.findViewById(R.id.image).getWidth() == content.getWidth()));

        details.findViewById(R.id.rightRelativeLayout).performClick();
        // Revoking from the details asks through an AlertDialog; its positive button confirms, and
        // the screen finishes once the server answers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(await(details::isFinishing));
        assertEquals("撤销成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLandlordsReportOnAScannedHolderNamesTheHolder() throws Exception {
        signIn("13800000003");
        ReportFailureActivity report = Robolectric.buildActivity(ReportFailureActivity.class).setup().get();
        assertNotNull(await(() -> report.findViewById(R.id.scanRelativeLayout).getVisibility() == View.VISIBLE));
        report.findViewById(R.id.scanRelativeLayout).performClick();
        // The scanner returns a URL; the screen shows its trailing X0000004 as the serial.
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", "https://qr.example/xmj/X0000004"));
        assertNotNull(await(() -> "X0000004".equals(text(report, R.id.snEditText))));
        // The not-finished option is chosen for this report, the opposite of the finished option
        // used elsewhere.
        report.findViewById(R.id.noFinishLinearLayout).performClick();
        grantStorage();
        takePicture(report);
        ((EditText) report.findViewById(R.id.discEditText)).setText("不充电");
        report.findViewById(R.id.submitButton).performClick();
        assertNotNull(await(report::isFinishing));
        // The new report is looked up by serial in a freshly built history for this account.
        rowOf(Robolectric.buildActivity(FaultHistoryActivity.class).setup().get(), "X0000004");
    }

    @Test
    public void aReportNeedsAPictureAndADescription() throws Exception {
        ReportFailureActivity report = reportOnTheHolderInUse();
        report.findViewById(R.id.submitButton).performClick();
        // With nothing filled in, the picture is checked first: the toast asks for at least one
        // photo.
        assertEquals("请至少拍一张照片", ShadowToast.getTextOfLatestToast());
        grantStorage();
        takePicture(report);
        report.findViewById(R.id.submitButton).performClick();
        // With a picture but no description, the description check fails next and the screen stays
        // open.
        assertEquals("请输入故障描述", ShadowToast.getTextOfLatestToast());
        assertTrue(!report.isFinishing());
    }

    @Test
    public void onlyAReportStillReportedCanBeRevoked() throws Exception {
        ReportFailureActivity report = reportOnTheHolderInUse();
        grantStorage();
        takePicture(report);
        ((EditText) report.findViewById(R.id.discEditText)).setText("不充电");
        report.findViewById(R.id.submitButton).performClick();
        await(report::isFinishing);
        FaultHistoryActivity history = Robolectric.buildActivity(FaultHistoryActivity.class).setup().get();
        awaitRows(history, 1);
        row(history, 0).findViewById(R.id.buttonRelativeLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the revoke's success toast so that the history built next shows the new state.
        await(() -> "撤销成功".equals(ShadowToast.getTextOfLatestToast()));

        FaultHistoryActivity after = Robolectric.buildActivity(FaultHistoryActivity.class).setup().get();
        awaitRows(after, 1);
        View revoked = row(after, 0);
        assertEquals("已取消", text(revoked, R.id.stateTextView));
        // Clears the last dialog, so a null after the tap shows the revoked row's button opened no
        // dialog.
        ShadowAlertDialog.reset();
        revoked.findViewById(R.id.buttonRelativeLayout).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void grantingStorageFromThePictureTipOpensNoCamera() throws Exception {
        ReportFailureActivity report = reportOnTheHolderInUse();
        // Both storage permissions are denied, so tapping the picture slot shows the tip dialog
        // instead of the camera choice.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        report.findViewById(R.id.pic1RelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        // The tip's confirm button makes the screen request permissions; the request's code and
        // list are replayed below.
        ShadowActivity.PermissionsRequest asked = shadowOf(report).getLastRequestedPermission();
        // Clears the started activities, so only an activity started in answer to the grant would
        // be found afterwards.
        shadowOf(report).clearNextStartedActivities();
        grantStorage();
        report.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(report).getNextStartedActivity());
    }
}
