package com.dortevex.xmj.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.ServerTestBase;
import com.dortevex.xmj.wallet.RechargeActivity;
import com.dortevex.xmj.widget.UmbrellaLeaseSuccessDialog;
import com.dortevex.xmj.widget.UmbrellaRentDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Renting: a holder on PaySelectorActivity, with the server stand-in and the BLE device stand-in,
 * and an umbrella through UmbrellaRentDialog.
 */
public class RentTest extends ServerTestBase {

    /**
     * The cabinet used by most tests; closeScreens unregisters it together with the other two MACs
     * tests register.
     */
    private static final String CABINET_MAC = "A4:C1:38:00:00:01";

    /**
     * Used for the package manager, to install payment apps, and to read the broadcasts the app
     * has sent.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Only screens made by rent are collected here, and closeScreens destroys each of them.
     */
    private final List<ActivityController<PaySelectorActivity>> mScreens = new ArrayList<>();

    /** Bluetooth on. */
    @Before
    public void enableBluetooth() {
        // Every test starts with the shadow default adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The screens go, and the devices out of range: both would outlive the test. */
    @After
    public void closeScreens() {
        for (ActivityController<PaySelectorActivity> screen : mScreens) {
            // The controllers are driven through pause, stop and destroy in lifecycle order.
            screen.pause().stop().destroy();
        }
        // Only these three MACs are unregistered, and they are the ones the tests register.
        for (String mac : new String[]{CABINET_MAC, "A4:C1:38:00:00:03", "A4:C1:38:00:01:03"}) {
            DeviceStandIn.unregister(mac);
        }
    }

    @Test
    public void rentsAHolderFromACabinetWithTheBalanceOverBluetooth() throws Exception {
        // A cabinet with holders in slots 1 and 2, whose last numbers (95 and 80) are the battery
        // levels the console shows elsewhere.
        DeviceStandIn cabinet = DeviceStandIn.register(CABINET_MAC, -60).setModel("mgs02", "123456")
                .putHolder(1, "A4:C1:38:00:01:01", "123456", 95).putHolder(2, "A4:C1:38:00:01:02", "123456", 80);
        PaySelectorActivity screen = rent("13800000002", "C0000001", false);
        // Account 13800000002 starts at 4200 in the holder wallet, the same figure the failing
        // tests assert after nothing is charged.
        assertEquals("4200", ((TextView) screen.findViewById(R.id.balanceTextView)).getText().toString());

        screen.findViewById(R.id.balanceOkRelativeLayout).performClick();
        Intent order = run(() -> lastBroadcast(PaySelectorActivity.CREAT_ORDER_SUCCESSFUL));
        assertNotNull("the main screen hears of the order", order);
        // The slot comes as a string extra and is 1-based: slot 2 is socket index 1 in
        // sharedsockets below.
        int slot = Integer.parseInt(order.getStringExtra(PaySelectorActivity.DATA_OUT_NUM));
        assertNull("slot " + slot + " ejected its holder", cabinet.holderAt(slot));
        assertTrue(screen.isFinishing());
        // 4200 − 4001 = 199 was taken from the balance, the same 199 guarantee that the
        // low-balance message names.
        assertEquals(4001.0, holderBalance(), 0.001);
        assertEquals(JSONObject.NULL, deviceInfo("C0000001").getJSONArray("sharedsockets").getJSONObject(slot - 1).get("articleequipmentsn"));

        // The callable yields the dialog only once the latest one is the lease-success dialog, and
        // null before that.
        Dialog success = run(() -> ShadowDialog.getLatestDialog() instanceof UmbrellaLeaseSuccessDialog ? ShadowDialog.getLatestDialog() : null);
        assertEquals("小魔夹租借成功", ((TextView) success.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void alipayCreditAndWechatPayScoreComeBackUnpaidAndMakeNoOrder() throws Exception {
        // Installing both payment app packages makes the screen offer these two pay choices.
        for (String app : new String[]{"com.eg.android.AlipayGphone", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        PaySelectorActivity screen = rent("13800000002", "C0000002", false);
        // Each pair is the row that selects a pay type and the row that then pays with it; payType
        // is i + 1, so the first pair expects 1 and the second expects 2.
        int[][] choices = {{R.id.alipaySelectorRelativeLayout, R.id.alipayRelativeLayout}, {R.id.wxSelectorRelativeLayout, R.id.wxRelativeLayout}};
        for (int i = 0; i < choices.length; i++) {
            final int payType = i + 1;
            screen.findViewById(R.id.payTypeRelativeLayout).performClick();
            screen.findViewById(choices[i][0]).performClick();
            assertNotNull(run(() -> mUser.getPayType() == payType));
            // Two seconds of app time pass between choosing the type and paying, so anything the
            // choice posted has run first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            screen.findViewById(choices[i][1]).performClick();
            assertEquals("授权失败，建议更换担保方式", run(() -> dialogMessage("授权失败")));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // No order was made: socket 1 still holds X0000004 and the balance is still 4200.
        assertEquals("X0000004", deviceInfo("C0000002").getJSONArray("sharedsockets").getJSONObject(0).getString("articleequipmentsn"));
        assertEquals(4200.0, holderBalance(), 0.001);
    }

    @Test
    public void aBalanceBelowTheGuaranteeRentsNothingAndArrearsOfferRecharging() throws Exception {
        // Account 13800000001 holds less than the 199 guarantee, so paying by balance is refused
        // with a message and the low-balance notice.
        PaySelectorActivity screen = rent("13800000001", "C0000002", false);
        screen.findViewById(R.id.balanceOkRelativeLayout).performClick();
        assertEquals("余额不足199，建议使用信用担保方式", dialogMessage(""));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.balanceLowTextView).getVisibility());

        // rent signs in again as an account in arrears and adds a second screen to mScreens;
        // confirming the dialog must open RechargeActivity.
        screen = rent("13800000010", "C0000002", false);
        screen.findViewById(R.id.balanceOkRelativeLayout).performClick();
        assertTrue(dialogMessage("").startsWith("你好，你的余额已欠费，请充值12.5元"));
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("X0000004", deviceInfo("C0000002").getJSONArray("sharedsockets").getJSONObject(0).getString("articleequipmentsn"));
    }

    @Test
    public void rentsAHolderAPersonSharesOverBluetooth() throws Exception {
        // The holder itself is registered under its own MAC, since a shared holder is rented
        // directly rather than from a cabinet.
        DeviceStandIn.register("A4:C1:38:00:01:03", -60).setModel("m4s2", "123456");
        PaySelectorActivity screen = rent("13800000002", "X0000003", true);
        screen.findViewById(R.id.balanceOkRelativeLayout).performClick();
        Intent order = run(() -> lastBroadcast(PaySelectorActivity.CREAT_ORDER_SUCCESSFUL));
        assertNotNull(order);
        assertTrue(order.getBooleanExtra(PaySelectorActivity.DATA_IS_XMJ, false));
        assertEquals(4001.0, holderBalance(), 0.001);
        // After the rent, the server records the holder's lock command as "false".
        assertEquals("rented, its renter holds it unlocked", "false", deviceInfo("X0000003").getJSONObject("sharedarticle").getString("lockcmd"));
    }

    @Test
    public void handshakeFailsOnAWrongPassword() throws Exception {
        // The cabinet's password 654321 differs from the 123456 that succeeds elsewhere, so the
        // handshake fails and nothing is charged.
        DeviceStandIn.register(CABINET_MAC, -60).setModel("mgs02", "654321").putHolder(1, "A4:C1:38:00:01:01", "123456", 95);
        rent("13800000002", "C0000001", false).findViewById(R.id.balanceOkRelativeLayout).performClick();
        assertEquals("连接失败，密码", run(() -> dialogMessage("连接失败")));
        assertEquals(4200.0, holderBalance(), 0.001);
    }

    @Test
    public void handshakeFailsWhenTheCabinetIsOutOfReach() throws Exception {
        // Nothing is registered under CABINET_MAC, so the cabinet cannot be reached.
        rent("13800000002", "C0000001", false).findViewById(R.id.balanceOkRelativeLayout).performClick();
        assertEquals("连接失败，请确保设备是否在身边或与其它手机断连。", run(() -> dialogMessage("连接失败")));
    }

    @Test
    public void aCabinetWithNoFreeHolderRentsNothing() throws Exception {
        // C0000003's cabinet is registered with no holders.
        DeviceStandIn.register("A4:C1:38:00:00:03", -60).setModel("mgs02", "123456");
        rent("13800000002", "C0000003", false).findViewById(R.id.balanceOkRelativeLayout).performClick();
        assertEquals("当前机柜无可用小魔夹，请选择其他的机柜", run(() -> dialogMessage("当前机柜")));
        assertEquals(4200.0, holderBalance(), 0.001);
    }

    @Test
    public void theCabinetKeepsAHolderWhoseLeasePasswordIsWrong() throws Exception {
        // The cabinet accepts the handshake, but both holders carry 000000; both stay in their
        // slots and no order broadcast is sent.
        DeviceStandIn cabinet = DeviceStandIn.register(CABINET_MAC, -60).setModel("mgs02", "123456")
                .putHolder(1, "A4:C1:38:00:01:01", "000000", 95).putHolder(2, "A4:C1:38:00:01:02", "000000", 80);
        rent("13800000002", "C0000001", false).findViewById(R.id.balanceOkRelativeLayout).performClick();
        assertEquals("租赁失败，请联系客服人员或者重新租赁", run(() -> dialogMessage("租赁失败")));
        assertNotNull(cabinet.holderAt(1));
        assertNotNull(cabinet.holderAt(2));
        assertNull(lastBroadcast(PaySelectorActivity.CREAT_ORDER_SUCCESSFUL));
    }

    @Test
    public void rentsAnUmbrellaFromItsStandWhileTheUmbrellaBalanceCoversTheGuarantee() throws Exception {
        signIn("13800000001");
        // 50 covers the umbrella guarantee; after the first rent the sheet shows 20, which is
        // below the 30.0 the refusal names (50 − 30 = 20).
        assertEquals("success", rentUmbrella("U0000001", "50"));
        assertEquals("余额不足30.0元，请充值", rentUmbrella("P0000001", "20"));
    }

    @Test
    public void rentsAnUmbrellaFromAConvenienceCabinetSocket() throws Exception {
        signIn("13800000001");
        assertEquals("success", rentUmbrella("P0000001", "50"));
        // Index 2 is the convenience cabinet's third socket, which is empty after the rent.
        assertEquals(JSONObject.NULL, deviceInfo("P0000001").getJSONArray("sharedsockets").getJSONObject(2).get("articleequipmentsn"));
    }

    /** The main screen, with a code scanned on it. */
    private NormalNewMainActivity scan(String code) {
        // Main is set up before the broadcast, and the broadcast stands in for a camera scan of
        // the code.
        NormalNewMainActivity main = Robolectric.buildActivity(NormalNewMainActivity.class).setup().get();
        main.sendBroadcast(new Intent(PaySelectorActivity.SACAN_QR_SUCCESS).putExtra(PaySelectorActivity.SCAN_RESULT_INFO, code));
        return main;
    }

    /**
     * Scans the umbrella stand or convenience cabinet, waits for the balance its sheet shows and
     * rents: "success" when the success sheet shows, else what the main screen says.
     */
    private String rentUmbrella(String sn, String balance) throws Exception {
        scan(sn);
        Dialog sheet = run(() -> ShadowDialog.getLatestDialog() instanceof UmbrellaRentDialog ? ShadowDialog.getLatestDialog() : null);
        TextView balanceView = sheet.findViewById(R.id.balanceTextView);
        assertNotNull(run(() -> balanceView.getText().toString().equals(balance)));
        // Toasts are cleared so that a toast from an earlier step cannot be taken as this rent's
        // answer.
        ShadowToast.reset();
        sheet.findViewById(R.id.balanceOkRelativeLayout).performClick();
        // The result is "success" when the lease-success dialog is the latest one; otherwise it is
        // the latest toast's text.
        return run(() -> ShadowDialog.getLatestDialog() instanceof UmbrellaLeaseSuccessDialog ? "success" : ShadowToast.getTextOfLatestToast());
    }

    /**
     * Storage is granted, the welcome is marked as seen and credentials are stored, so launching
     * SplashActivity signs in and routes straight to its next screen.
     */
    private void signIn(String username) throws Exception {
        grantStorage();
        mUser.setIsWelcome(true);
        mUser.setUsername(username);
        mUser.setPassword("123456");
        nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Signs in through the launcher; the main screen hands the scanned device to the rent screen. */
    private PaySelectorActivity rent(String username, String sn, boolean isXmj) throws Exception {
        signIn(username);
        Intent intent = nextScreen(scan(sn));
        // The default is the opposite of isXmj, so a missing extra fails the check.
        assertEquals(isXmj, intent.getBooleanExtra("com.dortevex.EXTRA_TYPE", !isXmj));
        mScreens.add(Robolectric.buildActivity(PaySelectorActivity.class, intent).setup());
        PaySelectorActivity screen = mScreens.get(mScreens.size() - 1).get();
        // Waits until the balance text is no longer "0" before handing the screen to the test.
        run(() -> !((TextView) screen.findViewById(R.id.balanceTextView)).getText().toString().equals("0"));
        return screen;
    }

    /** Runs the app's clock on while the servers answer in real time, until the condition holds. */
    private static <T> T run(Callable<T> condition) throws Exception {
        // The bound 1500 is handed to the base class's run.
        return run(condition, 1500);
    }

    private String dialogMessage(String start) {
        // A closed or absent dialog gives null, so callers passing this to run keep waiting.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView);
        // A dialog without msgTextView counts as empty text, which only an empty start matches; an
        // empty start matches any message.
        String text = message == null ? "" : message.getText().toString();
        return text.startsWith(start) ? text : null;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Every recorded broadcast is scanned and the last match is kept; the result is null when
        // none matched.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private JSONObject deviceInfo(String sn) throws Exception {
        return call("getDeviceInfoOnSn", new FormBody.Builder().add("sn", sn).add("token", mUser.getUserToken()).build());
    }

    private double holderBalance() throws Exception {
        // Wallets are asked for with a JSON body holding the user id; the token goes in a header
        // added by call.
        JSONObject wallets = call("getNewWalletInfo", RequestBody.create(MediaType.parse("application/json"),
                new JSONObject().put("userid", mUser.getUserId()).toString()));
        for (int i = 0; i < wallets.getJSONArray("records").length(); i++) {
            // Only the record whose model is M4S2 counts as the holder wallet; if no record
            // matches, the test fails.
            if (wallets.getJSONArray("records").getJSONObject(i).getString("articleproductmodel").equals("M4S2")) {
                return wallets.getJSONArray("records").getJSONObject(i).getDouble("amount");
            }
        }
        throw new AssertionError("no holder wallet");
    }

    private JSONObject call(String method, RequestBody body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + mServer.port() + "/" + method)
                .header("token", mUser.getUserToken()).post(body).build();
        // A new client is made for each call, and the response body is parsed as a single JSON
        // object.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }
}
