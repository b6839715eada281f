package com.dortevex.xmj.phoneholder;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Controlling a holder over Bluetooth: its state from the holder, eject, discharge, lights. */
public class PhoneHolderMS2ActivityTest extends HolderTestBase {

    @Test
    public void showsTheHoldersStateAndEjectsAndDischargesOverBluetooth() throws Exception {
        DeviceStandIn holder = inRange("A4C138000101", "m4s2").setBattery(95);
        PhoneHolderListActivity list = openList("13800000002", 7);
        final PhoneHolderMS2Activity screen = connect(list, "X0000001");
        assertNotNull(await(() -> ((TextView) screen.findViewById(R.id.batteryTextView)).getText().toString().equals("95%")));
        assertEquals("7695mAh", ((TextView) screen.findViewById(R.id.mahTextView)).getText().toString());

        screen.findViewById(R.id.openRelativeLayout).performClick();
        // Eject must produce the heard entry "clip:true".
        assertNotNull(await(() -> heard("clip:true")));

        screen.findViewById(R.id.usbDischargeCheckBox).performClick();
        assertNotNull(await(() -> "true".equals(holder.state("charg2"))));
        assertNotNull(await(() -> screen.findViewById(R.id.usbLinearLayout).getVisibility() == View.VISIBLE));
        assertTrue(((CheckBox) screen.findViewById(R.id.usbDischargeCheckBox)).isChecked());
        assertEquals("the list shows the battery the holder reported", "95",
                ((TextView) row(list, "X0000001").findViewById(R.id.batteryTextView)).getText().toString());
    }

    @Test
    public void anOfflineHolderTakesNoCommandAndOneOutOfRangeFailsToConnect() throws Exception {
        PhoneHolderListActivity list = openList("13800000002", 7);
        tapRow(list, "X0000002");
        PhoneHolderMS2Activity screen = openNext(list);
        screen.findViewById(R.id.openRelativeLayout).performClick();
        assertEquals("设备不在线", ShadowToast.getTextOfLatestToast());
        // The refusal must be a toast with nothing sent, so "clip:true" must not be heard.
        assertFalse(heard("clip:true"));

        screen.findViewById(R.id.connectionImageView).performClick();
        // 40 s pass with no device advertising. The failure toast must appear within that time,
        // and the connect icon must stay visible.
        idle(40000);
        assertEquals("连接小魔夹失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connectionImageView).getVisibility());
    }

    @Test
    public void theOwnersScreenStaysOpenWithoutAnOrderOnTheHolder() throws Exception {
        PhoneHolderListActivity list = openList("13800000002", 7);
        tapRow(list, "X0000001");
        PhoneHolderMS2Activity screen = openNext(list);
        awaitQuiet();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theLightOfAnMrsHolderGoesOnAndOff() throws Exception {
        DeviceStandIn holder = inRange("A4C138000101", "m4s2");
        openList("13800000002", 7);
        final PhoneHolderActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), PhoneHolderActivity.class)
                .putExtra("com.dortevex.EXTRA_JID", "A4:C1:38:00:01:01").putExtra("com.dortevex.EXTRA_SSID", "X0000001"));
        screen.findViewById(R.id.connectionImageView).performClick();
        advertise();
        assertNotNull(await(() -> screen.findViewById(R.id.connectionImageView).getVisibility() == View.GONE));
        final CheckBox light = screen.findViewById(R.id.lightCheckBox);
        light.performClick();
        assertNotNull(await(() -> "1".equals(holder.state("flight"))));
        light.performClick();
        assertNotNull(await(() -> "0".equals(holder.state("flight"))));
        assertFalse(light.isChecked());
    }
}
