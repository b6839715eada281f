package com.dortevex.xmj.phoneholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.util.BluetoothUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Finding a holder: the distance from its signal, ringing it, the radar that finds it when it is off line. */
public class PhoneHolderFindActivityTest extends HolderTestBase {

    @Test
    public void showsTheDistanceFromTheSignalAndRingsTheHolder() throws Exception {
        inRange("A4C138000101", "m4s2");
        PhoneHolderListActivity list = openList("13800000002", 7);
        PhoneHolderMS2Activity control = connect(list, "X0000001");
        idle(1500);
        control.findViewById(R.id.findRelativeLayout).performClick();
        final PhoneHolderFindActivity find = openNext(control);
        // The expected text comes from the app's own BluetoothUtil.getDistance for a signal of
        // -60. This checks that the screen uses that method, not the formula inside it.
        assertEquals(BluetoothUtil.getDistance(-60), ((TextView) find.findViewById(R.id.distanceTextView)).getText().toString());
        assertEquals(View.VISIBLE, find.findViewById(R.id.bellRelativeLayout).getVisibility());
        find.findViewById(R.id.bellImageView).performClick();
        assertNotNull(await(() -> heard("di:true")));
    }

    @Test
    public void theRadarFindsAnOfflineHolderAndConnectsIt() throws Exception {
        inRange("A4C138000101", "m4s2");
        PhoneHolderListActivity list = openList("13800000002", 7);
        tapRow(list, "X0000001");
        // The control screen is opened by a row tap without connect, so the holder starts offline
        // and the bell row is hidden.
        PhoneHolderMS2Activity control = openNext(list);
        control.findViewById(R.id.findRelativeLayout).performClick();
        final PhoneHolderFindActivity find = openNext(control);
        assertEquals(View.GONE, find.findViewById(R.id.bellRelativeLayout).getVisibility());
        find.findViewById(R.id.radarButton).performClick();
        assertEquals("停止搜索", ((Button) find.findViewById(R.id.radarButton)).getText().toString());
        advertise();
        assertNotNull(await(() -> find.findViewById(R.id.bellRelativeLayout).getVisibility() == View.VISIBLE));
        assertEquals("the distance shows again", View.VISIBLE, find.findViewById(R.id.distanceLinearLayout).getVisibility());
    }
}
