// Stand-in for the app's server, which cannot be had: the methods of publishing (users publish
// their holders for others to rent, and post needs of a holder or umbrella, each with an optional
// red envelope paid from the wallet), in the old and the new API.
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Answers in the shapes the release screens read. Publications are the store's supplies, needs its
 * demands, the same records the nearby map shows.
 */
final class PublishingHandlers {

    /** The user field holding the wallet of each product type. */
    private static final Map<String, String> WALLETS = Map.of("phoneholder", "balance", "umbrella", "umbrellabalance");

    private final Store mStore;

    PublishingHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        final Handler cabinetHolders = handlers.get("getXMJList");
        handlers.put("getXMJList", request -> request.param("holdercabinetmac") != null
                ? cabinetHolders.handle(request) : userHolders(request));
        handlers.putIfAbsent("getWalletInfo", this::getWalletInfo);
        // getAddressInfo: the places', from the area the point is in.
        handlers.put("upDataXMJLocation", this::upDataXMJLocation);
        handlers.put("upDataUserLocation", this::upDataUserLocation);
        handlers.put("relaaseDeviceNew", request -> publish(request, mStore.device(request.param("articleequipmentsn"), false),
                request.param("supplieruserid"), request.params, "true".equals(request.param("withredenvelope")) ? request.param("redenvelopeamount") : "0"));
        handlers.put("relaaseDevice", request -> publish(request, mStore.device(request.param("phoneholdermac"), true),
                request.param("supplyuserid"), request.params, request.param("redenvelope")));
        handlers.put("listRelease", this::listRelease);
        handlers.put("getReleaseRecordNew", this::getReleaseRecordNew);
        handlers.put("getReleaseRecord", this::getReleaseRecord);
        handlers.put("cancelReleaseNew", request -> cancel(request, mStore.supplies, "supplyid", request.param("supplyid"),
                "supplieruserid", request.param("supplieruserid")));
        handlers.put("cancelRelease", request -> cancel(request, mStore.supplies, "supplyid", request.param("supplypubid"),
                "supplieruserid", request.param("supplyuserid")));
        handlers.put("releaseUserInfoNew", request -> postNeed(request, request.param("demanderuserid"), productType(request.param("productid")),
                "true".equals(request.param("withredenvelope")) ? request.param("redenvelopeamount") : "0"));
        handlers.put("releaseUserInfo", request -> postNeed(request, request.param("userid"), "phoneholder", request.param("redenvelope")));
        handlers.put("gerUserReleaseRecordNew", this::gerUserReleaseRecordNew);
        handlers.put("gerUserReleaseRecord", this::gerUserReleaseRecord);
        handlers.put("cancelUserReleaseNew", request -> cancel(request, mStore.demands, "demandid", request.param("demandid"),
                "demanderuserid", request.param("demanderuserid")));
        handlers.put("cancelUserRelease", request -> cancel(request, mStore.demands, "demandid",
                latest(mStore.demands, "demanderuserid", request.param("userid")), "demanderuserid", request.param("userid")));
    }

    /**
     * Form: holderuserid, page, limit, producttype, publishstatus ("pub"/"unpub", optional), token.
     * The holders the user owns or rents: {result, totalCount}.
     */
    private JSONObject userHolders(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("holderuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            String status = supplyOf(device.getString("sn")) != null ? "pub" : "unpub";
            if (isHolderOf(device, user) && (request.param("producttype") == null || request.param("producttype").equals(device.getString("type")))
                    && (request.param("publishstatus") == null || request.param("publishstatus").equals(status))) {
                JSONObject product = mStore.products.get(device.getString("model"));
                found.add(new JSONObject().put("mac", device.getString("mac")).put("sn", device.getString("sn"))
                        .put("password", device.getString("password")).put("productid", product.optString("productid"))
                        .put("productmodel", product.getString("model")).put("productname", product.getString("name"))
                        .put("nickname", JSONObject.NULL).put("batterypower", device.optInt("battery")).put("publishstatus", status));
            }
        }
        JSONObject page = page(found, request.param("page"), request.param("limit"));
        return Handler.ok().put("result", page.get("records")).put("totalCount", found.size());
    }


    /** Form: userid, token. The old API's wallet: {record{balance}}. */
    private JSONObject getWalletInfo(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        return Handler.ok().put("record", new JSONObject().put("balance", user.optDouble("balance", 0)));
    }


    /** Form: mac, latitude, longitude, token. Where the device now is. */
    private JSONObject upDataXMJLocation(Request request) throws JSONException {
        JSONObject device = mStore.device(request.param("mac"), true);
        if (mStore.userOf(request.token()) == null || device == null) {
            return Handler.refuse(400, "No such device");
        }
        device.put("latitude", Double.parseDouble(request.param("latitude"))).put("longitude", Double.parseDouble(request.param("longitude")));
        return Handler.ok();
    }

    /** Form: userid, latitude, longitude, token. Where the user now is. */
    private JSONObject upDataUserLocation(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        user.put("latitude", Double.parseDouble(request.param("latitude"))).put("longitude", Double.parseDouble(request.param("longitude")));
        return Handler.ok();
    }

    /**
     * Publishes the user's device at the place the fields give (area codes, address, latitude,
     * longitude), paying the red envelope from the wallet of its product type. It is shared
     * from then on, for others to rent.
     */
    private JSONObject publish(Request request, JSONObject device, String userid, Map<String, String> fields, String envelope) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(userid)) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject refused = refusePublishing(device, user);
        if (refused != null) {
            return refused;
        }
        JSONObject supply = place(new JSONObject().put("supplyid", nextId("S", mStore.supplies, "supplyid"))
                .put("supplieruserid", userid).put("articleequipmentsn", device.getString("sn")), fields);
        refused = payEnvelope(user, device.getString("type"), envelope, supply);
        if (refused != null) {
            return refused;
        }
        mStore.supplies.put(supply);
        device.put("shared", true);
        return Handler.ok().put("record", supply);
    }

    /** Null when the user may publish the device, else the refusal. */
    private JSONObject refusePublishing(JSONObject device, JSONObject user) throws JSONException {
        if (device == null || !isHolderOf(device, user)) {
            return Handler.refuse(400, "This device is not yours");
        }
        if (supplyOf(device.getString("sn")) != null) {
            return Handler.refuse(400, "This device is already published");
        }
        return null;
    }

    /** JSON array of the old API's publications (phoneholdermac, supplyuserid, ...): all or none. */
    private JSONObject listRelease(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONArray items = new JSONArray(request.body);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (user == null || !user.getString("userid").equals(item.optString("supplyuserid"))) {
                return Handler.refuse(401, "Please sign in again");
            }
            JSONObject refused = refusePublishing(mStore.device(item.optString("phoneholdermac"), true), user);
            if (refused != null) {
                return refused;
            }
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Map<String, String> fields = new HashMap<>();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, item.isNull(key) ? null : item.optString(key));
            }
            JSONObject answer = publish(request, mStore.device(item.getString("phoneholdermac"), true), item.getString("supplyuserid"),
                    fields, item.optString("redenvelope", "0"));
            if (answer.getInt("code") != 200) {
                return answer;
            }
        }
        return Handler.ok();
    }

    /** JSON {current, size, entity{supplieruserid or articleequipmentsn}}: {records, total}, newest first. */
    private JSONObject getReleaseRecordNew(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject supply : matching(mStore.supplies, query.optJSONObject("entity"))) {
            JSONObject device = mStore.device(supply.getString("articleequipmentsn"), false);
            found.add(new JSONObject(supply.toString()).put("productname", mStore.products.get(device.getString("model")).getString("name"))
                    .put("redenvelopeamount", supply.optBoolean("withredenvelope") ? supply.get("redenvelopeamount") : JSONObject.NULL));
        }
        JSONObject page = page(found, query.optString("current", "1"), query.optString("size", "10"));
        return Handler.ok().put("records", page.get("records")).put("total", found.size());
    }

    /** Form: supplyuserid, page, limit, status, token. The old API's publications: {result, totalCount}. */
    private JSONObject getReleaseRecord(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject supply : matching(mStore.supplies, new JSONObject().put("supplieruserid", request.param("supplyuserid")))) {
            JSONObject device = mStore.device(supply.getString("articleequipmentsn"), false);
            JSONObject place = nearestPlace(supply.getDouble("latitude"), supply.getDouble("longitude"));
            found.add(new JSONObject().put("supplypubid", supply.getString("supplyid")).put("phoneholdersn", device.getString("sn"))
                    .put("phoneholdermac", device.getString("mac")).put("batterypower", device.optInt("battery"))
                    .put("provincename", place.getString("province")).put("cityname", place.getString("city")));
        }
        JSONObject page = page(found, request.param("page"), request.param("limit"));
        return Handler.ok().put("result", page.get("records")).put("totalCount", found.size());
    }

    /**
     * Posts the user's need of a product type at the place the form gives, paying the red envelope
     * from that type's wallet.
     */
    private JSONObject postNeed(Request request, String userid, String type, String envelope) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(userid)) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (type == null) {
            return Handler.refuse(400, "No such product");
        }
        JSONObject demand = place(new JSONObject().put("demandid", nextId("D", mStore.demands, "demandid"))
                .put("demanderuserid", userid).put("producttype", type), request.params);
        JSONObject refused = payEnvelope(user, type, envelope, demand);
        if (refused != null) {
            return refused;
        }
        mStore.demands.put(demand);
        return Handler.ok().put("record", demand);
    }

    /** JSON {current, size, sort, order, entity{demanderuserid}}: {records, total}, newest first. */
    private JSONObject gerUserReleaseRecordNew(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        List<JSONObject> found = matching(mStore.demands, query.optJSONObject("entity"));
        JSONObject page = page(found, query.optString("current", "1"), query.optString("size", "10"));
        return Handler.ok().put("records", page.get("records")).put("total", found.size());
    }

    /** Form: userid, token. The old API shows the user's latest need only: {record}, null when none. */
    private JSONObject gerUserReleaseRecord(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = matching(mStore.demands, new JSONObject().put("demanderuserid", request.param("userid")));
        return Handler.ok().put("record", found.isEmpty() ? JSONObject.NULL : found.get(0));
    }

    /**
     * Removes the record with the id that the user made (ownerField); a published device is
     * shared no more.
     */
    private JSONObject cancel(Request request, JSONArray records, String idField, String id, String ownerField, String userid) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(userid)) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.getString(idField).equals(id) && record.getString(ownerField).equals(userid)) {
                records.remove(i);
                if (record.has("articleequipmentsn")) {
                    mStore.device(record.getString("articleequipmentsn"), false).remove("shared");
                }
                return Handler.ok();
            }
        }
        return Handler.refuse(400, "No such publication of yours");
    }

    /** Takes the envelope (a decimal, "0" for none) from the type's wallet; null, or the refusal. */
    private static JSONObject payEnvelope(JSONObject user, String type, String envelope, JSONObject record) throws JSONException {
        double amount = envelope == null || envelope.isEmpty() ? 0 : Double.parseDouble(envelope);
        String wallet = WALLETS.get(type);
        if (amount < 0 || (amount > 0 && (wallet == null || user.optDouble(wallet, 0) < amount))) {
            return Handler.refuse(400, "余额不足以发放红包");
        }
        if (amount > 0) {
            user.put(wallet, user.optDouble(wallet, 0) - amount);
        }
        record.put("withredenvelope", amount > 0).put("redenvelopeamount", amount);
        return null;
    }

    /** The record with the place fields of the request, and the time it is made. */
    private static JSONObject place(JSONObject record, Map<String, String> fields) throws JSONException {
        for (String key : new String[]{"description", "address", "provinceareacode", "cityareacode", "districtareacode", "streetareacode"}) {
            record.put(key, fields.get(key) == null ? JSONObject.NULL : fields.get(key));
        }
        return record.put("latitude", Double.parseDouble(fields.get("latitude"))).put("longitude", Double.parseDouble(fields.get("longitude")))
                .put("fortest", Boolean.parseBoolean(fields.get("fortest")))
                .put("releasedate", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")));
    }

    /** The records whose fields equal all of the entity's, newest first. */
    private static List<JSONObject> matching(JSONArray records, JSONObject entity) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            boolean all = true;
            for (Iterator<String> keys = entity == null ? null : entity.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                all &= entity.getString(key).equals(record.optString(key));
            }
            if (all) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparing((JSONObject record) -> OffsetDateTime.parse(record.optString("releasedate")).toInstant()).reversed());
        return found;
    }

    /** The id of the user's latest record of the field, or null. */
    private static String latest(JSONArray records, String field, String userid) throws JSONException {
        List<JSONObject> found = matching(records, new JSONObject().put(field, userid));
        return found.isEmpty() ? null : found.get(0).getString("demandid");
    }

    /** Page (from 1) of size records. */
    private static JSONObject page(List<JSONObject> records, String page, String size) throws JSONException {
        int limit = size == null ? 10 : Integer.parseInt(size);
        int from = ((page == null ? 1 : Integer.parseInt(page)) - 1) * limit;
        JSONArray result = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(records.size(), from + limit); i++) {
            result.put(records.get(i));
        }
        return new JSONObject().put("records", result);
    }

    private boolean isHolderOf(JSONObject device, JSONObject user) throws JSONException {
        String userid = user.getString("userid");
        return userid.equals(device.optString("ownerid")) || userid.equals(device.optString("renter"));
    }

    private JSONObject supplyOf(String sn) throws JSONException {
        for (int i = 0; i < mStore.supplies.length(); i++) {
            if (mStore.supplies.getJSONObject(i).getString("articleequipmentsn").equals(sn)) {
                return mStore.supplies.getJSONObject(i);
            }
        }
        return null;
    }

    /** The type of the product with the id, or null. */
    private String productType(String productid) throws JSONException {
        for (JSONObject product : mStore.products.values()) {
            if (product.optString("productid").equals(productid)) {
                return product.getString("type");
            }
        }
        return null;
    }

    private JSONObject nearestPlace(double latitude, double longitude) throws JSONException {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < mStore.places.length(); i++) {
            JSONObject place = mStore.places.getJSONObject(i);
            double distance = Math.hypot(place.getDouble("latitude") - latitude, place.getDouble("longitude") - longitude);
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    /** The prefix and one more than the highest number among the records' ids, 7 digits. */
    private static String nextId(String prefix, JSONArray records, String idField) throws JSONException {
        int max = 0;
        for (int i = 0; i < records.length(); i++) {
            max = Math.max(max, Integer.parseInt(records.getJSONObject(i).getString(idField).substring(1)));
        }
        return prefix + String.format("%07d", max + 1);
    }
}
