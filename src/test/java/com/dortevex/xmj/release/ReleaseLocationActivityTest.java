/*
 * Covers the location picker that the need screen's location row opens. open lets the map settle
 * at the phone's position, taps it, and waits for the address 22.5431,114.0579. confirm presses
 * the right-hand button and returns the RESULT_OK Intent. That Intent carries latitude, longitude
 * and address as string extras under ReleaseActivity's keys. A search tip for 海岸城 moves the point
 * to 22.517,113.936 and closes the search panel.
 */
package com.dortevex.xmj.release;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReleaseLocationActivityTest extends ReleaseTestBase {

    /** The picker as the need screen's location row opens it, its map at the phone's position and tapped there. */
    private ReleaseLocationActivity open() throws Exception {
        home("13800000001");
        UserInfoReleaseActivity need = open(UserInfoReleaseActivity.class, new Intent());
        need.findViewById(R.id.locationAddressTextView).performClick();
        ReleaseLocationActivity picker = (ReleaseLocationActivity) next(need);
        // Idling the main looper lets the map reach the phone's position before the tap, so the
        // address reflects that point.
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.map).performClick();
        TextView address = picker.findViewById(R.id.addressTextView);
        assertTrue(run(() -> address.getText().toString().equals("22.5431,114.0579")));
        return picker;
    }

    /** Confirms; the picked point as the picker hands it back. */
    private static Intent confirm(ReleaseLocationActivity picker) {
        picker.findViewById(R.id.rightRelativeLayout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void returnsThePointTheMapShowsWithItsAddress() throws Exception {
        Intent picked = confirm(open());
        assertEquals("22.5431", picked.getStringExtra(ReleaseActivity.LATITUDE));
        // Coordinates come back as strings keeping the shown digits, such as "114.0579", not as
        // doubles.
        assertEquals("114.0579", picked.getStringExtra(ReleaseActivity.LONGITUDE));
        assertEquals("22.5431,114.0579", picked.getStringExtra(ReleaseActivity.DETAILSADDRESS));
    }

    @Test
    public void aSearchTipMovesThePointToThatPlace() throws Exception {
        ReleaseLocationActivity picker = open();
        // The search panel stays hidden until the search row is tapped.
        assertEquals(View.GONE, picker.findViewById(R.id.searchLinearLayout).getVisibility());
        picker.findViewById(R.id.searchRelativeLayout).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.searchLinearLayout).getVisibility());
        ((EditText) picker.findViewById(R.id.searchEditText)).setText("海岸城");
        ListView tips = picker.findViewById(R.id.listview);
        // Tips are fetched after the text changes, so one tip is awaited before it is picked.
        assertTrue(run(() -> tips.getAdapter().getCount() == 1));
        shadowOf(tips).performItemClick(0);
        // Picking a tip closes the search panel and moves the point, and the address follows it.
        assertEquals(View.GONE, picker.findViewById(R.id.searchLinearLayout).getVisibility());
        TextView address = picker.findViewById(R.id.addressTextView);
        assertTrue(run(() -> address.getText().toString().equals("22.517,113.936")));
        Intent picked = confirm(picker);
        // Confirming after a search returns the tip's point, 22.517 and 113.936, not the phone's
        // position.
        assertEquals("22.517", picked.getStringExtra(ReleaseActivity.LATITUDE));
        assertEquals("113.936", picked.getStringExtra(ReleaseActivity.LONGITUDE));
    }
}
