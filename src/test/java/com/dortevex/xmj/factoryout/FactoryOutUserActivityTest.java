/*
 * Tests the first shipping flow, which the static MyApplication.IS_NEW_APP set to false selects.
 * openPaidOrders checks that the unpaid list comes first with one order, then filters to paid
 * orders. The tests ship an order by searching by phone, scanning holders, shipping and entering
 * the courier. They also check that an order ships only when full, assign holders and boxes and
 * remove them again, and reject a shop code where a box is expected. Resetting the flag after each
 * test restores the new flow for the other test classes.
 */
package com.dortevex.xmj.factoryout;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.widget.ExpressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Shipping an investor's order the first way: the order list, its details, scanned holders, courier. */
public class FactoryOutUserActivityTest extends FactoryTestBase {

    /** The tile opens this screen in the old app (SplashActivity sets the flag from the user's choice). */
    @After
    public void newApp() {
        // The flag is static and lives for the whole test process, so it is restored after every
        // test.
        MyApplication.IS_NEW_APP = true;
    }

    private static ListView list(FactoryOutUserActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
    }

    /** Shows the orders of the status the filter menu names. */
    private static void filter(FactoryOutUserActivity screen, String status) throws Exception {
        screen.findViewById(R.id.rightRelativeLayout).performClick();
        menu(status);
        awaitQuiet();
    }

    private FactoryOutUserActivity openPaidOrders() throws Exception {
        signInAs("13800000006");
        // The flag must be set before the tile is opened, since opening it picks the screen.
        MyApplication.IS_NEW_APP = false;
        FactoryOutUserActivity screen = openTile("投资订单出货", FactoryOutUserActivity.class);
        awaitQuiet();
        // Before any filter, the list shows the single unpaid order.
        assertEquals("the unpaid ones first", 1, list(screen).getAdapter().getCount() - list(screen).getHeaderViewsCount() - list(screen).getFooterViewsCount());
        filter(screen, "已付款");
        return screen;
    }

    @Test
    public void shipsAnOrderFoundByPhoneWithScannedHoldersAndItsCourier() throws Exception {
        FactoryOutUserActivity screen = openPaidOrders();
        ((EditText) screen.findViewById(R.id.snEditText)).setText("13800000002");
        screen.findViewById(R.id.searchRelativeLayout).performClick();
        awaitQuiet();
        // The investment order made on the investor's screen, then this one.
        assertEquals(2, list(screen).getAdapter().getCount() - 2);
        View order = row(list(screen), 1);
        assertEquals("Investor", text(order, R.id.nameTextView));
        assertEquals("X2", text(order, R.id.numTextView));

        order.findViewById(R.id.detailsRelativeLayout).performClick();
        FactoryOutDetailsActivity details = next(screen, FactoryOutDetailsActivity.class);
        awaitQuiet();
        assertEquals("IO0001", text(details, R.id.orderIdTextView));
        // The SNs are scanned in lowercase, and assignment still succeeds for each one.
        for (String sn : new String[]{"X0000011", "X0000012"}) {
            details.findViewById(R.id.xmjScanRelativeLayout).performClick();
            scan(details, "https://qr.example/xmj/" + sn.toLowerCase());
            details.findViewById(R.id.addXmjButton).performClick();
            assertTrue(toasted("分配成功"));
        }
        // The assigned count reaches the order's 2 holders.
        assertEquals("2", text(details, R.id.hasTextView));
        details.findViewById(R.id.outBoxButton).performClick();
        confirm("是否出仓当前订单");
        assertTrue(toasted("出仓成功"));

        // Shipped orders are listed under their own filter, where the courier can be entered.
        filter(screen, "已出仓");
        row(list(screen), 0).findViewById(R.id.expressRelativeLayout).performClick();
        Dialog express = ShadowDialog.getLatestDialog();
        assertEquals(ExpressDialog.class, express.getClass());
        ((EditText) express.findViewById(R.id.accountEditText)).setText("SF Express");
        ((EditText) express.findViewById(R.id.nameEditText)).setText("SF1234567890");
        express.findViewById(R.id.okButton).performClick();
        assertTrue(toasted("填写成功"));

        filter(screen, "已寄出");
        // After the courier is entered, the order moves to the sent filter and shows that courier.
        assertEquals("SF Express", text(row(list(screen), 0), R.id.expressTextView));
    }

    @Test
    public void anOrderLeavesOnlyWhenFullAndTakesBoxesAndHoldersNoOneElseHas() throws Exception {
        FactoryOutUserActivity screen = openPaidOrders();
        row(list(screen), 0).findViewById(R.id.outRelativeLayout).performClick();
        confirm("是否出仓当前订单");
        // Shipping is refused until the order has its full count of holders.
        assertTrue(toasted("请先分配满小魔夹"));

        row(list(screen), 0).findViewById(R.id.detailsRelativeLayout).performClick();
        FactoryOutDetailsActivity details = next(screen, FactoryOutDetailsActivity.class);
        details.findViewById(R.id.xmjScanRelativeLayout).performClick();
        scan(details, "https://qr.example/xmj/X0000001");
        details.findViewById(R.id.addXmjButton).performClick();
        // A holder that an investor already has is refused, and the toast names it.
        assertTrue("an investor's holder already", toasted("X0000001已分配"));

        // Both holders are packed into box B0001, so scanning the box assigns them to the order in
        // one step.
        pack("B0001", "X0000011");
        pack("B0001", "X0000012");
        details.findViewById(R.id.boxScanRelativeLayout).performClick();
        scan(details, "B0001/BOXSN01");
        details.findViewById(R.id.addBoxButton).performClick();
        assertTrue(toasted("分配成功"));
        assertEquals("2", text(details, R.id.hasTextView));

        details.findViewById(R.id.rightRelativeLayout).performClick();
        menu("小魔夹管理");
        FactoryOutXMJListActivity holders = next(details, FactoryOutXMJListActivity.class);
        awaitQuiet();
        ListView rows = ((PullToRefreshListView) holders.findViewById(R.id.listview)).getRefreshableView();
        row(rows, 0).findViewById(R.id.deleteRelativeLayout).performClick();
        confirm("是否取消分配X0000011小魔夹");
        assertTrue(toasted("取消成功"));
        // Removing the first holder moves X0000012 up to row 0.
        assertEquals("X0000012", text(row(rows, 0), R.id.snTextView));

        details.findViewById(R.id.rightRelativeLayout).performClick();
        menu("扫码删除包装箱");
        scan(details, "B0001/BOXSN01");
        confirm("是否取消分配BOXSN01包装箱");
        assertTrue(toasted("取消成功"));
        // Removing the box by scan also takes the holder still in it, so the count falls to 0.
        assertEquals("0", text(details, R.id.hasTextView));
    }

    @Test
    public void aShopCodeScannedForTheBoxLeavesNoBoxToAssign() throws Exception {
        FactoryOutUserActivity screen = openPaidOrders();
        row(list(screen), 0).findViewById(R.id.detailsRelativeLayout).performClick();
        FactoryOutDetailsActivity details = next(screen, FactoryOutDetailsActivity.class);
        details.findViewById(R.id.boxScanRelativeLayout).performClick();
        scan(details, "https://qr.example/shop/S0001");
        // A shop code is rejected at the box scan and no box is kept.
        assertTrue(toasted("请扫描箱子二维码"));
        details.findViewById(R.id.addBoxButton).performClick();
        // With no box scanned, the add button asks for a box to be scanned first.
        assertTrue(toasted("请先扫码一个包装箱"));
    }
}
