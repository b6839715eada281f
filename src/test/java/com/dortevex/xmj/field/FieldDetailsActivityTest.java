/*
 * Drives the landlord's place-details screen against the local server: binding, editing and
 * removing a device, refusing a foreign or unknown code, opening device consoles by kind, renting
 * from the user-side place screen, and a cabinet row's counts. Each test signs a seeded account in
 * through PlacesTestBase and opens each next screen from the intent the previous one started.
 * Lists that fill from server answers are polled with run. Outcomes are then checked against the
 * server's stored records, read directly through call, so indexes and counts depend on the seeded
 * devices of places 1 and 2.
 */
package com.dortevex.xmj.field;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.activity.PaySelectorActivity;
import com.dortevex.xmj.cabinet.CabinetDetailsActivity;
import com.dortevex.xmj.umbrella.UmbrellaDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits from PlacesTestBase the sign-in with Bluetooth on and a fixed location and geocoder
 * result, the open, scan and run helpers, and the direct call to the server.
 */
public class FieldDetailsActivityTest extends PlacesTestBase {

    /** The place's details, as its row in the list of places opens them. */
    private ActivityController<FieldDetailsActivity> details(String placeid) throws Exception {
        // The screen is fed the server's own record for the place as a string extra; a reply
        // without "record" makes getJSONObject throw, failing the test before any screen exists.
        JSONObject place = call("getFieldDetails", new JSONObject().put("placeid", placeid)).getJSONObject("record");
        // setup() takes the activity through create, start and resume, so the screen has issued
        // its device request before the test touches it.
        return Robolectric.buildActivity(FieldDetailsActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_ORDER_INFO", place.toString())).setup();
    }

    /** The SNs of the place's devices the list shows, joined by '|'. */
    private static String devices(ListView list) {
        StringBuilder sns = new StringBuilder();
        // The null check lets run poll before the screen has set its adapter: the loop then yields
        // "" instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // The separator goes only between entries, so three devices give
            // "C0000002|P0000001|C0000004" and an empty list gives "".
            sns.append(sns.length() > 0 ? "|" : "")
                    .append(((JSONObject) list.getAdapter().getItem(i)).optJSONObject("sharedpanel").optString("panelequipmentsn"));
        }
        return sns.toString();
    }

    /**
     * Reads the first page of up to 10 of the place's devices straight from the server; the tests
     * below address the newest bound device by index 2, after the two seeded ones.
     */
    private JSONArray placeDevices(String placeid) throws Exception {
        return call("getFieldDeviceList", new JSONObject().put("current", "1").put("size", "10")
                .put("entity", new JSONObject().put("placeid", placeid))).getJSONArray("records");
    }

    @Test
    public void aDeviceIsBoundByItsCodeMovedWithinThePlaceAndRemoved() throws Exception {
        // This account's places include 1 and 2; place 2 starts with the two devices awaited
        // below.
        signIn("13800000003");
        ActivityController<FieldDetailsActivity> controller = details("2");
        FieldDetailsActivity details = controller.get();
        ListView list = details.findViewById(R.id.listView);
        // The rows arrive after the server answers, so the test waits until they show place 2's
        // seeded SNs.
        assertNotNull(run(() -> devices(list).equals("C0000002|P0000001")));

        details.findViewById(R.id.addRelativeLayout).performClick();
        // open checks that the intent the add button started names FieldDeviceAddActivity and
        // builds that screen from it.
        FieldDeviceAddActivity add = open(details, FieldDeviceAddActivity.class);
        add.findViewById(R.id.scanRelativeLayout).performClick();
        // The scanned code is a URL; the screen reduces it to the upper-case SN "C0000004", and
        // the device type shows only after the lookup answers, hence run.
        scan(add, "https://app.example/device/c0000004");
        TextView type = add.findViewById(R.id.typeTextView);
        assertNotNull(run(() -> type.getText().toString().equals("小魔柜")));
        assertEquals("C0000004", ((EditText) add.findViewById(R.id.snEditText)).getText().toString());
        // Adding without a location is refused synchronously with a toast, so it is asserted
        // without waiting.
        add.findViewById(R.id.addButton).performClick();
        assertEquals("请先输入摆放位置", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.addressEditText)).setText("Entrance");
        add.findViewById(R.id.addButton).performClick();
        // A successful bind finishes the screen once the server has answered.
        assertNotNull(run(add::isFinishing));
        // The new device is the third record of place 2; the server stored the typed location and
        // an idle socket count of 10 for it.
        JSONObject bound = placeDevices("2").getJSONObject(2);
        assertEquals("Entrance", bound.getJSONObject("sharedpanel").getString("location"));
        assertEquals(10, bound.getInt("idlesocketnum"));

        // The cabinet's console edits its location.
        controller.pause().resume();
        // After the pause and resume the list shows the new cabinet as its third row.
        assertNotNull(run(() -> devices(list).equals("C0000002|P0000001|C0000004")));
        // Tapping a cabinet row opens CabinetDetailsActivity; the device JSON it carries is reused
        // below to open the edit screen.
        shadowOf(list).performItemClick(2);
        Intent console = nextScreen(details);
        assertEquals(CabinetDetailsActivity.class.getName(), console.getComponent().getClassName());
        // With these extras (the console's device JSON, place id "2", EXTRA_VALUE false,
        // EXTRA_SCAN true) the SN field is prefilled, as the next assertion checks.
        FieldDeviceAddActivity edit = Robolectric.buildActivity(FieldDeviceAddActivity.class, new Intent()
                .putExtra("com.dortevex.EXTRA_ORDER_INFO", console.getStringExtra("com.dortevex.EXTRA_ORDER_INFO"))
                .putExtra("com.dortevex.EXTRA_ID", "2").putExtra("com.dortevex.EXTRA_VALUE", false)
                .putExtra("com.dortevex.EXTRA_SCAN", true)).setup().get();
        assertEquals("C0000004", ((EditText) edit.findViewById(R.id.snEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.addressEditText)).setText("Back door");
        edit.findViewById(R.id.addButton).performClick();
        assertNotNull(run(edit::isFinishing));
        // The edit changed the record at index 2 instead of adding a fourth one.
        assertEquals("Back door", placeDevices("2").getJSONObject(2).getJSONObject("sharedpanel").getString("location"));

        // getView binds a fresh row for position 2 so its delete control can be clicked without
        // laying the list out; the deletion goes ahead only after the dialog's confirm is clicked.
        list.getAdapter().getView(2, null, list).findViewById(R.id.delRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        // Removal shrinks both the list and the server's records back to the two seeded devices.
        assertNotNull(run(() -> devices(list).equals("C0000002|P0000001")));
        assertEquals(2, placeDevices("2").length());
    }

    @Test
    public void aDeviceOfAnotherPlaceOrUnknownIsNotBound() throws Exception {
        signIn("13800000003");
        FieldDetailsActivity details = details("2").get();
        details.findViewById(R.id.addRelativeLayout).performClick();
        FieldDeviceAddActivity add = open(details, FieldDeviceAddActivity.class);
        add.findViewById(R.id.scanRelativeLayout).performClick();
        // An unknown code fails the lookup; the toast follows the server's answer, hence run.
        scan(add, "NOSUCH");
        assertNotNull(run(() -> "No such device".equals(ShadowToast.getTextOfLatestToast())));

        add.findViewById(R.id.scanRelativeLayout).performClick();
        // "C0000001" exists, since it is listed under place 1 in the next test, so the lookup
        // succeeds and the type shows; the refusal comes only when binding.
        scan(add, "C0000001");
        assertNotNull(run(() -> ((TextView) add.findViewById(R.id.typeTextView)).getText().toString().equals("小魔柜")));
        ((EditText) add.findViewById(R.id.addressEditText)).setText("Entrance");
        add.findViewById(R.id.addButton).performClick();
        assertNotNull(run(() -> "The device is already bound to another place".equals(ShadowToast.getTextOfLatestToast())));
        // A refused bind leaves the screen open and the server's place 2 untouched at two devices.
        assertFalse(add.isFinishing());
        assertEquals(2, placeDevices("2").length());
    }

    @Test
    public void aPlacesDevicesOpenTheirConsolesByKind() throws Exception {
        signIn("13800000003");
        FieldDetailsActivity details = details("1").get();
        ListView list = details.findViewById(R.id.listView);
        // Place 1 holds two cabinets and one H-prefixed device.
        assertNotNull(run(() -> devices(list).equals("C0000001|C0000003|H0000001")));
        // The H row opens UmbrellaDetailsActivity and a cabinet row opens CabinetDetailsActivity,
        // which receives "mgs02" as EXTRA_TYPE.
        shadowOf(list).performItemClick(2);
        assertEquals(UmbrellaDetailsActivity.class.getName(), nextScreen(details).getComponent().getClassName());
        shadowOf(list).performItemClick(0);
        Intent cabinet = nextScreen(details);
        assertEquals(CabinetDetailsActivity.class.getName(), cabinet.getComponent().getClassName());
        assertEquals("mgs02", cabinet.getStringExtra("com.dortevex.EXTRA_TYPE"));
    }

    @Test
    public void aUserOpensAPlaceFromTheNearbyListSeesItsDevicesAndScansOneToRentIt() throws Exception {
        signIn("13800000001");
        NormalNewMainActivity main = Robolectric.buildActivity(NormalNewMainActivity.class).setup().get();
        ListView nearby = main.findViewById(R.id.listView);
        // With the phone's fixed location from signIn, exactly one nearby place is listed.
        assertNotNull(run(() -> nearby.getAdapter().getCount() == 1));
        shadowOf(nearby).performItemClick(0);
        // A tap on the nearby row opens the user-side FieldNormalDetailsActivity, not the
        // landlord's details screen.
        FieldNormalDetailsActivity place = open(main, FieldNormalDetailsActivity.class);
        assertEquals("Civic Center Mall", ((TextView) place.findViewById(R.id.nameTextView)).getText().toString());
        ListView cabinets = place.findViewById(R.id.cabinetListView);
        ListView umbrellas = place.findViewById(R.id.umbrellaListView);
        // Cabinets and umbrellas fill separate lists; the "(2台)" label matches the two cabinet
        // rows.
        assertNotNull(run(() -> cabinets.getAdapter().getCount() == 2 && umbrellas.getAdapter().getCount() == 1
                && "(2台)".equals(((TextView) place.findViewById(R.id.cabinetNumTextView)).getText().toString())));

        place.findViewById(R.id.scanRelativeLayout).performClick();
        // Scanning a cabinet here finishes the place screen at once; the next started screen is
        // PaySelectorActivity, and its order info contains the scanned SN.
        scan(place, "C0000001");
        assertTrue(place.isFinishing());
        Intent rent = nextScreen(main);
        assertEquals(PaySelectorActivity.class.getName(), rent.getComponent().getClassName());
        assertTrue(rent.getStringExtra("com.dortevex.EXTRA_ORDER_INFO").contains("C0000001"));
    }

    @Test
    public void aCabinetRowShowsItsIdleSlotsAsEmptyAndNoneAsFaulty() throws Exception {
        signIn("13800000003");
        FieldDetailsActivity details = details("2").get();
        ListView list = details.findViewById(R.id.listView);
        assertNotNull(run(() -> devices(list).startsWith("C0000002")));
        // getView binds row 0 on demand, so the counts are read without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        // The expected idle count comes from the server's record rather than a literal, so the
        // check holds whatever the seed stores.
        int idle = placeDevices("2").getJSONObject(0).getInt("idlesocketnum");
        assertEquals(String.valueOf(idle), ((TextView) row.findViewById(R.id.emptyNumTextView)).getText().toString());
        // The fault count shows "0" for this seeded cabinet.
        assertEquals("0", ((TextView) row.findViewById(R.id.faultNumTextView)).getText().toString());
    }
}
