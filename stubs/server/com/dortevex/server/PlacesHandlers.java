// Stand-in for the app's server, which cannot be had: the methods of places and their devices
// (landlords' places, binding cabinets, umbrella stands and convenience cabinets to them,
// addresses, device lookups, firmware versions, operators' ejects).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Answers in the shapes the field, umbrella, cabinet and convenience screens read. */
final class PlacesHandlers {

    private final Store mStore;

    PlacesHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("getFieldList", this::getFieldList);
        handlers.put("addField", request -> saveField(request, true));
        handlers.put("upDateField", request -> saveField(request, false));
        handlers.put("getFieldDetails", this::getFieldDetails);
        handlers.put("getFieldDeviceList", this::getFieldDeviceList);
        handlers.put("fieldAddDevice", request -> bindDevice(request, true));
        handlers.put("upDateFieldDevice", request -> bindDevice(request, false));
        handlers.put("removeFieldDevice", this::removeFieldDevice);
        handlers.put("initDevice", this::initDevice);
        handlers.put("addUmbrella", request -> saveUmbrella(request, true));
        handlers.put("changeUmbrella", request -> saveUmbrella(request, false));
        handlers.put("getCabinetAndUmbrellaHasDeviceList", this::getCabinetAndUmbrellaHasDeviceList);
        handlers.put("upXMJOutNum", this::upXMJOutNum);
        // Other areas' screens call these too; one of them answers.
        handlers.putIfAbsent("getAddressInfo", this::getAddressInfo);
        handlers.putIfAbsent("getXMJInfo", this::getXMJInfo);
    }

    /**
     * JSON {current, size, entity{name | latitude, longitude, enabled}}. The user's places: by
     * name (a part of it), else on or off as asked, nearest first where a point is given.
     */
    private JSONObject getFieldList(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        JSONObject entity = query.optJSONObject("entity") == null ? new JSONObject() : query.getJSONObject("entity");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.places.length(); i++) {
            JSONObject place = mStore.places.getJSONObject(i);
            if (!place.optString("ownerid").equals(user.getString("userid"))
                    || entity.has("name") && !place.optString("name").contains(entity.getString("name"))
                    || entity.has("enabled") && entity.getBoolean("enabled") != place.optBoolean("enabled")) {
                continue;
            }
            JSONObject record = new JSONObject(place.toString());
            if (entity.has("latitude")) {
                record.put("distance", distance(entity.getDouble("latitude"), entity.getDouble("longitude"),
                        place.getDouble("latitude"), place.getDouble("longitude")));
            }
            found.add(record);
        }
        found.sort(Comparator.comparingDouble((JSONObject place) -> place.optDouble("distance", 0)));
        return page(query.optString("current", "1"), query.optString("size", "10"), found);
    }

    /**
     * JSON: the place's fields (name, description, contactname, contactmobile, address, latitude,
     * longitude, area codes, businesshours, enabled "true"/"false"), with placeid to update one.
     * An update may name only some fields, as switching a place on or off does.
     */
    private JSONObject saveField(Request request, boolean add) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject fields = request.json();
        JSONObject place;
        if (add) {
            if (fields.optString("name").trim().isEmpty()) {
                return Handler.refuse(400, "The place needs a name");
            }
            place = new JSONObject().put("placeid", String.valueOf(nextPlaceId())).put("ownerid", user.getString("userid"));
            mStore.places.put(place);
        } else {
            place = ownPlace(user, fields.optString("placeid"));
            if (place == null) {
                return Handler.refuse(400, "No such place of yours");
            }
            if (fields.has("name") && fields.optString("name").trim().isEmpty()) {
                return Handler.refuse(400, "The place needs a name");
            }
        }
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("placeid") && !key.equals("editoruserid")) {
                place.put(key, fields.get(key));
            }
        }
        place.put("enabled", place.optBoolean("enabled", true));
        if (place.has("latitude")) {
            place.put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude"));
        }
        return Handler.ok().put("record", place);
    }

    /** JSON {placeid}. The place as record. */
    private JSONObject getFieldDetails(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject place = place(request.json().optString("placeid"));
        return place == null ? Handler.refuse(400, "No such place") : Handler.ok().put("record", place);
    }

    /**
     * JSON {current, size, entity{placeid}}. The place's cabinets, umbrella stands and convenience
     * cabinets, each with its product, its place and its slot counts.
     */
    private JSONObject getFieldDeviceList(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        String placeid = query.optJSONObject("entity") == null ? query.optString("placeid")
                : query.getJSONObject("entity").optString("placeid");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            if (placeid.equals(device.optString("placeid")) && product(device).has("slots")) {
                found.add(fieldDevice(device));
            }
        }
        return page(query.optString("current", "1"), query.optString("size", "10"), found);
    }

    /**
     * JSON {panelequipmentsn, placeid, location, manageruserid, product fields}. Binds the device
     * to the user's place (add), or moves it within its place (update).
     */
    private JSONObject bindDevice(Request request, boolean add) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject fields = request.json();
        JSONObject device = mStore.device(fields.optString("panelequipmentsn"), false);
        if (device == null || !product(device).has("slots")) {
            return Handler.refuse(400, "No such device");
        }
        if (ownPlace(user, fields.optString("placeid")) == null) {
            return Handler.refuse(400, "No such place of yours");
        }
        if (add && device.has("placeid") && !device.getString("placeid").equals(fields.getString("placeid"))) {
            return Handler.refuse(400, "The device is already bound to another place");
        }
        if (!add && !fields.getString("placeid").equals(device.optString("placeid"))) {
            return Handler.refuse(400, "The device is not in this place");
        }
        device.put("placeid", fields.getString("placeid")).put("location", fields.optString("location"));
        return Handler.ok();
    }

    /** JSON {panelequipmentsn, placeid}. Takes the device out of the user's place. */
    private JSONObject removeFieldDevice(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject fields = request.json();
        JSONObject device = mStore.device(fields.optString("panelequipmentsn"), false);
        if (device == null || ownPlace(user, fields.optString("placeid")) == null
                || !fields.optString("placeid").equals(device.optString("placeid"))) {
            return Handler.refuse(400, "The device is not in this place");
        }
        device.remove("placeid");
        device.remove("location");
        return Handler.ok();
    }

    /** Form: panelequipmentsn, socketnum, token. The panel's slot count as the app set it up. */
    private JSONObject initDevice(Request request) throws JSONException {
        JSONObject device = mStore.device(String.valueOf(request.param("panelequipmentsn")), false);
        if (mStore.userOf(request.token()) == null || device == null) {
            return Handler.refuse(400, "No such device");
        }
        device.put("socketnum", Integer.parseInt(request.param("socketnum")));
        return Handler.ok();
    }

    /**
     * Form: mac, nickname, address, latitude, longitude, area codes, businesshours,
     * contactmobile, userid, token. Makes the umbrella stand the user's (add) or changes it.
     */
    private JSONObject saveUmbrella(Request request, boolean add) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject device = mStore.device(String.valueOf(request.param("mac")), true);
        if (device == null || !"uh".equals(product(device).optString("prefix"))) {
            return Handler.refuse(400, "No such umbrella stand");
        }
        String owner = device.optString("ownerid", null);
        if (add ? owner != null && !owner.equals(user.getString("userid")) : !user.getString("userid").equals(owner)) {
            return Handler.refuse(400, add ? "The umbrella stand belongs to another user" : "Not your umbrella stand");
        }
        device.put("ownerid", user.getString("userid"));
        for (Map.Entry<String, String> field : request.params.entrySet()) {
            if (!field.getKey().equals("token") && !field.getKey().equals("userid") && !field.getKey().equals("mac")) {
                device.put(field.getKey(), field.getValue());
            }
        }
        return Handler.ok();
    }

    /** Form: panelequipmentsn, token. The panel's slots and what is in each: {sharedsockets}. */
    private JSONObject getCabinetAndUmbrellaHasDeviceList(Request request) throws JSONException {
        JSONObject panel = mStore.device(String.valueOf(request.param("panelequipmentsn")), false);
        if (mStore.userOf(request.token()) == null || panel == null || !product(panel).has("slots")) {
            return Handler.refuse(400, "No such device");
        }
        JSONArray sockets = new JSONArray();
        for (int slot = 1; slot <= product(panel).getInt("slots"); slot++) {
            JSONObject article = articleAt(panel, slot);
            sockets.put(new JSONObject().put("socketsn", String.format("%02d", slot))
                    .put("articleequipmentsn", article == null ? JSONObject.NULL : article.getString("sn"))
                    .put("socketstatus", article == null ? "0" : String.valueOf(article.optInt("err", 1))));
        }
        return Handler.ok().put("sharedsockets", sockets);
    }

    /**
     * Form: userid, socketsn, panelequipmentsn, token. An operator ejects what is in the slot: it
     * leaves the panel.
     */
    private JSONObject upXMJOutNum(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject panel = mStore.device(String.valueOf(request.param("panelequipmentsn")), false);
        if (user == null || !user.getString("userid").equals(request.param("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject article = panel == null ? null : articleAt(panel, Integer.parseInt(request.param("socketsn")));
        if (article == null) {
            return Handler.refuse(400, "Nothing in this slot");
        }
        article.remove("panel");
        article.remove("socketsn");
        return Handler.ok();
    }

    /** Form: longitude, latitude, token. The area the point lies in (the nearest known one). */
    private JSONObject getAddressInfo(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        double latitude = Double.parseDouble(request.param("latitude"));
        double longitude = Double.parseDouble(request.param("longitude"));
        JSONObject nearest = null;
        for (int i = 0; i < mStore.areas.length(); i++) {
            JSONObject area = mStore.areas.getJSONObject(i);
            if (nearest == null || distance(latitude, longitude, area.getDouble("latitude"), area.getDouble("longitude"))
                    < distance(latitude, longitude, nearest.getDouble("latitude"), nearest.getDouble("longitude"))) {
                nearest = area;
            }
        }
        return Handler.ok().put("record", nearest);
    }

    /** Form: sn, token. The device as record, with its product's prefix and model. */
    private JSONObject getXMJInfo(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject device = mStore.device(String.valueOf(request.param("sn")), false);
        if (device == null) {
            return Handler.refuse(400, "No such device");
        }
        JSONObject record = new JSONObject(device.toString());
        record.remove("err");
        return Handler.ok().put("record", record.put("prefix", product(device).optString("prefix"))
                .put("productid", device.getString("model")).put("online", device.optBoolean("online")));
    }

    /** A panel in a place as the field screens read it. */
    private JSONObject fieldDevice(JSONObject device) throws JSONException {
        JSONObject product = product(device);
        int slots = device.optInt("socketnum", product.getInt("slots"));
        int articles = 0;
        for (int slot = 1; slot <= slots; slot++) {
            articles += articleAt(device, slot) == null ? 0 : 1;
        }
        return new JSONObject()
                .put("sharedpanel", new JSONObject().put("panelequipmentsn", device.getString("sn"))
                        .put("location", device.optString("location")).put("productmodel", product.getString("model"))
                        .put("placeid", device.optString("placeid")))
                .put("panelequipment", new JSONObject().put("sn", device.getString("sn")).put("mac", device.getString("mac"))
                        .put("prefix", product.optString("prefix")).put("productid", product.getString("model")))
                .put("product", new JSONObject().put("type", product.getString("type")).put("name", product.getString("name"))
                        .put("model", product.getString("model")))
                .put("place", place(device.optString("placeid")))
                .put("socketnum", slots).put("articlenum", articles).put("idlesocketnum", slots - articles);
    }

    private JSONObject product(JSONObject device) {
        return mStore.products.get(device.optString("model"));
    }

    /** The article (holder, umbrella...) in the panel's slot, or null when it is empty. */
    private JSONObject articleAt(JSONObject panel, int slot) throws JSONException {
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            if (panel.getString("sn").equals(device.optString("panel")) && Integer.parseInt(device.getString("socketsn")) == slot) {
                return device;
            }
        }
        return null;
    }

    private JSONObject place(String placeid) throws JSONException {
        for (int i = 0; i < mStore.places.length(); i++) {
            if (mStore.places.getJSONObject(i).getString("placeid").equals(placeid)) {
                return mStore.places.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject ownPlace(JSONObject user, String placeid) throws JSONException {
        JSONObject place = place(placeid);
        return place != null && place.optString("ownerid").equals(user.getString("userid")) ? place : null;
    }

    private int nextPlaceId() throws JSONException {
        int max = 0;
        for (int i = 0; i < mStore.places.length(); i++) {
            max = Math.max(max, Integer.parseInt(mStore.places.getJSONObject(i).getString("placeid")));
        }
        return max + 1;
    }

    /** Metres between two points. */
    static long distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    /** Page "current" (from 1) of "size" records: {total, records}. */
    static JSONObject page(String current, String size, List<JSONObject> records) throws JSONException {
        int count = Integer.parseInt(size);
        int from = (Integer.parseInt(current) - 1) * count;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(records.size(), from + count); i++) {
            page.put(records.get(i));
        }
        return Handler.ok().put("records", page).put("total", records.size());
    }
}
