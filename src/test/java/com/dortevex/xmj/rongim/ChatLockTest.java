/*
 * Runs the holder-lock exchange in chat between a requester and a supplier, switching the
 * signed-in user within one test. askForTheLock opens the nearby map as the requester, taps the
 * holder's mark, opens the chat from its panel and submits the lock. supplierChat then signs the
 * supplier in and opens the chat with the requester, where the pending request waits. Each step is
 * checked by its toast and by which lock, agree or cancel buttons the bar under the chat shows,
 * and each test ends on the requester's balance.
 */
package com.dortevex.xmj.rongim;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.activity.NearDeviceActivity;
import com.dortevex.xmj.activity.NormalMoreActivity;
import com.dortevex.xmj.util.MainUitl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Locking a published holder in chat: 13800000003, who rents nothing (a renter may not ask), asks
 * its supplier 13800000002 from the holder's mark on the map; the bar under the chat shows each
 * side what it can do.
 */
public class ChatLockTest extends HomeTestBase {

    @Before
    public void noChatYet() {
        // Both fields are static, so they keep their values from one test to the next. Clearing
        // the flag makes the next sign-in connect to chat again, and clearing the id means no chat
        // starts with one left over.
        MainUitl.mIsRongIMConnection = false;
        ConversationActivity.mSupplypubid = null;
    }

    private static boolean shown(ConversationActivity chat, int id) {
        return chat.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static ConversationActivity open(Intent intent) throws Exception {
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        // Waits for the chat's startup work to settle before the screen is returned.
        awaitQuiet();
        return chat;
    }

    /** 13800000003 asks for the lock in the chat the holder's mark opens. */
    private ConversationActivity askForTheLock() throws Exception {
        signIn("13800000003");
        locateAt(22.5431, 114.0579);
        ActivityController<NearDeviceActivity> map = Robolectric.buildActivity(NearDeviceActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_TYPE", 1)).setup();
        NearDeviceActivity near = map.get();
        ViewGroup marks = (MapView) near.findViewById(R.id.map);
        // The mark is found by its text, the holder's coordinates, once the map has drawn it.
        assertTrue(await(() -> withText(marks, "22.5440,114.0590") != null));
        withText(marks, "22.5440,114.0590").performClick();
        assertTrue(await(() -> near.findViewById(R.id.driverLinearLayout).getVisibility() == View.VISIBLE));
        near.findViewById(R.id.msgRelativeLayout).performClick();
        // The message button starts the chat, and its intent is opened as the phone would open it.
        ConversationActivity locker = open(shadowOf(near).getNextStartedActivity());
        // The map is left behind: it would go on asking for the phone's position.
        map.pause().stop().destroy();
        assertTrue(await(() -> shown(locker, R.id.lockLockRelativeLayout)));

        locker.findViewById(R.id.lockLockRelativeLayout).performClick();
        // Confirms the lock in the dialog the lock button shows. After that the bar swaps the lock
        // button for cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertTrue(await(() -> "提交锁定成功，正等待对方同意".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(await(() -> shown(locker, R.id.lockCancelRelativeLayout)));
        assertEquals(View.GONE, locker.findViewById(R.id.lockLockRelativeLayout).getVisibility());
        return locker;
    }

    /** The supplier's chat with 13800000003, which shows a pending request's agree dialog at once. */
    private ConversationActivity supplierChat() throws Exception {
        MainUitl.mIsRongIMConnection = false;
        signIn("13800000002");
        // Cleared again after the sign-in, because this static field is shared with the
        // requester's chat screen.
        ConversationActivity.mSupplypubid = null;
        return open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://com.dortevex.xmj/conversation/private?targetId=1003&title=Landlord")));
    }

    private static String balance() throws Exception {
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        TextView balance = more.findViewById(R.id.balanceTextView);
        // Waits for a loaded value, treating 0.00 as not yet loaded. The text is then read as it
        // stands.
        await(() -> balance.getText().length() > 0 && !balance.getText().toString().equals("0.00"));
        return balance.getText().toString();
    }

    @Test
    public void theSupplierAgreesAndTheLockEndsWhenBothSidesAskToEndIt() throws Exception {
        askForTheLock();
        ConversationActivity supplier = supplierChat();
        assertTrue(await(() -> shown(supplier, R.id.lockSureRelativeLayout)));
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertTrue(await(() -> "锁定成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(await(() -> shown(supplier, R.id.lockCancelRelativeLayout)));

        // The supplier asks to end it first: the locker has not agreed, so the one-sided offer comes.
        supplier.findViewById(R.id.lockCancelRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView) instanceof TextView
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString().contains("违约金3元")));
        // Declines the one-sided offer, so the lock stays until the requester also asks to end it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelRelativeLayout).performClick();

        MainUitl.mIsRongIMConnection = false;
        // Back as the requester, whose chat with the supplier still shows cancel for the agreed
        // lock.
        signIn("13800000003");
        ConversationActivity locker = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://com.dortevex.xmj/conversation/private?targetId=1002&title=Investor")));
        assertTrue(await(() -> shown(locker, R.id.lockCancelRelativeLayout)));
        locker.findViewById(R.id.lockCancelRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertTrue(await(() -> "解锁成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, locker.findViewById(R.id.lockRelativeLayout).getVisibility());
        // This is the requester's balance after a lock both sides ended. Compare it with the 77
        // left when the requester withdraws a request instead.
        assertEquals("80", balance());
    }

    @Test
    public void theSupplierRefusesARequestFreeButTheRequesterPaysToWithdrawOne() throws Exception {
        askForTheLock();
        ConversationActivity supplier = supplierChat();
        assertTrue(await(() -> shown(supplier, R.id.lockSureRelativeLayout)));
        // The agree dialog's cancel button refuses the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelRelativeLayout).performClick();
        assertTrue(await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, supplier.findViewById(R.id.lockRelativeLayout).getVisibility());

        MainUitl.mIsRongIMConnection = false;
        ConversationActivity.mSupplypubid = null;
        // A new request from the same requester: askForTheLock signs in again and reopens the map.
        ConversationActivity locker = askForTheLock();
        locker.findViewById(R.id.lockCancelRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertTrue(await(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast())));
        // 77 is three less than the 80 of a mutually ended lock, the same 3 the one-sided end
        // named as its penalty.
        assertEquals("77", balance());
    }
}
