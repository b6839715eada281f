/*
 * Keeps the local device table behind DeviceMetaData.CONTENT_URI in step with the server for the
 * signed-in user, covering both devices the user holds directly and devices received through share
 * orders. Server records are mapped to ContentValues and upserted by jid, which is the upper-case,
 * colon-separated Bluetooth address. A row that already exists is updated, and a new row is
 * inserted with default status columns. Static lists hold a snapshot of the local rows taken
 * before a fetch, plus the records the server returned; pruning compares the two and disconnects
 * and deletes rows the server no longer lists. The snapshot must be taken before the fetch whose
 * callback prunes. Small helpers read or patch single rows by sn or jid and post version or status
 * values to the server.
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

/**
 * All state is static, so every caller in the process shares the same snapshots, record lists and
 * page counts, and a later fetch overwrites what an earlier one left.
 */
public class UpDataDeviceNewUtil {
    /**
     * Non-shared rows of the current user, captured by getOldDevice before an owned-device fetch;
     * upDataDBDevice deletes entries that are missing from mItems.
     */
    private static List<Device> mOldDevices = new ArrayList<>();
    /**
     * Shared rows (share == 1) of the current user, captured by getOldShareDevice;
     * upDataShareDBDevice deletes entries whose sn is missing from mShareItems.
     */
    private static List<Device> mOldShareDevices = new ArrayList<>();
    /**
     * Records from the most recent owned-device response; hasServiceExit rebuilds a jid from each
     * one to decide which rows survive pruning.
     */
    private static List<JSONObject> mItems = new ArrayList<>();
    /**
     * Share-order records appended by the two order queries and by getDeviceInfoOnSn. Only
     * initShareData clears it, so records pile up across rounds unless it is called first.
     */
    private static List<JSONObject> mShareItems = new ArrayList<>();
    /**
     * Page count, at 10 per page, of the last owned-device response, computed by getPageTotal;
     * e.g. total 23 gives 3.
     */
    private static int mToltal;
    /**
     * Page count of the last share-order total; upDataShareDBDevice prunes by sn only when this is
     * exactly 1.
     */
    private static int mShareTotal;

    /**
     * Takes the snapshot first because the fetch callback prunes against mOldDevices; calling the
     * fetch alone would compare against a stale or empty snapshot.
     */
    public static void upDataDevice(Context context) {
        getOldDevice(context);
        getXMJListNew(context);
    }

    /**
     * Call this before a round of order queries so that hasServiceShareExit sees only that round's
     * records and not leftovers from earlier rounds.
     */
    public static void initShareData() {
        mShareItems.clear();

    }

    /**
     * Turns the server's raw total into pages, for example 7 to 1 or 0 to 0, then snapshots the
     * shared rows and prunes them in that order.
     */
    public static void upDataShareDevice(Context context, int total) {
        mShareTotal = getPageTotal(total);
        getOldShareDevice(context);
        upDataShareDBDevice(context);
    }

    /**
     * Stores only the page count; it takes no snapshot and does no pruning.
     */
    private static void upDataShareTotal(int total) {
        mShareTotal = getPageTotal(total);
    }

    /**
     * Same as the public overload but reuses whatever mShareTotal the last call left behind.
     */
    private static void upDataShareDevice(Context context) {
        getOldShareDevice(context);
        upDataShareDBDevice(context);
    }

    /**
     * Fetches without refreshing mOldDevices, so any pruning in the callback compares against the
     * snapshot from the last upDataDevice(Context) call.
     */
    public static void upDataDevice(Context context, String sn) {
        getXMJListNew(context);
    }

    //获取XMJ列表
    public static void getXMJListNew(final Context context) {
        try {
            // Asks for the first page of 10 bindings for this user id, sorted ascending by
            // equipmentsn. Only this page is ever read, which is why pruning is limited to totals
            // of 10 or fewer.
            JSONObject getDevice = new JSONObject();
            getDevice.put("current", "1");
            getDevice.put("size", "10");
            getDevice.put("sort", "asc");
            JSONObject ub = new JSONObject();
            ub.put("userid", User.get(context).getUserId());
            getDevice.put("entity", ub);
            getDevice.put("order", "equipmentsn");
            ServiceApi.getXMJListNew(User.get(context).getUserToken(), getDevice.toString(), new Callback() {
                // Parses the body, upserts one row per record that has a BLE component, then
                // prunes. Any parse or lookup error stops the rest of the records and skips
                // pruning, because everything sits in one try block.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // Pages are derived from the raw total, so total 10 gives 1 page and total
                        // 11 gives 2.
                        mToltal = getPageTotal(jsonObject.optInt("total"));
                        mItems.clear();
                        JSONArray array = jsonObject.optJSONArray("records");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                // mItems is cleared when each response arrives, so only records
                                // from this fetch match in hasServiceExit.
                                mItems.add(item);
                                // The jid comes from the BLE component's sign, upper-cased and
                                // then given colons. If several BLE components exist, the last one
                                // wins. A record without componentList throws here, and the outer
                                // catch ends the whole loop.
                                String jid = null;
                                for (int j = 0; j < item.optJSONArray("componentList").length(); j++) {
                                    if (item.optJSONArray("componentList").optJSONObject(j).optString("type").equalsIgnoreCase("BLE")) {
                                        jid = item.optJSONArray("componentList").optJSONObject(j).optString("sign").toUpperCase();
                                        jid = BluetoothUtil.addMacColon(jid);
                                    }
                                }
                                // Records that have no BLE component produce no row, and
                                // hasServiceExit will not match them either.
                                if (jid != null) {
                                    ContentValues values = new ContentValues();
                                    // These columns are written on both update and insert, so the
                                    // server value overwrites local edits to sn, product, owner
                                    // name, share, release, order_lock, name and model.
                                    values.put("sn", item.optJSONObject("equipment").optString("sn"));
                                    values.put("product_id", item.optJSONObject("equipment").optString("productid"));
                                    values.put("add_user", User.get(context).getUsername());
                                    values.put("share", false);
                                    values.put("release", false);
                                    values.put("order_lock", false);
                                    // The nickname counts as absent when it is JSON null or the
                                    // literal text "null" in any case; the product name is used
                                    // instead.
                                    if (item.optJSONObject("equipmentbind").isNull("nickname") || item.optJSONObject("equipmentbind").optString("nickname").equalsIgnoreCase("null")) {
                                        values.put("name", item.optJSONObject("product").optString("name"));
                                    } else {
                                        values.put("name", item.optJSONObject("equipmentbind").optString("nickname"));
                                    }

                                    // The comparison ignores case: model "M4S" maps to m4s01,
                                    // while "M4S2" or any other value maps to m4s02.
                                    if (item.optJSONObject("product").optString("model").equalsIgnoreCase("m4s")) {
                                        values.put("model", "m4s01");
                                    } else {
                                        values.put("model", "m4s02");
                                    }

                                    // An existing row keeps its other columns, such as battery or
                                    // connection state, and only the values above change. jid is
                                    // added only on insert because the update already selects by
                                    // it.
                                    if (hasExit(context, jid)) {
                                        context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{jid});
                                    } else {
                                        // Default status values for a first-seen device; later
                                        // Bluetooth or server updates are expected to replace
                                        // them.
                                        values.put("jid", jid);
                                        values.put("rssi", 0);
                                        values.put("gpsrssi", 0);
                                        values.put("online", false);
                                        values.put("owner", true);
                                        values.put("type", "phoneholder");
                                        values.put("nbrssi", 0);
                                        values.put("new_online", false);
                                        values.put("oma", "null");

                                        values.put("invot", "0v");
                                        values.put("outcharg", false);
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
                                        context.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                                    }
                                }
                            }
                        }
                        // The raw total, not the page count, gates pruning, so pruning runs only
                        // when at most 10 records exist, that is, when one page holds them all.
                        if (jsonObject.optInt("total") <= 10) {
                            // Pruning runs inside the callback, after all upserts from this
                            // response, so rows inserted above are already present when it runs.
                            upDataDBDevice(context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // On a network failure nothing is written and nothing is pruned, so the local
                // table keeps its previous contents.
                @Override
                public void onFailure(Call call, IOException e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取小魔镜信息
    public static void getDeviceInfoOnSn(final Context context, final String sn, final JSONObject shareItem) {
        // The share record is appended before the request, whether or not the request later
        // succeeds, so pruning counts this sn as present even when the info lookup fails.
        mShareItems.add(shareItem);
        final Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("token", User.get(context).getUserToken());
        ServiceApi.getDeviceInfoOnSn(params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only a body whose code is 200 is applied. Any other code, or a missing
                    // bluetooth or product object, leaves the table untouched; a missing object
                    // throws and is caught below.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.optInt("code") == 200) {
                        JSONObject bluetoothObject = jsonObject.optJSONObject("bluetooth");
                        JSONObject productObject = jsonObject.optJSONObject("product");
                        JSONObject gprsObject = jsonObject.optJSONObject("fourthgdevice");
                        // jid is built from the Bluetooth mac: colons are added first and then it
                        // is upper-cased, so it matches the jid keys used by the other upserts.
                        String jid = BluetoothUtil.addMacColon(bluetoothObject.optString("mac"));
                        jid = jid.toUpperCase();
                        String pw = bluetoothObject.optString("password");
                        ContentValues values = new ContentValues();
                        values.put("password", pw);
                        values.put("sn", sn);
                        values.put("product_id", bluetoothObject.optString("productid"));
                        values.put("add_user", User.get(context).getUsername());
                        // Order fields come only from the share record. pay_type is true when
                        // guaranteetype equals BALANCE in any case, and order_start_time is the
                        // expiration date run through TimeUtil.
                        if (shareItem != null) {
                            values.put("pay_type", shareItem.optString("guaranteetype").equalsIgnoreCase("BALANCE"));
                            values.put("order_start_time", TimeUtil.dealDateFormatTimeStamp(shareItem.optString("privatizationexpirationdate")));
                        }

                        // A missing or JSON-null version is stored as "1.0".
                        if (bluetoothObject.isNull("version")) {
                            values.put("version", "1.0");
                        } else {
                            values.put("version", bluetoothObject.optString("version"));
                        }
                        // model is written only for products of type phoneholder: M4S2 in any case
                        // gives m4s02 and every other model gives m4s01. Other types leave the
                        // model column as it was.
                        boolean is_m4s2 = productObject.optString("model").equalsIgnoreCase("M4S2");
                        if (productObject.optString("type").equalsIgnoreCase("phoneholder")) {
                            if (is_m4s2) {
                                values.put("model", "m4s02");
                            } else {
                                values.put("model", "m4s01");
                            }
                        }

                        // The name is written only when it is present and not the text "null", so
                        // on update a nickname set elsewhere survives an empty product name.
                        if (!productObject.isNull("name") && !productObject.optString("name").equalsIgnoreCase("null")) {
                            values.put("name", productObject.optString("name"));
                        }

                        // A device with no sharedarticle is treated as the user's own, with share
                        // false and is_investor true. When one exists, order_lock takes lockcmd
                        // through Boolean.valueOf, which is true only for "true" in any case.
                        if (jsonObject.isNull("sharedarticle")) {
                            values.put("share", false);
                            values.put("is_investor", true);
                        } else {
                            values.put("share", true);
                            values.put("is_investor", false);
                            JSONObject lockObject = jsonObject.optJSONObject("sharedarticle");
                            if (!lockObject.isNull("lockcmd") && lockObject.optString("lockcmd") != null) {
                                values.put("order_lock", Boolean.valueOf(lockObject.optString("lockcmd")));
                            } else {
                                values.put("order_lock", false);
                            }
                        }
                        // release simply reflects whether a sharedarticlesupply object came back.
                        if (jsonObject.isNull("sharedarticlesupply")) {
                            values.put("release", false);
                        } else {
                            values.put("release", true);
                        }
                        // new_online follows the online flag of the 4G device object and is false
                        // when that object is absent.
                        if (gprsObject != null) {
                            values.put("new_online", gprsObject.optBoolean("online"));
                        } else {
                            values.put("new_online", false);
                        }
                        // gpsrssi is reset to 0 on every refresh, including updates of existing
                        // rows.
                        values.put("gpsrssi", 0);
                        // This upsert works like getXMJListNew, but the insert branch omits
                        // gpsrssi and new_online because both are already in values.
                        if (hasExit(context, jid)) {
                            context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{jid});
                        } else {
                            values.put("jid", jid);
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
                            context.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request is ignored, but the share record appended above stays in
            // mShareItems.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    //获取小魔镜信息
    public static void getDeviceInfoOnSn(final Context context, final String sn) {
        final Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("token", User.get(context).getUserToken());
        ServiceApi.getDeviceInfoOnSn(params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only a body whose code is 200 is applied; a missing bluetooth or product
                    // object throws and is caught, so no row changes.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.optInt("code") == 200) {
                        JSONObject bluetoothObject = jsonObject.optJSONObject("bluetooth");
                        JSONObject productObject = jsonObject.optJSONObject("product");
                        JSONObject gprsObject = jsonObject.optJSONObject("fourthgdevice");
                        String jid = BluetoothUtil.addMacColon(bluetoothObject.optString("mac"));
                        jid = jid.toUpperCase();
                        String pw = bluetoothObject.optString("password");
                        ContentValues values = new ContentValues();
                        values.put("password", pw);
                        values.put("sn", sn);
                        values.put("product_id", bluetoothObject.optString("productid"));
                        values.put("add_user", User.get(context).getUsername());
                        if (bluetoothObject.isNull("version")) {
                            values.put("version", "1.0");
                        } else {
                            values.put("version", bluetoothObject.optString("version"));
                        }
                        // M4S2 in any case gives m4s02, and any other model gives m4s01, but only
                        // for phoneholder products.
                        boolean is_m4s2 = productObject.optString("model").equalsIgnoreCase("M4S2");
                        if (productObject.optString("type").equalsIgnoreCase("phoneholder")) {
                            if (is_m4s2) {
                                values.put("model", "m4s02");
                            } else {
                                values.put("model", "m4s01");
                            }
                        }

                        if (!productObject.isNull("name") && !productObject.optString("name").equalsIgnoreCase("null")) {
                            values.put("name", productObject.optString("name"));
                        }

                        if (jsonObject.isNull("sharedarticle")) {
                            values.put("share", false);
                            values.put("is_investor", true);
                        } else {
                            values.put("share", true);
                            values.put("is_investor", false);
                            JSONObject lockObject = jsonObject.optJSONObject("sharedarticle");
                            if (!lockObject.isNull("lockcmd") && lockObject.optString("lockcmd") != null) {
                                values.put("order_lock", Boolean.valueOf(lockObject.optString("lockcmd")));
                            } else {
                                values.put("order_lock", false);
                            }
                        }
                        if (jsonObject.isNull("sharedarticlesupply")) {
                            values.put("release", false);
                        } else {
                            values.put("release", true);
                        }
                        if (gprsObject != null) {
                            values.put("new_online", gprsObject.optBoolean("online"));
                        } else {
                            values.put("new_online", false);
                        }
                        values.put("gpsrssi", 0);
                        // A matching jid updates the row in place; otherwise the row is inserted
                        // with the same defaults as the other upserts.
                        if (hasExit(context, jid)) {
                            context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{jid});
                        } else {
                            values.put("jid", jid);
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
                            context.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    //通过json获取信息
    public static void upDataDeviceOnJson(final Context context, JSONObject value) {
        try {
            if (value.optInt("code") == 200) {
                JSONObject bluetoothObject = value.optJSONObject("bluetooth");
                JSONObject productObject = value.optJSONObject("product");
                JSONObject gprsObject = value.optJSONObject("fourthgdevice");
                String sn = value.optString("sn");
                String jid = BluetoothUtil.addMacColon(bluetoothObject.optString("mac"));
                jid = jid.toUpperCase();
                String pw = bluetoothObject.optString("password");
                ContentValues values = new ContentValues();
                values.put("password", pw);
                values.put("sn", sn);
                values.put("product_id", bluetoothObject.optString("productid"));
                values.put("add_user", User.get(context).getUsername());
                if (bluetoothObject.isNull("version")) {
                    values.put("version", "1.0");
                } else {
                    values.put("version", bluetoothObject.optString("version"));
                }
                // Here every phoneholder product is stored as m4s02, whatever its model field
                // says.
                if (productObject.optString("type").equalsIgnoreCase("phoneholder")) {
                    values.put("model", "m4s02");
                }

                if (!productObject.isNull("name") && !productObject.optString("name").equalsIgnoreCase("null")) {
                    values.put("name", productObject.optString("name"));
                }

                if (value.isNull("sharedarticle")) {
                    values.put("share", false);
                    values.put("is_investor", true);
                } else {
                    values.put("share", true);
                    values.put("is_investor", false);
                    JSONObject lockObject = value.optJSONObject("sharedarticle");
                    if (!lockObject.isNull("lockcmd") && lockObject.optString("lockcmd") != null) {
                        values.put("order_lock", Boolean.valueOf(lockObject.optString("lockcmd")));
                    } else {
                        values.put("order_lock", false);
                    }
                }
                if (value.isNull("sharedarticlesupply")) {
                    values.put("release", false);
                } else {
                    values.put("release", true);
                }
                if (gprsObject != null) {
                    values.put("new_online", gprsObject.optBoolean("online"));
                } else {
                    values.put("new_online", false);
                }
                values.put("gpsrssi", 0);
                // The upsert is keyed by jid, like the network variants, so the same device
                // reached through either path ends up in one row.
                if (hasExit(context, jid)) {
                    context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{jid});
                } else {
                    values.put("jid", jid);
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
                    context.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                }
            }
        } catch (Exception e) {
            // The inner try only guards the printing of the error; the exception is swallowed
            // either way.
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    //判断是否存在
    private static boolean hasExit(Context context, String jid) {
        Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        boolean hasExit = false;
        if (cursor.moveToFirst()) {
            hasExit = true;
        }
        cursor.close();
        return hasExit;
    }

    /**
     * Snapshots the current user's non-shared rows as Device objects. Device fields are reused:
     * host holds the rssi text and os holds the sn. A null battery column reads as 0 and becomes
     * "0".
     */
    private static void getOldDevice(Context context) {
        try {
            boolean share;
            // The list is cleared only after the query returns, so if the query throws, the
            // previous snapshot stays in place.
            Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(context).getUsername()}, null);
            mOldDevices.clear();
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("share")) == 1) {
                    share = true;
                } else {
                    share = false;
                }
                if (!share) {
                    Device device = new Device();
                    device.setName(cursor.getString(cursor.getColumnIndex("name")));
                    device.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                    device.setOwner(cursor.getInt(cursor.getColumnIndex("owner")) == 1);
                    device.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
                    device.setHost(cursor.getString(cursor.getColumnIndex("rssi")));
                    device.setModel(cursor.getString(cursor.getColumnIndex("model")));
                    device.setOs(cursor.getString(cursor.getColumnIndex("sn")));
                    device.setBattery(Integer.toString(cursor.getInt(cursor.getColumnIndex("battery"))));
                    device.setShare(share);
                    mOldDevices.add(device);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of getOldDevice for rows with share == 1. upDataShareDBDevice reads the sn back
     * through getOs.
     */
    public static void getOldShareDevice(Context context) {
        try {
            boolean share;
            Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(context).getUsername()}, null);
            mOldShareDevices.clear();
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("share")) == 1) {
                    share = true;
                } else {
                    share = false;
                }
                if (share) {
                    Device device = new Device();
                    device.setName(cursor.getString(cursor.getColumnIndex("name")));
                    device.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                    device.setOwner(cursor.getInt(cursor.getColumnIndex("owner")) == 1);
                    device.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
                    device.setHost(cursor.getString(cursor.getColumnIndex("rssi")));
                    device.setModel(cursor.getString(cursor.getColumnIndex("model")));
                    device.setOs(cursor.getString(cursor.getColumnIndex("sn")));
                    device.setBattery(Integer.toString(cursor.getInt(cursor.getColumnIndex("battery"))));
                    device.setShare(share);
                    mOldShareDevices.add(device);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There are two cases. When the server reported devices or mItems holds records, only snapshot
     * jids missing from mItems are removed, and only when mToltal is exactly 1. Otherwise every
     * non-shared row of the user goes. Example: snapshot {A, B} with mItems containing only A
     * removes B.
     */
    private static void upDataDBDevice(Context context) {
        try {
            List<String> mStrings = new ArrayList<>();
            mStrings.clear();
            if (mToltal > 0 || mItems.size() > 0) {
                // Because the caller runs this only when total <= 10, mToltal here is 0 or 1. With
                // 2 or more pages the records would be incomplete, so nothing is removed.
                if (mToltal == 1 && mOldDevices.size() > 0) {
                    for (int i = 0; i < mOldDevices.size(); i++) {
                        if (!hasServiceExit(mOldDevices.get(i).getJid())) {
                            mStrings.add(mOldDevices.get(i).getJid());
                        }
                    }
                }
            } else {
                // The server reported no devices and nothing was collected, so every non-shared
                // row of the current user is disconnected and deleted. The query selects on
                // add_user, so other users' rows are left alone.
                Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(context).getUsername()}, null);
                while (cursor.moveToNext()) {
                    boolean move = false;
                    if (cursor.getInt(cursor.getColumnIndex("share")) == 1) {
                        move = true;
                    }
                    if (!move) {
                        mStrings.add(cursor.getString(cursor.getColumnIndex("jid")));
                    }
                }
                cursor.close();
            }
            if (mStrings.size() > 0) {
                for (int i = 0; i < mStrings.size(); i++) {
                    // The Bluetooth link is dropped before the row is deleted, so the table never
                    // loses a device that is still connected through LeProxy.
                    LeProxy.getInstance().disconnect(mStrings.get(i));
                    context.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{mStrings.get(i)});
                }
                mStrings.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal here goes by sn, because share records carry articleequipmentsn and not a Bluetooth
     * address.
     */
    private static void upDataShareDBDevice(Context context) {
        try {
            List<String> mStrings = new ArrayList<>();
            mStrings.clear();
            // This applies the same one-page rule as upDataDBDevice, keyed by sn. With no records,
            // every shared row of the current user is removed.
            if (mShareTotal > 0 || mShareItems.size() > 0) {
                if (mShareTotal == 1 && mOldShareDevices.size() > 0) {
                    for (int i = 0; i < mOldShareDevices.size(); i++) {
                        if (!hasServiceShareExit(mOldShareDevices.get(i).getOs())) {
                            mStrings.add(mOldShareDevices.get(i).getOs());
                        }
                    }
                }
            } else {
                Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(context).getUsername()}, null);
                while (cursor.moveToNext()) {
                    boolean move = false;
                    if (cursor.getInt(cursor.getColumnIndex("share")) == 1) {
                        move = true;
                    }
                    if (move) {
                        mStrings.add(cursor.getString(cursor.getColumnIndex("sn")));
                    }
                }

                cursor.close();
            }
            if (mStrings.size() > 0) {
                for (int i = 0; i < mStrings.size(); i++) {
                    // The jid must be looked up before the delete, since it is read from the row
                    // that is about to be removed.
                    String jid = getMacToSn(context, mStrings.get(i));
                    LeProxy.getInstance().disconnect(jid);
                    // Deleting by sn removes every row with that sn, not just one.
                    context.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "sn=?", new String[]{mStrings.get(i)});
                }
                mStrings.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds each record's jid the same way getXMJListNew does, from the last BLE sign
     * upper-cased and then given colons, and compares it exactly. A record without componentList
     * throws, which aborts pruning in upDataDBDevice.
     */
    private static boolean hasServiceExit(String jid) {
        boolean hasExit = false;
        if (mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                String sign = null;
                for (int j = 0; j < mItems.get(i).optJSONArray("componentList").length(); j++) {
                    if (mItems.get(i).optJSONArray("componentList").optJSONObject(j).optString("type").equalsIgnoreCase("BLE")) {
                        sign = mItems.get(i).optJSONArray("componentList").optJSONObject(j).optString("sign").toUpperCase();
                    }
                }
                if (sign != null) {
                    sign = BluetoothUtil.addMacColon(sign);
                    if (sign.equals(jid)) {
                        hasExit = true;
                        break;
                    }
                }
            }
        }
        return hasExit;
    }

    /**
     * Matches sn against each record's articleequipmentsn, ignoring case; the first hit returns
     * true.
     */
    private static boolean hasServiceShareExit(String sn) {
        boolean hasExit = false;
        if (mShareItems.size() > 0) {
            for (int i = 0; i < mShareItems.size(); i++) {
                String newSign = mShareItems.get(i).optString("articleequipmentsn");
                if (newSign != null) {
                    if (newSign.equalsIgnoreCase(sn)) {
                        hasExit = true;
                        break;
                    }
                }
            }
        }
        return hasExit;
    }

    /**
     * Ceiling division by the page size of 10, so 0 gives 0, 10 gives 1 and 11 gives 2. A negative
     * total gives 0, because Java's remainder keeps the sign.
     */
    private static int getPageTotal(int total) {
        int page = total / 10;
        if (total % 10 > 0) {
            page++;
        }
        return page;
    }

    /**
     * Asks for the first 10 orders received by this user for phoneholder products, newest first.
     * Each record starts a device-info upsert, and afterwards the shared rows are pruned against
     * the server total.
     */
    public static void queryCurrentOrder(final Context context) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject objectBase = new JSONObject();
            objectBase.put("receiveruserid", User.get(context).getUserId());
            objectBase.put("articleproducttype", "phoneholder");
            jsonObject.put("current", "1");
            jsonObject.put("order", "receivedate");
            jsonObject.put("size", "10");
            jsonObject.put("sort", "desc");
            jsonObject.put("entity", objectBase);
            ServiceApi.queryNewCurrentOrder(User.get(context).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        // A null or empty records array skips the loop, but pruning still runs.
                        // With total 0 and an empty mShareItems, every shared row of the user is
                        // deleted.
                        if (!object.isNull("records")) {
                            if (object.optJSONArray("records").length() > 0) {
                                JSONArray array = object.optJSONArray("records");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject1 = array.optJSONObject(i);
                                    // getDeviceInfoOnSn appends the same record again, so each
                                    // order lands in mShareItems twice; membership checks are
                                    // unaffected.
                                    mShareItems.add(jsonObject1);
                                    String sn = jsonObject1.optString("articleequipmentsn");
                                    getDeviceInfoOnSn(context, sn, jsonObject1);
                                }
                            }
                        }
                        // Pruning does not wait for the getDeviceInfoOnSn callbacks, so it judges
                        // only the shared rows already in the table when it takes its snapshot.
                        UpDataDeviceNewUtil.upDataShareDevice(context, object.optInt("total"));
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
     * Same flow as queryCurrentOrder, but the filter is articleproductmodel M4S instead of the
     * product type.
     */
    public static void queryCurrentOrderM4S(final Context context) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject objectBase = new JSONObject();
            objectBase.put("receiveruserid", User.get(context).getUserId());
            objectBase.put("articleproductmodel", "M4S");
            jsonObject.put("current", "1");
            jsonObject.put("order", "receivedate");
            jsonObject.put("size", "10");
            jsonObject.put("sort", "desc");
            jsonObject.put("entity", objectBase);
            ServiceApi.queryNewCurrentOrder(User.get(context).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        if (!object.isNull("records")) {
                            if (object.optJSONArray("records").length() > 0) {
                                JSONArray array = object.optJSONArray("records");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject1 = array.optJSONObject(i);
                                    mShareItems.add(jsonObject1);
                                    String sn = jsonObject1.optString("articleequipmentsn");
                                    getDeviceInfoOnSn(context, sn, jsonObject1);
                                }
                            }
                        }
                        // Both order queries write to the same mShareItems and mShareTotal, so
                        // whichever response arrives last sets the page count used for pruning.
                        UpDataDeviceNewUtil.upDataShareDevice(context, object.optInt("total"));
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
     * Scans all rows without any user filter and keeps the jid of the last shared row seen. Only
     * that one device is disconnected and deleted, even when several are shared.
     */
    private static void removeShareDevice(Context context) {
        try {
            Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
            String jid = null;
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("share")) == 1) {
                    jid = cursor.getString(cursor.getColumnIndex("jid"));
                }
            }
            cursor.close();
            if (jid != null) {
                LeProxy.getInstance().disconnect(jid);
                context.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{jid});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //刷新版本号
    public static void upDataXMJVersion(final Context context, String jid, String version) {
        Map<String, String> params = new HashMap<>();
        params.put("mac", jid);
        params.put("version", version);
        params.put("token", User.get(context).getUserToken());
        ServiceApi.upDataXNJVersion(params, new Callback() {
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
     * Posts the given parameters unchanged. The caller must supply every field the endpoint needs,
     * since nothing is added here.
     */
    public static void upDataXMJStatus(Map<String, String> params) {
        ServiceApi.upDataXMJStatus(params, new Callback() {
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
     * Writes order_start_time only when a row with this sn exists and the time string converts to
     * a non-null value. Every row with that sn is updated.
     */
    public static void upDataXMJTimeStamp(Context context, String sn, String time) {
        if (hasSnToExit(context, sn)) {
            if (TimeUtil.dealDateFormatTimeStamp(time) != null) {
                ContentValues values = new ContentValues();
                values.put("order_start_time", TimeUtil.dealDateFormatTimeStamp(time));
                context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "sn=?", new String[]{sn});
            }


        }
    }

    /**
     * Returns true when at least one row carries this sn; the match is exact.
     */
    public static boolean hasSnToExit(Context context, String sn) {
        Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=?", new String[]{sn}, null);
        boolean hasExit = false;
        if (cursor.moveToFirst()) {
            hasExit = true;
        }
        cursor.close();
        return hasExit;
    }

    //通过SN判断公开
    public static boolean hasReleaseToShare(Context context, String sn) {
        boolean share = false;
        Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=?", new String[]{sn}, null);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndex("release")) == 1) {
                share = true;
            }
        }
        cursor.close();
        return share;
    }

    /**
     * Returns the jid of the first row with this sn, or an empty string when no row matches.
     */
    public static String getMacToSn(Context context, String sn) {
        String jid = "";
        Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=?", new String[]{sn}, null);
        if (cursor.moveToFirst()) {
            jid = cursor.getString(cursor.getColumnIndex("jid"));
        }
        cursor.close();
        return jid;
    }

    /**
     * Sets release on the row with this jid, but only after hasExit confirms that the row exists.
     */
    public static void upDataXMJPublic(Context context, String jid, boolean release) {
        ContentValues values = new ContentValues();
        values.put("release", release);
        if (hasExit(context, jid))
            context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{jid});
    }
}
