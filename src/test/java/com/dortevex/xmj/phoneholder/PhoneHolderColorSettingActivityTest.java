package com.dortevex.xmj.phoneholder;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.widget.ActionSheet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The holder's light: on and off, its colours, flashing and brightness, sent over Bluetooth. */
public class PhoneHolderColorSettingActivityTest extends HolderTestBase {

    @Test
    public void sendsTheLightsColoursFlashingAndBrightnessToTheHolder() throws Exception {
        DeviceStandIn holder = inRange("A4C138000101", "m4s2");
        PhoneHolderColorSettingActivity colour = openColour();
        colour.findViewById(R.id.openOrCloseLightLinearLayout).performClick();
        assertNotNull(await(() -> "1".equals(holder.state("flight"))));
        colour.findViewById(R.id.redLinearLayout).performClick();
        assertNotNull(await(() -> "2".equals(holder.state("flight"))));

        colour.findViewById(R.id.twinkleLinearLayout).performClick();
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        withText(sheet.getWindow().getDecorView(), "3HZ").performClick();
        assertNotNull(await(() -> "6".equals(holder.state("flight"))));

        SeekBar brightness = colour.findViewById(R.id.seekBar);
        brightness.setProgress(40);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertNotNull(await(() -> "40".equals(holder.state("bright"))));

        colour.findViewById(R.id.openOrCloseLightLinearLayout).performClick();
        assertNotNull(await(() -> "0".equals(holder.state("flight"))));
    }

    @Test
    public void anEmptyBatteryTakesNoLight() throws Exception {
        DeviceStandIn holder = inRange("A4C138000101", "m4s2").setBattery(0);
        PhoneHolderColorSettingActivity colour = openColour();
        colour.findViewById(R.id.redLinearLayout).performClick();
        assertEquals("小魔夹电量过低", ShadowToast.getTextOfLatestToast());
        assertEquals(null, holder.state("flight"));
    }

    /** The holder's control screen (an MRS one), connected, and its light screen. */
    private PhoneHolderColorSettingActivity openColour() throws Exception {
        openList("13800000002", 7);
        final PhoneHolderActivity control = open(new Intent(RuntimeEnvironment.getApplication(), PhoneHolderActivity.class)
                .putExtra("com.dortevex.EXTRA_JID", "A4:C1:38:00:01:01").putExtra("com.dortevex.EXTRA_SSID", "X0000001"));
        control.findViewById(R.id.connectionImageView).performClick();
        advertise();
        assertNotNull(await(() -> control.findViewById(R.id.connectionImageView).getVisibility() == View.GONE));
        awaitQuiet();
        control.findViewById(R.id.musicRelativeLayout).performClick();
        return openNext(control);
    }
}
