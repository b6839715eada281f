package com.dortevex.xmj.phoneholder;

import android.widget.CheckBox;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The tester's holder screen: connect, status, the holder's lock and its order lock, factory reset. */
public class PhoneHolderMS2TestActivityTest extends HolderTestBase {

    @Test
    public void locksAndResetsATestersHolderOverBluetooth() throws Exception {
        DeviceStandIn holder = inRange("A4C138000124", "m4s2").setBattery(77);
        PhoneHolderListActivity list = openList("13800000005", 1);
        final PhoneHolderMS2TestActivity test = connect(list, "X0000024");
        assertNotNull(await(() -> ((TextView) test.findViewById(R.id.batteryTextView)).getText().toString().equals("77%")));

        final CheckBox lock = test.findViewById(R.id.xmjLockCheckBox);
        lock.performClick();
        assertNotNull(await(() -> "true".equals(holder.state("xmjlock"))));
        assertTrue(lock.isChecked());

        // With the order lock on, the holder's own lock cannot change.
        test.findViewById(R.id.orderCheckBox).performClick();
        assertNotNull(await(() -> "false".equals(holder.state("unlock"))));
        assertNotNull(await(() -> ((CheckBox) test.findViewById(R.id.orderCheckBox)).isChecked()));
        lock.performClick();
        assertEquals("请先解锁订单锁定", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isChecked());
        assertEquals("true", holder.state("xmjlock"));

        test.findViewById(R.id.outButton).performClick();
        assertEquals("出厂成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(await(() -> "true".equals(holder.state("outlock"))));
    }

    @Test
    public void theFlightModeIconTurnsTheHoldersFlightModeOn() throws Exception {
        DeviceStandIn holder = inRange("A4C138000124", "m4s2");
        final PhoneHolderMS2TestActivity test = connect(openList("13800000005", 1), "X0000024");
        // The flight-mode label must read "off" before the tap, so the tap is shown to turn flight
        // mode on.
        assertNotNull(await(() -> ((TextView) test.findViewById(R.id.flyTextView)).getText().toString().equals("off")));
        test.findViewById(R.id.flyImageView).performClick();
        assertNotNull(await(() -> "true".equals(holder.state("flymod"))));
    }

    @Test
    public void theTesterOpensTheTestScreenOfTheNewApp() throws Exception {
        PhoneHolderListActivity list = openList("13800000005", 1);
        tapRow(list, "X0000024");
        assertEquals(PhoneHolderMS2TestActivity.class.getName(), nextScreen(list).getComponent().getClassName());
        // Opening the row on its own must not send a factory reset.
        assertFalse(heard("outlock:true"));
    }
}
