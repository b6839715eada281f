/*
 * Tests the points screen opened from the More grid's tile: exchanging points for free-use cards
 * through IntegralDialog, listing the cards, and the limits on how many a balance can buy. The
 * account starts with 350 points and each card costs 100, which gives every expected balance
 * below.
 */
package com.dortevex.xmj.integral;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.widget.IntegralDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dortevex.xmj.wallet.WalletActivityTest.openTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points from the More grid's tile: exchanging them for free-use cards, and the cards. */
public class IntegralActivityTest extends HomeTestBase {

    /**
     * Shared start for both tests: signs in, opens the tile through WalletActivityTest.openTile,
     * and waits for the balance of 350.
     */
    private IntegralActivity openPoints() throws Exception {
        signIn("13800000001");
        IntegralActivity points = openTile("积分", IntegralActivity.class);
        assertTrue(await(() -> text(points.findViewById(R.id.integralTextView)).equals("350")));
        return points;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void exchangesPointsForCardsAndListsThem() throws Exception {
        IntegralActivity points = openPoints();
        points.findViewById(R.id.exchangeRelativeLayout).performClick();
        Dialog exchange = ShadowDialog.getLatestDialog();
        assertTrue(exchange instanceof IntegralDialog);
        // 350 points at 100 each allow 3 exchanges.
        assertEquals("100积分可兑换，您现在可兑换3次", text(exchange.findViewById(R.id.msgTextView)));
        // The count starts at 1; one add makes 2, so the exchange costs 200 and leaves 150.
        exchange.findViewById(R.id.addRelativeLayout).performClick();
        exchange.findViewById(R.id.exchangeRelativeLayout).performClick();
        assertTrue(await(() -> text(points.findViewById(R.id.integralTextView)).equals("150")));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());

        points.findViewById(R.id.cardRelativeLayout).performClick();
        Intent cards = shadowOf(points).getNextStartedActivity();
        CardActivity card = Robolectric.buildActivity(CardActivity.class, cards).setup().get();
        ListView list = ((PullToRefreshListView) card.findViewById(R.id.listview)).getRefreshableView();
        int rows = list.getHeaderViewsCount() + list.getFooterViewsCount();
        // The adapter count includes the header and footer views, so two new cards give rows + 2.
        assertTrue(await(() -> list.getAdapter().getCount() == rows + 2));
        // The first card row after the header shows the unused state.
        assertEquals("未使用", text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.useTextView)));
    }

    @Test
    public void theCountStaysBetweenOneAndWhatThePointsBuyAndTooFewPointsBuyNothing() throws Exception {
        IntegralActivity points = openPoints();
        points.findViewById(R.id.exchangeRelativeLayout).performClick();
        Dialog exchange = ShadowDialog.getLatestDialog();
        // Reducing from 1 stays at 1, and four adds stop at 3, the most that 350 points buy.
        exchange.findViewById(R.id.reduceRelativeLayout).performClick();
        assertEquals("1", text(exchange.findViewById(R.id.numTextView)));
        for (int i = 0; i < 4; i++) {
            exchange.findViewById(R.id.addRelativeLayout).performClick();
        }
        assertEquals("3", text(exchange.findViewById(R.id.numTextView)));
        exchange.findViewById(R.id.exchangeRelativeLayout).performClick();
        // Three cards cost 300, leaving 50.
        assertTrue(await(() -> text(points.findViewById(R.id.integralTextView)).equals("50")));

        points.findViewById(R.id.exchangeRelativeLayout).performClick();
        // Below 100 points the button only shows a toast and no second IntegralDialog opens, so
        // just the earlier one is counted.
        assertEquals("积分不足100，不能兑换", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof IntegralDialog).count());
    }
}
