/*
 * Wraps the backend calls of the rent and payment flow: wallet lookups, guarantee-type updates,
 * cabinet socket lists, order and rental creation, payment-order creation and status queries,
 * SN-to-MAC lookups and location resolution. Each request method builds a parameter map or JSON
 * body with the user's token from User, sends it through ServiceApi, and hands the parsed JSON to
 * a single static OrderState listener. Transport failures go to onNetworkError and JSON or
 * listener failures mostly go to onAnalysisError, each tagged with a small request number and the
 * caller's isLease flag. The static location fields are written by getAddressInfo and read by
 * createOrder and rentDeviceForPerson, so the address lookup has to succeed first or those
 * requests carry nulls.
 */
package com.dortevex.xmj.util;

import android.content.Context;

import com.dortevex.life.user.User;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.XMJDevice;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the static listener and location fields, so every caller in the process
 * shares one listener and one resolved location.
 */
public class PaySelectorUtil {
    /**
     * The one receiver for every request result; it is read again inside each callback, so a
     * listener set after a request starts still gets that request's outcome, and a null listener
     * silently drops it.
     */
    private static OrderState mBespeakOrderState = null;

    /**
     * Area codes cut from one server towncode by getAddressInfo as nested prefixes of 2, 4, 6 and
     * 9 characters; they stay null until a lookup returns code 200.
     */
    public static String mProvinceareacode, mCityareacode, mDistrictareacode, mStreetareacode ;
    public static String mAddress ;
    public static String mLongitude, mLatitude;

    /**
     * Result sink for the request methods; the int poin argument of the error methods tells which
     * request failed, and isLease echoes the flag the caller passed in.
     */
    public interface OrderState{
        void onNetworkError(int poin, boolean isLease);
        void onAnalysisError(int poin, boolean isLease);
        void onWalletInfoSussess(JSONObject object);
        void onUpDataPayTypeSuccess(JSONObject object, int type);
        void onNormalCabinetInfoSeccess(JSONObject object);
        void onCreatOrderSussess(JSONObject object, String type, String cabinetMac, String xmjMac);
        void onAlipayOrderSuccess(JSONObject object, boolean isLease, String type);
        void onAlipayOrderStatus(JSONObject object, String outOrderNo, boolean isLease, String type);
        void onWxOrderSuccess(JSONObject object, boolean isLease, String type);
        void onWxOrderStatus(JSONObject object, String outOrderNo, boolean isLease, String type);
        void onSnToMacSuccess(JSONObject object, String xmjSn, String position);
        void onSnInfoSuccess(JSONObject object, String xmjMac, String position, boolean isLease);
        void onCabinetXmjList(JSONArray array);
    }

    /**
     * Replaces any previous listener; pass null to stop results being delivered, since each
     * callback checks for null before calling.
     */
    public static void setBespeakOrderState(OrderState state){
        PaySelectorUtil.mBespeakOrderState = state;
    }

    public static ArrayList<XMJDevice> getDefaultXMJ() {
        ArrayList<XMJDevice> list = new ArrayList<>();
        // Starts at 1 and stops before 13, so ids run 1 to 12 with no "0" entry.
        for (int i = 1; i < 13 ; i++) {
            XMJDevice d = new XMJDevice(Integer.toString(i), "0", "0","0");
            d.setMac("000000000000");
            d.setIsMac(false);
            d.setIsPrivate(false);
            list.add(d);
        }
        return list;
    }

    /**
     * Resolves a coordinate pair to an area and address and stores the result in the static
     * location fields; nothing is reported to the listener, and a network failure leaves the
     * previous values in place.
     */
    public static void getAddressInfo(Context context, final String longitude, final String latitude){
        Map<String, String> map = new HashMap<>();
        map.put("longitude", longitude);
        map.put("latitude", latitude);
        map.put("token", User.get(context).getUserToken());
        ServiceApi.getAddressInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject succObject = new JSONObject(response.body().string());
                    // Only a code of 200 updates the fields, so an error reply keeps whatever
                    // location was stored before.
                    if(succObject.optInt("code") == 200){
                        JSONObject record = succObject.optJSONObject("record");
                        // A null record makes this line throw, which the catch below absorbs with
                        // no field changed.
                        String towncode = record.optString("towncode");
                        // The substrings are taken in order from shortest to longest, so a
                        // towncode of, say, 5 characters sets province and city, then throws on
                        // the 6-character cut; the catch leaves district, street, coordinates and
                        // address from the earlier lookup.
                        PaySelectorUtil.mProvinceareacode = towncode.substring(0, 2);
                        PaySelectorUtil.mCityareacode = towncode.substring(0, 4);
                        PaySelectorUtil.mDistrictareacode = towncode.substring(0, 6);
                        PaySelectorUtil.mStreetareacode = towncode.substring(0, 9);
                        // The coordinates stored are the ones sent, not values from the reply, so
                        // they always match the codes derived from this request.
                        PaySelectorUtil.mLatitude = latitude;
                        PaySelectorUtil.mLongitude = longitude;
                        PaySelectorUtil.mAddress = record.optString("address");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports the current socket contents of a cabinet as one encoded string; the request is
     * fire-and-forget, with no listener call on success or failure.
     */
    public static void upDataCabinetXMJ(ArrayList<XMJDevice> XMJList, String cabinetmac, Context context){
        String sockets =  getXMJMacListStr(XMJList);
        // getXMJMacListStr returns an empty string rather than null for a null or empty list, so
        // this branch runs and sends an empty portstatuses value in that case.
        if(sockets != null){
            Map<String, String> map = new HashMap<>();
            // The cabinet MAC goes through BluetoothUtil.deleteMacColon before sending, as in
            // getNormalCabinetXMJList.
            map.put("cabinetmac", BluetoothUtil.deleteMacColon(cabinetmac));
            // The joined string holds ',' and '|' separators, which URLEncoder turns into percent
            // escapes before the value enters the map.
            map.put("portstatuses", URLEncoder.encode(sockets));
            map.put("token",User.get(context).getUserToken());
            ServiceApi.upDataCabinetXMJ(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is never read, so the response is closed here to release its
                    // connection.
                    response.close();
                }
            });
        }
    }

    // Builds "NN,mac,battery,err,time" entries (port numbered from 01) joined by '|'
    private static String getXMJMacListStr(ArrayList<XMJDevice> XMJList) {
        // Built by repeated concatenation; with at most a few dozen devices the cost is small, but
        // a StringBuilder would be needed for much longer lists.
        String str = "";
        if (XMJList != null && XMJList.size() > 0) {
            for (int i = 0; i < XMJList.size() ; i++) {
                XMJDevice device = XMJList.get(i);
                String mac = device.getMac();
                String err = device.getErr();
                String battery = device.getBattery();
                String time = device.getTime();
                // Index 0 to 8 maps to ports 1 to 9, which get a leading zero: index 0 gives "01",
                // index 8 gives "09", index 9 gives "10" unpadded.
                if (i < 9) {
                    str += "0" + (i + 1) + "," + mac + "," + battery + "," + err +"," + time;
                } else {
                    str += (i + 1) + "," + mac + "," + battery  + "," + err + "," + time;
                }
                // The separator goes between entries only, so three devices produce
                // "01,...|02,...|03,..." with no trailing '|'.
                if (i < XMJList.size() - 1) {
                    str += "|";
                }
            }
        }
        return str;
    }

    /**
     * Fetches the wallet using form fields; a network failure reports poin 1 and a parse failure
     * reports poin 1, both with the caller's isLease.
     */
    public static void getWalletInfo(Context mContext, final boolean isLease){
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(mContext).getUserId());
        map.put("token", User.get(mContext).getUserToken());
        ServiceApi.getWalletInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(1, isLease);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any body that parses as JSON, whatever its code field, is passed on as a
                    // success; checking the server's status is left to the listener.
                    JSONObject succObject = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onWalletInfoSussess(succObject);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(1, isLease);
                }
            }
        });
    }

    /**
     * Same wallet lookup sent as a JSON body with the token passed separately; results go to the
     * same onWalletInfoSussess, and errors always report isLease as false.
     */
    public static void getNewWalletInfo(Context mContext){
        // The outer catch covers the JSONException that put can throw while building the body; in
        // that case no request is sent and the listener hears nothing.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", User.get(mContext).getUserId());
            ServiceApi.getNewWalletInfo(User.get(mContext).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onNetworkError(1, false);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject succObject = new JSONObject(response.body().string());
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onWalletInfoSussess(succObject);
                    }catch (Exception e){
                        e.printStackTrace();
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onAnalysisError(1, false);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the user's guarantee type by number: 0 sends "BALANCE", 1 sends "ZHIMA", 2 sends
     * "PAYSCORE".
     */
    public static void upDataPayType(Context mContext, final int type){
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(mContext).getUserId());
        map.put("token", User.get(mContext).getUserToken());
        // Any other type value adds no guaranteetype field at all, yet the request still goes out
        // and the listener still receives that type back.
        if(type == 0) {
            map.put("guaranteetype", "BALANCE");
        } else if (type == 1) {
            map.put("guaranteetype", "ZHIMA");
        } else if(type == 2){
            map.put("guaranteetype", "PAYSCORE");
        }
        ServiceApi.upDataPayType(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure reports poin 2, while the parse-failure branch below reports
                // poin 1; listeners that switch on poin see both numbers for this request.
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(2, true);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject succObject = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onUpDataPayTypeSuccess(succObject, type);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(1, true);
                }
            }
        });
    }

    /**
     * Requests the first page of up to 12 sockets for a cabinet and hands the whole reply to
     * onNormalCabinetInfoSeccess; the overloads below filter that reply into usable sockets.
     */
    public static void getNormalCabinetXMJList(Context mContext, String cabinetMac) {
        final Map<String, String> map = new HashMap<>();
        // Limit 12 with page 1 matches the 12 positions built by getDefaultXMJ, so a cabinet with
        // more sockets would need further pages.
        map.put("limit", "12");
        map.put("page", "1");
        map.put("token", User.get(mContext).getUserToken());
        map.put("cabinetmac", BluetoothUtil.deleteMacColon(cabinetMac));
        ServiceApi.getCabinetXMJList(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(3, true);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (mBespeakOrderState != null)
                        mBespeakOrderState.onNormalCabinetInfoSeccess(json);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(3, true);
                }
            }
        });
    }

    /**
     * Picks the sockets that can be rented from a cabinet reply, keeping the JSON objects
     * themselves in server order.
     */
    public static ArrayList<JSONObject> getNormalCabinetXMJList(JSONObject json) {
        ArrayList<JSONObject> array = new ArrayList<>();
        try {
            // A missing "sharedsockets" array makes the length call throw, which the catch absorbs
            // and an empty list is returned.
            JSONArray sharedsockets = json.optJSONArray("sharedsockets");
            for (int i = 0; i < sharedsockets.length(); i++) {
                boolean isFault = false;
                JSONObject socket = sharedsockets.optJSONObject(i);
                // Boolean.valueOf is true only for "true" in any case, so a missing or empty fault
                // field counts as not faulty.
                isFault = Boolean.valueOf(socket.optString("fault"));
                // Rejects sockets whose articleequipmentsn is absent or JSON null, i.e. slots with
                // no device in them.
                if (!isFault && !socket.isNull("articleequipmentsn")) {
                    String str = socket.optString("item");
                    // optString renders a JSON null as the text "null", so this test skips items
                    // that are null on the server; a missing item gives "" and passes.
                    if (!str.equalsIgnoreCase("null")) {
                        // A missing or non-numeric socketstatus throws NumberFormatException here,
                        // which ends the whole loop; sockets already added are still returned,
                        // later ones are lost.
                        int status = Integer.valueOf(socket.optString("socketstatus"));
                        if (status == 1) {
                            array.add(socket);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Same filter as getNormalCabinetXMJList plus a charge threshold, for flows that only offer
     * well-charged devices.
     */
    public static ArrayList<JSONObject> getNormalCabinet90BtXMJList(JSONObject json) {
        ArrayList<JSONObject> array = new ArrayList<>();
        try {
            JSONArray sharedsockets = json.optJSONArray("sharedsockets");
            for (int i = 0; i < sharedsockets.length(); i++) {
                boolean isFault = false;
                JSONObject socket = sharedsockets.optJSONObject(i);
                isFault = Boolean.valueOf(socket.optString("fault"));
                if (!isFault && !socket.isNull("articleequipmentsn")) {
                    String str = socket.optString("item");
                    if (!str.equalsIgnoreCase("null")) {
                        int status = Integer.valueOf(socket.optString("socketstatus"));
                        if (status == 1) {
                            // The threshold is inclusive: a batterypower of "90" is kept, "89" is
                            // dropped, and a non-numeric value stops the loop like a bad
                            // socketstatus does.
                            if (Integer.valueOf(socket.optString("batterypower")) >= 90) {
                                array.add(socket);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Creates an order for a holder MAC, adding the stored location and, for cabinet orders, the
     * cabinet and port; results go to onCreatOrderSussess together with type and both MACs so the
     * listener knows what was ordered.
     */
    public static void createOrder(Context mContext, String mMac, String type, String cabinetmac, String portSn, String mOutorderno){
        // Raw Map so mixed values can be added; all values put here are strings or null, and the
        // location ones are null until getAddressInfo has succeeded.
        Map map = new HashMap<>();
        map.put("phoneholdermac", mMac);
        map.put("type", type);
        map.put("userid", User.get(mContext).getUserId());
        map.put("token", User.get(mContext).getUserToken());
        map.put("provinceareacode", mProvinceareacode);
        map.put("cityareacode", mCityareacode);
        map.put("districtareacode", mDistrictareacode);
        map.put("streetareacode", mStreetareacode);
        map.put("address", mAddress);
        map.put("longitude", mLongitude);
        map.put("latitude", mLatitude);
        // The comparison ignores case, so "Cabinet" and "CABINET" also add cabinetmac and portsn;
        // other types send neither.
        if (type.equalsIgnoreCase("cabinet")){
            // Unlike the list and upload requests, the cabinet MAC goes out unchanged, with no
            // colon removal.
            map.put("cabinetmac", cabinetmac);
            // Pads a single-digit port to two digits, "3" becoming "03", matching the zero-padded
            // port numbers built by getXMJMacListStr; a null portSn throws here for cabinet
            // orders.
            if(portSn.length() == 1){
                portSn = "0" + portSn;
            }
            map.put("portsn", portSn);
        }
        // outorderno is optional: null omits the field entirely rather than sending an empty
        // value.
        if(mOutorderno != null){
            map.put("outorderno", mOutorderno);
        }
        ServiceApi.createOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(4, true);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (mBespeakOrderState != null){
                        mBespeakOrderState.onCreatOrderSussess(json, type, cabinetmac, mMac);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(4, true);
                }
            }
        });
    }

    /**
     * Rents the device in a given socket of a cabinet panel under the chosen guarantee type,
     * without location fields; results share onCreatOrderSussess and poin 4 with createOrder.
     */
    public static void rentDeviceForPlace(Context mContext, String cabinetPowerSn, String portSn, String guaranteetype, String cabinetMac, String xmjMac, String mOutorderno) {
        Map<String, String> maps = new HashMap<>();
        maps.put("token", User.get(mContext).getUserToken());
        maps.put("userid", User.get(mContext).getUserId());
        // fortest carries the user's test flag as "true" or "false", so test accounts can be told
        // apart by the server.
        maps.put("fortest", Boolean.toString(User.get(mContext).isUserTest()));
        maps.put("panelequipmentsn", cabinetPowerSn);
        maps.put("socketsn", portSn);
        maps.put("guaranteetype", guaranteetype);
        if(mOutorderno != null){
            maps.put("outorderno", mOutorderno);
        }
        ServiceApi.rentDeviceForPlace(maps, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(4, true);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (mBespeakOrderState != null){
                        // type is passed as null, which is how a listener can tell a rental reply
                        // from a createOrder reply carrying its own type.
                        mBespeakOrderState.onCreatOrderSussess(json, null, cabinetMac, xmjMac);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(4, true);
                }
            }
        });
    }

    /**
     * Rents a device identified directly by its article SN, sending the stored location fields;
     * like the place rental it reports through onCreatOrderSussess with a null type.
     */
    public static void rentDeviceForPerson(Context mContext, String articleequipmentsn, String guaranteetype, String cabinetMac, String xmjMac, String mOutorderno) {
        Map<String, String> maps = new HashMap<>();
        maps.put("token", User.get(mContext).getUserToken());
        maps.put("userid", User.get(mContext).getUserId());
        maps.put("fortest", Boolean.toString(User.get(mContext).isUserTest()));
        maps.put("articleequipmentsn", articleequipmentsn);

        // These come from the static fields filled by getAddressInfo, so a rental made before that
        // lookup succeeds sends null location values.
        maps.put("provinceareacode", PaySelectorUtil.mProvinceareacode);
        maps.put("cityareacode",PaySelectorUtil.mCityareacode);
        maps.put("districtareacode", PaySelectorUtil.mDistrictareacode);
        maps.put("streetareacode", PaySelectorUtil.mStreetareacode);
        maps.put("address", PaySelectorUtil.mAddress);
        maps.put("longitude", PaySelectorUtil.mLongitude);
        maps.put("latitude", PaySelectorUtil.mLatitude);
        maps.put("guaranteetype", guaranteetype);
        if(mOutorderno != null){
            maps.put("outorderno", mOutorderno);
        }
        ServiceApi.rentDeviceForPerson(maps, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(4, true);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (mBespeakOrderState != null){
                        mBespeakOrderState.onCreatOrderSussess(json, null, cabinetMac, xmjMac);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(4, true);
                }
            }
        });
    }

    /**
     * Creates a payment order for a holder MAC; the type argument is not sent, it is only handed
     * back to onAlipayOrderSuccess with isLease so the listener can resume the right flow.
     */
    public static void createAlipayOrder(Context mContext, final boolean isLease, String type, String mMac){
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(mContext).getUserId());
        map.put("phoneholdermac", mMac);
        map.put("token", User.get(mContext).getUserToken());
        ServiceApi.getalipayOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(5, isLease);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAlipayOrderSuccess(json, isLease, type);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(5, isLease);
                }
            }
        });
    }

    /**
     * Creates a payment order for an article SN; errors use poin 5, the same as createAlipayOrder,
     * and success reaches the same listener method.
     */
    public static void createAlipayOrderNew(Context mContext, final boolean isLease, String type, String articleequipmentsn) {

        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(mContext).getUserId());
        map.put("articleequipmentsn", articleequipmentsn);
        // The product id is one of two fixed ids chosen by MyApplication.IS_NEW_APP at the time of
        // the call.
        map.put("articleproductid", MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f" );
        map.put("fortest", Boolean.toString(User.get(mContext).isUserTest()));
        map.put("type", "APP");
        map.put("token", User.get(mContext).getUserToken());
        ServiceApi.getalipayOrderNew(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(5, isLease);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAlipayOrderSuccess(json, isLease, type);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(5, isLease);
                }
            }
        });
    }
    
    /**
     * Asks the server for the state of one payment order by its outorderno; the number, isLease
     * and type are echoed back to onAlipayOrderStatus so the listener can match the reply to the
     * order it polled.
     */
    public static void queryAlipayOrderStatus(Context mContext, final String outorderno, final boolean isLease, final String type){
        Map<String, String> map = new HashMap<>();
        map.put("outorderno", outorderno);
        map.put("token", User.get(mContext).getUserToken());
        ServiceApi.queryAlipayOrderStatus(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(6, isLease);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAlipayOrderStatus(json, outorderno, isLease, type);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(6, isLease);
                }
            }
        });
    }

    /**
     * Queries the user's "ZHIMA" guarantee through the JSON status call, passing outorderno,
     * isLease and type back to the same onAlipayOrderStatus used by queryAlipayOrderStatus.
     */
    public static void queryAlipayOrderStatusNew(Context mContext, final String outorderno, final boolean isLease, final String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonParam = new JSONObject();
            jsonObject.put("enabled", "true");
            jsonObject.put("guaranteetype", "ZHIMA");
            jsonObject.put("userid", User.get(mContext).getUserId());
            // The call goes through queryWxOrderStatusNew; only the guaranteetype value tells this
            // request apart from queryWxOrderStatusNew below.
            ServiceApi.queryWxOrderStatusNew(User.get(mContext).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onNetworkError(6, isLease);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onAlipayOrderStatus(json, outorderno, isLease, type);
                    }catch (Exception e){
                        e.printStackTrace();
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onAnalysisError(6, isLease);
                    }
                }
    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates a payment-points order for a holder MAC with type fixed as "APP"; the type argument
     * goes only to onWxOrderSuccess, and errors report poin 7.
     */
    public static void createWxOrder(Context mContext, final boolean isLease, String mMac, String type){
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(mContext).getUserId());
        map.put("token", User.get(mContext).getUserToken());
        map.put("phoneholdermac", mMac);
        map.put("type", "APP");
        ServiceApi.wxPaymentPoints(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(7, isLease);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onWxOrderSuccess(json, isLease, type);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(7, isLease);
                }
            }
        });
    }

    /**
     * Article-SN version of createWxOrder with a fixed product id and the user's test flag; it
     * shares poin 7 and onWxOrderSuccess with createWxOrder.
     */
    public static void createWxOrderNew(Context mContext, final boolean isLease, String articleequipmentsn, String type) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(mContext).getUserId());
        map.put("token", User.get(mContext).getUserToken());
        map.put("articleequipmentsn", articleequipmentsn);
        map.put("type", "APP");
        map.put("articleproductid", "56c62a11a6a14d6eb7ab29fbf9f2f8b4");
        map.put("fortest", Boolean.toString(User.get(mContext).isUserTest()));
        ServiceApi.wxPaymentPointsNew(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(7, isLease);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onWxOrderSuccess(json, isLease, type);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(7, isLease);
                }
            }
        });
    }
    /**
     * Polls one order by outorderno and reports through onWxOrderStatus, echoing outorderno,
     * isLease and type; errors use poin 8.
     */
    public static void queryWxOrderStatus(Context mContext, final String outorderno, final boolean isLease, final String type){
        Map<String, String> map = new HashMap<>();
        map.put("outorderno", outorderno);
        map.put("token", User.get(mContext).getUserToken());
        ServiceApi.queryWxOrderStatus(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(8, isLease);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onWxOrderStatus(json, outorderno, isLease, type);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(8, isLease);
                }
            }
        });
    }

    /**
     * Queries the user's "PAYSCORE" guarantee with a JSON body and reports through
     * onWxOrderStatus, so a listener handles it exactly like queryWxOrderStatus.
     */
    public static void queryWxOrderStatusNew(Context mContext, final String outorderno, final boolean isLease, final String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonParam = new JSONObject();
            jsonObject.put("enabled", "true");
            jsonObject.put("guaranteetype", "PAYSCORE");
            jsonObject.put("userid", User.get(mContext).getUserId());
            ServiceApi.queryWxOrderStatusNew(User.get(mContext).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onNetworkError(8, isLease);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onWxOrderStatus(json, outorderno, isLease, type);
                    }catch (Exception e){
                        e.printStackTrace();
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onAnalysisError(8, isLease);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up a device's MAC from its SN with the type set to "BLE"; the SN and position come
     * back with the reply so the listener can place the result, while isLease is used only in the
     * error calls.
     */
    public static void querySnToMac(Context mContext, String xmjSn, String position, boolean isLease){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("equipmentsn", xmjSn);
            jsonObject.put("type", "BLE");
            ServiceApi.querySnToMac(User.get(mContext).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure reports poin 9, while a parse failure below reports poin
                    // 8, the same number the order-status queries use.
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onNetworkError(9, isLease);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onSnToMacSuccess(jsonObject, xmjSn, position);
                    }catch (Exception e){
                        e.printStackTrace();
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onAnalysisError(8, isLease);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches device details by SN; the xmjMac, position and isLease arguments are not sent and
     * only travel to onSnInfoSuccess with the reply.
     */
    public static void getDeviceInfoOnSn(Context mContext, String xmjSn, final String xmjMac, final String position, final boolean isLease){
        Map<String, String> map = new HashMap<>();
        map.put("sn", xmjSn);
        map.put("token", User.get(mContext).getUserToken());
        ServiceApi.getDeviceInfoOnSn(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mBespeakOrderState != null)
                    mBespeakOrderState.onNetworkError(10, isLease);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // The inner try also catches exceptions thrown by the listener's own
                    // onSnInfoSuccess, so a listener error shows up as onAnalysisError with poin
                    // 10 rather than escaping the callback.
                    try {
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onSnInfoSuccess(json, xmjMac, position, isLease);
                    }catch (Exception e){
                        e.printStackTrace();
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onAnalysisError(10, isLease);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    if(mBespeakOrderState != null)
                        mBespeakOrderState.onAnalysisError(10, isLease);
                }
            }
        });
    }

    /**
     * Loads the first page of up to 12 devices for a holder cabinet and passes the "result" array
     * to onCabinetXmjList; network and parse failures are only logged, so the listener hears
     * nothing in those cases.
     */
    public static void getXMJList(Context mContext, String holderCabinetMac){
        try {
            Map<String, String> map = new HashMap<>();
            map.put("limit", "12");
            map.put("page", "1");
            map.put("token", User.get(mContext).getUserToken());
            // The MAC is sent as given, without the colon removal used by the cabinet socket
            // requests.
            map.put("holdercabinetmac", holderCabinetMac);
            ServiceApi.getXMJList(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // optJSONArray returns null when "result" is missing or not an array, and
                        // that null is passed straight to the listener.
                        JSONArray result = json.optJSONArray("result");
                        if(mBespeakOrderState != null)
                            mBespeakOrderState.onCabinetXmjList(result);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
