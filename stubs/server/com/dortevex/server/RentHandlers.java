// Stand-in for the app's server, which cannot be had: the methods of renting (device info, wallet,
// guarantee type, rent orders from a cabinet or a person, the cabinet's slots, and the Alipay and
// WeChat guarantee orders, which are never paid here).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Answers in the shapes PaySelectorActivity, PaySelectorUtil and UmbrellaRentDialog read. */
final class RentHandlers {

    /** The key the app decodes a slot's lease password with. */
    private static final String LEASE_KEY = "YOUR_BLOWFISH_KEY";
    private static final int RENT_DAYS = 5;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Each product model's wallet: the user field holding its balance. */
    private static final Map<String, String> WALLETS = Map.of("M4S2", "balance", "UM01", "umbrellabalance");

    private final Store mStore;

    RentHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("getNewWalletInfo", this::getNewWalletInfo);
        handlers.put("upDataPayType", this::upDataPayType);
        handlers.put("getDeviceInfoOnSn", this::getDeviceInfoOnSn);
        handlers.put("querySnToMac", this::querySnToMac);
        handlers.put("rentDeviceForPlace", this::rentDeviceForPlace);
        handlers.put("rentDeviceForPerson", this::rentDeviceForPerson);
        handlers.put("getCabinetXMJList", request -> slots(request, "cabinetmac", false));
        handlers.put("getXMJList", request -> slots(request, "holdercabinetmac", true));
        handlers.put("upDataCabinetXMJ", this::upDataCabinetXMJ);
        handlers.put("normalUpDataOutXMJ", this::normalUpDataOutXMJ);
        handlers.put("getalipayOrderNew", request -> createCredit(request, "ZHIMA"));
        handlers.put("wxPaymentPointsNew", request -> createCredit(request, "PAYSCORE"));
        handlers.put("queryWxOrderStatusNew", this::queryCredit);
        handlers.put("calanceAlipayOrder", this::cancelCredit);
        handlers.put("calanceWxPayPoints", this::cancelCredit);
    }

    /** JSON {userid}. One record per product wallet of the user. */
    private JSONObject getNewWalletInfo(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.json().optString("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONArray records = new JSONArray();
        for (Map.Entry<String, String> wallet : WALLETS.entrySet()) {
            records.put(new JSONObject().put("walletid", user.getString("userid") + "-" + wallet.getKey())
                    .put("articleproductmodel", wallet.getKey())
                    .put("articleproducttype", mStore.products.get(wallet.getKey()).getString("type"))
                    .put("amount", user.optDouble(wallet.getValue(), 0))
                    .put("fortest", false));
        }
        return Handler.ok().put("records", records);
    }

    /** Form: userid, token, guaranteetype (BALANCE, ZHIMA or PAYSCORE). */
    private JSONObject upDataPayType(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String type = request.param("guaranteetype");
        if (!"BALANCE".equals(type) && !"ZHIMA".equals(type) && !"PAYSCORE".equals(type)) {
            return Handler.refuse(400, "Unknown guarantee type");
        }
        user.put("guaranteetype", type);
        return Handler.ok();
    }

    /** Form: sn, token. The device, its product, its renter and, for a panel, its sockets. */
    private JSONObject getDeviceInfoOnSn(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject device = mStore.device(request.param("sn"), false);
        if (device == null) {
            return Handler.refuse(400, "No such device");
        }
        JSONObject product = mStore.products.get(device.getString("model"));
        JSONObject answer = Handler.ok()
                .put("bluetooth", new JSONObject().put("mac", device.getString("mac"))
                        .put("password", device.getString("password")).put("sn", device.getString("sn"))
                        .put("productid", product.getString("model")).put("version", device.optString("version", "1.0"))
                        .put("prefix", product.optString("prefix")))
                .put("product", new JSONObject().put("type", product.getString("type"))
                        .put("model", product.getString("model")).put("productmodel", product.getString("model"))
                        .put("name", product.getString("name")))
                .put("fourthgdevice", new JSONObject().put("online", device.optBoolean("online")))
                .put("sharedarticle", JSONObject.NULL)
                .put("sharedarticlesupply", mStore.supplyOf(device.getString("sn")) == null ? JSONObject.NULL : mStore.supplyOf(device.getString("sn")));
        JSONObject requester = mStore.userOf(request.token());
        if (requester.getString("userid").equals(device.optString("renter"))) {
            // Its renter sees a rented holder as shared, with the lock its order puts on it.
            answer.put("sharedarticle", new JSONObject().put("articleequipmentsn", device.getString("sn"))
                    .put("lockcmd", String.valueOf(device.optBoolean("locked"))));
        }
        if (product.has("slots")) {
            JSONArray sockets = new JSONArray();
            for (int slot = 1; slot <= product.getInt("slots"); slot++) {
                JSONObject article = articleAt(device, slot);
                sockets.put(new JSONObject().put("socketsn", String.format("%02d", slot))
                        .put("articleequipmentsn", article == null ? JSONObject.NULL : article.getString("sn"))
                        .put("item", article == null ? JSONObject.NULL : article.getString("model"))
                        .put("socketstatus", article == null ? "0" : "1").put("fault", "false")
                        .put("batterypower", article == null ? "0" : String.valueOf(article.optInt("battery"))));
            }
            JSONObject place = mStore.place(device.optString("placeid"));
            answer.put("sharedpanel", new JSONObject().put("panelequipmentsn", device.getString("sn"))
                    .put("location", device.optString("location")))
                    .put("place", place == null ? JSONObject.NULL : place)
                    .put("sharedsockets", sockets);
        } else if (!device.has("renter") && (device.has("panel") || device.optBoolean("shared"))) {
            answer.put("sharedarticle", new JSONObject().put("articleequipmentsn", device.getString("sn"))
                    .put("holdertype", device.has("panel") ? "socket" : JSONObject.NULL)
                    .put("holderpanelequipmentsn", device.opt("panel"))
                    .put("holdersocketsn", device.opt("socketsn")));
        }
        // Who has the holder now, for its investor's details.
        JSONObject renter = mStore.users.get(device.optString("renter"));
        answer.put("holder", renter == null ? JSONObject.NULL
                : new JSONObject().put("nickname", renter.getString("nickname")).put("sex", renter.getString("sex")));
        return answer;
    }

    /** JSON {equipmentsn, type}. The device's BLE MAC as record.sign. */
    private JSONObject querySnToMac(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject device = mStore.device(request.json().optString("equipmentsn"), false);
        if (device == null) {
            return Handler.refuse(400, "No such device");
        }
        return Handler.ok().put("record", new JSONObject().put("type", "BLE").put("sign", device.getString("mac")));
    }

    /**
     * Form: token, userid, panelequipmentsn, socketsn, guaranteetype, outorderno. Rents the article
     * in the socket; a panel on line (4G) ejects it at once, one reached by Bluetooth reports it
     * through normalUpDataOutXMJ. The answer carries the slot's lease password, encrypted.
     */
    private JSONObject rentDeviceForPlace(Request request) throws Exception {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject panel = mStore.device(request.param("panelequipmentsn"), false);
        JSONObject article = panel == null ? null : articleAt(panel, Integer.parseInt(request.param("socketsn")));
        if (article == null) {
            return Handler.refuse(400, "Nothing to rent in this slot");
        }
        JSONObject answer = rent(user, article, request);
        if (answer.getInt("code") != 200) {
            return answer;
        }
        answer.getJSONObject("sharedorder").put("formerholderpanelequipmentsn", panel.getString("sn"))
                .put("formerholdersocketsn", request.param("socketsn"));
        if (panel.optBoolean("online")) {
            PlacesHandlers.logSlot(mStore, user, panel, article, "0");
            article.remove("panel");
            article.remove("socketsn");
        }
        return answer.put("phoneholderpwd", leasePassword(article.getString("password")));
    }

    /** Form: token, userid, articleequipmentsn, guaranteetype, outorderno, location fields. */
    private JSONObject rentDeviceForPerson(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject article = mStore.device(request.param("articleequipmentsn"), false);
        if (article == null || !article.optBoolean("shared")) {
            return Handler.refuse(400, "This device is not shared");
        }
        return rent(user, article, request);
    }

    /**
     * Holds the article's guarantee from the user's wallet for it (BALANCE), or takes a paid
     * credit order (ZHIMA, PAYSCORE), and makes the order.
     */
    private JSONObject rent(JSONObject user, JSONObject article, Request request) throws JSONException {
        if (article.has("renter")) {
            return Handler.refuse(400, "Already rented");
        }
        String type = request.param("guaranteetype");
        double guarantee = mStore.products.get(article.getString("model")).getDouble("guarantee");
        if ("BALANCE".equals(type)) {
            String wallet = WALLETS.get(article.getString("model"));
            double balance = user.optDouble(wallet, 0);
            if (balance < guarantee) {
                return Handler.refuse(400, "余额不足" + guarantee + "元，请充值");
            }
            user.put(wallet, balance - guarantee);
        } else {
            JSONObject credit = mStore.credits.get(String.valueOf(request.param("outorderno")));
            if (credit == null || !credit.getString("userid").equals(user.getString("userid"))
                    || !credit.getString("guaranteetype").equals(type) || !"authorised".equals(credit.getString("state"))) {
                return Handler.refuse(400, "The guarantee is not authorised");
            }
            credit.put("state", "used");
        }
        JSONObject order = new JSONObject().put("orderid", String.valueOf(mStore.orders.length() + 1))
                .put("userid", user.getString("userid")).put("articleequipmentsn", article.getString("sn"))
                .put("guaranteetype", type).put("guarantee", guarantee).put("status", "using")
                .put("privatizationexpirationdate", OffsetDateTime.now().plusDays(RENT_DAYS)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")));
        mStore.orders.put(order);
        article.put("renter", user.getString("userid"));
        return Handler.ok().put("sharedorder", order);
    }

    /**
     * Form: the cabinet's MAC under macField, token. Its occupied slots, in the fields of
     * getCabinetXMJList or, for getXMJList (byHolder), of the holders.
     */
    private JSONObject slots(Request request, String macField, boolean byHolder) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject cabinet = mStore.device(request.param(macField), true);
        if (cabinet == null) {
            return Handler.refuse(400, "No such cabinet");
        }
        JSONArray result = new JSONArray();
        for (int slot = 1; slot <= mStore.products.get(cabinet.getString("model")).optInt("slots"); slot++) {
            JSONObject holder = articleAt(cabinet, slot);
            if (holder != null) {
                result.put(byHolder ? new JSONObject().put("mac", holder.getString("mac")).put("holderportsn", String.valueOf(slot))
                        : new JSONObject().put("portsn", String.format("%02d", slot)).put("phoneholdermac", holder.getString("mac"))
                        .put("phoneholderpower", holder.optInt("battery")).put("status", 1)
                        .put("phoneholdersn", holder.getString("sn")).put("sleeptime", 0)
                        .put("privatized", "0").put("ownership", "public"));
            }
        }
        return Handler.ok().put("result", result);
    }

    /** Form: cabinetmac, portstatuses ("NN,mac,battery,err,time" joined by '|', URL-encoded), token. */
    private JSONObject upDataCabinetXMJ(Request request) throws JSONException {
        JSONObject cabinet = mStore.device(request.param("cabinetmac"), true);
        if (mStore.userOf(request.token()) == null || cabinet == null) {
            return Handler.refuse(400, "No such cabinet");
        }
        for (String port : URLDecoder.decode(request.param("portstatuses"), StandardCharsets.UTF_8).split("\\|")) {
            String[] fields = port.split(",");
            JSONObject holder = mStore.device(fields[1], true);
            if (holder != null && !holder.has("renter")) {
                holder.put("panel", cabinet.getString("sn")).put("socketsn", fields[0])
                        .put("battery", Integer.parseInt(fields[2]));
            }
        }
        return Handler.ok();
    }

    /**
     * Form: cabinetmac, portsn, phoneholdermac, phoneholderpower, portstatus ("1": ejected),
     * userid, token. A holder the user rented has left its slot.
     */
    private JSONObject normalUpDataOutXMJ(Request request) throws JSONException {
        JSONObject user = self(request);
        JSONObject cabinet = mStore.device(request.param("cabinetmac"), true);
        JSONObject holder = cabinet == null ? null : articleAt(cabinet, Integer.parseInt(request.param("portsn")));
        if (user == null || holder == null || !user.getString("userid").equals(holder.optString("renter"))) {
            return Handler.refuse(400, "No holder of yours in this slot");
        }
        if ("1".equals(request.param("portstatus"))) {
            PlacesHandlers.logSlot(mStore, user, cabinet, holder, "0");
            holder.remove("panel");
            holder.remove("socketsn");
        }
        return Handler.ok();
    }

    /**
     * Form: userid, token, articleequipmentsn. A guarantee order of the type; it stays unpaid here,
     * as Alipay and WeChat never confirm it.
     */
    private JSONObject createCredit(Request request, String type) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String outOrderNo = type + (mStore.credits.size() + 1);
        mStore.credits.put(outOrderNo, new JSONObject().put("outorderno", outOrderNo).put("userid", user.getString("userid"))
                .put("guaranteetype", type).put("articleequipmentsn", request.param("articleequipmentsn"))
                .put("state", "unpaid"));
        if (type.equals("ZHIMA")) {
            return Handler.ok().put("outorderno", outOrderNo)
                    .put("record", "out_order_no=" + outOrderNo + "&product_code=PRE_AUTH_ONLINE");
        }
        return Handler.ok().put("map", new JSONObject().put("out_order_no", outOrderNo)
                .put("mchid", "stand-in").put("package", outOrderNo));
    }

    /** JSON {userid, guaranteetype}. The user's authorised, unused guarantee of the type, or null. */
    private JSONObject queryCredit(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject query = request.json();
        if (user == null || !user.getString("userid").equals(query.optString("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (JSONObject credit : mStore.credits.values()) {
            if (credit.getString("userid").equals(user.getString("userid")) && "authorised".equals(credit.getString("state"))
                    && credit.getString("guaranteetype").equals(query.optString("guaranteetype"))) {
                return Handler.ok().put("record", new JSONObject().put("guaranteeno", credit.getString("outorderno"))
                        .put("sharedorderid", JSONObject.NULL));
            }
        }
        return Handler.ok().put("record", JSONObject.NULL);
    }

    /** Form: outorderno, token. */
    private JSONObject cancelCredit(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject credit = mStore.credits.get(String.valueOf(request.param("outorderno")));
        if (user == null || credit == null || !credit.getString("userid").equals(user.getString("userid"))) {
            return Handler.refuse(400, "No such order");
        }
        credit.put("state", "canceled");
        return Handler.ok();
    }

    /** The article (holder, umbrella...) in the panel's slot, or null when it is empty. */
    private JSONObject articleAt(JSONObject panel, int slot) throws JSONException {
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.optJSONObject(i);
            if (panel.getString("sn").equals(device.optString("panel"))
                    && Integer.parseInt(device.getString("socketsn")) == slot) {
                return device;
            }
        }
        return null;
    }

    /**
     * The lease password as the app decodes it: the password after as many random digits as the
     * last digit says, Blowfish-encrypted and in Base64.
     */
    private static String leasePassword(String password) throws Exception {
        int start = RANDOM.nextInt(4);
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < start; i++) {
            plain.append(RANDOM.nextInt(10));
        }
        plain.append(password).append(start);
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LEASE_KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The token's user when the request's userid is that user, else null. */
    private JSONObject self(Request request) {
        JSONObject user = mStore.userOf(request.token());
        return user != null && user.optString("userid").equals(request.param("userid")) ? user : null;
    }
}
