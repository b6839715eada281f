/*
 * Keeps the local device table behind DeviceMetaData.CONTENT_URI in step with the server's list of
 * phone-holder devices for the current User, and reports version and status changes back to the
 * server. A full refresh first snapshots the user's rows into mOldDevices, then requests page 1 of
 * up to 10 devices. Its response callback upserts one row per item, keyed by the normalised MAC in
 * the jid column. When the whole list fits in that page, upDataDBDevice disconnects and deletes
 * rows missing from mItems. The single-MAC refresh upserts the same way but appends to mItems and
 * never deletes, and the static fields mToltal, mOldDevices and mItems carry state between these
 * steps.
 */
package com.dortevex.xmj.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dortevex.life.device.Device;
import com.dortevex.life.user.User;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.LeProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpDataDeviceUtil {
    /**
     * Page count derived from the latest response's totalCount by getPageTotal. upDataDBDevice
     * reads it to choose between removing all rows and removing stale ones, and both list requests
     * overwrite it.
     */
    private static int mToltal;
    /**
     * Rows of the current user captured by getOldDevice before a full refresh; upDataDBDevice
     * reads only their jid to find devices the server no longer lists.
     */
    private static List<Device> mOldDevices = new ArrayList<>();
    /**
     * Items of the latest list response (it is cleared as each arrives), plus those of later
     * single-MAC refreshes. hasServiceExit searches the whole list.
     */
    private static List<JSONObject> mItems = new ArrayList<>();


    /**
     * The snapshot is read synchronously before the request is sent, so it reflects the table as
     * it was before this response's upserts.
     */
    public static void upDataDevice(Context c) {
        getOldDevice(c);
        getXMJList(c);
    }

    /**
     * Refreshes one device by MAC without taking a snapshot or deleting anything.
     */
    public static void upDataDevice(Context c, String mac) {
        getXMJList(c, mac);
    }

    private static void getXMJList(final Context c) {
        try {
            Map<String, String> pars = new HashMap<>();
            pars.put("page", "1");
            // Page 1 with limit 10 fetches at most ten items, which is why the cleanup below
            // depends on totalCount.
            pars.put("holderuserid", User.get(c).getUserId());
            pars.put("limit", "10");
            pars.put("token", User.get(c).getUserToken());
            pars.put("producttype", "phoneholder");
            ServiceApi.getXMJList(pars, new Callback() {
                // Network failures are ignored and the local table is left as it was.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not a JSON object throws here and reaches the catch
                        // below, leaving mItems and the table untouched.
                        JSONObject json = new JSONObject(response.body().string());
                        JSONArray js = json.optJSONArray("result");
                        // Example: a totalCount of 23 gives 3, 10 gives 1 and 0 gives 0.
                        mToltal = getPageTotal(json.optInt("totalCount"));
                        // Cleared only after the body has parsed, so a failed response keeps the
                        // previous items for hasServiceExit.
                        mItems.clear();
                        if (js != null && js.length() > 0) {
                            for (int i = 0; i < js.length(); i++) {
                                JSONObject object = js.optJSONObject(i);
                                mItems.add(object);
                                // The MAC is uppercased and passed through
                                // BluetoothUtil.addMacColon. The result is the jid key used by the
                                // update, the insert and the comparison in hasServiceExit, so all
                                // three must normalise it the same way.
                                String mac = BluetoothUtil.addMacColon(object.optString("mac").toUpperCase());
                                ContentValues values = new ContentValues();
                                values.put("password", object.optString("password"));
                                values.put("sn", object.optString("sn"));
                                values.put("product_id", object.optString("productid"));
                                values.put("add_user", User.get(c).getUsername());
                                // Flags come from case-insensitive text matches: release only for
                                // "pub", share only for ownership "public" and is_investor only
                                // for "private". Any other or missing ownership sets both
                                // ownership flags false.
                                values.put("release", object.optString("publishstatus").equalsIgnoreCase("pub"));
                                values.put("share", object.optString("ownership").equalsIgnoreCase("public"));
                                values.put("is_investor", object.optString("ownership").equalsIgnoreCase("private"));
                                // isNull covers a missing or JSON null nickname, and the second
                                // check also rejects the literal text "null"; either case falls
                                // back to productname.
                                if (!object.isNull("nickname") && !object.optString("nickname").equalsIgnoreCase("null")) {
                                    values.put("name", object.optString("nickname"));
                                } else {
                                    values.put("name", object.optString("productname"));
                                }

                                // Only mrs and m4s map to a model. For any other productmodel the
                                // key is left out, so an update keeps the stored model and an
                                // insert leaves the column unset by this code.
                                if (object.optString("productmodel").equalsIgnoreCase("mrs")) {
                                    values.put("model", "mrs01");
                                } else if (object.optString("productmodel").equalsIgnoreCase("m4s")) {
                                    values.put("model", "m4s01");
                                }
                                // Any lockcmd other than UNLOCK (case ignored) marks an ordered
                                // lock; a missing or null lockcmd counts as unlocked.
                                if (!object.isNull("lockcmd") && object.optString("lockcmd") != null && !object.optString("lockcmd").equalsIgnoreCase("UNLOCK")) {
                                    values.put("order_lock", true);
                                } else {
                                    values.put("order_lock", false);
                                }
                                // optInt gives 0 when batterypower is missing or not numeric. The
                                // value is then clamped to 0..100, so 120 becomes 100 and -5
                                // becomes 0.
                                int battery = object.optInt("batterypower");
                                if (battery > 100) {
                                    battery = 100;
                                } else if (battery < 0) {
                                    battery = 0;
                                }
                                // A missing or null version is stored as 1.0.
                                if (object.isNull("version")) {
                                    values.put("version", "1.0");
                                } else {
                                    values.put("version", object.optString("version"));
                                }
                                values.put("battery", battery);
                                // gpsrssi is reset to 0 on every sync, whether the row is updated
                                // or inserted.
                                values.put("gpsrssi", 0);


                                // Existing rows get only the server-owned fields above, so live
                                // state such as online, rssi and the switch flags survives a
                                // refresh. New rows also get jid, owner true, type phoneholder and
                                // offline, all-off defaults.
                                if (hasExit(c, mac)) {
                                    c.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
                                } else {
                                    values.put("jid", mac);
                                    values.put("rssi", 0);
                                    values.put("online", false);
                                    values.put("owner", true);
                                    values.put("type", "phoneholder");
                                    values.put("nbrssi", 0);
                                    values.put("oma", "null");
                                    values.put("outcharg", false);
                                    values.put("invot", "0v");
                                    values.put("outway1", false);
                                    values.put("outway2", false);
                                    values.put("outway3", false);
                                    values.put("outgeat", "0V");
                                    values.put("incharg", false);
                                    values.put("allcharge", false);
                                    values.put("infred", false);
                                    values.put("answer", false);
                                    values.put("antilose", false);
                                    values.put("yyenable", false);
                                    values.put("mode", 1);
                                    values.put("flight", false);
                                    values.put("bright", 100);
                                    values.put("lensfreq", 1);
                                    values.put("flymod", false);
                                    values.put("mrserr", 0);
                                    values.put("charg1", false);
                                    values.put("charg2", false);
                                    values.put("atmos", false);
                                    values.put("connection_state", false);

                                    c.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                                }
                            }
                        }
                        // This uses the raw totalCount. Cleanup runs only when the full list fits
                        // in this one page of 10, because with more devices page 1 alone cannot
                        // show which local rows are stale. In that case mToltal is 0 for a count
                        // of 0 and 1 for a count of 1 to 10.
                        if (json.optInt("totalCount") <= 10) {
                            upDataDBDevice(c);
                        }
                    } catch (Exception e) {
                        // A parse or database failure stops processing the remaining items, but
                        // rows already written stay.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same mapping as the full refresh, filtered by mac. Results are appended to mItems
     * without clearing, and upDataDBDevice is never called, so nothing is deleted.
     */
    private static void getXMJList(final Context c, String Mac) {
        try {
            Map<String, String> pars = new HashMap<>();
            pars.put("page", "1");
            pars.put("holderuserid", User.get(c).getUserId());
            pars.put("limit", "10");
            pars.put("token", User.get(c).getUserToken());
            pars.put("producttype", "phoneholder");
            pars.put("mac", Mac);
            ServiceApi.getXMJList(pars, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONArray js = json.optJSONArray("result");
                        // Overwrites the page count shared with the full refresh.
                        mToltal = getPageTotal(json.optInt("totalCount"));
                        if (js != null && js.length() > 0) {
                            for (int i = 0; i < js.length(); i++) {
                                JSONObject object = js.optJSONObject(i);
                                // Items are appended rather than replaced, so hasServiceExit also
                                // sees devices found by single-MAC refreshes.
                                mItems.add(object);
                                String mac = BluetoothUtil.addMacColon(object.optString("mac").toUpperCase());
                                ContentValues values = new ContentValues();
                                values.put("password", object.optString("password"));
                                values.put("sn", object.optString("sn"));
                                values.put("product_id", object.optString("productid"));
                                values.put("add_user", User.get(c).getUsername());
                                values.put("release", object.optString("publishstatus").equalsIgnoreCase("pub"));
                                values.put("share", object.optString("ownership").equalsIgnoreCase("public"));
                                values.put("is_investor", object.optString("ownership").equalsIgnoreCase("private"));
                                if (!object.isNull("nickname") && !object.optString("nickname").equalsIgnoreCase("null")) {
                                    values.put("name", object.optString("nickname"));
                                } else {
                                    values.put("name", object.optString("productname"));
                                }
                                if (object.optString("productmodel").equalsIgnoreCase("mrs")) {
                                    values.put("model", "mrs01");
                                } else if (object.optString("productmodel").equalsIgnoreCase("m4s")) {
                                    values.put("model", "m4s01");
                                }
                                if (!object.isNull("lockcmd") && object.optString("lockcmd") != null && !object.optString("lockcmd").equalsIgnoreCase("UNLOCK")) {
                                    values.put("order_lock", true);
                                } else {
                                    values.put("order_lock", false);
                                }
                                int battery = object.optInt("batterypower");
                                if (battery > 100) {
                                    battery = 100;
                                } else if (battery < 0) {
                                    battery = 0;
                                }
                                if (object.isNull("version")) {
                                    values.put("version", "1.0");
                                } else {
                                    values.put("version", object.optString("version"));
                                }
                                values.put("battery", battery);
                                values.put("gpsrssi", 0);


                                // Same upsert rule as the full refresh: an update keeps live
                                // state, while an insert adds jid and defaults.
                                if (hasExit(c, mac)) {
                                    c.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
                                } else {
                                    values.put("jid", mac);
                                    values.put("rssi", 0);
                                    values.put("online", false);
                                    values.put("owner", true);
                                    values.put("type", "phoneholder");
                                    values.put("nbrssi", 0);
                                    values.put("oma", "null");
                                    values.put("outcharg", false);
                                    values.put("invot", "0v");
                                    values.put("outway1", false);
                                    values.put("outway2", false);
                                    values.put("outway3", false);
                                    values.put("outgeat", "0V");
                                    values.put("incharg", false);
                                    values.put("allcharge", false);
                                    values.put("infred", false);
                                    values.put("answer", false);
                                    values.put("antilose", false);
                                    values.put("yyenable", false);
                                    values.put("mode", 1);
                                    values.put("flight", false);
                                    values.put("bright", 100);
                                    values.put("lensfreq", 1);
                                    values.put("flymod", false);
                                    values.put("mrserr", 0);
                                    values.put("charg1", false);
                                    values.put("charg2", false);
                                    values.put("atmos", false);
                                    values.put("connection_state", false);

                                    c.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one row has this jid, since moveToFirst is false on an empty cursor; the
     * cursor is closed before returning.
     */
    private static boolean hasExit(Context c, String mac) {
        Cursor cursor = c.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        boolean exit = cursor.moveToFirst();
        cursor.close();
        return exit;
    }

    /**
     * Rebuilds mOldDevices from rows whose add_user matches the current username, so devices
     * stored under another username are never considered for removal. The list is cleared only
     * after the query returns, so a failing query keeps the previous snapshot.
     */
    private static void getOldDevice(Context c) {
        try {
            Cursor cursor = c.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(c).getUsername()}, null);
            mOldDevices.clear();
            while (cursor.moveToNext()) {
                Device d = new Device();
                d.setName(cursor.getString(cursor.getColumnIndex("name")));
                d.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                d.setOwner(cursor.getInt(cursor.getColumnIndex("owner")) == 1);
                d.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
                // setHost receives the rssi column and setOs the sn column. Booleans are stored as
                // integers, with 1 meaning true.
                d.setHost(cursor.getString(cursor.getColumnIndex("rssi")));
                d.setModel(cursor.getString(cursor.getColumnIndex("model")));
                d.setOs(cursor.getString(cursor.getColumnIndex("sn")));
                d.setBattery(Integer.toString(cursor.getInt(cursor.getColumnIndex("battery"))));
                d.setShare(cursor.getInt(cursor.getColumnIndex("share"))==1);
                mOldDevices.add(d);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes local devices the server no longer reports, disconnecting each one before deleting
     * its row. No page count: all the current user's rows go. Exactly one page: stale snapshot entries go. Any
     * other case: nothing is removed.
     */
    private static void upDataDBDevice(Context c) {
        try {
            // Jids are collected first and deleted after the cursor is closed, so rows are not
            // removed while the cursor is still walking them.
            List<String> mDeviceLost = new ArrayList<>();
            // Runs only when the server reports no devices and nothing has been collected in
            // mItems. It then removes every row of the current user, not other users' rows.
            if (mToltal <= 0 && mItems.size() <= 0) {
                Cursor cursor = c.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(c).getUsername()}, null);
                while (cursor.moveToNext()) {
                    mDeviceLost.add(cursor.getString(cursor.getColumnIndex("jid")));
                }
                cursor.close();
                if (mDeviceLost.size() > 0) {
                    for (int i = 0; i < mDeviceLost.size(); i++) {
                        // Each device is disconnected through LeProxy before its row is deleted.
                        LeProxy.getInstance().disconnect(mDeviceLost.get(i));
                        c.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{mDeviceLost.get(i)});
                    }
                    mDeviceLost.clear();
                }
            } else if (mToltal == 1) {
                // With a single page, every device the server holds is in mItems, so any snapshot
                // jid absent from mItems counts as stale. Example: a snapshot of A and B with a
                // response holding only A removes B.
                mDeviceLost.clear();
                if (mOldDevices.size() > 0) {
                    for (int i = 0; i < mOldDevices.size(); i++) {
                        // hasServiceExit compares against normalised MACs, so snapshot jids match
                        // only if they were stored in the same uppercase colon form.
                        if (!hasServiceExit(mOldDevices.get(i).getJid())) {
                            mDeviceLost.add(mOldDevices.get(i).getJid());
                        }
                    }
                }
                if (mDeviceLost.size() > 0) {
                    for (int i = 0; i < mDeviceLost.size(); i++) {
                        LeProxy.getInstance().disconnect(mDeviceLost.get(i));
                        c.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{mDeviceLost.get(i)});
                    }
                    mDeviceLost.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear scan of mItems that normalises each item's mac the same way as the upsert. An empty
     * list answers false for every jid.
     */
    private static boolean hasServiceExit(String jid) {
        if (mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                String mac = BluetoothUtil.addMacColon(mItems.get(i).optString("mac").toUpperCase());
                if (mac.equals(jid)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    // Number of pages of 10 items needed for totalCount entries.
    private static int getPageTotal(int totalCount) {
        // Integer division plus one for any remainder: 23 gives 2 + 1 = 3, 20 gives 2 and 0 gives
        // 0. A negative count gives 0 or less, because its remainder is never positive.
        int toltal = totalCount / 10;
        if (totalCount % 10 > 0) {
            return toltal + 1;
        } else {
            return toltal;
        }
    }

    /**
     * Fetches the current order for this user. A returned record is upserted as a device and then
     * completed with password and product id, while a missing record removes a shared device.
     */
    private static void queryCurrentOrder(final Context context) {
        Map<String, String> pars = new HashMap<>();
        pars.put("thenuserid", User.get(context).getUserId());
        pars.put("token", User.get(context).getUserToken());
        ServiceApi.queryCurrentOrder(pars, new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject record = json.optJSONObject("record");
                    // isNull catches JSON null or a missing key, and the null check on record
                    // catches a value that is not an object.
                    if (!json.isNull("record") && record != null) {
                        String mac = BluetoothUtil.addMacColon(record.optString("mac").toUpperCase());
                        String sn = record.optString("sn");
                        ContentValues values = new ContentValues();
                        values.put("sn", sn);
                        values.put("name", record.optString("productname"));
                        values.put("add_user", User.get(context).getUsername());
                        // Here publishstatus is read as an integer, and release is true only when
                        // it equals 1, unlike the text match in the list refresh.
                        values.put("release", record.optInt("publishstatus") == 1);
                        if (hasExit(context, mac)) {
                            context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
                        } else {
                            // New rows from an order are marked shared, store model as the text
                            // "null" and take batterypower without clamping.
                            values.put("jid", mac);
                            values.put("rssi", 0);
                            values.put("online", false);
                            values.put("owner", true);
                            values.put("type", "phoneholder");
                            values.put("nbrssi", 0);
                            values.put("version", "1.0");
                            values.put("oma", "null");
                            values.put("battery", record.optInt("batterypower"));
                            values.put("model", "null");
                            values.put("outcharg", false);
                            values.put("outway1", false);
                            values.put("invot", "0v");
                            values.put("outway2", false);
                            values.put("outway3", false);
                            values.put("outgeat", "0V");
                            values.put("incharg", false);
                            values.put("allcharge", false);
                            values.put("infred", false);
                            values.put("answer", false);
                            values.put("antilose", false);
                            values.put("yyenable", false);
                            values.put("mode", 1);
                            values.put("flight", false);
                            values.put("bright", 100);
                            values.put("lensfreq", 1);
                            values.put("flymod", false);
                            values.put("mrserr", 0);
                            values.put("charg1", false);
                            values.put("charg2", false);
                            values.put("atmos", false);
                            values.put("share", true);
                            values.put("connection_state", false);
                            context.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                        }
                        // Runs after the upsert, so the follow-up update can find the row by jid.
                        getXMJInfoOnWexin(context, sn, mac);
                    } else {
                        // No current order: one shared row is removed by removeShareDevice.
                        removeShareDevice(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests device details by sn, and only on code 200 writes password and product_id into the
     * row with this jid.
     */
    private static void getXMJInfoOnWexin(final Context context, String sn, final String mMac) {
        Map<String, String> pars = new HashMap<>();
        pars.put("sn", sn);
        pars.put("token", User.get(context).getUserToken());
        ServiceApi.getXMJInfo(pars, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the try, so an IOException while reading propagates out
                // of onResponse instead of being caught here.
                String json = response.body().string();
                try {
                    JSONObject object = new JSONObject(json);
                    try {
                        if (object.optInt("code") == 200) {
                            JSONObject record = object.optJSONObject("record");
                            String password = record.optString("password");
                            ContentValues values = new ContentValues();
                            values.put("password", password);
                            values.put("product_id", record.optString("productid"));
                            if (!hasExit(context, mMac)) {
                                values.put("jid", mMac);
                            }

                            context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mMac});

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * Scans every row regardless of add_user and keeps the jid of the last row, in cursor order,
     * whose share column is 1. Only that one device is disconnected and deleted, and nothing
     * happens when no row is shared.
     */
    private static void removeShareDevice(Context context) {
        String jid = null;
        try {
            Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                int share = cursor.getInt(cursor.getColumnIndex("share"));
                if (share == 1) {
                    jid = cursor.getString(cursor.getColumnIndex("jid"));
                }
            }
            cursor.close();
            if (jid != null) {
                LeProxy.getInstance().disconnect(jid);
                context.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{jid});
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reports a device's version to the server. Failures are ignored, and the response is closed
     * without being read so its connection is released.
     */
    public static void upDataXMJVersion(Context context, String mac, String version) {
        Map<String, String> pars = new HashMap<>();
        pars.put("mac", mac);
        pars.put("version", version);
        pars.put("token", User.get(context).getUserToken());
        ServiceApi.upDataXNJVersion(pars, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Sends the caller's parameters unchanged. The callback only closes the response and ignores
     * failures.
     */
    public static void upDataXMJStatus(Map<String, String> pars) {
        ServiceApi.upDataXMJStatus(pars, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }
}
