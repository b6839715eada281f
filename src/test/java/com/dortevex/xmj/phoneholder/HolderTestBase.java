package com.dortevex.xmj.phoneholder;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.life.device.Device;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.activity.NormalMoreActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.music.LocalMusicService;
import com.dortevex.xmj.umbrella.UmbrellaService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the holder screens' tests: Bluetooth on, holders put in range for the test, the user's
 * holder list opened the app's way (main screen, More grid tile), and the screens it opens.
 */
public abstract class HolderTestBase extends HomeTestBase {

    private final List<String> mInRange = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    /** Bluetooth on; the local music player's and the umbrella stands' services, for the screens that bind them. */
    @Before
    public void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalMusicService.class),
                new android.content.ComponentName(app, LocalMusicService.class), Robolectric.setupService(LocalMusicService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UmbrellaService.class),
                new android.content.ComponentName(app, UmbrellaService.class), Robolectric.setupService(UmbrellaService.class).onBind(null));
    }

    @After
    public void closeScreens() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            try {
                mScreens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        for (String mac : mInRange) {
            DeviceStandIn.unregister(mac);
        }
    }

    /** The holder (seed MAC without colons) in range of the phone. */
    protected DeviceStandIn inRange(String mac, String model) {
        String address = mac.replaceAll("(..)(?!$)", "$1:");
        mInRange.add(address);
        return DeviceStandIn.register(address, -60).setModel(model, "123456");
    }

    /** Signs the user in, opens the main screen it goes to and the holder list from the More grid. */
    protected PhoneHolderListActivity openList(String phone, final int rows) throws Exception {
        Intent main = signIn(phone);
        open(main);
        NormalMoreActivity more = open(new Intent(RuntimeEnvironment.getApplication(), NormalMoreActivity.class));
        GridView grid = more.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameTextView);
            if (name.getText().toString().equals("小魔夹")) {
                shadowOf(grid).performItemClick(i);
            }
        }
        Intent tile = shadowOf(more).getNextStartedActivity();
        Intent explicit = new Intent(tile).setClassName(more,
                more.getPackageManager().resolveActivity(tile, 0).activityInfo.name);
        final PhoneHolderListActivity list = (PhoneHolderListActivity) open(explicit);
        await(() -> adapter(list).getCount() == rows);
        awaitQuiet();
        return list;
    }

    /** Builds and shows the screen the intent names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /** Hands the shown screen an intent, as the system does to a single-top activity. */
    protected void handTo(Activity screen, Intent intent) {
        for (ActivityController<? extends Activity> controller : mScreens) {
            if (controller.get() == screen) {
                controller.newIntent(intent);
            }
        }
    }

    /** Closes the screen, as the back key does. */
    protected void close(Activity screen) {
        for (ActivityController<? extends Activity> controller : mScreens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The next screen the activity starts, shown. */
    protected <T extends Activity> T openNext(Activity from) throws Exception {
        return open(nextScreen(from));
    }

    /** The list's own adapter, without the pull-to-refresh header. */
    protected static ListAdapter adapter(PhoneHolderListActivity list) {
        ListAdapter adapter = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The list row of the holder with the sn, as the list shows it. */
    protected static View row(PhoneHolderListActivity list, String sn) {
        ListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Device && sn.equals(((Device) item).getOs())) {
                return adapter.getView(i, null, (PullToRefreshListView) list.findViewById(R.id.listview));
            }
        }
        return null;
    }

    /** Taps the row of the holder with the sn. */
    protected static void tapRow(PhoneHolderListActivity list, String sn) {
        ListAdapter adapter = adapter(list);
        ListView listView = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (sn.equals(((Device) adapter.getItem(i)).getOs())) {
                listView.performItemClick(null, i + listView.getHeaderViewsCount(), i);
            }
        }
    }

    /** Whether a holder notified the line (ACTION_OPEN_LOCK, the line as EXTRA_DATA). */
    protected static boolean heard(String line) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (LeProxy.ACTION_OPEN_LOCK.equals(intent.getAction()) && line.equals(intent.getStringExtra(LeProxy.EXTRA_DATA))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the holder's control screen from the list and connects it over Bluetooth. */
    protected <T extends Activity> T connect(PhoneHolderListActivity list, String sn) throws Exception {
        tapRow(list, sn);
        final T screen = openNext(list);
        screen.findViewById(R.id.connectionImageView).performClick();
        await(() -> screen.findViewById(R.id.connectionImageView).getVisibility() == View.GONE);
        awaitQuiet();
        return screen;
    }

    /** The holders in range answer the Bluetooth scans under way, as the phone's radio would. */
    protected static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (String mac : new ArrayList<>(DeviceStandIn.inRange())) {
                android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(mac);
                shadowOf(device).setName(DeviceStandIn.advertisedName(mac));
                scan.onLeScan(device, DeviceStandIn.signal(mac), new byte[0]);
            }
        }
    }

    /** Waits longer than await for what takes real time, such as a download, on a busy machine. */
    protected static boolean awaitLonger(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 12; i++) {
            if (await(condition) != null) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the condition while the phone's clock goes on, a tenth of a second a step. */
    protected static boolean awaitTicking(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            tick(100);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** Lets the main looper run the given time (BLE answers, timers). */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls the server stand-in as the signed-in user, with a form. */
    protected JSONObject callForm(String method, String... fields) throws Exception {
        okhttp3.FormBody.Builder form = new okhttp3.FormBody.Builder().add("token", mUser.getUserToken());
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url("http://127.0.0.1:" + ServiceApi.sPort + "/" + method).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Calls the server stand-in as the signed-in user, with a JSON body. */
    protected JSONObject call(String method, JSONObject json) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + ServiceApi.sPort + "/" + method)
                .header("token", mUser.getUserToken())
                .post(RequestBody.create(MediaType.parse("application/json"), json.toString())).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }
}
