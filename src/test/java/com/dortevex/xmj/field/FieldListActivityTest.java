/*
 * Exercises the landlord's place list opened from the More grid's "field" tile: distance ordering,
 * online and offline filters, and name search. It also covers adding a place at the phone's fixed
 * location, editing and switching a place off from its details, the edit screen's network-error
 * toast, and refusals the server makes on its own. Screens are opened from the intents each
 * previous screen started, and lists that fill from server answers are polled with run. Results
 * are checked by reading the signed-in user's places straight from the server.
 */
package com.dortevex.xmj.field;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FieldListActivityTest extends PlacesTestBase {

    /** The places the list shows, by name, in its order. */
    private static String names(FieldListActivity list) {
        // rows drops the pull-to-refresh header and footer, so index 0 is the first place.
        ListAdapter adapter = rows((PullToRefreshListView) list.findViewById(R.id.listview));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The separator goes only between names: the two seeded places give "Civic Center
            // Mall|Coastal City Food Court".
            names.append(names.length() > 0 ? "|" : "").append(((JSONObject) adapter.getItem(i)).optString("name"));
        }
        return names.toString();
    }

    /**
     * The server's first page of up to 10 places for the signed-in user; disabled places still
     * appear in it, as the switch-off test relies on.
     */
    private JSONArray myPlaces() throws Exception {
        return call("getFieldList", new JSONObject().put("current", "1").put("size", "10")
                .put("entity", new JSONObject())).getJSONArray("records");
    }

    /**
     * Opens the filter popup from the title's right button, then taps the entry with the given
     * view id in the popup that shadowOf(mApp) reports as shown last.
     */
    private void pick(FieldListActivity list, int filter) {
        list.findViewById(R.id.rightRelativeLayout).performClick();
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        popup.getContentView().findViewById(filter).performClick();
    }

    @Test
    public void aLandlordListsHisPlacesNearestFirstFiltersThemAndSearchesByName() throws Exception {
        signIn("13800000003");
        FieldListActivity list = openTile("field", FieldListActivity.class);
        // Civic Center Mall comes first, nearest to the phone location fixed in signIn.
        assertNotNull(run(() -> names(list).equals("Civic Center Mall|Coastal City Food Court")));

        // Place 2 is disabled directly on the server, so the filters see one online and one
        // offline place without using the screen.
        call("upDateField", new JSONObject().put("placeid", "2").put("enabled", "false"));
        // Offline keeps only the disabled place, online only the enabled one, and "all" brings
        // both back.
        pick(list, R.id.offlineRelativeLayout);
        assertNotNull(run(() -> names(list).equals("Coastal City Food Court")));
        pick(list, R.id.onlineRelativeLayout);
        assertNotNull(run(() -> names(list).equals("Civic Center Mall")));
        pick(list, R.id.allRelativeLayout);
        assertNotNull(run(() -> names(list).equals("Civic Center Mall|Coastal City Food Court")));

        ((EditText) list.findViewById(R.id.nameEditText)).setText("Coastal");
        // The search matches the typed "Coastal" against names, leaving one place.
        list.findViewById(R.id.searchRelativeLayout).performClick();
        assertNotNull(run(() -> names(list).equals("Coastal City Food Court")));
    }

    @Test
    public void aPlaceIsAddedWhereThePhoneIsWithTheAreaOfItsPointAndNeedsAName() throws Exception {
        signIn("13800000003");
        FieldListActivity list = openTile("field", FieldListActivity.class);
        list.findViewById(R.id.addRelativeLayout).performClick();
        FieldAddActivity add = open(list, FieldAddActivity.class);
        // The phone's fix is geocoded to its area; the detail address is the user's to type.
        TextView area = add.findViewById(R.id.locationAddressTextView);
        // The area label fills from the geocoder result set in signIn once the lookup finishes, so
        // the test waits for it, and for awaitQuiet, before typing the detail address.
        assertNotNull(run(() -> area.getText().length() > 0));
        awaitQuiet();
        ((EditText) add.findViewById(R.id.addressDetails)).setText("Fuhua 3rd Road 8");

        ((EditText) add.findViewById(R.id.descEditText)).setText("Shop");
        ((EditText) add.findViewById(R.id.ownerNameTextView)).setText("Li");
        ((EditText) add.findViewById(R.id.phoneEditText)).setText("13800000003");
        // Every field but the name is filled, so the click is refused with the name prompt and the
        // server still holds the two seeded places.
        add.findViewById(R.id.addButton).performClick();
        assertEquals(add.getString(R.string.field_add_name_input), ShadowToast.getTextOfLatestToast());
        assertEquals(2, myPlaces().length());

        ((EditText) add.findViewById(R.id.nameEditText)).setText("Book Store");
        add.findViewById(R.id.addButton).performClick();
        assertNotNull(run(add::isFinishing));
        // The new place is the third record: its latitude is the phone's fix, its city code "4403"
        // is the first four digits of its street code "440304001", and it starts enabled.
        JSONObject place = myPlaces().getJSONObject(2);
        assertEquals("Book Store", place.getString("name"));
        assertEquals(22.5431, place.getDouble("latitude"), 1e-6);
        assertEquals("440304001", place.getString("streetareacode"));
        assertEquals("4403", place.getString("cityareacode"));
        assertTrue(place.getBoolean("enabled"));
    }

    @Test
    public void aPlaceIsEditedAndSwitchedOffFromItsDetails() throws Exception {
        signIn("13800000003");
        FieldListActivity list = openTile("field", FieldListActivity.class);
        assertNotNull(run(() -> names(list).startsWith("Civic")));
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        // Position getHeaderViewsCount() is the first real row, Civic Center Mall, after the
        // pull-to-refresh header.
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        FieldDetailsActivity details = open(list, FieldDetailsActivity.class);
        CheckBox open = details.findViewById(R.id.openCheckBox);
        // The open box is checked once the enabled place has loaded.
        assertNotNull(run(open::isChecked));

        open.performClick();
        // Switching off takes effect only after the dialog's confirm; then the server's first
        // place is disabled and the box follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
        assertNotNull(run(() -> !myPlaces().getJSONObject(0).getBoolean("enabled")));
        assertNotNull(run(() -> !open.isChecked()));

        details.findViewById(R.id.editLinearLayout).performClick();
        // Editing reuses FieldAddActivity, filled with the place's current values.
        FieldAddActivity edit = open(details, FieldAddActivity.class);
        assertEquals("Civic Center Mall", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Civic Center Plaza");
        // The detail address fills asynchronously, and saving waits for it.
        assertNotNull(run(() -> ((TextView) edit.findViewById(R.id.addressDetails)).getText().length() > 0));
        edit.findViewById(R.id.addButton).performClick();
        assertNotNull(run(edit::isFinishing));
        JSONObject place = myPlaces().getJSONObject(0);
        assertEquals("Civic Center Plaza", place.getString("name"));
        // The placeid stays "1", so the save updated the record instead of adding one.
        assertEquals("1", place.getString("placeid"));
    }

    @Test
    public void anEditedPlaceTellsWhenItsAreaCannotBeLookedUp() throws Exception {
        signIn("13800000003");
        // The place is read while the server still runs, then the server is stopped so the edit
        // screen's area lookup fails with the network-error toast.
        JSONObject place = myPlaces().getJSONObject(0);
        mServer.stop();
        Robolectric.buildActivity(FieldAddActivity.class, new Intent()
                .putExtra("com.dortevex.EXTRA_ORDER_INFO", place.toString())).setup();
        assertNotNull(run(() -> mApp.getString(R.string.field_add_net_work_error).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theServerRefusesAPlaceWithoutANameAndAnotherUsersPlace() throws Exception {
        signIn("13800000003");
        // A blank name is refused with code 400.
        assertEquals(400, call("addField", new JSONObject().put("name", " ")).getInt("code"));
        signIn("13800000004");
        // Another account can neither disable place 1 nor sees any places of its own.
        assertEquals(400, call("upDateField", new JSONObject().put("placeid", "1").put("enabled", "false")).getInt("code"));
        assertEquals(0, myPlaces().length());
    }
}
