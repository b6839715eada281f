/*
 * Robolectric tests work the holder list for an owner account and a tester account. call fetches
 * records by endpoint name, so a test can check what a screen action changed in them. The owner's
 * tests delete a holder, open each model's control screen from its row, and cancel a publication
 * both with and without Bluetooth. The tester's test exports a sheet from the top-right menu.
 */
package com.dortevex.xmj.phoneholder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dortevex.xmj.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The user's holders: the list, deleting one, cancelling a publication; the screen a model picks. */
public class PhoneHolderListActivityTest extends HolderTestBase {

    @Test
    public void listsMyHoldersAndDeletesOne() throws Exception {
        PhoneHolderListActivity list = openList("13800000002", 7);
        View row = row(list, "X0000021");
        assertEquals("phoneholder M4S", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // The delete control on the rented row X0000023 is INVISIBLE, not GONE: it keeps its space
        // but cannot be seen.
        assertEquals("a rented holder cannot be deleted", View.INVISIBLE, row(list, "X0000023").findViewById(R.id.deleteRelativeLayout).getVisibility());

        row.findViewById(R.id.deleteRelativeLayout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result of this wait is not asserted, so the assertNull below is the real check that
        // the row left the list.
        await(() -> row(list, "X0000021") == null);
        assertNull(row(list, "X0000021"));
        // After the delete, a request for the first page of ten records for this user must report
        // a total of 6.
        assertEquals(6, call("getXMJListNew", new JSONObject().put("current", "1").put("size", "10")
                .put("entity", new JSONObject().put("userid", mUser.getUserId()))).getInt("total"));
    }

    @Test
    public void theTesterExportsTheBoxedHoldersSheet() throws Exception {
        // Storage is granted before the export so that the sheet can be written. Only the toast's
        // prefix is checked, not the text after it.
        grantStorage();
        PhoneHolderListActivity list = openList("13800000005", 1);
        list.findViewById(R.id.rightRelativeLayout).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "导出表格").performClick();
        assertNotNull(await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导出成功：")));
    }

    @Test
    public void cancelsAPublicationOnceTheHolderIsReachedOverBluetooth() throws Exception {
        inRange("A4C138000123", "m4s2");
        PhoneHolderListActivity list = openList("13800000002", 7);
        // The release control must become visible on row X0000023 before the row is tapped. The
        // dialog that opens is then confirmed through its sure control.
        assertNotNull(await(() -> row(list, "X0000023").findViewById(R.id.releaseRelativeLayout).getVisibility() == View.VISIBLE));
        tapRow(list, "X0000023");
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertNotNull(await(() -> published().length() == 1));
        // published() lists the release records where this user is the supplier. The single record
        // must belong to supply S0000001.
        assertEquals("S0000001", published().getJSONObject(0).getString("supplyid"));
        assertNotNull(await(() -> row(list, "X0000023").findViewById(R.id.releaseRelativeLayout).getVisibility() == View.GONE));
    }

    @Test
    public void cancelsAPublicationWhenTheHolderIsOutOfRange() throws Exception {
        PhoneHolderListActivity list = openList("13800000002", 7);
        assertNotNull(await(() -> row(list, "X0000023").findViewById(R.id.releaseRelativeLayout).getVisibility() == View.VISIBLE));
        tapRow(list, "X0000023");
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        // This record check goes through run with 800 instead of await. The release control must
        // still disappear afterwards.
        assertNotNull(run(() -> published().length() == 1, 800));
        assertNotNull(await(() -> row(list, "X0000023").findViewById(R.id.releaseRelativeLayout).getVisibility() == View.GONE));
    }

    @Test
    public void eachModelOpensItsControlScreen() throws Exception {
        PhoneHolderListActivity list = openList("13800000002", 7);
        tapRow(list, "X0000021");
        // nextScreen reads the intent that the list started. Each model's row must name its own
        // control activity: M4S for X0000021 and MS2 for X0000001.
        assertEquals(PhoneHolderM4SActivity.class.getName(), nextScreen(list).getComponent().getClassName());
        tapRow(list, "X0000001");
        assertEquals(PhoneHolderMS2Activity.class.getName(), nextScreen(list).getComponent().getClassName());
    }

    private org.json.JSONArray published() throws Exception {
        return call("getReleaseRecordNew", new JSONObject().put("current", "1").put("size", "10")
                .put("entity", new JSONObject().put("supplieruserid", mUser.getUserId()))).getJSONArray("records");
    }
}
