/*
 * Tests the older order list opened through its "order" tile. A holder order opens the holder
 * details. The lent-out tab has two rows, one lent to a person and one placed in a cabinet, and
 * each opens a different details screen filled from the server. A second test sends a holder-link
 * broadcast while no order is listed and checks that the list stays open.
 */
package com.dortevex.xmj.order;

import android.content.Intent;

import com.dortevex.xmj.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class OrderListActivityTest extends OrderTestBase {

    @Test
    public void theOrderTileListsOrdersInAndOrdersLentOutAndALentOutOrderOpensWhereItWent() throws Exception {
        signIn("13800000001");
        OrderListActivity orders = openTile("order", OrderListActivity.class);
        // A holder order row opens the same details screen the new order list uses.
        assertEquals(NewOrderDetailsActivity.class.getName(), tapRow(orders, rowOf(orders, "X0000102")).getComponent().getClassName());

        orders.findViewById(R.id.outOrderRelativeLayout).performClick();
        // This user's lent-out tab holds exactly two rows: row 0 went to a person, row 1 to a
        // cabinet.
        awaitRows(orders, 2);
        Intent person = tapRow(orders, 0);
        assertEquals(OrderNextDetailsActivity.class.getName(), person.getComponent().getClassName());
        OrderNextDetailsActivity next = Robolectric.buildActivity(OrderNextDetailsActivity.class, person).setup().get();
        // The details screen fills after start-up, so the former holder's name is awaited.
        assertNotNull(await(() -> text(next, R.id.formerNameTextView).equals("Investor")));
        assertEquals("X0000103", text(next, R.id.snTextView));

        Intent cabinet = tapRow(orders, 1);
        assertEquals(OrderCabinetNextDetailsActivity.class.getName(), cabinet.getComponent().getClassName());
        OrderCabinetNextDetailsActivity placed = Robolectric.buildActivity(OrderCabinetNextDetailsActivity.class, cabinet).setup().get();
        assertNotNull(await(() -> text(placed, R.id.cabinetSnTextView).equals("C0000003")));
        // The cabinet details also show the slot number and the place name.
        assertEquals("03号仓", text(placed, R.id.numberTextView));
        assertEquals("Civic Center Mall", text(placed, R.id.nameTextView));
    }

    @Test
    public void aHolderLinkDroppingWhileNoOrderIsListedLeavesTheListOpen() throws Exception {
        signIn("13800000003");
        OrderListActivity orders = openTile("order", OrderListActivity.class);
        // Lets the list's load finish before the broadcast arrives.
        awaitQuiet();
        orders.sendBroadcast(new Intent(com.dortevex.xmj.device.DeviceProvider.DEVICE_STILL)
                .putExtra(com.dortevex.xmj.device.LeProxy.EXTRA_ADDRESS, "A4:C1:38:00:01:01"));
        // Runs the receiver's work posted on the main looper before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(false, orders.isFinishing());
    }
}
