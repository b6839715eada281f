/*
 * Tests the user info screen for signed-in accounts. It covers editing the nickname, gender and a
 * preset portrait and seeing them after reopening. It also takes a portrait from the camera or the
 * gallery through the crop step, survives recreation while a photo is being taken, and shows the
 * QR dialog to a shipper. Portraits are read from the local content provider row for the account
 * through portrait(). Picture requests are answered by answer(), which writes the picture file
 * before returning the result.
 */
package com.dortevex.xmj.userinfo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.login.AccountTestBase;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.UserQRDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class UserInfoActivityTest extends AccountTestBase {

    /** FileProvider keeps the storage roots of the first use; each test has storage of its own. */
    @Before
    @After
    public void forgetStorageRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the support FileProvider has no field
        // named sCache, which would fail every test in the class here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private UserInfoActivity open(String phone) throws Exception {
        signIn(phone, "123456");
        // Waits for a token before building the screen, so the screen's first profile load runs
        // signed in.
        await(() -> mUser.getUserToken());
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // An empty nickname means the profile has not been shown yet.
        await(() -> !((TextView) activity.findViewById(R.id.nickNameTextView)).getText().toString().isEmpty());
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The portrait the screen keeps for the account, and shows on opening. */
    private String portrait() {
        // Queries by the account's username as the phone column; try-with-resources closes the
        // cursor on every path.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UserInfoMetaData.CONTENT_URI,
                null, "phone=?", new String[]{mUser.getUsername()}, null)) {
            // moveToFirst is false when the account has no row, giving null rather than throwing.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("head_url")) : null;
        }
    }

    @Test
    public void nicknameGenderAndAPresetPortraitAreKeptAndShownAfterReopening() throws Exception {
        UserInfoActivity activity = open("13800000001");
        assertEquals("Normal user", text(activity, R.id.nickNameTextView));

        activity.findViewById(R.id.nicknameRelativeLayout).performClick();
        Intent rename = shadowOf(activity).getNextStartedActivity();
        ChangeNickNameActivity change = Robolectric.buildActivity(ChangeNickNameActivity.class, rename).setup().get();
        assertEquals("Normal user", text(change, R.id.nameEditTextView));
        type(change, R.id.nameEditTextView, "Alice");
        change.findViewById(R.id.changeButton).performClick();
        await(change::isFinishing);

        activity.findViewById(R.id.genderRelativeLayout).performClick();
        // The gender options are found by their visible text rather than by id.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "女");
        await(() -> text(activity, R.id.genderTextView).equals("女"));

        activity.findViewById(R.id.headPortraitRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.head2RelativeLayout).performClick();
        // Keeps the URL the preset portrait stored so it can be compared after the reopen.
        String url = await(this::portrait);
        activity.finish();
        // Only what the server stand-in kept can show now.
        RuntimeEnvironment.getApplication().getContentResolver().delete(UserInfoMetaData.CONTENT_URI, null, null);

        UserInfoActivity reopened = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Also waits for getUserInfo, so the server's profile is in before the other labels are
        // read.
        assertNotNull(await(() -> text(reopened, R.id.nickNameTextView).equals("Alice") && mUser.getUserInfo() != null));
        assertEquals("女", text(reopened, R.id.genderTextView));
        // The portrait row must be written again from the server's profile with the same URL.
        assertEquals(url, portrait());
        // This account is not a shipper, so the QR row must stay hidden.
        assertEquals(View.GONE, reopened.findViewById(R.id.qrRelativeLayout).getVisibility());
    }

    /** The other app answers the screen's request, leaving a picture where the screen awaits it. */
    private static void answer(Activity activity, String action, Intent data) throws Exception {
        // The action is checked before any file is written, so requests arriving in an unexpected
        // order fail here.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, request.getAction());
        // Writes userIcon.jpg in the folder Util.getSDPath gives, with the action's bytes as
        // content, so the file is never empty.
        try (FileOutputStream out = new FileOutputStream(new File(Util.getSDPath(), "userIcon.jpg"))) {
            out.write(action.getBytes());
        }
        // Camera and crop answers pass null data and rely on the file; the gallery answer passes
        // the picked image's URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void aPortraitFromTheCameraOrTheGalleryIsCroppedAndUploaded() throws Exception {
        UserInfoActivity activity = open("13800000001");
        // Camera support and permission must both be present before choosing the camera leads to a
        // capture request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity.findViewById(R.id.headPortraitRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.head5RelativeLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand with request code 0, as if the system dialog
        // had been accepted.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        answer(activity, MediaStore.ACTION_IMAGE_CAPTURE, null);
        answer(activity, "com.android.camera.action.CROP", null);
        String camera = await(this::portrait);

        activity.findViewById(R.id.headPortraitRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.head6RelativeLayout).performClick();
        // The gallery answer carries a content URI for the picked image, as a picker returns.
        answer(activity, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        answer(activity, "com.android.camera.action.CROP", null);
        // Yields null while the stored portrait is still the camera one, so the assertion only
        // passes once the gallery crop stored a different URL.
        assertNotNull(await(() -> camera.equals(portrait()) ? null : portrait()));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedGoesOnToTheCrop() throws Exception {
        signIn("13800000001", "123456");
        await(() -> mUser.getUserToken());
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.get().findViewById(R.id.headPortraitRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.head5RelativeLayout).performClick();
        // The capture request is taken from the instance that sent it, before the recreate.
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        // recreate replaces the activity; the result below goes to the new instance, which must
        // still know a photo was awaited.
        controller.recreate();
        try (FileOutputStream out = new FileOutputStream(new File(Util.getSDPath(), "userIcon.jpg"))) {
            // A one-byte file is written where the screen awaits the photo.
            out.write(1);
        }
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);
        // The new instance must go on to the crop request rather than dropping the result.
        assertEquals("com.android.camera.action.CROP", shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void aShipperSeesTheQrDialogOfTheAccount() throws Exception {
        // 13800000006 is the shipper account, whose QR row the previous test expects hidden for a
        // normal user.
        UserInfoActivity activity = open("13800000006");
        activity.findViewById(R.id.qrRelativeLayout).performClick();
        UserQRDialog dialog = (UserQRDialog) ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.qrImageView)).getDrawable());
        assertEquals("Factory shipper", ((TextView) dialog.findViewById(R.id.nameTextView)).getText().toString());
        // The dialog's confirm button must close it.
        dialog.findViewById(R.id.sureRelativeLayout).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case; the
     * first match is clicked.
     */
    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws IndexOutOfBoundsException when nothing matches, failing the test at
        // this point.
        found.get(0).performClick();
    }
}
