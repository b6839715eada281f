/*
 * Covers the red-envelope screen reached from the 红包 tile. The first test shares the invite
 * through ShareDialog to WeChat Moments. It then feeds the SendMessageToWX response the app
 * started into WXEntryActivity, which finishes on ERR_OK. The second test opens one of two
 * envelopes that shares earned, shows Friend A's 1.5, drops the count to 1, lists the record and
 * sees the wallet balance at 51.5.
 */
package com.dortevex.xmj.redenvelopes;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.wallet.WalletActivity;
import com.dortevex.xmj.widget.OpenRedEnvelopesDialog;
import com.dortevex.xmj.widget.ShareDialog;
import com.dortevex.xmj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.dortevex.xmj.wallet.WalletActivityTest.openTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Red envelopes from the More grid's tile: sharing the invite to WeChat, opening what shares earned. */
public class RedEnvelopesActivityTest extends HomeTestBase {

    /**
     * Each test signs in as 13800000001 and waits for the has-envelopes row to be visible, since
     * its contents load after the screen opens.
     */
    private RedEnvelopesActivity openEnvelopes() throws Exception {
        signIn("13800000001");
        RedEnvelopesActivity envelopes = openTile("红包", RedEnvelopesActivity.class);
        assertTrue(await(() -> envelopes.findViewById(R.id.hasRelativeLayout).getVisibility() == View.VISIBLE));
        return envelopes;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void sharesTheInviteQrToTheWeChatMoments() throws Exception {
        RedEnvelopesActivity envelopes = openEnvelopes();
        envelopes.findViewById(R.id.wxLinearLayout).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog);
        share.findViewById(R.id.wxWechatRelativeLayout).performClick();
        // Choosing the WeChat target closes the share dialog before the answer is read.
        assertTrue(!share.isShowing());

        Intent answer = nextScreen(envelopes);
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The response is read from whichever extra key iterates first, which picks it out when
        // the answer Intent carries a single extra.
        BaseResp resp = (BaseResp) answer.getExtras().get(answer.getExtras().keySet().iterator().next());
        assertTrue(resp instanceof SendMessageToWX.Resp);
        assertEquals(BaseResp.ErrCode.ERR_OK, resp.errCode);
        // Given an ERR_OK SendMessageToWX response, WXEntryActivity finishes itself as soon as it
        // is set up.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void opensAnEnvelopeAShareEarnedIntoTheBalanceAndRecordsIt() throws Exception {
        RedEnvelopesActivity envelopes = openEnvelopes();
        // Two unopened envelopes before the tap.
        assertEquals("2", text(envelopes.findViewById(R.id.numTextView)));
        envelopes.findViewById(R.id.hasRelativeLayout).performClick();
        Dialog open = ShadowDialog.getLatestDialog();
        assertTrue(open instanceof OpenRedEnvelopesDialog);
        // The open dialog names the friend whose share earned the envelope.
        assertEquals("Friend A", text(open.findViewById(R.id.nameTextView)));
        open.findViewById(R.id.openImageView).performClick();
        // The amount view only becomes visible once the open answer arrives, so visibility is
        // awaited before the text is read.
        assertTrue(await(() -> open.findViewById(R.id.moneyTextView).getVisibility() == View.VISIBLE));
        assertEquals("1.5", text(open.findViewById(R.id.moneyTextView)));
        open.findViewById(R.id.closeRelativeLayout).performClick();
        // After the dialog is closed the unopened count drops by one, from 2 to 1.
        assertTrue(await(() -> text(envelopes.findViewById(R.id.numTextView)).equals("1")));

        envelopes.findViewById(R.id.recordRelativeLayout).performClick();
        RedEnvelopesRecordActivity record = Robolectric.buildActivity(RedEnvelopesRecordActivity.class, nextScreen(envelopes)).setup().get();
        ListView list = record.findViewById(R.id.listview);
        assertTrue(await(() -> list.getAdapter().getCount() == 2));
        // The first item's string starts with the friend's name and the 1.5元 amount.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Friend A  1.5元  "));

        WalletActivity wallet = openTile("钱包", WalletActivity.class);
        // The wallet tile's balance, awaited because it loads after the screen opens, includes the
        // 1.5 just opened.
        assertTrue(await(() -> text(wallet.findViewById(R.id.xmjBalanceTextView)).equals("51.5")));
    }
}
