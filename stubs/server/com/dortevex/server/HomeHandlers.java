// Stand-in for the app's server, which cannot be had: the methods of the home screens (role
// switch, the nearby map of places, published holders and needs, its chat notice, profits).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Answers in the shapes the More screens, the main screens and NearDeviceActivity read. */
final class HomeHandlers {

    private static final double EARTH_RADIUS = 6371000;

    private final Store mStore;

    HomeHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("switchUser", this::switchUser);
        handlers.put("getNearlyField", this::getNearlyField);
        handlers.put("getNearlyPublic", this::getNearlyPublic);
        handlers.put("getNearlyUser", this::getNearlyUser);
        handlers.put("sendRongImMessage", this::sendRongImMessage);
        handlers.put("queryAllProfitOnType", this::queryAllProfitOnType);
        handlers.put("queryAllProfitNew", this::queryAllProfitNew);
        handlers.put("queryUserProfitDetailsOnType", this::queryUserProfitDetailsOnType);
    }

    /** Form: token, userroleid. Makes that role of the token's user the current one. */
    private JSONObject switchUser(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONArray roles = user.getJSONArray("roles");
        JSONObject chosen = null;
        for (int i = 0; i < roles.length(); i++) {
            if (roles.getJSONObject(i).optString("userroleid").equals(request.param("userroleid"))) {
                chosen = roles.getJSONObject(i);
            }
        }
        if (chosen == null) {
            return Handler.refuse(400, "The user has no such role");
        }
        if (chosen.optInt("appcur") == 1) {
            return Handler.refuse(400, "This is already the current role");
        }
        for (int i = 0; i < roles.length(); i++) {
            roles.getJSONObject(i).put("appcur", roles.getJSONObject(i) == chosen ? 1 : 0);
        }
        return Handler.ok();
    }

    /**
     * JSON {current, size, entity{latitude, longitude, distance, producttype?}}. The places within
     * the distance (metres), nearest first, each as {placeExt{..., distance}}; with a product
     * type, only the places that have a device of that type.
     */
    private JSONObject getNearlyField(Request request) throws JSONException {
        JSONObject entity = request.json().getJSONObject("entity");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.places.length(); i++) {
            JSONObject place = mStore.places.getJSONObject(i);
            if (entity.has("producttype") && !hasDevice(place.getString("placeid"), entity.getString("producttype"))) {
                continue;
            }
            JSONObject placeExt = new JSONObject(place.toString());
            if (near(entity, placeExt)) {
                found.add(new JSONObject().put("placeExt", placeExt).put("distance", placeExt.get("distance")));
            }
        }
        return page(request.json(), found);
    }

    /** JSON as getNearlyField, with withredenvelope? and batterypower? (the least). The published holders nearby. */
    private JSONObject getNearlyPublic(Request request) throws JSONException {
        JSONObject entity = request.json().getJSONObject("entity");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.supplies.length(); i++) {
            JSONObject supply = new JSONObject(mStore.supplies.getJSONObject(i).toString());
            JSONObject device = mStore.device(supply.getString("articleequipmentsn"), false);
            supply.put("producttype", device == null ? JSONObject.NULL : device.opt("type"))
                    .put("supplieraccount", mStore.users.get(supply.getString("supplieruserid")).getString("username"));
            if (matches(entity, supply) && near(entity, supply)
                    && (!entity.has("batterypower") || device != null && device.optInt("battery") >= entity.optInt("batterypower"))) {
                found.add(supply);
            }
        }
        return page(request.json(), found);
    }

    /** JSON as getNearlyPublic. The users' needs nearby. */
    private JSONObject getNearlyUser(Request request) throws JSONException {
        JSONObject entity = request.json().getJSONObject("entity");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.demands.length(); i++) {
            JSONObject demand = new JSONObject(mStore.demands.getJSONObject(i).toString());
            demand.put("demanderaccount", mStore.users.get(demand.getString("demanderuserid")).getString("username"));
            if (matches(entity, demand) && near(entity, demand)) {
                found.add(demand);
            }
        }
        return page(request.json(), found);
    }

    /**
     * Form: otheruserid, selfuserid, token. Tells the other user, by a chat message the app then
     * sends, that the signed-in user wants to reach them.
     */
    private JSONObject sendRongImMessage(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("selfuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject other = mStore.users.get(request.param("otheruserid"));
        if (other == null) {
            return Handler.refuse(400, "No such user");
        }
        return Handler.ok().put("message", other.getString("nickname") + " has been told");
    }

    /**
     * Form: userid, productid, fortest ("true"/"false"), token. The user's profit summed by gainer
     * role: {data{resList[{gainerrole, amount}]}}.
     */
    private JSONObject queryAllProfitOnType(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        Map<String, BigDecimal> sums = new TreeMap<>();
        for (JSONObject profit : profits(request.param("userid"), null, "", Boolean.parseBoolean(request.param("fortest")))) {
            sums.merge(profit.getString("gainerrole"), new BigDecimal(profit.get("amount").toString()), BigDecimal::add);
        }
        JSONArray resList = new JSONArray();
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            resList.put(new JSONObject().put("gainerrole", sum.getKey()).put("amount", sum.getValue().toPlainString()));
        }
        return Handler.ok().put("data", new JSONObject().put("resList", resList));
    }

    /**
     * Form: investoruserid, productid, date (a day, month or year), type, role, fortest ("1"/"0"),
     * token. The sum of the role's profit in that period: {data{sum}}.
     */
    private JSONObject queryAllProfitNew(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject profit : profits(request.param("investoruserid"), request.param("role"), request.param("date"),
                "1".equals(request.param("fortest")))) {
            sum = sum.add(new BigDecimal(profit.get("amount").toString()));
        }
        return Handler.ok().put("data", new JSONObject().put("sum", sum.toPlainString()));
    }

    /**
     * JSON {currentPage, size, userid, gainerrole, datestr, fortest}. One page of the role's
     * profit records in that period, newest first: {data{total, records}}.
     */
    private JSONObject queryUserProfitDetailsOnType(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        List<JSONObject> found = profits(query.optString("userid"), query.optString("gainerrole"),
                query.optString("datestr"), query.optBoolean("fortest"));
        found.sort(Comparator.comparing((JSONObject profit) -> profit.optString("profitdate")).reversed());
        JSONObject paged = page(new JSONObject().put("current", query.optString("currentPage")).put("size", query.optString("size")), found);
        return Handler.ok().put("data", new JSONObject().put("total", paged.get("total")).put("records", paged.get("records")));
    }

    /** The profits of the user, of the role (any when null), in the period the date starts. */
    private List<JSONObject> profits(String userid, String role, String date, boolean test) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.profits.length(); i++) {
            JSONObject profit = mStore.profits.getJSONObject(i);
            if (profit.getString("userid").equals(userid) && (role == null || profit.getString("gainerrole").equals(role))
                    && profit.getString("profitdate").startsWith(date) && profit.optBoolean("fortest") == test) {
                found.add(profit);
            }
        }
        return found;
    }

    /** Whether the record has the entity's product type and red envelope, where the entity names them. */
    private static boolean matches(JSONObject entity, JSONObject record) {
        return (!entity.has("producttype") || entity.optString("producttype").equals(record.optString("producttype")))
                && (!entity.has("withredenvelope") || entity.optBoolean("withredenvelope") == record.optBoolean("withredenvelope"));
    }

    /** Whether the record lies within the entity's distance of its point; puts its distance in metres. */
    private static boolean near(JSONObject entity, JSONObject record) throws JSONException {
        double lat1 = Math.toRadians(entity.getDouble("latitude"));
        double lat2 = Math.toRadians(record.getDouble("latitude"));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(record.getDouble("longitude") - entity.getDouble("longitude"));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        long distance = Math.round(2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)));
        record.put("distance", distance);
        return distance <= entity.getDouble("distance");
    }

    private boolean hasDevice(String placeid, String type) throws JSONException {
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            if (placeid.equals(device.optString("placeid")) && type.equals(device.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    /** Page "current" (from 1) of "size" records, nearest first where they have a distance. */
    private static JSONObject page(JSONObject query, List<JSONObject> records) throws JSONException {
        records.sort(Comparator.comparingLong((JSONObject record) -> record.optLong("distance")));
        int size = Integer.parseInt(query.optString("size", "10"));
        int from = (Integer.parseInt(query.optString("current", "1")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(records.size(), from + size); i++) {
            page.put(records.get(i));
        }
        return Handler.ok().put("records", page).put("total", records.size());
    }
}
