// Stand-in for the app's server, which cannot be had: the methods of a user's orders (the lists
// of the new and the old interface, renewing, rating) and of the faults users report on them,
// with their pictures.
package com.dortevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Orders are the store's rent orders: {orderid, userid (the receiver), articleequipmentsn, status
 * ("using" or "finished"), receivedate, privatizationexpirationdate, deliverdate, costs, the
 * former holder (formeruserid, or formerholderpanelequipmentsn and formerholdersocketsn of a
 * cabinet), forwardstar, and for one passed on the then-cabinet (thencabinetsn, thenportsn) and
 * backwardstar}. Answers in the shapes the order and fault screens read.
 */
final class OrderHandlers {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /** Where fault pictures are served. */
    static final String PICTURES = "/faultpics/";
    private static final int RENT_DAYS = 5;

    private final Store mStore;
    private final HttpServer mServer;

    OrderHandlers(Store store, HttpServer server) {
        mStore = store;
        mServer = server;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("queryNewOrderList", request -> newOrders(request, false));
        handlers.put("queryNewCurrentOrder", request -> newOrders(request, true));
        handlers.put("getNewOrderOnId", this::getNewOrderOnId);
        handlers.put("continueOrderNew", this::continueOrderNew);
        handlers.put("evaluateOrder", this::evaluateOrder);
        handlers.put("queryOrderList", this::queryOrderList);
        handlers.put("queryCurrentOrder", this::queryCurrentOrder);
        handlers.put("getOrderOnId", this::getOrderOnId);
        handlers.put("getXMJInfo", this::getXMJInfo);
        handlers.put("upDataOrderFaultInfo", this::upDataOrderFaultInfo);
        handlers.put("upDataOrderFultPic", this::upDataOrderFultPic);
        handlers.put("getOrderFaultList", this::getOrderFaultList);
        handlers.put("getOrderFaultDetails", this::getOrderFaultDetails);
        handlers.put("revokeOrderFault", this::revokeOrderFault);
        mServer.createContext(PICTURES, this::picture);
    }

    /**
     * JSON {current, size, entity {receiveruserid, articleproductmodel | articleproducttype |
     * articleequipmentsn | sharedorderid}}: the user's orders, newest first; when current, only
     * those in use, and the devices the user rents with no order here.
     */
    private JSONObject newOrders(Request request, boolean current) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject query = request.json();
        JSONObject entity = query.optJSONObject("entity");
        if (user == null || entity == null || !user.getString("userid").equals(entity.optString("receiveruserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject order : ordersOf("userid", user.getString("userid"))) {
            if (!current || "using".equals(order.optString("status"))) {
                found.add(newRecord(order));
            }
        }
        for (int i = 0; current && i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            if (user.getString("userid").equals(device.optString("renter")) && inUse(device.getString("sn")) == null) {
                found.add(new JSONObject().put("articleequipmentsn", device.getString("sn")).put("phoneholdersn", device.getString("sn"))
                        .put("phoneholdermac", device.getString("mac")).put("articleproductmodel", device.getString("model"))
                        .put("receiveruserid", user.getString("userid")).put("closed", false)
                        .put("guaranteetype", "BALANCE").put("privatizationexpirationdate", JSONObject.NULL));
            }
        }
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject record : found) {
            String type = mStore.products.get(record.getString("articleproductmodel")).getString("type");
            if ((!entity.has("articleproductmodel") || entity.getString("articleproductmodel").equalsIgnoreCase(record.getString("articleproductmodel")))
                    && (!entity.has("articleproducttype") || entity.getString("articleproducttype").equals(type))
                    && (!entity.has("articleequipmentsn") || entity.getString("articleequipmentsn").equals(record.getString("articleequipmentsn")))
                    && (!entity.has("sharedorderid") || entity.getString("sharedorderid").equals(record.optString("sharedorderid")))) {
                records.add(record);
            }
        }
        return Handler.ok().put("total", records.size())
                .put("records", page(records, query.optInt("current", 1), query.optInt("size", 10)));
    }

    /** JSON {sharedorderid}: the user's order. */
    private JSONObject getNewOrderOnId(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject order = order(request.json().optString("sharedorderid"));
        if (user == null || order == null || !order.getString("userid").equals(user.getString("userid"))) {
            return Handler.refuse(400, "No such order");
        }
        return Handler.ok().put("record", newRecord(order));
    }

    /**
     * Form: days, sharedorderid, token. Takes the days' fee from the holder wallet and makes the
     * order run out five days from now.
     */
    private JSONObject continueOrderNew(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject order = order(request.param("sharedorderid"));
        if (user == null || order == null || !order.getString("userid").equals(user.getString("userid"))) {
            return Handler.refuse(400, "No such order");
        }
        if (!"using".equals(order.optString("status"))) {
            return Handler.refuse(400, "订单已结束，不能续费");
        }
        int days;
        try {
            days = Integer.parseInt(String.valueOf(request.param("days")));
        } catch (NumberFormatException e) {
            return Handler.refuse(400, "续费天数有误");
        }
        JSONObject device = mStore.device(order.getString("articleequipmentsn"), false);
        double fee = days * mStore.products.get(device.getString("model")).optDouble("dayfee", 0);
        if (days < 1 || user.optDouble("balance", 0) < fee) {
            return Handler.refuse(400, days < 1 ? "续费天数有误" : "余额不足" + fee + "元，请充值");
        }
        user.put("balance", user.optDouble("balance", 0) - fee);
        receiveDate(order);
        order.put("costs", order.optDouble("costs", 0) + fee)
                .put("privatizationexpirationdate", OffsetDateTime.now().plusDays(RENT_DAYS).format(ISO));
        return Handler.ok();
    }

    /**
     * Form: transferid, star (1-5), content, type ("0": the receiver rates the former holder,
     * "1": the former holder rates the receiver), userid, token. Once per side, on a finished
     * order.
     */
    private JSONObject evaluateOrder(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject order = order(request.param("transferid"));
        boolean forward = !"1".equals(request.param("type"));
        if (user == null || order == null
                || !user.getString("userid").equals(order.optString(forward ? "userid" : "formeruserid"))) {
            return Handler.refuse(400, "No such order");
        }
        int star;
        try {
            star = Integer.parseInt(String.valueOf(request.param("star")));
        } catch (NumberFormatException e) {
            star = 0;
        }
        if (star < 1 || star > 5) {
            return Handler.refuse(400, "请选择评价星级");
        }
        String field = forward ? "forwardstar" : "backwardstar";
        if ("using".equals(order.optString("status")) && forward) {
            return Handler.refuse(400, "订单未结束，不能评价");
        }
        if (order.optInt(field) > 0) {
            return Handler.refuse(400, "该订单已评价");
        }
        order.put(field, star).put(field.replace("star", "content"), request.param("content"));
        return Handler.ok();
    }

    /**
     * Form: thenuserid (orders the user received) or formeruserid (orders the user passed on),
     * limit, page, token: old-interface records, newest first.
     */
    private JSONObject queryOrderList(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        boolean passedOn = request.param("formeruserid") != null;
        String userid = passedOn ? request.param("formeruserid") : request.param("thenuserid");
        if (user == null || !user.getString("userid").equals(userid)) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject order : ordersOf(passedOn ? "formeruserid" : "userid", userid)) {
            records.add(oldRecord(order));
        }
        return Handler.ok().put("totalCount", records.size()).put("result",
                page(records, Integer.parseInt(request.params.getOrDefault("page", "1")),
                        Integer.parseInt(request.params.getOrDefault("limit", "10"))));
    }

    /** Form: thenuserid, token: the user's newest order in use, old-interface record, or none. */
    private JSONObject queryCurrentOrder(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("thenuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (JSONObject order : ordersOf("userid", user.getString("userid"))) {
            if ("using".equals(order.optString("status"))) {
                return Handler.ok().put("record", oldRecord(order));
            }
        }
        return Handler.ok().put("record", JSONObject.NULL);
    }

    /** Form: transferid, token: an order the user received or passed on. */
    private JSONObject getOrderOnId(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject order = order(request.param("transferid"));
        if (user == null || order == null || (!user.getString("userid").equals(order.optString("userid"))
                && !user.getString("userid").equals(order.optString("formeruserid")))) {
            return Handler.refuse(400, "No such order");
        }
        return Handler.ok().put("record", oldRecord(order));
    }

    /** Form: sn, token: the holder, with the order it is in use on (transferid, or null). */
    private JSONObject getXMJInfo(Request request) throws JSONException {
        JSONObject device = mStore.device(String.valueOf(request.param("sn")), false);
        if (mStore.userOf(request.token()) == null || device == null) {
            return Handler.refuse(400, "No such device");
        }
        JSONObject order = inUse(device.getString("sn"));
        return Handler.ok().put("record", new JSONObject().put("sn", device.getString("sn"))
                .put("mac", device.getString("mac")).put("password", device.getString("password"))
                .put("productid", device.getString("model")).put("transferid", order == null ? JSONObject.NULL : order.getString("orderid")));
    }

    /**
     * Form: description, contactname, contactmobile, transferid ("0": none), mac, phoneholdersn,
     * solvestatus (1 solved, 0 not; landlords and repairmen only), token. A fault report on the
     * order's holder, else on the holder with the MAC, in state 1 (reported).
     */
    private JSONObject upDataOrderFaultInfo(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String description = request.param("description");
        if (description == null || description.trim().isEmpty()) {
            return Handler.refuse(400, "请输入故障描述");
        }
        JSONObject order = order(request.param("transferid"));
        if (order != null && !user.getString("userid").equals(order.getString("userid"))) {
            return Handler.refuse(400, "No such order");
        }
        JSONObject device = order == null ? mStore.device(String.valueOf(request.param("mac")).replace(":", ""), true)
                : mStore.device(order.getString("articleequipmentsn"), false);
        long now = System.currentTimeMillis();
        JSONObject fault = new JSONObject().put("faultid", String.valueOf(mStore.orderFaults.length() + 1))
                .put("transferid", order == null ? "0" : order.getString("orderid"))
                .put("phoneholdersn", device == null ? JSONObject.NULL : device.getString("sn"))
                .put("phoneholdermac", device == null ? JSONObject.NULL : device.getString("mac"))
                .put("contactname", request.param("contactname")).put("contactmobile", request.param("contactmobile"))
                .put("reporteruserid", user.getString("userid")).put("description", description)
                .put("solvestatus", request.param("solvestatus"))
                .put("status", 1).put("creationtime", now).put("declaretime", now)
                .put("transferfaultpics", new JSONArray());
        mStore.orderFaults.put(fault);
        return Handler.ok().put("record", fault);
    }

    /** Multipart: token, faultid, type (the picture's number, 1-3), file. */
    private JSONObject upDataOrderFultPic(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject fault = fault(request.param("faultid"));
        if (user == null || fault == null || !user.getString("userid").equals(fault.optString("reporteruserid"))) {
            return Handler.refuse(400, "No such fault");
        }
        if (request.file == null || request.file.length == 0) {
            return Handler.refuse(400, "No picture");
        }
        String name = "fault" + fault.getString("faultid") + "-" + request.param("type") + ".png";
        mStore.faultPictures.put(name, request.file);
        fault.getJSONArray("transferfaultpics").put(new JSONObject().put("picnum", Integer.parseInt(request.param("type")))
                .put("picurl", "http://127.0.0.1:" + mServer.getAddress().getPort() + PICTURES + name));
        return Handler.ok();
    }

    /**
     * Form: limit, page, token, and contactmobile (the reporter's own faults), phoneholdersn,
     * status as filters. Newest first.
     */
    private JSONObject getOrderFaultList(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> result = new ArrayList<>();
        for (int i = mStore.orderFaults.length() - 1; i >= 0; i--) {
            JSONObject fault = mStore.orderFaults.getJSONObject(i);
            if (matches(fault, request, "contactmobile") && matches(fault, request, "phoneholdersn")
                    && matches(fault, request, "status")) {
                result.add(fault);
            }
        }
        return Handler.ok().put("totalCount", result.size()).put("result",
                page(result, Integer.parseInt(request.params.getOrDefault("page", "1")),
                        Integer.parseInt(request.params.getOrDefault("limit", "10"))));
    }

    /** Form: faultid, token. */
    private JSONObject getOrderFaultDetails(Request request) throws JSONException {
        JSONObject fault = fault(request.param("faultid"));
        if (mStore.userOf(request.token()) == null || fault == null) {
            return Handler.refuse(400, "No such fault");
        }
        return Handler.ok().put("record", fault);
    }

    /** Form: faultid, token. Its reporter, or a repairman, takes back a fault still in state 1 (reported). */
    private JSONObject revokeOrderFault(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject fault = fault(request.param("faultid"));
        if (user == null || fault == null || !user.getString("userid").equals(fault.optString("reporteruserid"))
                && !FaultHandlers.hasRole(user, FaultHandlers.FIELD) && !FaultHandlers.hasRole(user, FaultHandlers.FACTORY)) {
            return Handler.refuse(400, "No such fault");
        }
        if (fault.getInt("status") != 1) {
            return Handler.refuse(400, "故障已在处理中，不能撤销");
        }
        fault.put("status", 2);
        return Handler.ok();
    }

    private void picture(HttpExchange exchange) throws IOException {
        byte[] picture = mStore.faultPictures.get(exchange.getRequestURI().getPath().substring(PICTURES.length()));
        if (picture == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, picture.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(picture);
        }
    }

    /** The order as the new interface gives it. */
    private JSONObject newRecord(JSONObject order) throws JSONException {
        JSONObject device = mStore.device(order.getString("articleequipmentsn"), false);
        JSONObject product = mStore.products.get(device.getString("model"));
        JSONObject panel = order.has("formerholderpanelequipmentsn") ? mStore.device(order.getString("formerholderpanelequipmentsn"), false) : null;
        JSONObject place = panel == null ? null : mStore.place(panel.optString("placeid"));
        JSONObject former = panel == null ? mStore.users.get(order.optString("formeruserid", device.optString("ownerid"))) : null;
        JSONObject record = new JSONObject().put("sharedorderid", order.getString("orderid"))
                .put("transferid", order.getString("orderid")).put("receiveruserid", order.getString("userid"))
                .put("articleequipmentsn", device.getString("sn")).put("phoneholdersn", device.getString("sn"))
                .put("phoneholdermac", device.getString("mac")).put("articleproductmodel", product.getString("model"))
                .put("articleproductname", product.getString("name")).put("guaranteetype", order.opt("guaranteetype"))
                .put("outorderno", order.opt("outorderno")).put("receivedate", receiveDate(order))
                .put("privatizationexpirationdate", order.opt("privatizationexpirationdate"))
                .put("deliverdate", order.opt("deliverdate")).put("costs", order.opt("costs"))
                .put("closed", !"using".equals(order.optString("status")))
                .put("formerholdertype", panel == null ? "person" : "socket")
                .put("formerholderpanelequipmentsn", panel == null ? JSONObject.NULL : panel.getString("sn"))
                .put("formerholdersocketsn", order.opt("formerholdersocketsn"))
                .put("formerholderplacename", place == null ? JSONObject.NULL : place.getString("name"))
                .put("receiveaddress", place == null ? JSONObject.NULL : place.getString("address"))
                .put("forwardstar", order.optInt("forwardstar")).put("forwardreviewstatus", order.optInt("forwardstar") > 0);
        return person(record, "former", former);
    }

    /** The order as the old interface gives it. */
    private JSONObject oldRecord(JSONObject order) throws JSONException {
        JSONObject device = mStore.device(order.getString("articleequipmentsn"), false);
        JSONObject cabinet = order.has("thencabinetsn") ? mStore.device(order.getString("thencabinetsn"), false) : null;
        JSONObject place = cabinet == null ? null : mStore.place(cabinet.optString("placeid"));
        JSONObject record = new JSONObject().put("transferid", order.getString("orderid"))
                .put("phoneholdersn", device.getString("sn")).put("phoneholdermac", device.getString("mac"))
                .put("productname", mStore.products.get(device.getString("model")).getString("name"))
                .put("status", "using".equals(order.optString("status")) ? 0 : 1)
                .put("recvtime", OffsetDateTime.parse(receiveDate(order)).toInstant().toEpochMilli())
                .put("recvaddress", place == null ? JSONObject.NULL : place.getString("address"))
                .put("recvcityname", place == null ? JSONObject.NULL : "深圳")
                .put("privatizationexpirationdate", order.opt("privatizationexpirationdate"))
                .put("deliverdate", order.opt("deliverdate")).put("costs", order.opt("costs"))
                .put("thentype", cabinet == null ? "user" : "cabinet")
                .put("thencabinetsn", cabinet == null ? JSONObject.NULL : cabinet.getString("sn"))
                .put("thencabinetnickname", place == null ? JSONObject.NULL : place.getString("name"))
                .put("thencabinetaddress", place == null ? JSONObject.NULL : place.getString("address"))
                .put("thenportsn", order.opt("thenportsn"))
                .put("forwardstar", order.optInt("forwardstar")).put("backwardstar", order.optInt("backwardstar"));
        person(record, "former", mStore.users.get(order.optString("formeruserid", device.optString("ownerid"))));
        return person(record, "then", cabinet == null ? mStore.users.get(order.getString("userid")) : null);
    }

    /** Puts the user's nickname, account and avatar under the prefix. */
    private static JSONObject person(JSONObject record, String prefix, JSONObject user) throws JSONException {
        return record.put(prefix + "nickname", user == null ? JSONObject.NULL : user.opt("nickname"))
                .put(prefix + "account", user == null ? JSONObject.NULL : user.opt("username"))
                .put(prefix + "avatarurl", user == null ? JSONObject.NULL : user.opt("avatarurl"));
    }

    /** The order's receive date; an order made by renting has it set from its first run-out date. */
    private static String receiveDate(JSONObject order) throws JSONException {
        if (!order.has("receivedate")) {
            order.put("receivedate", OffsetDateTime.parse(order.getString("privatizationexpirationdate"))
                    .minusDays(RENT_DAYS).format(ISO));
        }
        return order.getString("receivedate");
    }

    /** The orders whose field is the value, newest first. */
    private List<JSONObject> ordersOf(String field, String value) throws JSONException {
        List<JSONObject> orders = new ArrayList<>();
        for (int i = 0; i < mStore.orders.length(); i++) {
            if (value.equals(mStore.orders.getJSONObject(i).optString(field))) {
                orders.add(mStore.orders.getJSONObject(i));
            }
        }
        orders.sort((a, b) -> {
            try {
                return receiveDate(b).compareTo(receiveDate(a));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return orders;
    }

    /** The order the device is in use on, or null. */
    private JSONObject inUse(String sn) {
        for (int i = 0; i < mStore.orders.length(); i++) {
            JSONObject order = mStore.orders.optJSONObject(i);
            if (sn.equals(order.optString("articleequipmentsn")) && "using".equals(order.optString("status"))) {
                return order;
            }
        }
        return null;
    }

    JSONObject order(String orderid) {
        for (int i = 0; orderid != null && i < mStore.orders.length(); i++) {
            if (orderid.equals(mStore.orders.optJSONObject(i).optString("orderid"))) {
                return mStore.orders.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject fault(String faultid) {
        for (int i = 0; faultid != null && i < mStore.orderFaults.length(); i++) {
            if (faultid.equals(mStore.orderFaults.optJSONObject(i).optString("faultid"))) {
                return mStore.orderFaults.optJSONObject(i);
            }
        }
        return null;
    }

    /** True when the request does not filter by the field or the fault has the value asked for. */
    private static boolean matches(JSONObject fault, Request request, String field) {
        String value = request.param(field);
        return value == null || value.isEmpty() || value.equalsIgnoreCase(fault.optString(field));
    }

    /** The 1-based page of the records. */
    private static JSONArray page(List<JSONObject> records, int page, int size) {
        JSONArray result = new JSONArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(records.size(), page * size); i++) {
            result.put(records.get(i));
        }
        return result;
    }
}
