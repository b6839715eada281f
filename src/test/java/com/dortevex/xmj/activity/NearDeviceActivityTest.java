/*
 * Exercises the nearby-devices map. The phone is placed near the Civic Center, and the screen,
 * built with type 1, loads nearby marks from the server. Each test then clicks tabs, filters,
 * search tips or a mark, and waits through await for the map's child count or a view to change.
 * The MapView's direct children are counted as the marks shown, so the expected counts follow the
 * seeded data around that point.
 */
package com.dortevex.xmj.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.rongim.ConversationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearDeviceActivityTest extends HomeTestBase {

    /**
     * Set by openMap or by a test that builds the screen itself; the tests reach the screen's
     * views through it.
     */
    private NearDeviceActivity mNear;

    /** The map around the Civic Center, its three nearby marks shown. */
    private ViewGroup openMap() throws Exception {
        // Location is granted and simulated before the screen is built, so its first load already
        // has this point.
        locateAt(22.5431, 114.0579);
        // The counts asserted in these tests are for the screen started with type 1 in this extra.
        mNear = Robolectric.buildActivity(NearDeviceActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_TYPE", 1)).setup().get();
        ViewGroup map = (MapView) mNear.findViewById(R.id.map);
        // After 250 rounds of 20 ms, about 5 s, await returns null; unboxing that null for
        // assertTrue throws, so a timeout also fails the test.
        assertTrue(await(() -> map.getChildCount() == 3));
        return map;
    }

    @Test
    public void theTabsAndFiltersLoadTheirMarksFromTheServer() throws Exception {
        ViewGroup map = openMap();
        mNear.findViewById(R.id.personSelectorRelativeLayout).performClick();
        // The person tab shows no marks with this data, so a count of 0 proves the tab reloaded
        // instead of keeping the three.
        assertTrue(await(() -> map.getChildCount() == 0));
        mNear.findViewById(R.id.allSelectorRelativeLayout).performClick();
        // Returning to the all tab brings back the original three marks.
        assertTrue(await(() -> map.getChildCount() == 3));
        // Only the published holders and the needs, then only those with a red envelope.
        mNear.findViewById(R.id.needPublicRelativeLayout).performClick();
        assertTrue(await(() -> map.getChildCount() == 2));
        mNear.findViewById(R.id.hasRedEnvelopesRelativeLayout).performClick();
        // The filters stack: with needs and red envelopes both on, one of the two marks remains.
        assertTrue(await(() -> map.getChildCount() == 1));
    }

    @Test
    public void theRedEnvelopeFilterReloadsForTheDefaultNeedType() throws Exception {
        ViewGroup map = openMap();
        // Pressed straight after opening, without choosing a tab first.
        mNear.findViewById(R.id.hasRedEnvelopesRelativeLayout).performClick();
        // The Civic Center place and the published holder with an envelope; the need has none.
        assertTrue(await(() -> map.getChildCount() == 2));
    }

    @Test
    public void theBatteryFilterLeavesOutPublishedHoldersWithLessCharge() throws Exception {
        // The investor publishes X0000002 (80 %) beside X0000003 (90 %).
        signIn("13800000002");
        // Parameters for releasing X0000002 near the map's centre, signed with the investor's id
        // and token from the sign-in.
        Map<String, String> params = new HashMap<>();
        params.put("articleequipmentsn", "X0000002");
        params.put("supplieruserid", mUser.getUserId());
        params.put("latitude", "22.5433");
        params.put("longitude", "114.0582");
        params.put("address", "Civic Center");
        params.put("token", mUser.getUserToken());
        // The callback ignores the outcome and only closes the response so the client's connection
        // is released; awaitQuiet then waits for the call to finish before the map opens.
        ServiceApi.relaaseDeviceNew(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        awaitQuiet();
        locateAt(22.5431, 114.0579);
        mNear = Robolectric.buildActivity(NearDeviceActivity.class,
                new Intent().putExtra("com.dortevex.EXTRA_TYPE", 1)).setup().get();
        ViewGroup map = (MapView) mNear.findViewById(R.id.map);
        // With the newly published holder the map shows four marks instead of three.
        assertTrue(await(() -> map.getChildCount() == 4));
        mNear.findViewById(R.id.battery90RelativeLayout).performClick();
        // The 90 % filter removes the 80 % holder, which leaves three.
        assertTrue(await(() -> map.getChildCount() == 3));
    }

    @Test
    public void placeSearchTipsMoveTheMap() throws Exception {
        openMap();
        mNear.findViewById(R.id.inputRelativeLayout).performClick();
        ((EditText) mNear.findViewById(R.id.inputEditText)).setText("海岸城");
        ListView tips = mNear.findViewById(R.id.listview);
        assertTrue(await(() -> tips.getAdapter().getCount() == 1));
        // Choosing the tip writes its full name into the tip field and hides the search panel.
        shadowOf(tips).performItemClick(0);
        assertEquals("海岸城购物中心", ((TextView) mNear.findViewById(R.id.inputTipTextView)).getText().toString());
        assertEquals(View.GONE, mNear.findViewById(R.id.searchLinearLayout).getVisibility());
    }

    @Test
    public void aPublishedHoldersMarkShowsItsWalkingRouteItsQrAndItsChat() throws Exception {
        signIn("13800000001");
        ViewGroup map = openMap();
        // The mark is found by its coordinate label; if no view has that text, withText returns
        // null and the click throws.
        withText(map, "22.5440,114.0590").performClick();
        assertTrue(await(() -> mNear.findViewById(R.id.driverLinearLayout).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, mNear.findViewById(R.id.distanceRelativeLayout).getVisibility());
        assertEquals("X0000003", ((TextView) mNear.findViewById(R.id.snTextView)).getText().toString());
        assertTrue(((TextView) mNear.findViewById(R.id.distanceTextView)).getText().length() > 0);

        mNear.findViewById(R.id.qrRelativeLayout).performClick();
        assertEquals("X0000003", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.snTextView)).getText().toString());

        mNear.findViewById(R.id.msgRelativeLayout).performClick();
        Intent chat = shadowOf(mNear).getNextStartedActivity();
        // The chat intent carries its peer as the targetId query parameter of its data URI, and is
        // resolved through the manifest to the conversation screen.
        assertEquals("1002", chat.getData().getQueryParameter("targetId"));
        assertEquals(ConversationActivity.class.getName(),
                mNear.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
        // Building the conversation screen from that intent checks that it can start.
        Robolectric.buildActivity(ConversationActivity.class, chat).setup();

        mNear.findViewById(R.id.callRelativeLayout).performClick();
        // The call button is expected to end in a toast saying the holder was told, which arrives
        // asynchronously and so is awaited.
        assertTrue(await(() -> "Investor has been told".equals(ShadowToast.getTextOfLatestToast())));
    }
}
