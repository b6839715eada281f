package com.dortevex.xmj.release;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.xmj.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NearDeviceActivity;
import com.dortevex.xmj.activity.NormalMoreActivity;
import com.dortevex.xmj.activity.NormalNewMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Base of the publishing screens' tests: Bluetooth on, the phone at the Civic Center, the screens opened. */
abstract class ReleaseTestBase extends HomeTestBase {

    /** The holders seeded for 13800000001, battery 85 and 30, and the published one of 13800000002. */
    static final String HOLDER_MAC = "A4:C1:38:00:01:07";
    static final String LOW_HOLDER_MAC = "A4:C1:38:00:01:08";
    static final String PUBLISHED_MAC = "A4:C1:38:00:01:03";

    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void bluetoothAndLocation() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locateAt(22.5431, 114.0579);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The screens go, the devices out of range, and the next sign-in decides the app variant again. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        for (String mac : new String[]{HOLDER_MAC, LOW_HOLDER_MAC, PUBLISHED_MAC}) {
            DeviceStandIn.unregister(mac);
        }
        MyApplication.IS_NEW_APP = true;
    }

    /**
     * Signs the user in and opens the normal main screen, which binds the Bluetooth service. It
     * stays there five seconds, as a user does: the screen's own Bluetooth work with the user's
     * holders in range (their order state) ends before another screen connects to one of them.
     */
    void home(String phone) throws Exception {
        signIn(phone);
        open(NormalNewMainActivity.class, new Intent());
        for (int i = 0; i < 100; i++) {
            tick(50);
        }
    }

    /** Opens the screen with the intent, as the phone does. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /** Taps the More grid's tile and opens the screen it leads to (explicitly or through an intent filter). */
    Activity tile(String type) throws Exception {
        NormalMoreActivity more = open(NormalMoreActivity.class, new Intent());
        int index = java.util.Arrays.asList(more.getResources().getStringArray(R.array.normal_more_new_item)).indexOf(type) / 3;
        // Screens that earlier ones started are not this tile's (the started screens are one queue).
        while (shadowOf(more).getNextStartedActivity() != null) {
            continue;
        }
        shadowOf((GridView) more.findViewById(R.id.gridView)).performItemClick(index);
        return next(more);
    }

    /** Opens the next screen the activity starts. */
    Activity next(Activity from) throws Exception {
        Intent intent = run(() -> shadowOf(from).getNextStartedActivity());
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : from.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return open(Class.forName(name).asSubclass(Activity.class), intent);
    }

    /**
     * Whether the nearby map around the phone comes to show that many marks. Coarse location is
     * taken back first, as in the home screens' tests: with both granted, the map starts locating
     * twice (onCreate and onResume) and draws each mark twice.
     */
    boolean nearbyMarks(int count) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ViewGroup map = open(NearDeviceActivity.class, new Intent().putExtra("com.dortevex.EXTRA_TYPE", 1)).findViewById(R.id.map);
        return await(() -> map.getChildCount() == count) != null;
    }

    /** The rows of a pull-to-refresh list, without its loading header and footer. */
    static ListAdapter rows(Activity screen) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The text of the view with the id in the list's row. */
    static String rowText(Activity screen, int row, int id) {
        return ((TextView) rows(screen).getView(row, null, null).findViewById(id)).getText().toString();
    }

    /** Runs the app's clock on while the servers answer in real time, until the condition holds. */
    static <T> T run(Callable<T> condition) throws Exception {
        return run(condition, 1500);
    }

    /** Waits for a toast with the text. */
    static void assertToast(String text) throws Exception {
        assertEquals(text, run(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null));
    }

    /** Waits for a message dialog with the text. */
    static void assertMessage(String text) throws Exception {
        assertEquals(text, run(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.msgTextView);
            return message != null && message.getText().toString().equals(text) ? text : null;
        }));
    }

    /** The server's records of the JSON query method for the entity field's value. */
    JSONArray records(String method, String field, String value) throws Exception {
        JSONObject query = new JSONObject().put("current", "1").put("size", "10").put("entity", new JSONObject().put(field, value));
        Request request = new Request.Builder().url("http://127.0.0.1:" + mServer.port() + "/" + method).header("token", mUser.getUserToken())
                .post(RequestBody.create(MediaType.parse("application/json"), query.toString())).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONArray("records");
    }

    /** The amount of the signed-in user's wallet of the product model. */
    double wallet(String model) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + mServer.port() + "/getNewWalletInfo").header("token", mUser.getUserToken())
                .post(RequestBody.create(MediaType.parse("application/json"), new JSONObject().put("userid", mUser.getUserId()).toString())).build();
        JSONArray wallets = new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONArray("records");
        for (int i = 0; i < wallets.length(); i++) {
            if (wallets.getJSONObject(i).getString("articleproductmodel").equals(model)) {
                return wallets.getJSONObject(i).getDouble("amount");
            }
        }
        throw new AssertionError("no wallet " + model);
    }
}
