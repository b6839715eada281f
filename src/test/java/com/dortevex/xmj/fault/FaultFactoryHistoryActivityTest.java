/*
 * Drives the factory side of a fault through the app's screens under Robolectric, signing in by
 * phone number and building each next screen from the intent the previous one started. One test
 * revokes the declared report on X0000002 from the factory's fault list. The other follows
 * X0000003 from the factory's receipt, through a Bluetooth bench test against a device registered
 * at HOLDER_MAC, to its shipment back with a courier. It then signs in as the field repairman, who
 * redeploys the holder. Server state carries across sign-ins within a test, so the second account
 * sees what the first left.
 */
package com.dortevex.xmj.fault;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.order.OrderTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FaultFactoryHistoryActivityTest extends OrderTestBase {

    /**
     * Registered in the bench test and unregistered after each test, so both places must use this
     * same address.
     */
    private static final String HOLDER_MAC = "A4:C1:38:00:01:03";

    /** The holder goes out of range: it would outlive the test. */
    @After
    public void unregisterHolder() {
        // Runs after both tests, also after the revoke test, which registers nothing at this
        // address.
        DeviceStandIn.unregister(HOLDER_MAC);
    }

    /** The details of the fault on X0000003, on its way to the factory, from the factory fault tile. */
    private FaultFactoryDetailsActivity open() throws Exception {
        // The main screen the sign-in opens binds the Bluetooth service.
        Robolectric.buildActivity(com.dortevex.xmj.activity.InvestorNewMainActivity.class, signIn("13800000009")).setup();
        // The list loads from the factory's fault tile; the next line checks the precondition that
        // X0000003 is still "返厂中" (returning to the factory) before its details are opened.
        FaultFactoryHistoryActivity list = openTile("factoryfault", FaultFactoryHistoryActivity.class);
        assertEquals("返厂中", text(row(list, rowOf(list, "X0000003")), R.id.stateTextView));
        // tapRow supplies the intent the list starts for that row, so the details screen gets the
        // same extras a real tap would pass.
        return Robolectric.buildActivity(FaultFactoryDetailsActivity.class, tapRow(list, rowOf(list, "X0000003"))).setup().get();
    }

    @Test
    public void aDeclaredFaultIsRevokedFromItsRow() throws Exception {
        // Same sign-in as open(), but the test stops at the list and works on X0000002, the
        // declared report, not X0000003.
        Robolectric.buildActivity(com.dortevex.xmj.activity.InvestorNewMainActivity.class, signIn("13800000009")).setup();
        FaultFactoryHistoryActivity list = openTile("factoryfault", FaultFactoryHistoryActivity.class);
        View declared = row(list, rowOf(list, "X0000002"));
        assertEquals("撤销", text(declared, R.id.buttonTextView));
        declared.findViewById(R.id.buttonRelativeLayout).performClick();
        // The revoke confirmation is a platform-style dialog, read and answered through
        // android.R.id.message and button1, its positive button.
        assertEquals("确定撤销这条故障申报吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The state changes only after the server answers, so the row is looked up again on every
        // check rather than held from before the tap.
        assertNotNull(await(() -> "已取消".equals(text(row(list, rowOf(list, "X0000002")), R.id.stateTextView))));
    }

    @Test
    public void theFactoryTakesInAHolderTestsItOverBluetoothAndSendsItBackToBeRedeployed() throws Exception {
        FaultFactoryDetailsActivity details = open();
        // okButton shows only while the holder awaits the factory's receipt.
        assertEquals(View.VISIBLE, details.findViewById(R.id.okButton).getVisibility());
        details.findViewById(R.id.okButton).performClick();
        // The bottom bar with the test and return actions appears once the server has confirmed
        // the receipt.
        assertNotNull(await(() -> details.findViewById(R.id.bottomLinearLayout).getVisibility() == View.VISIBLE));
        assertEquals("确认成功", ShadowToast.getTextOfLatestToast());

        // The bench test: the holder answers over Bluetooth, its outputs and locks follow the boxes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Signal -60 and battery 90 are what the bench later shows as "-60db" and "90%".
        DeviceStandIn.register(HOLDER_MAC, -60).setModel("m4s2", "123456").setBattery(90);
        details.findViewById(R.id.testXMJRelativeLayout).performClick();
        FaultFactoryTestXmjActivity bench = Robolectric.buildActivity(FaultFactoryTestXmjActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        awaitQuiet();
        // isShown also needs every ancestor visible, so this checks that the bench starts with the
        // holder disconnected.
        assertTrue("the offline holder's connect button shows", bench.findViewById(R.id.connectionImageView).isShown());
        bench.findViewById(R.id.connectionImageView).performClick();
        assertNotNull(run(() -> bench.findViewById(R.id.connectionImageView).getVisibility() != View.VISIBLE));
        // Its version answers the time, and the state that it asks for then shows.
        assertNotNull(run(() -> "90%".equals(text(bench, R.id.batteryTextView)) && "-60db".equals(text(bench, R.id.bluetoothSignalTextView))));
        CheckBox usb = bench.findViewById(R.id.usbDischargeCheckBox);
        usb.performClick();
        assertNotNull(run(usb::isChecked));
        CheckBox order = bench.findViewById(R.id.orderCheckBox);
        CheckBox lock = bench.findViewById(R.id.xmjLockCheckBox);
        // The lock's starting state is read first: the test asserts only that a tap flips it,
        // whichever way it started.
        boolean locked = lock.isChecked();
        lock.performClick();
        assertNotNull(run(() -> lock.isChecked() != locked));
        bench.findViewById(R.id.outButton).performClick();
        // The exit button finishes the bench at once, so no wait is needed before returning to the
        // details.
        assertTrue(bench.isFinishing());

        details.findViewById(R.id.upButton).performClick();
        FaultFactoryReturnActivity back = Robolectric.buildActivity(FaultFactoryReturnActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // hasFinishLinearLayout picks the finished option before the courier's name and number are
        // filled in; submit finishes the screen only after the server accepts.
        back.findViewById(R.id.hasFinishLinearLayout).performClick();
        ((EditText) back.findViewById(R.id.expressNameEditText)).setText("中通");
        ((EditText) back.findViewById(R.id.expressIdEditText)).setText("ZT998877");
        back.findViewById(R.id.submitButton).performClick();
        assertNotNull(await(back::isFinishing));

        // Back in the field, the field repairman redeploys it.
        signIn("13800000008");
        // The field repairman's list now shows X0000003 as "返回现场中" (returning to the site), the
        // state the factory's shipment left it in.
        FaultHandlerHistoryActivity field = openTile("fault", FaultHandlerHistoryActivity.class);
        assertEquals("返回现场中", text(row(field, rowOf(field, "X0000003")), R.id.stateTextView));
        FaultHandlerDetailsActivity returned = Robolectric.buildActivity(FaultHandlerDetailsActivity.class, tapRow(field, rowOf(field, "X0000003"))).setup().get();
        // Redeploying finishes the details and shows "投放成功", closing the fault.
        returned.findViewById(R.id.okButton).performClick();
        assertNotNull(await(returned::isFinishing));
        assertEquals("投放成功", ShadowToast.getTextOfLatestToast());
    }
}
