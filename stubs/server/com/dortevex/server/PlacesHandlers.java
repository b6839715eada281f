// Stand-in for the app's server, which cannot be had: the methods of places and their devices
// (landlords' places, binding cabinets, umbrella stands and convenience cabinets to them,
// addresses, device lookups, firmware versions, operators' ejects).
package com.dortevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Answers in the shapes the field, umbrella, cabinet and convenience screens read. */
final class PlacesHandlers {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final Store mStore;
    private final HttpServer mServer;

    PlacesHandlers(Store store, HttpServer server) {
        mStore = store;
        mServer = server;
        server.createContext("/firmware/", this::firmware);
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
        handlers.put("addUmbrella", request -> saveDevice(request, true, "uh"));
        handlers.put("changeUmbrella", request -> saveDevice(request, false, "uh"));
        handlers.put("addCabinet", request -> saveDevice(request, true, "xg", "yg", "zg"));
        handlers.put("editCabinet", request -> saveDevice(request, false, "xg", "yg", "zg"));
        handlers.put("addConvenience", request -> saveDevice(request, true, "cv"));
        handlers.put("changeConvenience", request -> saveDevice(request, false, "cv"));
        handlers.put("addSterilizer", request -> saveDevice(request, true, "xs"));
        handlers.put("changeSterilizer", request -> saveDevice(request, false, "xs"));
        handlers.put("deleteSterilizer", this::deleteSterilizer);
        handlers.put("getSterilizerList", this::getSterilizerList);
        handlers.put("getDevicesListOnType", this::getDevicesListOnType);
        handlers.put("upDataOutXMJ", this::upDataOutXMJ);
        handlers.put("getCabinetPositionList", this::getCabinetPositionList);
        handlers.put("getCabinetPositionListNew", this::getCabinetPositionListNew);
        // A holder's firmware is the holders' handler's; a panel's comes from its product.
        final Handler holders = handlers.get("getVersionInfo");
        handlers.put("getVersionInfo", request -> {
            JSONObject answer = holders == null ? null : holders.handle(request);
            return answer != null && answer.optInt("code") == 200 ? answer : getVersionInfo(request);
        });
        handlers.put("getCabinetAndUmbrellaHasDeviceList", this::getCabinetAndUmbrellaHasDeviceList);
        handlers.put("upXMJOutNum", this::upXMJOutNum);
        // Other areas' screens call these too; one of them answers.
        handlers.put("getAddressInfo", this::getAddressInfo);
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
        JSONObject place = mStore.place(request.json().optString("placeid"));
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
        JSONObject entity = query.optJSONObject("entity") == null ? query : query.getJSONObject("entity");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject device : panels(mStore.userOf(request.token()), entity)) {
            found.add(fieldDevice(device));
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

    /**
     * The panels a query names: those of the place (placeid), else the user's own and those in the
     * user's places; of the product (productid) and with the SN, where given.
     */
    private List<JSONObject> panels(JSONObject user, JSONObject query) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            JSONObject product = product(device);
            boolean mine = query.has("placeid") ? query.getString("placeid").equals(device.optString("placeid"))
                    : user.getString("userid").equals(device.optString("ownerid"))
                    || ownPlace(user, device.optString("placeid")) != null;
            if (mine && product.has("slots") && (!query.has("productid") || query.getString("productid").equals(product.optString("productid")))
                    && (!query.has("panelequipmentsn") || device.getString("sn").equalsIgnoreCase(query.getString("panelequipmentsn")))) {
                found.add(device);
            }
        }
        return found;
    }

    /**
     * JSON {currentPage, size, fortest, productid | panelequipmentsn | name, online, orderby, sort}.
     * The user's panels as the cabinet and convenience lists read them: {data{total, list}}.
     */
    private JSONObject getDevicesListOnType(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject device : panels(user, query)) {
            JSONObject row = listRow(device);
            if ((!query.has("online") || query.getInt("online") == row.getInt("online"))
                    && (!query.has("name") || row.optString("name").contains(query.getString("name")))) {
                found.add(row);
            }
        }
        if ("faultnum".equals(query.optString("orderby"))) {
            found.sort(Comparator.comparingInt((JSONObject row) -> -row.optInt("faultnum")));
        }
        JSONObject page = page(query.optString("currentPage", "1"), query.optString("size", "10"), found);
        return Handler.ok().put("data", new JSONObject().put("total", page.get("total")).put("list", page.get("records")));
    }

    /** A panel as a row of the device lists: flat, with its place and its slot counts. */
    private JSONObject listRow(JSONObject device) throws JSONException {
        JSONObject product = product(device);
        JSONObject place = mStore.place(device.optString("placeid"));
        int slots = device.optInt("socketnum", product.getInt("slots"));
        int empty = 0;
        int faults = 0;
        for (int slot = 1; slot <= slots; slot++) {
            JSONObject article = articleAt(device, slot);
            empty += article == null ? 1 : 0;
            faults += article != null && article.optInt("err") > 1 ? 1 : 0;
        }
        return new JSONObject().put("panelequipmentsn", device.getString("sn")).put("mac", device.getString("mac"))
                .put("productmodel", product.getString("model")).put("productid", product.optString("productid"))
                .put("name", place == null ? device.optString("nickname", device.getString("sn")) : place.getString("name"))
                .put("address", place == null ? device.optString("address") : place.optString("address"))
                .put("placeid", device.optString("placeid")).put("location", device.optString("location"))
                .put("latitude", place == null ? device.opt("latitude") : place.get("latitude"))
                .put("longitude", place == null ? device.opt("longitude") : place.get("longitude"))
                .put("online", device.optBoolean("online") ? 1 : 0).put("lastofflinetime", device.opt("lastofflinetime"))
                .put("allnum", slots).put("emptynum", empty).put("faultnum", faults);
    }

    /** Form: page, limit, repairmanuserid, sn, token. The user's sterilizers: {totalCount, result}. */
    private JSONObject getSterilizerList(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            if ("xs".equals(product(device).optString("prefix")) && user.getString("userid").equals(device.optString("ownerid"))
                    && (request.param("sn") == null || device.getString("sn").equalsIgnoreCase(request.param("sn")))) {
                found.add(device);
            }
        }
        JSONObject page = page(String.valueOf(request.params.getOrDefault("page", "1")), String.valueOf(request.params.getOrDefault("limit", "10")), found);
        return Handler.ok().put("totalCount", page.get("total")).put("result", page.get("records"));
    }

    /** Form: mac, userid, token. The sterilizer is the user's no more. */
    private JSONObject deleteSterilizer(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject device = mStore.device(String.valueOf(request.param("mac")), true);
        if (user == null || device == null || !user.getString("userid").equals(device.optString("ownerid"))) {
            return Handler.refuse(400, "Not your sterilizer");
        }
        device.remove("ownerid");
        return Handler.ok();
    }

    /**
     * Form: cabinetmac, phoneholdermac, portsn, battery and error fields, token. An operator took
     * the holder out of an old cabinet's slot over Bluetooth: it leaves the slot, which the slot
     * log keeps.
     */
    private JSONObject upDataOutXMJ(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject cabinet = mStore.device(String.valueOf(request.param("cabinetmac")), true);
        JSONObject holder = cabinet == null ? null : articleAt(cabinet, Integer.parseInt(request.param("portsn")));
        if (user == null || holder == null) {
            return Handler.refuse(400, "No holder in this slot");
        }
        logSlot(mStore, user, cabinet, holder, "0");
        holder.remove("panel");
        holder.remove("socketsn");
        return Handler.ok();
    }

    /** Adds a slot event (type "0" out, "1" in) done by the user to the store's slot log. */
    static void logSlot(Store store, JSONObject user, JSONObject panel, JSONObject article, String type) throws JSONException {
        String role = "USER";
        JSONArray roles = user.getJSONArray("roles");
        for (int i = 0; i < roles.length(); i++) {
            if (roles.getJSONObject(i).optInt("appcur") == 1) {
                role = roles.getJSONObject(i).getString("name").replace("ROLE_", "");
            }
        }
        role = role.equals("USER") || role.equals("TESTER") || role.equals("DISPATCHER") ? role : "REPAIRMAN";
        OffsetDateTime now = OffsetDateTime.now();
        store.slotLog.put(new JSONObject().put("panelequipmentsn", panel.getString("sn")).put("cabinetsn", panel.getString("sn"))
                .put("cabinetnickname", panel.optString("nickname", panel.getString("sn")))
                .put("socketsn", article.getString("socketsn")).put("portsn", article.getString("socketsn"))
                .put("articleequipmentsn", article.getString("sn")).put("phoneholdersn", article.getString("sn"))
                .put("batterypower", article.optInt("battery")).put("phoneholderpower", article.optInt("battery"))
                .put("type", type).put("socketstatus", String.valueOf(Math.max(1, article.optInt("err"))))
                .put("status", String.valueOf(Math.max(1, article.optInt("err"))))
                .put("controlleruserid", user.getString("username")).put("controllername", user.optString("nickname"))
                .put("controllertype", role).put("creationdate", now.format(DATE))
                .put("creationtime", now.toInstant().toEpochMilli()));
    }

    /** The slot events that match, newest first. */
    private List<JSONObject> slotEvents(String cabinetSn, String articleSn, String nickname, long from, long to) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = mStore.slotLog.length() - 1; i >= 0; i--) {
            JSONObject event = mStore.slotLog.getJSONObject(i);
            if ((cabinetSn == null || event.getString("panelequipmentsn").equalsIgnoreCase(cabinetSn))
                    && (articleSn == null || event.getString("articleequipmentsn").equalsIgnoreCase(articleSn))
                    && (nickname == null || event.getString("cabinetnickname").contains(nickname))
                    && event.getLong("creationtime") >= from && event.getLong("creationtime") <= to) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Form: page, limit, cabinetsn, phoneholdersn, cabinetnickname, creationtimebegin and
     * creationtimeend (ms), token. A page of the slot log: {totalCount, result}.
     */
    private JSONObject getCabinetPositionList(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = slotEvents(request.param("cabinetsn"), request.param("phoneholdersn"), request.param("cabinetnickname"),
                Long.parseLong(request.params.getOrDefault("creationtimebegin", "0")),
                Long.parseLong(request.params.getOrDefault("creationtimeend", String.valueOf(Long.MAX_VALUE))));
        JSONObject page = page(request.params.getOrDefault("page", "1"), request.params.getOrDefault("limit", "10"), found);
        return Handler.ok().put("totalCount", page.get("total")).put("result", page.get("records"));
    }

    /**
     * JSON {current, size, entity{cabinetsn | panelequipmentsn, articleequipmentsn,
     * cabinetnickname, creationtimebegin and creationtimeend (ms)}}. A page of the slot log, newest
     * first: {total, records}.
     */
    private JSONObject getCabinetPositionListNew(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        JSONObject entity = query.optJSONObject("entity") == null ? new JSONObject() : query.getJSONObject("entity");
        String cabinet = entity.has("cabinetsn") ? entity.getString("cabinetsn") : entity.has("panelequipmentsn") ? entity.getString("panelequipmentsn") : null;
        List<JSONObject> found = slotEvents(cabinet, entity.has("articleequipmentsn") ? entity.getString("articleequipmentsn") : null,
                entity.has("cabinetnickname") ? entity.getString("cabinetnickname") : null,
                Long.parseLong(entity.optString("creationtimebegin", "0")), Long.parseLong(entity.optString("creationtimeend", String.valueOf(Long.MAX_VALUE))));
        return page(query.optString("current", "1"), query.optString("size", "10"), found);
    }

    /**
     * Form: productid (the product's id or model), token. The product's newest firmware: {record
     * {version, url}}, the image served by this server.
     */
    private JSONObject getVersionInfo(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (JSONObject product : mStore.products.values()) {
            if (product.getString("model").equals(request.param("productid")) || product.optString("productid").equals(request.param("productid"))) {
                return Handler.ok().put("record", new JSONObject().put("version", product.optString("firmware", "1.0"))
                        .put("url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/firmware/" + product.getString("model") + ".bin"));
            }
        }
        return Handler.refuse(400, "No such product");
    }

    /** GET /firmware/<model>.bin: the product's firmware image, made from its model and version. */
    private void firmware(HttpExchange exchange) throws IOException {
        String model = exchange.getRequestURI().getPath().replaceAll(".*/|\\.bin$", "");
        JSONObject product = mStore.products.get(model);
        byte[] image = new byte[0];
        if (product != null) {
            StringBuilder text = new StringBuilder();
            while (text.length() < 4096) {
                text.append(model).append(' ').append(product.optString("firmware", "1.0")).append('\n');
            }
            image = text.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(product == null ? 404 : 200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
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
     * contactmobile, ownership, userid, token. Makes the device of one of the prefixes (umbrella
     * stand, cabinet, convenience cabinet, sterilizer) the user's (add) or changes it.
     */
    private JSONObject saveDevice(Request request, boolean add, String... prefixes) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject device = mStore.device(String.valueOf(request.param("mac")), true);
        if (device == null || !Arrays.asList(prefixes).contains(product(device).optString("prefix"))) {
            return Handler.refuse(400, "No such device of this kind");
        }
        String owner = device.optString("ownerid", null);
        // The landlord of the place a device is in runs it as its owner does.
        boolean runs = user.getString("userid").equals(owner) || ownPlace(user, device.optString("placeid")) != null;
        if (add ? owner != null && !owner.equals(user.getString("userid")) : !runs) {
            return Handler.refuse(400, add ? "The device belongs to another user" : "Not your device");
        }
        device.put("ownerid", add ? user.getString("userid") : owner);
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
     * leaves the panel, and the slot log keeps the eject.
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
        logSlot(mStore, user, panel, article, "0");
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
        return Handler.ok().put("record", new JSONObject(nearest.toString())
                .put("provincename", nearest.get("province")).put("cityname", nearest.get("city")));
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
                .put("place", mStore.place(device.optString("placeid")))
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

    private JSONObject ownPlace(JSONObject user, String placeid) throws JSONException {
        JSONObject place = mStore.place(placeid);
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
