// Phone stand-in: the host's part only. Under Robolectric it starts the server stand-in, opens the
// launcher activity and takes typed commands; it resolves and starts activities, keeps the back
// stack, hands results back, answers permission requests and the intents other apps would answer.
package com.dortevex.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ble.ble.BleService;
import com.ble.ble.DeviceStandIn;
import com.dortevex.server.StandInServer;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.music.LocalMusicService;
import com.dortevex.xmj.umbrella.UmbrellaService;
import com.dortevex.xmj.util.BluetoothUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Run by {@link Phone} through JUnitCore; not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {NfcTagStandIn.Link.class, NfcTagStandIn.Mifare.class, NfcTagStandIn.Formatable.class,
        VisualizerStandIn.class})
public class PhoneSession {

    private static final long STEP_MS = 50;
    private static final long QUIET_MS = 1000;
    private static final long MAX_MS = 3000;

    /** An activity on the back stack, and who waits for its result. */
    private static class StackEntry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final ShadowActivity.IntentForResult request;

        StackEntry(ActivityController<? extends Activity> controller, Activity caller,
                  ShadowActivity.IntentForResult request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** What the phone keeps between runs: the app's preferences and databases. */
    private static final File STORAGE = new File("target/phone-storage");

    private final Deque<StackEntry> mStack = new ArrayDeque<>();
    private Application mApp;
    private boolean mDenyNext;
    private Uri mContact;
    private int mToasts;

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        ServiceApi.sPort = server.port();
        mApp = RuntimeEnvironment.getApplication();
        keep(STORAGE, mApp.getDataDir());
        // -Dphone.deny=true: the launcher's first permission request is denied too.
        mDenyNext = Boolean.getBoolean("phone.deny");
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Bluetooth, and its service for the screens that bind it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, LocalMusicService.class),
                new ComponentName(mApp, LocalMusicService.class), Robolectric.setupService(LocalMusicService.class).onBind(null));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, UmbrellaService.class),
                new ComponentName(mApp, UmbrellaService.class), Robolectric.setupService(UmbrellaService.class).onBind(null));
        devicesInRange();
        // NFC, on.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(mApp)).setEnabled(true);
        // The phone's contacts (one entry), its storage (kept too) with its Download folder, and the
        // media store, which lists the .mp3 songs put in that storage.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        mContact = ContactsStandIn.add("Li Lei", "13900000001");
        ShadowEnvironment.setExternalStorageDirectory(new File(STORAGE, "sdcard").getAbsoluteFile().toPath());
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        MediaStoreStandIn.install();
        // -Dphone.location=<latitude>,<longitude>: where the phone is from the start.
        if (System.getProperty("phone.location") != null) {
            locate(System.getProperty("phone.location").split(","));
        }
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(mApp.getPackageName());
            start(null, new ShadowActivity.IntentForResult(main, -1));
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            while (!mStack.isEmpty()) {
                show();
                String line = in.readLine();
                if (line == null || line.trim().equals("quit")) {
                    return;
                }
                try {
                    command(line.trim());
                    settle();
                } catch (Exception e) {
                    System.out.println("The app failed:");
                    e.printStackTrace(System.out);
                }
            }
            System.out.println("The app has closed its last screen.");
        } finally {
            server.stop();
            keep(mApp.getDataDir(), STORAGE);
        }
    }

    /**
     * The seed's devices are within the phone's Bluetooth range, holders and umbrellas in their
     * cabinets' and stands' slots, with the error code ("err") the seed gives the slot.
     */
    private static void devicesInRange() throws Exception {
        JSONArray devices = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                "UTF-8")).getJSONArray("devices");
        Map<String, DeviceStandIn> cabinets = new HashMap<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!device.getString("type").equals("phoneholder") && !device.getString("type").equals("umbrella")) {
                cabinets.put(device.getString("sn"), DeviceStandIn.register(BluetoothUtil.addMacColon(device.getString("mac")), -60)
                        .setModel(device.getString("model"), device.getString("password")));
            }
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            String mac = BluetoothUtil.addMacColon(device.getString("mac"));
            if (device.getString("type").equals("umbrella") && cabinets.containsKey(device.optString("panel"))) {
                cabinets.get(device.getString("panel")).putUmbrella(Integer.parseInt(device.getString("socketsn")), mac,
                        device.optInt("err"));
            } else if (device.getString("type").equals("umbrella") && !device.has("panel")) {
                DeviceStandIn.register(mac, -60).setModel(device.getString("model").toLowerCase(), device.getString("password"));
            }
            if (!device.getString("type").equals("phoneholder")) {
                continue;
            }
            if (device.has("panel")) {
                cabinets.get(device.getString("panel")).putHolder(Integer.parseInt(device.getString("socketsn")), mac,
                        device.getString("password"), device.getInt("battery"))
                        .fault(Integer.parseInt(device.getString("socketsn")), device.optInt("err"));
            } else {
                DeviceStandIn.register(mac, -60).setModel(device.getString("model").toLowerCase(), device.getString("password"))
                        .setBattery(device.getInt("battery"));
            }
        }
    }

    private static void keep(File from, File to) throws IOException {
        for (String dir : new String[]{"shared_prefs", "databases"}) {
            File[] files = new File(from, dir).listFiles();
            if (files == null) {
                continue;
            }
            new File(to, dir).mkdirs();
            for (File file : files) {
                Files.copy(file.toPath(), new File(new File(to, dir), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        Activity top = mStack.peek().activity();
        switch (words[0]) {
            case "tap":
            case "hold": {
                View view = Screen.find(top, line.substring(words[0].length()).trim());
                if (view == null) {
                    System.out.println("Nothing shown is called \"" + line.substring(words[0].length()).trim() + "\".");
                } else if (!Screen.tap(view, words[0].equals("hold"))) {
                    System.out.println("It does not respond.");
                }
                break;
            }
            case "type": {
                View view = words.length > 1 ? Screen.find(top, words[1]) : null;
                if (!(view instanceof TextView)) {
                    System.out.println("No text field is shown as \"" + (words.length > 1 ? words[1] : "") + "\".");
                } else {
                    ((TextView) view).setText(words.length > 2 ? words[2] : "");
                }
                break;
            }
            case "turn": {
                View view = words.length > 1 ? Screen.find(top, words[1]) : null;
                if (!(view instanceof NumberPicker) || words.length < 3 || !words[2].matches("\\d{1,9}")) {
                    System.out.println("turn <id of a number wheel> <number>");
                } else if (!Screen.turn((NumberPicker) view, Integer.parseInt(words[2]))) {
                    NumberPicker wheel = (NumberPicker) view;
                    System.out.println("The wheel goes from " + wheel.getMinValue() + " to " + wheel.getMaxValue() + ".");
                }
                break;
            }
            case "swipe": {
                ViewPager pager = pager(top.getWindow().getDecorView());
                if (line.endsWith("up") || line.endsWith("down")) {
                    if (!Screen.swipe(top, line.endsWith("up"))) {
                        System.out.println("No list has more rows that way.");
                    }
                } else if (pager == null) {
                    System.out.println("No pages to swipe.");
                } else {
                    // Swiping left brings the next page.
                    pager.setCurrentItem(pager.getCurrentItem() + (line.endsWith("right") ? -1 : 1));
                }
                break;
            }
            case "back": {
                // The key goes to the topmost window that takes keys: a dialog, a focusable popup, else
                // the activity.
                List<View> windows = Screen.windows(top);
                View window = windows.get(0);
                for (View shown : windows.subList(1, windows.size())) {
                    int flags = ((WindowManager.LayoutParams) shown.getLayoutParams()).flags;
                    if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                        window = shown;
                    }
                }
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "shot": {
                File file = new File(words.length > 1 ? line.substring(4).trim() : "screen.png");
                Screen.shot(top, file);
                System.out.println("Saved " + file.getAbsolutePath());
                break;
            }
            case "locate":
                locate(Arrays.copyOfRange(words, 1, words.length));
                break;
            case "nfc":
                if (words.length < 2 || !words[1].matches("([0-9A-Fa-f]{2}){4,7}")) {
                    System.out.println("nfc <tag id, 4 to 7 bytes in hex>");
                } else {
                    // The tag intent goes straight to the top activity's onNewIntent whether or
                    // not that activity turned on foreground dispatch, unlike Android, which
                    // without it hands the tag to an activity chosen by intent filters.
                    mStack.peek().controller.newIntent(NfcTagStandIn.tag(words[1]).discovered());
                    System.out.println("(nfc) tag " + words[1].toUpperCase() + " held to the phone");
                }
                break;
            case "deny":
                mDenyNext = true;
                System.out.println("The next permission request will be denied.");
                break;
            case "notices": {
                // The notification shade: each posted notification, numbered.
                List<Notification> posted = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                for (int i = 0; i < posted.size(); i++) {
                    System.out.println("(notice " + (i + 1) + ") " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            }
            case "notice": {
                // Tapping a notification: an activity it opens comes up over the app.
                List<Notification> posted = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                int number = words.length > 1 ? Integer.parseInt(words[1]) : 0;
                // A tapped notice stays posted, even with auto-cancel set, unlike Android, which
                // removes an auto-cancel notification when it is tapped.
                if (number < 1 || number > posted.size() || posted.get(number - 1).contentIntent == null) {
                    System.out.println("No such notice.");
                } else if (shadowOf(posted.get(number - 1).contentIntent).isActivityIntent()) {
                    top.startActivity(shadowOf(posted.get(number - 1).contentIntent).getSavedIntent());
                } else {
                    posted.get(number - 1).contentIntent.send();
                }
                break;
            }
            case "screen":
            case "":
                break;
            default:
                System.out.println("Commands: tap <id or text>[ #n], hold <id or text>[ #n], type <id> <text>, "
                        + "turn <id> <number>, swipe left|right|up|down, back, screen, "
                        + "shot <file.png>, deny, locate <latitude> <longitude>, notices, notice <n>, nfc <tag id>, quit");
        }
    }

    /** The phone's GPS position, as its location services then give it. */
    private void locate(String[] latitudeLongitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latitudeLongitude[0].trim()));
        location.setLongitude(Double.parseDouble(latitudeLongitude[1].trim()));
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static ViewPager pager(View view) {
        if (view instanceof ViewPager && view.isShown()) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = pager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private void show() {
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        System.out.print(Screen.print(mStack.peek().activity()));
        System.out.flush();
    }

    /**
     * Runs the main looper, the clock going with real time, until nothing has changed for a while:
     * the server answers on other threads. Started and finished activities are handled meanwhile.
     */
    private void settle() throws Exception {
        long begin = System.currentTimeMillis();
        long changed = begin;
        String last = null;
        while (!mStack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            advertise();
            GattStandIn.serve();
            boolean moved = startRequested() | closeFinished();
            String now = mStack.isEmpty() ? "" : Screen.print(mStack.peek().activity());
            long time = System.currentTimeMillis();
            if (moved) {
                begin = time;
            }
            if (moved || !now.equals(last)) {
                changed = time;
                last = now;
            }
            if (time - changed >= QUIET_MS || time - begin >= MAX_MS) {
                return;
            }
            Thread.sleep(STEP_MS);
        }
    }

    /** The devices in range answer a Bluetooth scan under way. */
    private static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (String mac : new ArrayList<>(DeviceStandIn.inRange())) {
                android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(mac);
                shadowOf(device).setName(DeviceStandIn.advertisedName(mac));
                // Each scan result carries an empty scan record, unlike Android, where onLeScan
                // gets the bytes the device advertised.
                scan.onLeScan(device, DeviceStandIn.signal(mac), new byte[0]);
            }
        }
    }

    /** Takes the activities the app has started since the last look, oldest first, and those they start. */
    private boolean startRequested() throws Exception {
        boolean any = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        do {
            ShadowActivity shadow = shadowOf(mStack.peek().activity());
            started.clear();
            ShadowActivity.IntentForResult next;
            while ((next = shadow.getNextStartedActivityForResult()) != null) {
                started.add(next);
            }
            while (shadow.getNextStartedActivity() != null) {
                // The same starts, kept in a second list.
            }
            Collections.reverse(started);
            for (ShadowActivity.IntentForResult request : started) {
                start(mStack.peek().activity(), request);
                any = true;
            }
        } while (!started.isEmpty());
        return any;
    }

    private void start(Activity caller, ShadowActivity.IntentForResult request) throws Exception {
        Intent intent = request.intent;
        String action = intent.getAction();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
            answerPermissions(caller, request);
            return;
        }
        // Any camera or crop request is answered with the same 64 by 64 single-colour picture from
        // picture(), and the image to crop is not read, unlike Android, where a camera or crop app
        // makes the picture.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || "com.android.camera.action.CROP".equals(action)) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Intent data = new Intent();
            if (output != null) {
                // Written and closed through the JDK: closing a ParcelFileDescriptor needs java.io
                // opened to Robolectric, which exec:java's JVM does not do.
                ParcelFileDescriptor file = mApp.getContentResolver().openFileDescriptor(output, "w");
                try (OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
                    picture().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else {
                data.putExtra("data", picture());
            }
            System.out.println("(camera) took a picture" + (output != null ? " into " + output : ""));
            answer(caller, request, Activity.RESULT_OK, data);
            return;
        }
        if ((Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) && isImage(intent)) {
            File file = new File(mApp.getExternalCacheDir(), "picked.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(gallery) picked " + file);
            answer(caller, request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            return;
        }
        if (Intent.ACTION_PICK.equals(action) && String.valueOf(intent.getData()).startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
            System.out.println("(contacts) picked Li Lei 13900000001");
            answer(caller, request, Activity.RESULT_OK, new Intent().setData(mContact));
            return;
        }
        // ACTION_CALL is answered like ACTION_DIAL, with RESULT_OK and no call placed, and without
        // checking CALL_PHONE, unlike Android, whose startActivity throws a SecurityException for
        // ACTION_CALL when that permission is not granted.
        if (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_CALL.equals(action)) {
            System.out.println("(dialer) dialled " + intent.getData());
            answer(caller, request, Activity.RESULT_OK, null);
            return;
        }
        ResolveInfo resolved = mApp.getPackageManager().resolveActivity(intent, 0);
        // An intent that nothing resolves is answered RESULT_CANCELED, unlike Android, whose
        // startActivity throws ActivityNotFoundException. An activity of another package is
        // cancelled the same way, where a phone would open that app.
        if (resolved == null || !resolved.activityInfo.packageName.equals(mApp.getPackageName())) {
            System.out.println("(phone) no app handles " + intent);
            answer(caller, request, Activity.RESULT_CANCELED, null);
            return;
        }
        Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        Intent explicit = new Intent(intent).setComponent(new ComponentName(mApp, type));
        StackEntry beneath = mStack.peek();
        if (beneath != null) {
            // The covered activity is only paused, not stopped, unlike Android, which also stops
            // an activity once a new full-screen one covers it.
            beneath.controller.pause();
        }
        try {
            mStack.push(new StackEntry(Robolectric.buildActivity(type, explicit).setup(), caller, request));
        } catch (RuntimeException e) {
            if (beneath != null) {
                beneath.controller.resume();
            }
            throw e;
        }
    }

    private static boolean isImage(Intent intent) {
        String type = intent.getType();
        return type != null ? type.startsWith("image/")
                : String.valueOf(intent.getData()).startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3f7fbf);
        return bitmap;
    }

    /**
     * Asks the user as a phone would: granted, unless "deny" was typed before. The answer goes back
     * as the system's one does, as the result of the request, which onRequestPermissionsResult gets.
     */
    private void answerPermissions(Activity caller, ShadowActivity.IntentForResult request) {
        String[] permissions = shadowOf(caller).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        if (mDenyNext) {
            shadowOf(mApp).denyPermissions(permissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        } else {
            shadowOf(mApp).grantPermissions(permissions);
        }
        System.out.println("(permission) " + String.join(", ", permissions).replace("android.permission.", "")
                + (mDenyNext ? ": denied" : ": granted"));
        mDenyNext = false;
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Hands a result to the caller when it asked for one. */
    private static void answer(Activity caller, ShadowActivity.IntentForResult request, int code, Intent data) {
        if (caller != null && request.requestCode >= 0) {
            shadowOf(caller).receiveResult(request.intent, code, data);
        }
    }

    /** Destroys the finishing activities, hands their results back and resumes the new top. */
    private boolean closeFinished() {
        StackEntry top = mStack.peek();
        boolean closed = false;
        for (StackEntry entry : new ArrayList<>(mStack)) {
            if (entry.activity().isFinishing()) {
                mStack.remove(entry);
                if (entry == top) {
                    entry.controller.pause();
                }
                ShadowActivity finished = shadowOf(entry.activity());
                if (entry.caller != null && !entry.caller.isFinishing()) {
                    answer(entry.caller, entry.request, finished.getResultCode(), finished.getResultIntent());
                }
                // The finished activity is stopped and destroyed before the new top is resumed
                // further down. Android does it the other way round: it resumes the activity
                // beneath first and only then stops and destroys the finished one.
                entry.controller.stop().destroy();
                closed = true;
            }
        }
        if (closed && !mStack.isEmpty() && mStack.peek() != top) {
            mStack.peek().controller.resume();
        }
        return closed;
    }
}
