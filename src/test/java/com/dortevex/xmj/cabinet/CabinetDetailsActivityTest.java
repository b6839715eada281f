package com.dortevex.xmj.cabinet;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.field.PlacesTestBase;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A cabinet's console: the Bluetooth handshake, its slots, ejecting, voice, public/private, its slot log. */
public class CabinetDetailsActivityTest extends PlacesTestBase {

    /**
     * The MAC the console connects to for C0000001; outOfRange unregisters it.
     */
    private static final String CABINET_MAC = "A4:C1:38:00:00:01";

    @After
    public void outOfRange() {
        DeviceStandIn.unregister(CABINET_MAC);
    }

    /** C0000001's console, opened from the landlord's list of cabinets. */
    private CabinetDetailsActivity openCabinet() throws Exception {
        signIn("13800000003");
        CabinetListActivity cabinets = openTile("cabinet", CabinetListActivity.class);
        PullToRefreshListView list = cabinets.findViewById(R.id.listview);
        // The list loads after it opens, so the test waits for C0000001 to be the first serial
        // before clicking.
        assertNotNull(run(() -> CabinetListActivityTest.sns(list).startsWith("C0000001")));
        ListView rows = list.getRefreshableView();
        // The list's header rows come before the data, so the header count is the position of the
        // first cabinet.
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        CabinetDetailsActivity console = open(cabinets, CabinetDetailsActivity.class);
        // The console learns the cabinet's MAC and password from the server first.
        awaitQuiet();
        return console;
    }

    private static String battery(CabinetDetailsActivity console, int slotText) {
        // Reads the text of the given slot's battery view; it is empty for a slot with no holder.
        return ((TextView) console.findViewById(slotText)).getText().toString();
    }

    private static int background(View view) {
        // Returns the drawable resource the view's background was created from, so slot states can
        // be compared by resource id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theConsoleConnectsShowsItsSlotsAndEjectsAFaultyHolderIntoTheSlotLog() throws Exception {
        // fault(2, 3) marks slot 2's holder as faulty, which is why slot 2 later shows the fault
        // background and can be ejected.
        DeviceStandIn cabinet = DeviceStandIn.register(CABINET_MAC, -60).setModel("mgs02", "123456")
                .putHolder(1, "A4:C1:38:00:01:01", "123456", 95).putHolder(2, "A4:C1:38:00:01:02", "123456", 80).fault(2, 3);
        CabinetDetailsActivity console = openCabinet();
        // The connect button's top lies within the content view's height, so it is on screen
        // without scrolling.
        assertTrue("the connect button is on the screen", console.findViewById(R.id.connectionRelativeLayout).getTop() < console.findViewById(android.R.id.content).getHeight());
        console.findViewById(R.id.connectionRelativeLayout).performClick();
        // Slot 2's battery shows 80 once the cabinet has reported its slots after connecting.
        assertNotNull(run(() -> battery(console, R.id.xmj2BatTextView).equals("80")));
        // The report of the last slot (12) closes the handshake's dialog.
        assertNotNull(run(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("95", battery(console, R.id.xmj1BatTextView));
        assertEquals(R.drawable.ic_cabinet_device_normal, background(console.findViewById(R.id.xmj1BgRelativeLayout)));
        assertEquals(R.drawable.ic_cabinet_device_fault_has, background(console.findViewById(R.id.xmj2BgRelativeLayout)));
        // Slot 3 has no holder, so it gets the empty background and an empty battery text.
        assertEquals(R.drawable.ic_cabinet_device_empty, background(console.findViewById(R.id.xmj3BgRelativeLayout)));
        assertEquals("", battery(console, R.id.xmj3BatTextView));
        // The new-version marker shows after connecting.
        assertEquals(View.VISIBLE, console.findViewById(R.id.newImageView).getVisibility());

        console.findViewById(R.id.xmj1LinearLayout).performClick();
        // Slot 1 is neither faulty nor private, so ejecting it is refused with a toast and nothing
        // leaves the cabinet.
        assertEquals("不是故障或私有化设备，不能进行弹出操作", ShadowToast.getTextOfLatestToast());
        console.findViewById(R.id.xmj2LinearLayout).performClick();
        // The faulty holder in slot 2 is ejected, while slot 1 keeps its holder.
        assertNotNull(run(() -> cabinet.holderAt(2) == null));
        assertNotNull(cabinet.holderAt(1));

        console.findViewById(R.id.orderRelativeLayout).performClick();
        CabinetPositionActivity log = open(console, CabinetPositionActivity.class);
        PullToRefreshListView events = log.findViewById(R.id.listView);
        // The eject comes first, before the seed's four rents and ejects of this cabinet.
        assertNotNull(run(() -> rows(events) != null && rows(events).getCount() == 5));
        View event = rows(events).getView(0, null, events);
        // The newest row names holder X0000002 and slot 2, the eject just made.
        assertEquals("X0000002", ((TextView) event.findViewById(R.id.snTextView)).getText().toString());
        assertEquals("2", ((TextView) event.findViewById(R.id.numTextView)).getText().toString());
    }

    @Test
    public void voiceAndPublicOrPrivateAreSetOnTheCabinet() throws Exception {
        // A holder in slot 10, whose battery shows once the cabinet has reported its slots.
        DeviceStandIn.register(CABINET_MAC, -60).setModel("mgs02", "123456").putHolder(10, "A4:C1:38:00:01:01", "123456", 95);
        CabinetDetailsActivity console = openCabinet();
        CheckBox voice = console.findViewById(R.id.voiceCheckBox);
        voice.performClick();
        // Before any connection, the voice switch is refused with a toast.
        assertEquals("请先连接小魔柜蓝牙", ShadowToast.getTextOfLatestToast());
        console.findViewById(R.id.connectionRelativeLayout).performClick();
        assertNotNull(run(() -> battery(console, R.id.xmj10BatTextView).length() > 0));
        boolean before = voice.isChecked();
        voice.performClick();
        // The switch's starting state is not fixed, so the test only waits for it to flip.
        assertNotNull(run(() -> voice.isChecked() != before));

        CheckBox open = console.findViewById(R.id.releaseCheckBox);
        // The public switch starts unchecked for C0000001.
        assertNotNull(run(() -> !open.isChecked()));
        open.performClick();
        // After the click, the server's record for the cabinet shows ownership "public", and the
        // switch ends up checked.
        assertNotNull(run(() -> "public".equals(form("getXMJInfo", "sn", "C0000001").getJSONObject("record").optString("ownership"))));
        assertNotNull(run(open::isChecked));
    }

    @Test
    public void aNewerFirmwareIsDownloadedFromTheServerAndWrittenToTheCabinet() throws Exception {
        // The phone's Download folder, where the image goes.
        assertTrue(new File(CabinetDetailsActivity.BLUETOOTH_BIN).mkdirs());
        DeviceStandIn cabinet = DeviceStandIn.register(CABINET_MAC, -60).setModel("mgs02", "123456").putHolder(10, "A4:C1:38:00:01:01", "123456", 95);
        CabinetDetailsActivity console = openCabinet();
        console.findViewById(R.id.connectionRelativeLayout).performClick();
        assertNotNull(run(() -> battery(console, R.id.xmj10BatTextView).length() > 0));
        // The new-version marker shows, so the update row has a newer image to offer.
        assertEquals(View.VISIBLE, console.findViewById(R.id.newImageView).getVisibility());
        console.findViewById(R.id.newVersionLinearLayout).performClick();
        // Progress dialogs also count as alert dialogs, so the callable skips them and waits for
        // the download prompt.
        AlertDialog download = run(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof MyProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
        download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The update prompt is the next non-progress alert dialog that is not the download prompt.
        AlertDialog update = run(() -> ShadowAlertDialog.getLatestAlertDialog() != download
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof MyProgressDialog) ? ShadowAlertDialog.getLatestAlertDialog() : null);
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(run(() -> cabinet.version().equals("1.1")));
        assertNotNull(run(() -> ((TextView) console.findViewById(R.id.versionTextView)).getText().toString().equals("1.1")));
    }

    @Test
    public void aCabinetOutOfReachOrRefusingThePasswordSaysSo() throws Exception {
        // The cabinet is in reach but uses password 654321, so the handshake reaches the password
        // check and fails there.
        DeviceStandIn.register(CABINET_MAC, -60).setModel("mgs02", "654321");
        CabinetDetailsActivity console = openCabinet();
        // Before any connection the console shows the cabinet as offline.
        assertEquals("离线", ((TextView) console.findViewById(R.id.statusTextView)).getText().toString());
        console.findViewById(R.id.connectionRelativeLayout).performClick();
        assertNotNull(run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView) != null
                && "连接失败，密码".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString())));
        ShadowDialog.getLatestDialog().dismiss();

        DeviceStandIn.unregister(CABINET_MAC);
        console.findViewById(R.id.connectionRelativeLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // This failure's text is read from R.id.message, not msgTextView as in the password case.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(message.getText().toString().startsWith("连接失败"));
        // The failed attempt leaves the static mAddMac null, and the console stays open.
        assertNull(CabinetDetailsActivity.mAddMac);
        assertFalse(console.isFinishing());
    }
}
