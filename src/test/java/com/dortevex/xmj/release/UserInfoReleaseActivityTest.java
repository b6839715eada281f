/*
 * Drives the need-publishing screen end to end against the local server. Each test signs a seeded
 * user in with home and reaches the publishing screen, either through the More grid's lease tile
 * or, for the old app, by opening it directly. umbrellaWithEnvelope then picks the umbrella and a
 * red envelope, and the test presses publish. Results are checked twice: on screen through toasts,
 * and on the server through records and wallet, which query it over HTTP with the user's token.
 */
package com.dortevex.xmj.release;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dortevex.xmj.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserInfoReleaseActivityTest extends ReleaseTestBase {

    /** Chooses the umbrella and the red envelope row, once the screen is located. */
    private static void umbrellaWithEnvelope(UserInfoReleaseActivity need, int envelopeRow) throws Exception {
        TextView details = need.findViewById(R.id.addressDetails);
        // Waits until the screen has filled in an address and its latest dialog is closed, so the
        // choices below are not clicked while a dialog is still up. The condition expects some
        // dialog to exist already.
        assertTrue(run(() -> details.getText().length() > 0 && !ShadowDialog.getLatestDialog().isShowing()));
        need.findViewById(R.id.umbrellaRadioButton).performClick();
        need.findViewById(R.id.redEnvelopesLinearLayout).performClick();
        // The envelope choice is a dialog, and envelopeRow picks its row. In the first test the
        // release5 row is recorded as a 5.0 red envelope.
        ShadowDialog.getLatestDialog().findViewById(envelopeRow).performClick();
    }

    @Test
    public void postsAnUmbrellaNeedAtAPickedPlacePayingTheRedEnvelopeFromTheUmbrellaBalanceAndTheNearbyMapShowsIt() throws Exception {
        home("13800000001");
        // For this user the lease tile leads to the needs list, whose add button opens the
        // publishing screen. For the other seeded user the tile opens the publishing screen
        // itself.
        UserInfoReleaseRecordActivity needs = (UserInfoReleaseRecordActivity) tile("lease");
        needs.findViewById(R.id.addRelativeLayout).performClick();
        UserInfoReleaseActivity need = (UserInfoReleaseActivity) next(needs);
        umbrellaWithEnvelope(need, R.id.release5RelativeLayout);

        need.findViewById(R.id.locationAddressTextView).performClick();
        // The place is picked for a result. The picker is opened with the very intent the screen
        // started, and the picker's result intent is later handed back through receiveResult.
        Intent pick = shadowOf(need).getNextStartedActivityForResult().intent;
        ReleaseLocationActivity picker = open(ReleaseLocationActivity.class, pick);
        // Idles the main looper so the picker's posted setup work has run before the map is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.map).performClick();
        TextView address = picker.findViewById(R.id.addressTextView);
        assertTrue(run(() -> address.getText().length() > 0));
        picker.findViewById(R.id.rightRelativeLayout).performClick();
        shadowOf(need).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(run(() -> !ShadowDialog.getLatestDialog().isShowing()));

        need.findViewById(R.id.releaseButton).performClick();
        assertToast("发布成功");
        JSONArray mine = records("gerUserReleaseRecordNew", "demanderuserid", "1001");
        // Two records: the need seeded for this user and the one just posted. Index 0 is the new
        // one.
        assertEquals(2, mine.length());
        JSONObject posted = mine.getJSONObject(0);
        assertEquals("umbrella", posted.getString("producttype"));
        assertEquals(5.0, posted.getDouble("redenvelopeamount"), 1e-6);
        assertEquals(22.5431, posted.getDouble("latitude"), 1e-6);
        assertEquals(45.0, wallet("UM01"), 1e-6);
        assertTrue(nearbyMarks(4));
    }

    @Test
    public void aRedEnvelopeLargerThanTheBalanceIsRefused() throws Exception {
        home("13800000002");
        UserInfoReleaseActivity need = (UserInfoReleaseActivity) tile("lease");
        umbrellaWithEnvelope(need, R.id.release2RelativeLayout);
        need.findViewById(R.id.releaseButton).performClick();
        assertToast("余额不足以发放红包");
        assertEquals(0, records("gerUserReleaseRecordNew", "demanderuserid", "1002").length());
    }

    @Test
    public void theEndTimeDialogClosesOnItsOkButton() throws Exception {
        home("13800000002");
        UserInfoReleaseActivity need = (UserInfoReleaseActivity) tile("lease");
        need.findViewById(R.id.endTimeTextView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okRelativeLayout).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theOldAppChecksTheOldWalletAndPostsAHolderNeed() throws Exception {
        mUser.setIsOldApp(true);
        home("13800000001");
        UserInfoReleaseActivity need = open(UserInfoReleaseActivity.class, new Intent());
        umbrellaWithEnvelope(need, R.id.release3RelativeLayout);
        need.findViewById(R.id.releaseButton).performClick();
        assertToast("发布成功");
        assertEquals("phoneholder", records("gerUserReleaseRecordNew", "demanderuserid", "1001").getJSONObject(0).getString("producttype"));
        assertEquals(47.0, wallet("M4S2"), 1e-6);
    }
}
