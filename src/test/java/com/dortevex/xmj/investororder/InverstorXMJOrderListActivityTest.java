/*
 * Tests investing in phone holders as account 13800000002: the order list, the invest screen its
 * button opens, paying from the wallet, the count limits, Alipay and WeChat payments, cancelling,
 * and the money shown on the details screen. Screens are chained through open(), which builds
 * whatever the previous screen started last, so each click that starts a screen must come right
 * before its open(). The account starts with three orders, and its wallet covers one investment of
 * 3990 but not a second.
 */
package com.dortevex.xmj.investororder;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.investor.InvestorTestBase;
import com.dortevex.xmj.wallet.RechargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InverstorXMJOrderListActivityTest extends InvestorTestBase {

    /**
     * Signs in as the investor and builds the More screen that most tests here start from.
     */
    private InvestorMoreActivity more() throws Exception {
        signIn("13800000002");
        return Robolectric.buildActivity(InvestorMoreActivity.class).setup().get();
    }

    /** The invest screen the order list's "投资" button opens, with the wallet read. */
    private InverstorXMJOrderActivity investFrom(InverstorXMJOrderListActivity list) throws Exception {
        // The click has to come before open(), which builds the activity last started from the
        // list.
        list.findViewById(R.id.rightRelativeLayout).performClick();
        InverstorXMJOrderActivity invest = open(list);
        // Lets the wallet request finish so the total and the balance are set before the caller
        // reads or pays.
        awaitQuiet();
        return invest;
    }

    private static String dialogMessage() {
        // A progress dialog may still be the latest one: it has no message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView);
        // Returning null instead of failing lets an await that calls this keep polling while a
        // progress dialog is still the latest one.
        return message == null ? null : message.getText().toString();
    }

    private static View inRow(ListView rows, int index, int id) {
        // Builds a new view for the data index, shifted past the header views, so clicks on its
        // children reach the listeners the adapter sets for that row.
        return rows.getAdapter().getView(index + rows.getHeaderViewsCount(), null, rows).findViewById(id);
    }

    @Test
    public void investsInTenHoldersFromTheWalletAndOpensTheNewOrderAndTheContract() throws Exception {
        InverstorXMJOrderListActivity list = openTile(more(), "投资订单");
        // The seeded orders, newest first (two of them are the factory's): the oldest is paid.
        assertEquals("已付款", ((TextView) inRow(rows(list, R.id.listview, 3), 2, R.id.statusTextView)).getText().toString());

        InverstorXMJOrderActivity invest = investFrom(list);
        assertEquals("3990", text(invest, R.id.totalMonetTextView));
        invest.findViewById(R.id.payRelativeLayout).performClick();
        // Success is shown in a dialog, not a toast, so the test waits for that dialog's message.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && "投资订单下单成功".equals(dialogMessage())));

        // A new list loads again and now shows four orders, the new one first with a count shown
        // as X10.
        list = Robolectric.buildActivity(InverstorXMJOrderListActivity.class).setup().get();
        ListView rows = rows(list, R.id.listview, 4);
        assertEquals("X10", ((TextView) inRow(rows, 0, R.id.numTextView)).getText().toString());
        inRow(rows, 0, R.id.detailsRelativeLayout).performClick();
        InvestorXMJOrderDetailsActivity details = open(list);
        assertEquals("已付款", text(details, R.id.statusTextView));
        assertEquals("￥3990", text(details, R.id.moneyTextView));

        // A fresh invest screen rereads the wallet after the first payment, so the balance left is
        // 210.
        invest = investFrom(list);
        invest.findViewById(R.id.contractRelativeLayout).performClick();
        InverstorContractActivity contract = open(invest);
        // The contract screen's WebView is checked through the shadow's last loaded URL, since
        // nothing renders in the test.
        assertEquals("https://agreements.example/agreement/invest288.html",
                shadowOf((WebView) contract.findViewById(R.id.webView)).getLastLoadedUrl());

        // 210 yuan are left: the next ten are more than the balance.
        invest.findViewById(R.id.payRelativeLayout).performClick();
        assertTrue(await(() -> "账户余额不足，请前往钱包充值页面进行充值".equals(dialogMessage())));
        // Confirming the insufficient-balance dialog starts RechargeActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertEquals(RechargeActivity.class.getName(), nextScreen(invest).getComponent().getClassName());
    }

    @Test
    public void aCountOutOfTenToNinetyNineIsRefusedAndAddingStopsAtNinetyNine() throws Exception {
        InverstorXMJOrderActivity invest = investFrom(openTile(more(), "投资订单"));
        EditText count = invest.findViewById(R.id.numEditTextView);
        count.setText("5");
        invest.findViewById(R.id.payRelativeLayout).performClick();
        // Both the count below ten and the count of 120 are refused with a toast when pay is
        // tapped.
        assertEquals("投资小魔夹需10个以上", ShadowToast.getTextOfLatestToast());
        count.setText("120");
        invest.findViewById(R.id.payRelativeLayout).performClick();
        assertEquals("最多只能购买99台小魔夹", ShadowToast.getTextOfLatestToast());

        count.setText("99");
        // Add at 99 leaves the count at 99, with a total of 37521, and reduce at 10 leaves it at
        // 10.
        invest.findViewById(R.id.addRelativeLayout).performClick();
        assertEquals("99", count.getText().toString());
        assertEquals("37521", text(invest, R.id.totalMonetTextView));
        count.setText("10");
        invest.findViewById(R.id.reduceRelativeLayout).performClick();
        assertEquals("10", count.getText().toString());
    }

    @Test
    public void alipayAndWechatInvestmentsStayUnpaidAndAnUnpaidOrderIsPaidInVainOrCancelled() throws Exception {
        InvestorMoreActivity more = more();
        // The 投资 tile opens a different invest screen, whose default total is 2880.
        InverstorNewXMJOrderActivity invest = openTile(more, "投资");
        assertEquals("2880", text(invest, R.id.totalMonetTextView));
        // Each pass creates one order and pays it through the dialog's chosen way; awaitQuiet lets
        // that order's calls finish before the next pass.
        for (int way : new int[]{R.id.alipayRelativeLayout, R.id.wxRelativeLayout}) {
            invest.findViewById(R.id.payRelativeLayout).performClick();
            Dialog pay = ShadowDialog.getLatestDialog();
            pay.findViewById(way).performClick();
            awaitQuiet();
        }
        assertTrue(await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));

        InverstorXMJOrderListActivity list = openTile(more, "投资订单");
        // Five rows are the three seeded orders plus the two unpaid ones just created.
        ListView rows = rows(list, R.id.listview, 5);
        assertEquals("待付款", ((TextView) inRow(rows, 0, R.id.statusTextView)).getText().toString());
        // Row 4 is the oldest order, which is paid, so it has no cancel button.
        assertEquals(View.GONE, inRow(rows, 4, R.id.cancelRelativeLayout).getVisibility());
        // Clearing the toasts keeps the next await from matching the failure toast already shown.
        ShadowToast.reset();
        inRow(rows, 0, R.id.payRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alipayRelativeLayout).performClick();
        assertTrue(await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        inRow(rows, 0, R.id.cancelRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        // Cancelling the unpaid order and confirming reloads the list with one row fewer.
        rows(list, R.id.listview, 4);
    }

    @Test
    public void theOrderTotalKeepsTheFractionOfTheUnitPrice() throws Exception {
        // Three holders at 12.5 each total 37.5, so the details screen has to show ￥37.5 rather
        // than a truncated 37.
        String order = new org.json.JSONObject().put("orderid", "IO9").put("articlenum", 3).put("singleamount", 12.5)
                .put("status", 1).put("modificationdate", "2024-05-01T08:00:00.000+08:00").toString();
        InvestorXMJOrderDetailsActivity details = Robolectric.buildActivity(InvestorXMJOrderDetailsActivity.class,
                new android.content.Intent().putExtra("com.dortevex.EXTRA_ORDER_INFO", order)).setup().get();
        assertEquals("￥37.5", text(details, R.id.moneyTextView));
    }
}
