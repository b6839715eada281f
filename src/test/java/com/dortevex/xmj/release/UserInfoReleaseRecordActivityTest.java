/*
 * Covers the list of a user's own needs and cancelling one, in both app variants. cancelFirst
 * waits for the single seeded row, checks its address, taps the row's cancel button and confirms
 * the alert, then the test checks the list and the server.
 */
package com.dortevex.xmj.release;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.dortevex.xmj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserInfoReleaseRecordActivityTest extends ReleaseTestBase {

    /** Cancels the first need of the list, confirming. */
    private static void cancelFirst(UserInfoReleaseRecordActivity needs) throws Exception {
        assertTrue(run(() -> rows(needs).getCount() == 1));
        assertEquals("Coastal City east gate, Nanshan, Shenzhen", rowText(needs, 0, R.id.addressTextView));
        // The row is built anew from the adapter rather than taken from the list on screen, so the
        // tap goes to the listener set on that built row.
        rows(needs).getView(0, null, null).findViewById(R.id.cancelRelativeLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertToast("已取消");
    }

    @Test
    public void listsMyNeedsAndCancelsOne() throws Exception {
        home("13800000001");
        UserInfoReleaseRecordActivity needs = (UserInfoReleaseRecordActivity) tile("lease");
        cancelFirst(needs);
        assertTrue(run(() -> rows(needs).getCount() == 0));
        assertEquals(0, records("gerUserReleaseRecordNew", "demanderuserid", "1001").length());
    }

    @Test
    public void theOldAppShowsTheLatestNeedAndClosesOnceItIsCancelled() throws Exception {
        mUser.setIsOldApp(true);
        home("13800000001");
        UserInfoReleaseRecordActivity needs = open(UserInfoReleaseRecordActivity.class, new Intent());
        cancelFirst(needs);
        // With its only shown need cancelled, the old app's screen finishes instead of staying on
        // an empty list.
        assertTrue(needs.isFinishing());
        assertEquals(0, records("gerUserReleaseRecordNew", "demanderuserid", "1001").length());
    }
}
