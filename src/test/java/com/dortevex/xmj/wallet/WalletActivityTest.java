/*
 * Drives the wallet screens under Robolectric against the local test server, starting each test
 * from the wallet opened through the More grid's tile. Each screen is reached by clicking a
 * button, taking the intent the activity started and building the target activity from that
 * intent, so every step also asserts where the navigation leads. Tests tap through the guarantee
 * type, recharge, withdrawal and bill screens and check the views. They then read the server's
 * wallet record with plain OkHttp form posts carrying the user's id and token, so balance checks
 * do not depend on what the screens display. Before any move the server reports a balance of 50,
 * so withdrawals are checked as drops from 50.
 */
package com.dortevex.xmj.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.activity.NormalMoreActivity;
import com.dortevex.xmj.widget.CashWithDialog;
import com.dortevex.xmj.widget.CashWithWXDialog;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.wxapi.WXEntryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet from the More grid's tile: balances, guarantee type, recharge, withdrawal, bills. */
public class WalletActivityTest extends HomeTestBase {

    /** The screen the normal More grid's tile of that name opens through its intent filter, set up. */
    public static <T extends Activity> T openTile(String name, Class<T> screen) {
        // setup() runs create, start and resume, so the grid's adapter is filled before it is
        // scanned.
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.gridView);
        int tile = 0;
        // Walks adapter positions until a tile's label equals the name; there is no upper bound,
        // so the name must be one of the tiles.
        while (!name.equals(((TextView) grid.getAdapter().getView(tile, null, grid).findViewById(R.id.nameTextView)).getText().toString())) {
            tile++;
        }
        // The item click starts an activity, which the shadow records instead of launching.
        shadowOf(grid).performItemClick(tile);
        Intent intent = shadowOf(more).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest's intent filter sends
        // this intent to the expected screen, not just that a component was named.
        assertEquals(screen.getName(), more.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The started intent is passed on so any extras it carries reach the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Signs 13800000001 in and opens the wallet through its tile. */
    private WalletActivity openWallet() throws Exception {
        signIn("13800000001");
        WalletActivity wallet = openTile("钱包", WalletActivity.class);
        TextView balance = wallet.findViewById(R.id.balanceTextView);
        // Waits for the balance to arrive from the server before any test taps the screen.
        assertTrue(await(() -> balance.getText().toString().equals("100.0")));
        return wallet;
    }

    /** The screen the button of the activity opens, set up. */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) throws Exception {
        // Same as start, with the controller dropped once the screen is set up.
        return start(from, button, screen).get();
    }

    /**
     * Returns the controller so a caller can drive the screen's lifecycle later, as the withdrawal
     * test does to destroy a finished screen.
     */
    private static <T extends Activity> ActivityController<T> start(Activity from, int button, Class<T> screen) throws Exception {
        from.findViewById(button).performClick();
        Intent next = nextScreen(from);
        // Compares the explicit component class, unlike openTile, which resolves an implicit
        // intent.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** The signed-in user's wallet record on the server. */
    private JSONObject walletInfo() throws Exception {
        FormBody form = new FormBody.Builder().add("userid", mUser.getUserId()).add("token", mUser.getUserToken()).build();
        Request request = new Request.Builder().url("http://127.0.0.1:" + mServer.port() + "/getWalletInfo").post(form).build();
        // The call runs synchronously on the test thread; only the response's "record" object is
        // returned.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("record");
    }

    private static String text(Activity activity, int id) {
        // The cast also accepts EditText views, since EditText extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() throws Exception {
        // The lambda yields null until the latest dialog is a showing MsgTipDialog, then yields
        // its message text.
        return await(() -> ShadowDialog.getLatestDialog() instanceof MsgTipDialog && ShadowDialog.getLatestDialog().isShowing()
                ? ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString() : null);
    }

    /** The withdrawal screen with the amount typed and the channel chosen, the button tapped. */
    private ActivityController<CashWithdrawalActivity> withdraw(WalletActivity wallet, String amount, int channel) throws Exception {
        // Returns the controller rather than the activity so callers can finish and destroy the
        // screen.
        ActivityController<CashWithdrawalActivity> screen = start(wallet, R.id.cashWithdrawalButton, CashWithdrawalActivity.class);
        CashWithdrawalActivity cash = screen.get();
        // Waits for the balance to load so the amount checks compare against it; the 50.01 case
        // depends on this.
        assertTrue(await(() -> !text(cash, R.id.balanceTextView).isEmpty()));
        ((EditText) cash.findViewById(R.id.moneyEditText)).setText(amount);
        // channel is the view id of the Alipay or WeChat row.
        cash.findViewById(channel).performClick();
        cash.findViewById(R.id.cashWithdrawalButton).performClick();
        return screen;
    }

    @Test
    public void showsBothBalancesAndTheGuaranteeTypeAndChangesItOnTheServer() throws Exception {
        WalletActivity wallet = openWallet();
        // The two sub-balances each show 50.
        assertEquals("50", text(wallet, R.id.xmjBalanceTextView));
        assertEquals("50", text(wallet, R.id.umbrellaBalanceTextView));
        assertEquals("余额担保", text(wallet, R.id.payTypeTextView));

        // Opens the guarantee type dialog; the Alipay user row is then picked from the latest
        // dialog.
        wallet.findViewById(R.id.payTypeLinearLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alipayUserRelativeLayout).performClick();
        assertTrue(await(() -> text(wallet, R.id.payTypeTextView).equals("芝麻信用")));
        // The local user's pay type is updated along with the label.
        assertEquals(1, mUser.getPayType());
        // Logs in again and reads the stored guarantee type, so the test checks that the change
        // reached the server and not only the screen.
        FormBody form = new FormBody.Builder().add("username", "13800000001").add("password", "123456").build();
        Request login = new Request.Builder().url("http://127.0.0.1:" + mServer.port() + "/login").post(form).build();
        assertEquals("ZHIMA", new JSONObject(new OkHttpClient().newCall(login).execute().body().string())
                .getJSONObject("user").getString("guaranteetype"));
    }

    @Test
    public void rechargesByAlipayAndWeChatStayUnpaidAndTheBalanceStays() throws Exception {
        RechargeActivity recharge = open(openWallet(), R.id.rechargeButton, RechargeActivity.class);
        recharge.findViewById(R.id.alipayLinearLayout).performClick();
        recharge.findViewById(R.id.rechargeButton).performClick();
        // Alipay payment fails here and reports it only by toast.
        assertTrue(await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));

        recharge.findViewById(R.id.weChatLinearLayout).performClick();
        recharge.findViewById(R.id.rechargeButton).performClick();
        // WeChat gives no visible result, so pending work is left to settle before the balance is
        // read.
        awaitQuiet();
        // Neither payment moved money, so the balance stays at 50.
        assertEquals(50.0, walletInfo().getDouble("balance"), 0.001);
    }

    @Test
    public void aCustomRechargeAmountIsCheckedAsTypedEachTime() throws Exception {
        RechargeActivity recharge = open(openWallet(), R.id.rechargeButton, RechargeActivity.class);
        recharge.findViewById(R.id.alipayLinearLayout).performClick();
        recharge.findViewById(R.id.otherRelativeLayout).performClick();
        EditText amount = recharge.findViewById(R.id.moneyEditText);
        // A lone "." counts as no amount and gets the same message as an empty field.
        amount.setText(".");
        recharge.findViewById(R.id.rechargeButton).performClick();
        assertEquals("请输入充值金额", dialogMessage());
        // Dismissing matters: otherwise the next dialogMessage call would find this dialog still
        // showing and return its old text.
        ShadowDialog.getLatestDialog().dismiss();

        amount.setText("30");
        recharge.findViewById(R.id.rechargeButton).performClick();
        // 30 passes every check and goes on to payment, which fails as in the previous test.
        assertTrue(await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        amount.setText("0.5");
        recharge.findViewById(R.id.rechargeButton).performClick();
        // The amount is checked again on each tap against the current text, so 0.5 is now refused
        // by the lower limit of 1.
        assertEquals("充值金额必须大于1元", dialogMessage());
    }

    @Test
    public void withdrawsToAnAlipayAccountAndToWeChatThroughItsSignIn() throws Exception {
        WalletActivity wallet = openWallet();
        ActivityController<CashWithdrawalActivity> cash = withdraw(wallet, "10", R.id.alipayLinearLayout);
        Dialog alipay = ShadowDialog.getLatestDialog();
        // The Alipay channel asks for an account and a name in its own dialog.
        assertTrue(alipay instanceof CashWithDialog);
        ((EditText) alipay.findViewById(R.id.accountEditText)).setText("pay@example.com");
        ((EditText) alipay.findViewById(R.id.nameEditText)).setText("Zhang San");
        alipay.findViewById(R.id.okButton).performClick();
        // The amount is shown as a double, so "10" becomes "10.0".
        assertEquals("提现成功，10.0元将转入pay@example.com", dialogMessage());
        // Confirming the message closes the withdrawal screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertTrue(cash.get().isFinishing());
        // Destroys the finished screen before the next withdrawal opens a fresh one.
        cash.pause().stop().destroy();
        // 50 - 10 = 40.
        assertEquals(40.0, walletInfo().getDouble("balance"), 0.001);

        cash = withdraw(wallet, "5", R.id.weChatLinearLayout);
        Dialog weChat = ShadowDialog.getLatestDialog();
        // The WeChat channel's dialog asks only for a name; OK then starts the WeChat sign-in.
        assertTrue(weChat instanceof CashWithWXDialog);
        ((EditText) weChat.findViewById(R.id.nameEditText)).setText("Zhang San");
        weChat.findViewById(R.id.okButton).performClick();
        Intent answer = nextScreen(cash.get());
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Building the sign-in screen from the started intent delivers its answer, and the money
        // goes to the returned openid.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals("提现成功，5.0元将转入openid-oWxPhone01", dialogMessage());
        // 40 - 5 = 35.
        assertEquals(35.0, walletInfo().getDouble("balance"), 0.001);
    }

    @Test
    public void theAmountAndAccountChecksStopAWithdrawalAndARefusedWeChatSignInMovesNothing() throws Exception {
        WalletActivity wallet = openWallet();
        // Each row pairs a typed amount with the toast it must raise; 50.01 is one cent over the
        // balance.
        String[][] amounts = {{"", "请输入提现金额"}, {".", "请输入提现金额"}, {"0", "提现金额不能为0"}, {"50.01", "提现金额不能大于余额"}};
        for (String[] amount : amounts) {
            withdraw(wallet, amount[0], R.id.alipayLinearLayout);
            assertEquals(amount[1], ShadowToast.getTextOfLatestToast());
            // A refused amount never opens the Alipay account dialog.
            assertFalse(ShadowDialog.getLatestDialog() instanceof CashWithDialog);
        }
        withdraw(wallet, "0.29", R.id.alipayLinearLayout);
        // 0.29 passes the toast checks but is stopped by the minimum amount dialog.
        assertEquals("“提现金额≤0.3元，不能提现！”", dialogMessage());

        withdraw(wallet, "0.3", R.id.alipayLinearLayout);
        Dialog alipay = ShadowDialog.getLatestDialog();
        ((EditText) alipay.findViewById(R.id.nameEditText)).setText("Zhang San");
        // Only the name is filled, so the empty account is refused by toast and the dialog stays
        // open.
        alipay.findViewById(R.id.okButton).performClick();
        assertEquals("请输入支付宝账号和真实姓名", ShadowToast.getTextOfLatestToast());
        assertTrue(alipay.isShowing());

        String phoneAccount = SendAuth.sAccount;
        // With the static account cleared, the sign-in is refused; the old value is restored in
        // finally so later tests get a working sign-in even if an assertion fails.
        SendAuth.sAccount = null;
        try {
            CashWithdrawalActivity cash = withdraw(wallet, "5", R.id.weChatLinearLayout).get();
            Dialog weChat = ShadowDialog.getLatestDialog();
            ((EditText) weChat.findViewById(R.id.nameEditText)).setText("Zhang San");
            weChat.findViewById(R.id.okButton).performClick();
            Robolectric.buildActivity(WXEntryActivity.class, nextScreen(cash)).setup();
            assertTrue(await(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            SendAuth.sAccount = phoneAccount;
        }
        // Pending work settles first, so a late transfer would show up in the balance read below.
        awaitQuiet();
        // None of the refused attempts moved money.
        assertEquals(50.0, walletInfo().getDouble("balance"), 0.001);
    }

    @Test
    public void theBillsListTheWalletsMovesNewestFirstAndTheTimeFilterReloadsThem() throws Exception {
        WalletActivity wallet = openWallet();
        withdraw(wallet, "10", R.id.alipayLinearLayout);
        Dialog alipay = ShadowDialog.getLatestDialog();
        ((EditText) alipay.findViewById(R.id.accountEditText)).setText("pay@example.com");
        ((EditText) alipay.findViewById(R.id.nameEditText)).setText("Zhang San");
        alipay.findViewById(R.id.okButton).performClick();
        // A message shown means the 10 withdrawal went through before the bills are opened.
        assertNotNull(dialogMessage());

        // The screen opens on this month, which holds only the withdrawal.
        DetailsActivity details = open(wallet, R.id.detailsRelativeLayout, DetailsActivity.class);
        // The pull-to-refresh widget wraps the real ListView; adapter positions include its header
        // and footer views, hence the offsets below.
        ListView list = ((PullToRefreshListView) details.findViewById(R.id.listview)).getRefreshableView();
        assertTrue(await(() -> list.getAdapter().getCount() == 1 + list.getHeaderViewsCount() + list.getFooterViewsCount()));
        View withdrawal = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Description and signed amount are joined so one assertion checks both.
        assertEquals("提现|-10", ((TextView) withdrawal.findViewById(R.id.descTextView)).getText() + "|"
                + ((TextView) withdrawal.findViewById(R.id.moneyTextView)).getText());
        // The list container is shown rather than an empty state.
        assertEquals(View.VISIBLE, details.findViewById(R.id.listViewLinearLayout).getVisibility());

        // The year 2024 holds the seed's two bills.
        details.findViewById(R.id.rightRelativeLayout).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        NumberPicker year = time.findViewById(R.id.yearNumberPicker);
        int old = year.getValue();
        year.setValue(2024);
        // NumberPicker.setValue does not notify its listener, so the change is fired by hand.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, old, 2024);
        // Switches the filter to a whole year, which the label then shows without a month.
        time.findViewById(R.id.switchLinearLayout).performClick();
        time.findViewById(R.id.okRelativeLayout).performClick();
        assertEquals("2024年", text(details, R.id.dayTextView));
        // Advances the main looper so the delayed reload runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(await(() -> list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount()));
        // Newest first: the spend comes before the recharge.
        String[] rows = {"消费|-6", "充值|+50"};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.descTextView)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.moneyTextView)).getText());
        }
        View first = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        // Checks that the row after the first shows a full 19-character date and time down to
        // seconds.
        assertEquals("2024-04-28 10:15:00".length(), ((TextView) first.findViewById(R.id.timeTextView)).getText().length());
    }
}
