/*
 * Checks the unlock screen for holder X0000022, whose wallet is in arrears. The test opens the
 * holder list for the user, taps that row, confirms the dialog and reaches
 * PhoneHolderUnlockActivity with a balance of -12.5元. An Alipay recharge and then a WeChat
 * recharge each end in the 支付失败 toast. After that the unlock button is refused locally, and the
 * server still reports lockcmd LOCK and answers unLockXMJ with code 400.
 */
package com.dortevex.xmj.phoneholder;

import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A holder its order locks while the wallet is in arrears: recharging is never paid here, so it stays locked. */
public class PhoneHolderUnlockActivityTest extends HolderTestBase {

    @Test
    public void anUnpaidRechargeLeavesTheHolderLocked() throws Exception {
        PhoneHolderListActivity list = openList("13800000010", 1);
        tapRow(list, "X0000022");
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        final PhoneHolderUnlockActivity unlock = openNext(list);
        assertEquals("X0000022", ((TextView) unlock.findViewById(R.id.snTextView)).getText().toString());
        // The balance is loaded after the screen opens, so its text is awaited rather than read
        // once.
        assertNotNull(await(() -> ((TextView) unlock.findViewById(R.id.moneyTextView)).getText().toString().equals("-12.5元")));

        unlock.findViewById(R.id.alipayLinearLayout).performClick();
        unlock.findViewById(R.id.rechargeRelativeLayout).performClick();
        assertNotNull(await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        // Clearing the Alipay failure toast means the next await can only pass on a toast raised
        // by the WeChat attempt.
        ShadowToast.reset();
        unlock.findViewById(R.id.wxLinearLayout).performClick();
        unlock.findViewById(R.id.rechargeRelativeLayout).performClick();
        // The WeChat payment answer arrives through WXPayEntryActivity, built from the Intent the
        // unlock screen started next; the second failure toast is awaited only after it runs.
        Robolectric.buildActivity(WXPayEntryActivity.class, nextScreen(unlock)).setup();
        assertNotNull(await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));

        // Because the balance stays at -12.5, unlocking is refused with the toast that asks for a
        // balance above 0元.
        unlock.findViewById(R.id.unLockRelativeLayout).performClick();
        assertEquals("请先保证余额大于0元", ShadowToast.getTextOfLatestToast());
        assertEquals("LOCK", callForm("getXMJList", "sn", "X0000022", "holderuserid", mUser.getUserId())
                .getJSONArray("result").getJSONObject(0).getString("lockcmd"));
        assertEquals("the server refuses it too", 400, callForm("unLockXMJ", "mac", "A4C138000122").getInt("code"));
    }
}
