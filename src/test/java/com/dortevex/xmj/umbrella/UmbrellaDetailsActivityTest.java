/*
 * Covers a place's umbrella stand screens. Most tests register a Bluetooth stand at one MAC with
 * chosen umbrellas per slot, then open stand H0000001 from place 1's device list through openStand
 * and connect. Slot states are read from the colour of each slot's number label: red for faulty,
 * GREEN for healthy and light grey for empty. Ejecting is checked both on the stand and on the
 * server, through the slot list and device info read with form. Two tests use the add screen
 * instead: one adds a stand from the More tile by its code, the other saves an edited stand
 * unchanged. The MAC is unregistered after each test.
 */
package com.dortevex.xmj.umbrella;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.field.FieldDetailsActivity;
import com.dortevex.xmj.field.FieldDeviceAddActivity;
import com.dortevex.xmj.field.PlacesTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Umbrella stands: adding one from the More tile, and a place's stand operated over Bluetooth. */
public class UmbrellaDetailsActivityTest extends PlacesTestBase {

    private static final String STAND_MAC = "A4:C1:38:00:04:01";
    /**
     * Opaque ARGB value compared as an int with getCurrentTextColor, so the alpha byte must stay
     * ff.
     */
    private static final int GREEN = 0xff26c957;

    @After
    public void outOfRange() {
        DeviceStandIn.unregister(STAND_MAC);
    }

    /** The stand H0000001 in the Civic Center, opened from its place's device list. */
    private UmbrellaDetailsActivity openStand() throws Exception {
        signIn("13800000003");
        // Place 1's record is fetched with call and handed to the details screen as a JSON string
        // in the extra.
        JSONObject place = call("getFieldDetails", new JSONObject().put("placeid", "1")).getJSONObject("record");
        FieldDetailsActivity details = Robolectric.buildActivity(FieldDetailsActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_ORDER_INFO", place.toString())).setup().get();
        ListView list = details.findViewById(R.id.listView);
        // The place lists three devices, and position 2 must be the stand, since clicking it has
        // to open UmbrellaDetailsActivity.
        assertNotNull(run(() -> list.getAdapter().getCount() == 3));
        shadowOf(list).performItemClick(2);
        UmbrellaDetailsActivity stand = open(details, UmbrellaDetailsActivity.class);
        // Waiting for the place label means the stand's details have loaded before any test clicks
        // a slot.
        assertNotNull(run(() -> ((TextView) stand.findViewById(R.id.filedTextView)).getText().toString().equals("Civic Center Mall（Gate 2)")));
        return stand;
    }

    private static int colour(UmbrellaDetailsActivity stand, int slotText) {
        // The label colour is the only slot state these tests read from the screen.
        return ((TextView) stand.findViewById(slotText)).getCurrentTextColor();
    }

    private JSONObject slot(String sn, int slot) throws Exception {
        // Slots are numbered from 1 while the sharedsockets array is 0-based, so slot 2 reads
        // element 1.
        return form("getCabinetAndUmbrellaHasDeviceList", "panelequipmentsn", sn).getJSONArray("sharedsockets").getJSONObject(slot - 1);
    }

    @Test
    public void theStandConnectsShowsItsSlotsAndEjectsOnlyAFaultyUmbrella() throws Exception {
        // Slot 1's umbrella is stuck (error 3) as only the stand itself knows; slot 2's is known to be faulty.
        DeviceStandIn device = DeviceStandIn.register(STAND_MAC, -60).setModel("umhd", "123456")
                .putUmbrella(1, "A4:C1:38:00:02:03", 3).putUmbrella(2, "A4:C1:38:00:02:04", 2);
        // The putUmbrella arguments are slot number, umbrella MAC and error code.
        UmbrellaDetailsActivity stand = openStand();
        // Before connecting, only the server's view shows: slot 2 red and slot 3 grey, with slot
        // 1's stuck umbrella not yet known.
        assertNotNull(run(() -> colour(stand, R.id.umbrella2NoTextView) == Color.RED));
        assertEquals(0xffd3d3d3, colour(stand, R.id.umbrella3NoTextView));

        stand.findViewById(R.id.connectionRelativeLayout).performClick();
        TextView connection = stand.findViewById(R.id.connectionTextView);
        assertNotNull(run(() -> connection.getText().toString().equals("已连接")));
        // Once connected, the stand's own report of error 3 must turn slot 1 red as well.
        assertNotNull(run(() -> colour(stand, R.id.umbrella1NoTextView) == Color.RED));
        assertEquals(0xffd3d3d3, colour(stand, R.id.umbrella3NoTextView));
        assertEquals("1.0", ((TextView) stand.findViewById(R.id.versionTextView)).getText().toString());

        // Clicking faulty slot 2 must empty that slot on the stand and clear its umbrella serial
        // on the server, while slot 1 keeps U0000003.
        stand.findViewById(R.id.umbrella2RelativeLayout).performClick();
        assertNotNull(run(() -> device.holderAt(2) == null));
        // JSONObject.NULL means the key is present with a JSON null, not absent; get would throw
        // on a missing key.
        assertEquals(JSONObject.NULL, slot("H0000001", 2).get("articleequipmentsn"));
        assertEquals("U0000003", slot("H0000001", 1).getString("articleequipmentsn"));
    }

    @Test
    public void aFaultyUmbrellaTheServerRefusesToEjectStaysInTheStand() throws Exception {
        // Slot 3 is empty to the server; the stand holds a faulty umbrella there.
        DeviceStandIn device = DeviceStandIn.register(STAND_MAC, -60).setModel("umhd", "123456")
                .putUmbrella(3, "A4:C1:38:00:02:05", 2);
        // The server lists slot 3 as empty, while the stand reports a faulty umbrella there.
        UmbrellaDetailsActivity stand = openStand();
        stand.findViewById(R.id.connectionRelativeLayout).performClick();
        assertNotNull(run(() -> ((TextView) stand.findViewById(R.id.connectionTextView)).getText().toString().equals("已连接")
                && colour(stand, R.id.umbrella3NoTextView) == Color.RED));
        stand.findViewById(R.id.umbrella3RelativeLayout).performClick();
        // Each part of the condition guards the next, so the poll does not throw while the dialog
        // or its message view is not there yet.
        assertNotNull(run(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView) != null
                && "Nothing in this slot".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString())));
        // The server's refusal must stop the eject, so the stand still holds the umbrella in slot
        // 3.
        assertEquals("A4:C1:38:00:02:05", device.holderAt(3));
    }

    @Test
    public void aHealthyUmbrellaStaysAndTheStandIsEditedInItsPlace() throws Exception {
        // Error code 0 marks a healthy umbrella, which must show GREEN once connected.
        DeviceStandIn device = DeviceStandIn.register(STAND_MAC, -60).setModel("umhd", "123456")
                .putUmbrella(1, "A4:C1:38:00:02:03", 0);
        UmbrellaDetailsActivity stand = openStand();
        stand.findViewById(R.id.connectionRelativeLayout).performClick();
        assertNotNull(run(() -> ((TextView) stand.findViewById(R.id.connectionTextView)).getText().toString().equals("已连接")
                && colour(stand, R.id.umbrella1NoTextView) == GREEN));
        // A healthy slot is not ejected; only the toast shows and the stand keeps the umbrella.
        stand.findViewById(R.id.umbrella1RelativeLayout).performClick();
        assertEquals("不是故障设备，不能进行弹出操作", ShadowToast.getTextOfLatestToast());
        assertNotNull(device.holderAt(1));

        stand.findViewById(R.id.editLinearLayout).performClick();
        FieldDeviceAddActivity edit = open(stand, FieldDeviceAddActivity.class);
        // The edit screen must be prefilled with the address part of the place label, Gate 2.
        assertEquals("Gate 2", ((EditText) edit.findViewById(R.id.addressEditText)).getText().toString());
    }

    @Test
    public void theHandshakeFailsOnAWrongPasswordOrWhenTheStandIsOutOfReach() throws Exception {
        // Registered with 654321 instead of the 123456 the other tests use, so the handshake must
        // end in the password failure dialog.
        DeviceStandIn.register(STAND_MAC, -60).setModel("umhd", "654321");
        UmbrellaDetailsActivity stand = openStand();
        stand.findViewById(R.id.connectionRelativeLayout).performClick();
        assertNotNull(run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView) != null
                && "连接失败，密码".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString())));
        ShadowDialog.getLatestDialog().dismiss();

        // With the stand unregistered, the second attempt cannot find it.
        DeviceStandIn.unregister(STAND_MAC);
        stand.findViewById(R.id.connectionRelativeLayout).performClick();
        // Five seconds to connect, then thirty of searching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        // The existing comment's 5 s and 30 s add to 35 s; idling 36 s runs past both before the
        // dialog is read. This dialog shows its text in the message view, not msgTextView.
        assertEquals("连接失败，请确认设备是否在附近",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // The static mAddMac must be cleared after the failed search.
        assertNull(UmbrellaDetailsActivity.mAddMac);
    }

    @Test
    public void anUmbrellaStandIsAddedFromTheMoreTileByItsCode() throws Exception {
        signIn("13800000003");
        UmbrellaAddActivity add = openTile("umbrella", UmbrellaAddActivity.class);
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.locationAddressTextView)).getText().length() > 0));
        add.findViewById(R.id.scanRelativeLayout).performClick();
        // A code for another device kind must be refused with the toast saying it is not a stand.
        scan(add, "C0000004");
        assertNotNull(run(() -> "不是伞架设备，请重新扫码".equals(ShadowToast.getTextOfLatestToast())));

        add.findViewById(R.id.scanRelativeLayout).performClick();
        // A full link is accepted as well, and the serial shown must be its last path part,
        // H0000002.
        scan(add, "https://app.example/device/H0000002");
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.snTextView)).getText().toString().equals("H0000002")));
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Lobby stand");
        ((EditText) add.findViewById(R.id.addressDetails)).setText("Lobby");
        add.findViewById(R.id.addButton).performClick();
        assertNotNull(run(add::isFinishing));
        // Saving must assign the stand to the signed-in account, expected here as owner 1003,
        // under the typed name.
        assertEquals("1003", info("H0000002").getString("ownerid"));
        assertEquals("Lobby stand", info("H0000002").getString("nickname"));
    }

    @Test
    public void anEditedStandSavedUnchangedKeepsItsAddress() throws Exception {
        signIn("13800000003");
        // The server's record gets a name, coordinates and a full address before it is passed to
        // the edit screen as a JSON string.
        JSONObject stand = info("H0000001").put("nickname", "Gate stand").put("longitude", "114.0579")
                .put("latitude", "22.5431").put("address", "深圳市福田区华富街道Gate 2");
        UmbrellaAddActivity edit = Robolectric.buildActivity(UmbrellaAddActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_ORDER_INFO", stand.toString())).setup().get();
        assertNotNull(run(() -> ((TextView) edit.findViewById(R.id.locationAddressTextView)).getText().length() > 0));
        // Saved without touching any field, once the screen's location label has been filled in.
        edit.findViewById(R.id.addButton).performClick();
        assertNotNull(run(edit::isFinishing));
        // The stored address must still equal the one passed in, whatever the screen's location
        // lookup showed.
        assertEquals("深圳市福田区华富街道Gate 2", info("H0000001").getString("address"));
    }

    private JSONObject info(String sn) throws Exception {
        // Reads a device's record by serial with the getXMJInfo form call.
        return form("getXMJInfo", "sn", sn).getJSONObject("record");
    }
}
