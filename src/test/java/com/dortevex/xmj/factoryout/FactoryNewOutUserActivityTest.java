/*
 * Tests the newer shipping flow for investor orders. openPaidOrder filters the tile's list to paid
 * orders, picks the two-holder order of investor 1002, and opens its details. addShipment creates
 * a shipment order of a typed quantity, and scanIn assigns a scanned holder after confirming. The
 * tests fill a shipment, delete from it, ship it and deploy it, then deploy the whole order. They
 * also check the quantity rules, free-holder rules and empty-only deletion, a fractional total,
 * and search by phone.
 */
package com.dortevex.xmj.factoryout;

import android.widget.EditText;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newer way: shipment orders under an investor's order, each filled, shipped and deployed. */
public class FactoryNewOutUserActivityTest extends FactoryTestBase {

    /** The paid order IO0001 of the investor 1002, opened from the list the tile shows. */
    private ActivityController<FactoryNewOutUserDetailsActivity> openPaidOrder() throws Exception {
        // Every screen in this helper is opened as the account signed in here.
        signInAs("13800000006");
        FactoryNewOutUserActivity screen = openTile("投资订单出货", FactoryNewOutUserActivity.class);
        screen.findViewById(R.id.rightRelativeLayout).performClick();
        menu("已付款");
        awaitQuiet();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        // Screens that earlier ones started are not this row's (the started screens are one queue).
        while (shadowOf(screen).getNextStartedActivity() != null) {
            continue;
        }
        // IO0001: the paid order of two holders, once the paid list shows it.
        Integer order = await(() -> {
            // PullToRefreshListView adds header and footer views to the adapter, so they are left
            // out of the count of order rows.
            for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
                if (text(row(list, i), R.id.nameTextView).equals("1002") && text(row(list, i), R.id.numTextView).endsWith("x2")) {
                    return i;
                }
            }
            return null;
        });
        assertNotNull(order);
        // Item positions include the header views, so their count is added back to the row index.
        shadowOf(list).performItemClick(order + list.getHeaderViewsCount());
        ActivityController<FactoryNewOutUserDetailsActivity> details =
                Robolectric.buildActivity(FactoryNewOutUserDetailsActivity.class, nextScreen(screen)).setup();
        awaitQuiet();
        // The quantity field shows X2 for this order's two holders.
        assertEquals("X2", text(details.get(), R.id.deviceNumTextView));
        return details;
    }

    /** Adds a shipment order of that quantity on the add screen; returns whether it closed. */
    private static boolean addShipment(FactoryNewOutUserDetailsActivity details, String quantity) throws Exception {
        details.findViewById(R.id.addRelativeLayout).performClick();
        FactoryNewOutOrderAddActivity add = next(details, FactoryNewOutOrderAddActivity.class);
        ((EditText) add.findViewById(R.id.numEditText)).setText(quantity);
        add.findViewById(R.id.addButton).performClick();
        awaitQuiet();
        // The add screen finishes only when it accepts the quantity, so true means the shipment
        // order was created.
        return add.isFinishing();
    }

    private static void scanIn(FactoryNewOutOrderDetailsActivity shipment, String sn) throws Exception {
        shipment.findViewById(R.id.addRelativeLayout).performClick();
        scan(shipment, "https://qr.example/xmj/" + sn);
        // Each assignment asks for confirmation with a prompt that names the scanned SN.
        confirm("是否分配设备" + sn);
        awaitQuiet();
    }

    private static ListView devices(FactoryNewOutOrderDetailsActivity shipment) {
        return ((PullToRefreshListView) shipment.findViewById(R.id.listview)).getRefreshableView();
    }

    @Test
    public void aShipmentOrderIsFilledByScanShippedDeployedAndTheOrderDeployed() throws Exception {
        ActivityController<FactoryNewOutUserDetailsActivity> details = openPaidOrder();
        assertTrue(addShipment(details.get(), "2"));
        // Pausing and resuming reloads the shipment list so the new order shows up.
        details.pause().resume();
        awaitQuiet();
        ListView shipments = details.get().findViewById(R.id.listView);
        // A new shipment starts out not yet shipped.
        assertEquals("未出仓", text(row(shipments, 0), R.id.statusTextView));

        shadowOf(shipments).performItemClick(0);
        FactoryNewOutOrderDetailsActivity shipment = next(details.get(), FactoryNewOutOrderDetailsActivity.class);
        awaitQuiet();
        scanIn(shipment, "X0000011");
        scanIn(shipment, "X0000012");
        // The device list has two entries that are not holders, so two is subtracted to count
        // holders.
        assertEquals(2, devices(shipment).getAdapter().getCount() - 2);
        // Deleting the first holder and then scanning X0000011 again shows that a removed holder
        // becomes free to assign.
        row(devices(shipment), 0).findViewById(R.id.deleteRelativeLayout).performClick();
        confirm("是否删除设备");
        awaitQuiet();
        assertEquals(1, devices(shipment).getAdapter().getCount() - 2);
        scanIn(shipment, "X0000011");

        // The same button first ships the shipment and then, once it is shipped, deploys it; the
        // confirmation prompt differs by state.
        shipment.findViewById(R.id.addRelativeLayout).performClick();
        confirm("是否出仓当前出货单");
        assertTrue(toasted("出仓成功"));
        shipment.findViewById(R.id.addRelativeLayout).performClick();
        confirm("是否投放当前出货单");
        assertTrue(toasted("已开启投放"));

        details.pause().resume();
        awaitQuiet();
        // After the reload, the shipment's status shows that platform deployment is on, and the
        // order itself counts as shipped.
        assertEquals("平台投放已开启", text(row(shipments, 0), R.id.statusTextView));
        assertEquals("已出仓", text(details.get(), R.id.orderStatusTextView));
        // Deploying the whole order is a separate action on the details screen and changes its
        // status text.
        details.get().findViewById(R.id.outOrderRelativeLayout).performClick();
        confirm("是否投放当前投资订单");
        assertTrue(toasted("投放成功"));
        assertEquals("已投放", text(details.get(), R.id.orderStatusTextView));
    }

    @Test
    public void shipmentsStayWithinTheOrderTakeFreeHoldersOnlyAndGoOnlyWhenEmpty() throws Exception {
        ActivityController<FactoryNewOutUserDetailsActivity> details = openPaidOrder();
        // Only 2 holders remain on the order, so 3 is refused with a toast that names the 2.
        // Because of &&, the toast is checked only when the screen stayed open.
        assertTrue("more than the order", !addShipment(details.get(), "3") && toasted("出货数量超出订单剩余数量2"));
        // A fractional quantity is refused; quantities must be whole and at least 1.
        assertTrue("not whole", !addShipment(details.get(), "1.5") && toasted("数量必须整数并且1个起"));
        // Two shipments of 1 each use up the order's 2 holders.
        assertTrue(addShipment(details.get(), "1"));
        assertTrue(addShipment(details.get(), "1"));
        details.pause().resume();
        awaitQuiet();
        ListView shipments = details.get().findViewById(R.id.listView);
        shadowOf(shipments).performItemClick(0);
        FactoryNewOutOrderDetailsActivity shipment = next(details.get(), FactoryNewOutOrderDetailsActivity.class);
        awaitQuiet();
        shipment.findViewById(R.id.addRelativeLayout).performClick();
        scan(shipment, "https://qr.example/xmj/C0000001");
        // A code with the C prefix is rejected as neither a holder nor an umbrella code.
        assertTrue(toasted("不是小魔夹或者雨伞二维码"));
        scanIn(shipment, "X0000001");
        // X0000001 already belongs to an investor, so it cannot be assigned.
        assertTrue("an investor's holder already", toasted("设备已分配"));
        // X0000013 is free and goes into the first shipment, which makes that shipment non-empty.
        scanIn(shipment, "X0000013");

        row(shipments, 0).findViewById(R.id.deleteRelativeLayout).performClick();
        confirm("是否删除当前出货单");
        // The first shipment holds a holder, so deleting it ends in a second dialog that refuses
        // the deletion.
        confirm("出货单已有分配设备，不能删除");
        row(shipments, 1).findViewById(R.id.deleteRelativeLayout).performClick();
        confirm("是否删除当前出货单");
        assertTrue(toasted("删除成功"));
        // Only the empty second shipment was deleted, which leaves one shipment in the list.
        assertEquals(1, shipments.getAdapter().getCount());
    }

    @Test
    public void theOrderTotalKeepsTheFractionOfTheUnitPrice() throws Exception {
        signInAs("13800000006");
        // 3 units at 12.5 each give 37.5, and the total must keep the .5.
        String order = new org.json.JSONObject().put("orderid", "IO9").put("articlenum", 3).put("singleamount", 12.5)
                .put("articleproducttype", "phoneholder").put("status", 1).toString();
        FactoryNewOutUserDetailsActivity details = Robolectric.buildActivity(FactoryNewOutUserDetailsActivity.class,
                new android.content.Intent().putExtra("com.dortevex.EXTRA_ORDER_INFO", order)).setup().get();
        assertEquals("37.5", text(details, R.id.allPriceTextView));
    }

    @Test
    public void theSearchListsOnlyTheOrdersOfTheTypedPhone() throws Exception {
        signInAs("13800000006");
        FactoryNewOutUserActivity screen = openTile("投资订单出货", FactoryNewOutUserActivity.class);
        screen.findViewById(R.id.rightRelativeLayout).performClick();
        menu("已付款");
        awaitQuiet();
        ((EditText) screen.findViewById(R.id.snEditText)).setText("13800000004");
        screen.findViewById(R.id.searchRelativeLayout).performClick();
        awaitQuiet();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        // The search keeps only the orders placed with the typed phone: one order, from investor
        // 1004.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("1004", text(row(list, 0), R.id.nameTextView));
    }
}
