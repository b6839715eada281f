package com.dortevex.xmj.field;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Base of the places and devices tests: a seeded user signed in, the More tiles, the server's view. */
public abstract class PlacesTestBase extends HomeTestBase {

    protected final Application mApp = RuntimeEnvironment.getApplication();

    /** Signs the seeded user in through the launcher, with Bluetooth on and the phone in the Civic Center. */
    @Override
    protected Intent signIn(String phone) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locateAt(22.5431, 114.0579);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("广东省");
        address.setLocality("深圳市");
        address.setSubLocality("福田区");
        address.setThoroughfare("福华三路");
        address.setSubThoroughfare("8号");
        shadowOf(new Geocoder(mApp)).setFromLocation(Collections.singletonList(address));
        Intent main = super.signIn(phone);
        // The main screen the sign-in opens binds the BLE service the device consoles use.
        Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        return main;
    }

    /** Taps the More grid's tile of the type and opens the screen its intent resolves to. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openTile(String type, Class<T> screen) throws Exception {
        InvestorMoreActivity more = Robolectric.buildActivity(InvestorMoreActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.gridView);
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            position = type.equals(((Bundle) grid.getAdapter().getItem(i)).getString("type")) ? i : position;
        }
        shadowOf(grid).performItemClick(position);
        Intent tile = shadowOf(more).getNextStartedActivity();
        assertEquals(screen.getName(), mApp.getPackageManager().resolveActivity(tile, 0).activityInfo.name);
        return Robolectric.buildActivity(screen, tile).setup().get();
    }

    /** Opens the screen the activity started last. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        Intent next = nextScreen(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Answers the scanner the activity opened with the code. */
    protected static void scan(Activity activity, String code) throws Exception {
        Intent scan = nextScreen(activity);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    /** Runs the app's clock on while the servers answer in real time, until the condition holds. */
    protected static <T> T run(Callable<T> condition) throws Exception {
        return run(condition, 200);
    }

    /** The pull-to-refresh list's own rows (its adapter without the loading header and footer). */
    protected static ListAdapter rows(PullToRefreshListView list) {
        ListView rows = list.getRefreshableView();
        return rows.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter() : rows.getAdapter();
    }

    /** Calls the server stand-in directly, as the signed-in user, with form fields (name, value...). */
    protected JSONObject form(String method, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("token", mUser.getUserToken());
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url("http://127.0.0.1:" + mServer.port() + "/" + method).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Calls the server stand-in directly, as the signed-in user, with a JSON body. */
    protected JSONObject call(String method, JSONObject body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + mServer.port() + "/" + method)
                .header("token", mUser.getUserToken())
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }
}
