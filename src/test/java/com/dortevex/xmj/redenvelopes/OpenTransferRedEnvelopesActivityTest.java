/*
 * Covers opening the red envelope that a published holder carries. The first test starts from the
 * holder's mark on the nearby map and opens the envelope screen from its banner. It taps the third
 * of six envelopes, sees the 2元 prize go to the balance while the sixth shows an unwon face, and
 * finds the prize in the open record. The other tests use an envelope given straight as JSON: a
 * second open by the same user and an open by the publisher are both refused with a dialog, and a
 * second tap while the first open is in progress does not move the prize.
 */
package com.dortevex.xmj.redenvelopes;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.activity.NearDeviceActivity;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The red envelope a published holder carries, from its mark on the nearby map. */
public class OpenTransferRedEnvelopesActivityTest extends HomeTestBase {

    /**
     * The envelope JSON is passed as EXTRA_VALUE to build the screen directly, without the map.
     */
    private static final String ENVELOPE = "{\"redenvelopeid\":\"R0000001\"}";

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static OpenTransferRedEnvelopesActivity open(String json) {
        return Robolectric.buildActivity(OpenTransferRedEnvelopesActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_VALUE", json)).setup().get();
    }

    /**
     * The supplier yields the message text only while the latest dialog is a showing MsgTipDialog,
     * and null otherwise, so a plain dialog or a dismissed one is never read.
     */
    private static String dialogMessage() throws Exception {
        return await(() -> ShadowDialog.getLatestDialog() instanceof MsgTipDialog && ShadowDialog.getLatestDialog().isShowing()
                ? text(ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)) : null);
    }

    @Test
    public void aPublishedHoldersEnvelopeOpensOneOfSixIntoTheBalanceAndIsRecorded() throws Exception {
        signIn("13800000001");
        // The map's marks are found near this position, and one of them carries the envelope.
        locateAt(22.5431, 114.0579);
        NearDeviceActivity near = Robolectric.buildActivity(NearDeviceActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_TYPE", 1)).setup().get();
        ViewGroup map = (MapView) near.findViewById(R.id.map);
        // The MapView must hold three children before one is picked by its coordinate text.
        assertTrue(await(() -> map.getChildCount() == 3));
        withText(map, "22.5440,114.0590").performClick();
        assertTrue(await(() -> near.findViewById(R.id.redEnvelopeLinearLayout).getVisibility() == View.VISIBLE));
        assertEquals("2元", text(near.findViewById(R.id.redEnvelopesTextView)));
        near.findViewById(R.id.redEnvelopeLinearLayout).performClick();
        // The banner starts OpenTransferRedEnvelopesActivity, and that started Intent is reused to
        // build it.
        Intent next = nextScreen(near);
        assertEquals(OpenTransferRedEnvelopesActivity.class.getName(), next.getComponent().getClassName());
        OpenTransferRedEnvelopesActivity envelopes = Robolectric.buildActivity(OpenTransferRedEnvelopesActivity.class, next).setup().get();

        envelopes.findViewById(R.id.redEnvelopesNormalBg3).performClick();
        assertTrue(await(() -> {
            // Each check idles the main looper 100ms further, so delayed posts that reveal the
            // envelope run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return envelopes.findViewById(R.id.redEnvelopesOpenTrue3).getVisibility() == View.VISIBLE;
        }));
        assertEquals("获取现金红包", text(envelopes.findViewById(R.id.redEnvelopesOpenTrueTopText23)));
        assertEquals("2", text(envelopes.findViewById(R.id.redEnvelopesOpenTrueCenterText13)));
        assertEquals("已存入余额", text(envelopes.findViewById(R.id.redEnvelopesOpenTrueBottomText13)));
        // The other envelopes are revealed later, so the sixth one's unwon face is awaited the
        // same way.
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return envelopes.findViewById(R.id.redEnvelopesOpenFalse6).getVisibility() == View.VISIBLE;
        }));
        assertEquals(View.GONE, envelopes.findViewById(R.id.redEnvelopesOpenTrue6).getVisibility());

        envelopes.findViewById(R.id.openRecordRelativeLayout).performClick();
        OpenRedEnvelopesRecordActivity record = Robolectric.buildActivity(OpenRedEnvelopesRecordActivity.class, nextScreen(envelopes)).setup().get();
        ListView list = ((PullToRefreshListView) record.findViewById(R.id.listview)).getRefreshableView();
        // Exactly one record row: the adapter count equals 1 plus the header and footer views.
        assertTrue(await(() -> list.getAdapter().getCount() == 1 + list.getHeaderViewsCount() + list.getFooterViewsCount()));
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("现金红包", text(row.findViewById(R.id.typeTextView)));
        assertEquals("2元", text(row.findViewById(R.id.moneyTextView)));
    }

    @Test
    public void eachUserOpensAnEnvelopeOnceAndItsPublisherNot() throws Exception {
        signIn("13800000001");
        OpenTransferRedEnvelopesActivity envelopes = open(ENVELOPE);
        envelopes.findViewById(R.id.redEnvelopesNormalBg1).performClick();
        // The first open is left to finish before a fresh screen tries the same envelope again.
        awaitQuiet();
        envelopes = open(ENVELOPE);
        envelopes.findViewById(R.id.redEnvelopesNormalBg2).performClick();
        assertEquals("您已开启过这个红包", dialogMessage());
        // The refused envelope keeps its unopened face.
        assertEquals(View.VISIBLE, envelopes.findViewById(R.id.redEnvelopesNormalBg2).getVisibility());

        // Dismissing the dialog makes dialogMessage wait for a newly shown one, since it reads
        // only a showing dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // User 13800000002 is the one refused as the envelope's own giver.
        signIn("13800000002");
        open(ENVELOPE).findViewById(R.id.redEnvelopesNormalBg1).performClick();
        assertEquals("不能开启自己转赠的红包", dialogMessage());
    }

    @Test
    public void anEnvelopeTappedWhileAnotherOpensLeavesThePrizeOnTheFirst() throws Exception {
        signIn("13800000001");
        OpenTransferRedEnvelopesActivity envelopes = open(ENVELOPE);
        envelopes.findViewById(R.id.redEnvelopesNormalBg1).performClick();
        // The second tap lands while the first envelope is still opening.
        envelopes.findViewById(R.id.redEnvelopesNormalBg2).performClick();
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return envelopes.findViewById(R.id.redEnvelopesOpenTrue1).getVisibility() == View.VISIBLE;
        }));
        assertEquals("2", text(envelopes.findViewById(R.id.redEnvelopesOpenTrueCenterText11)));
        // The prize stays on the first envelope, and the second is never shown as won.
        assertEquals(View.GONE, envelopes.findViewById(R.id.redEnvelopesOpenTrue2).getVisibility());
    }
}
