// Stand-in for the app's server, which cannot be had: the methods of the user's phone holders (the
// list of them, unbinding, publications, current orders, 4G commands, emergency contacts, the
// wallet and its recharge, which is never paid here, unlocking and firmware).
package com.dortevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Answers in the shapes the holder screens (phoneholder, device) read. */
final class HolderHandlers {

    private static final String FIRMWARE = "/holderfirmware/";

    private final Store mStore;
    private final HttpServer mServer;
    private int mNextContact = 1;
    private int mNextRecharge = 1;

    HolderHandlers(Store store, HttpServer server) {
        mStore = store;
        mServer = server;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("getXMJListNew", this::getXMJListNew);
        handlers.putIfAbsent("getReleaseRecordNew", this::getReleaseRecordNew);
        handlers.put("removeXMJNew", this::removeXMJNew);
        handlers.putIfAbsent("cancelReleaseNew", this::cancelReleaseNew);
        handlers.put("sendNBInstructions", this::sendNBInstructions);
        handlers.put("addSOSUser", request -> addSOSUser(request, null));
        handlers.put("addSOSUserNew", request -> addSOSUser(request, request.json()));
        handlers.put("querySOSUser", request -> querySOSUser(request, null));
        handlers.put("querySOSUserNew", request -> querySOSUser(request, request.json()));
        handlers.put("removeSOS", request -> removeSOS(request, request.param("emergencycontactid")));
        handlers.put("removeSOSNew", request -> removeSOS(request, request.json().optString("emergencycontactid")));
        handlers.putIfAbsent("getWalletInfo", this::getWalletInfo);
        handlers.put("alipayRecharge", this::recharge);
        handlers.put("wexinRecharge", this::recharge);
        handlers.put("unLockXMJ", this::unLockXMJ);
        handlers.put("getXMJInfoOnMac", this::getXMJInfoOnMac);
        handlers.put("getVersionInfo", this::getVersionInfo);
        // A cabinet's holders (renting) by holdercabinetmac; else the user's holder by sn.
        final Handler slots = handlers.get("getXMJList");
        // One holder of the user's by its sn is here; a cabinet's slots and the user's list are the earlier handlers'.
        handlers.put("getXMJList", request -> request.param("sn") != null ? getXMJList(request) : slots.handle(request));
        mServer.createContext(FIRMWARE, this::firmware);
    }

    /** JSON {current, size, entity {userid}}. The user's holders, a page of them. */
    private JSONObject getXMJListNew(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject query = request.json();
        if (user == null || !user.getString("userid").equals(query.optJSONObject("entity").optString("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONArray holders = new JSONArray();
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            if (device.getString("type").equals("phoneholder") && user.getString("userid").equals(device.optString("ownerid"))) {
                JSONObject product = mStore.products.get(device.getString("model"));
                holders.put(new JSONObject()
                        .put("equipment", new JSONObject().put("sn", device.getString("sn")).put("productid", device.getString("model")))
                        .put("product", new JSONObject().put("name", product.getString("name")).put("model", device.getString("model")))
                        .put("equipmentbind", new JSONObject().put("nickname", device.has("nickname") ? device.get("nickname") : JSONObject.NULL))
                        .put("componentList", new JSONArray().put(new JSONObject().put("type", "BLE").put("sign", device.getString("mac")))));
            }
        }
        return page(holders, query);
    }

    /** JSON {current, size, entity {supplieruserid}}. The user's publications. */
    private JSONObject getReleaseRecordNew(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject query = request.json();
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String supplier = query.optJSONObject("entity").optString("supplieruserid");
        JSONArray records = new JSONArray();
        for (int i = 0; i < mStore.supplies.length(); i++) {
            if (mStore.supplies.getJSONObject(i).getString("supplieruserid").equals(supplier)) {
                records.put(mStore.supplies.getJSONObject(i));
            }
        }
        return page(records, query);
    }

    /**
     * Form: equipmentsn, userid, token. Unbinds the user's holder: 200; 202 when it is no longer
     * bound to the user; a published holder stays until its publication is cancelled.
     */
    private JSONObject removeXMJNew(Request request) throws JSONException {
        JSONObject user = self(request);
        JSONObject device = mStore.device(String.valueOf(request.param("equipmentsn")), false);
        if (user == null || device == null) {
            return Handler.refuse(400, "No such device");
        }
        if (!user.getString("userid").equals(device.optString("ownerid"))) {
            return Handler.refuse(202, "The device is not bound to you");
        }
        if (mStore.supplyOf(device.getString("sn")) != null) {
            return Handler.refuse(400, "请先取消发布");
        }
        device.remove("ownerid");
        return Handler.ok();
    }

    /** Form: supplyid, supplieruserid, token. Takes the user's holder off the market. */
    private JSONObject cancelReleaseNew(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        for (int i = 0; user != null && i < mStore.supplies.length(); i++) {
            JSONObject supply = mStore.supplies.getJSONObject(i);
            if (supply.getString("supplyid").equals(request.param("supplyid"))
                    && supply.getString("supplieruserid").equals(user.getString("userid"))) {
                mStore.supplies.remove(i);
                return Handler.ok();
            }
        }
        return Handler.refuse(400, "No such publication");
    }

    /** Form: mac, args ("key:value"), token. A command to the user's holder over 4G, which must be on line. */
    private JSONObject sendNBInstructions(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject device = mStore.device(String.valueOf(request.param("mac")), true);
        if (user == null || device == null || !holds(user, device)) {
            return Handler.refuse(400, "No such device");
        }
        String[] args = String.valueOf(request.param("args")).split(":", 2);
        if (args.length < 2) {
            return Handler.refuse(400, "Unknown command");
        }
        if (!device.optBoolean("online")) {
            return Handler.refuse(400, "设备4G不在线，发送失败");
        }
        device.put(args[0], args[1]);
        return Handler.ok().put("message", "发送成功");
    }

    /** The contact from the form or the JSON: mymobile, myname, contactname, contactmobile. */
    private JSONObject addSOSUser(Request request, JSONObject json) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject contact = new JSONObject();
        for (String field : new String[]{"mymobile", "myname", "contactname", "contactmobile"}) {
            contact.put(field, json == null ? String.valueOf(request.param(field)) : json.optString(field));
        }
        if (contact.getString("contactmobile").trim().isEmpty() || contact.getString("contactmobile").equals("null")) {
            return Handler.refuse(400, "The contact's number is missing");
        }
        contact.put("emergencycontactid", String.valueOf(mNextContact++));
        mStore.sosContacts.put(contact);
        return Handler.ok().put("record", contact);
    }

    /** Form mymobile, or JSON {current, size, entity {mymobile}}. The user's contacts. */
    private JSONObject querySOSUser(Request request, JSONObject query) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String mobile = query == null ? request.param("mymobile") : query.optJSONObject("entity").optString("mymobile");
        JSONArray contacts = new JSONArray();
        for (int i = 0; i < mStore.sosContacts.length(); i++) {
            if (mStore.sosContacts.getJSONObject(i).getString("mymobile").equals(mobile)) {
                contacts.put(mStore.sosContacts.getJSONObject(i));
            }
        }
        return query == null ? Handler.ok().put("result", contacts).put("totalCount", contacts.length()) : page(contacts, query);
    }

    private JSONObject removeSOS(Request request, String id) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        for (int i = 0; user != null && i < mStore.sosContacts.length(); i++) {
            JSONObject contact = mStore.sosContacts.getJSONObject(i);
            if (contact.getString("emergencycontactid").equals(id) && contact.getString("mymobile").equals(user.getString("username"))) {
                mStore.sosContacts.remove(i);
                return Handler.ok();
            }
        }
        return Handler.refuse(400, "No such contact");
    }

    /** Form: userid, token. The wallet's balance. */
    private JSONObject getWalletInfo(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        return Handler.ok().put("record", new JSONObject().put("userid", user.getString("userid"))
                .put("balance", String.valueOf(user.optDouble("balance", 0))));
    }

    /**
     * Form: userid, token, price or totalfee. An Alipay (order string) or WeChat (prepay) recharge
     * order; neither is ever paid here, so the balance stays.
     */
    private JSONObject recharge(Request request) throws JSONException {
        if (self(request) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String amount = request.param("price") != null ? request.param("price") : request.param("totalfee");
        String orderNo = "R" + (mNextRecharge++);
        if (request.param("price") != null) {
            return Handler.ok().put("record", "out_trade_no=" + orderNo + "&total_amount=" + amount + "&subject=" + request.param("subject"));
        }
        return Handler.ok().put("record", new JSONObject().put("appId", "stand-in").put("partnerId", "stand-in")
                .put("prepayId", orderNo).put("nonceStr", orderNo.toLowerCase()).put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("packageValue", "Sign=WXPay").put("sign", orderNo));
    }

    /** Form: mac (no colons), token. Lifts the order's lock of the holder its renter rents, once the wallet is out of arrears. */
    private JSONObject unLockXMJ(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject device = mStore.device(String.valueOf(request.param("mac")), true);
        if (user == null || device == null || !user.getString("userid").equals(device.optString("renter"))) {
            return Handler.refuse(400, "No such order");
        }
        if (user.optDouble("balance", 0) < 0) {
            return Handler.refuse(400, "余额不足，请先充值");
        }
        device.put("locked", false);
        return Handler.ok();
    }

    /**
     * Form: page, limit, producttype, sn, holderuserid, token. The user's holder: what it is, its
     * battery, its lock (LOCK or UNLOCK) and whether it is published.
     */
    private JSONObject getXMJList(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("holderuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONArray result = new JSONArray();
        JSONObject device = mStore.device(String.valueOf(request.param("sn")), false);
        if (device != null && holds(user, device)) {
            JSONObject product = mStore.products.get(device.getString("model"));
            result.put(new JSONObject().put("mac", device.getString("mac")).put("password", device.getString("password"))
                    .put("sn", device.getString("sn")).put("productid", device.getString("model"))
                    .put("productname", product.getString("name")).put("productmodel", device.getString("model"))
                    .put("nickname", device.has("nickname") ? device.get("nickname") : JSONObject.NULL)
                    .put("ownership", user.getString("userid").equals(device.optString("ownerid")) ? "private" : "public")
                    .put("publishstatus", mStore.supplyOf(device.getString("sn")) == null ? "unpub" : "pub")
                    .put("lockcmd", device.optBoolean("locked") ? "LOCK" : "UNLOCK")
                    .put("batterypower", device.optInt("battery")).put("version", device.optString("version", "1.0")));
        }
        return Handler.ok().put("result", result);
    }

    /** Form: mac (no colons), token. The holder's name as its owner gave it. */
    private JSONObject getXMJInfoOnMac(Request request) throws JSONException {
        JSONObject device = mStore.device(String.valueOf(request.param("mac")), true);
        if (mStore.userOf(request.token()) == null || device == null) {
            return Handler.refuse(400, "No such device");
        }
        return Handler.ok().put("entity", new JSONObject().put("sn", device.getString("sn"))
                .put("nickname", device.has("nickname") ? device.get("nickname") : JSONObject.NULL));
    }

    /** Form: productid, token. The product's newest firmware and where to fetch its image. */
    private JSONObject getVersionInfo(Request request) throws JSONException {
        for (int i = 0; mStore.userOf(request.token()) != null && i < mStore.firmware.length(); i++) {
            JSONObject firmware = mStore.firmware.getJSONObject(i);
            if (firmware.getString("productid").equals(request.param("productid"))) {
                return Handler.ok().put("record", new JSONObject().put("version", firmware.getDouble("version"))
                        .put("url", "http://127.0.0.1:" + mServer.getAddress().getPort() + FIRMWARE
                                + firmware.getString("productid") + "-" + firmware.getDouble("version") + ".bin"));
            }
        }
        return Handler.refuse(400, "No firmware for this product");
    }

    /** GET /firmware/<productid>-<version>.bin: the image, 4 KB made from its name. */
    private void firmware(HttpExchange exchange) throws IOException {
        byte[] name = exchange.getRequestURI().getPath().substring(FIRMWARE.length()).getBytes(StandardCharsets.UTF_8);
        byte[] image = new byte[4096];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (name[i % name.length] + i / name.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    /** A page of the records: {current, size} of the query; total and records. */
    private static JSONObject page(JSONArray all, JSONObject query) throws JSONException {
        int size = Math.max(1, query.optInt("size", 10));
        int from = (Math.max(1, query.optInt("current", 1)) - 1) * size;
        JSONArray records = new JSONArray();
        for (int i = from; i < Math.min(all.length(), from + size); i++) {
            records.put(all.get(i));
        }
        return Handler.ok().put("total", all.length()).put("records", records);
    }

    /** The user owns or rents the device. */
    private static boolean holds(JSONObject user, JSONObject device) {
        String id = user.optString("userid");
        return id.equals(device.optString("ownerid")) || id.equals(device.optString("renter"));
    }

    /** The token's user when the request's userid is that user, else null. */
    private JSONObject self(Request request) {
        JSONObject user = mStore.userOf(request.token());
        return user != null && user.optString("userid").equals(request.param("userid")) ? user : null;
    }
}
