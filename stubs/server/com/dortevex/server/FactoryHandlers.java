// Stand-in for the app's server, which cannot be had: the factory's methods (shipping investors'
// orders, shipment orders, packing boxes, device look-ups, cabinets out of the factory).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Answers in the shapes the factoryout, factory, repair and cabinet screens read. */
final class FactoryHandlers {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
            .withZone(ZoneOffset.ofHours(8));
    // An umbrella has none: the NFC screen burns the prefix and the MAC into the umbrella's tag as one.
    private static final Map<String, String> PREFIXES = Map.of("phoneholder", "ZM", "cabinet", "XG", "panel", "YG");

    private final Store mStore;

    FactoryHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        // The device with what every area's screens read, and the order it is rented in (the orders' transferid).
        final Handler orders = handlers.get("getXMJInfo");
        handlers.put("getXMJInfo", request -> {
            JSONObject answer = getXMJInfo(request);
            JSONObject inOrder = orders == null || answer.optInt("code") != 200 ? null : orders.handle(request).optJSONObject("record");
            if (inOrder != null) {
                answer.getJSONObject("record").put("transferid", inOrder.get("transferid"));
            }
            return answer;
        });
        handlers.put("getXMJOrderList", this::getXMJOrderList);
        handlers.put("getInvestorOrderDetails", request -> orderAnswer(request, request.param("investorderid")));
        handlers.put("partInvestorXMJ", this::partInvestorXMJ);
        handlers.put("partInvestorBOX", this::partInvestorBOX);
        handlers.put("cancelInvestorBox", this::cancelInvestorBox);
        handlers.put("getInvestorXMJList", this::getInvestorXMJList);
        handlers.put("cancelInvestorXMJ", this::cancelInvestorXMJ);
        handlers.put("outInvestorOrder", this::outInvestorOrder);
        handlers.put("putInvestorOrder", request -> moveOrder(request, 2, 3));
        handlers.put("inputInvestorExpress", this::inputInvestorExpress);
        handlers.put("creatOfflineInvestorOrder", this::creatOfflineInvestorOrder);
        handlers.put("getNewXMJOrderList", this::getNewXMJOrderList);
        handlers.put("getOutInvestorDetails", request -> orderAnswer(request, request.json().optString("orderid")));
        handlers.put("getDeviceOutOrderList", this::getDeviceOutOrderList);
        handlers.put("getHasOutDeviceList", this::getHasOutDeviceList);
        handlers.put("addOutOrder", this::addOutOrder);
        handlers.put("removeOutOrder", this::removeOutOrder);
        handlers.put("getOutOrderDetails", this::getOutOrderDetails);
        handlers.put("addDeviceToOutOrder", this::addDeviceToOutOrder);
        handlers.put("removeDeviceToOutOrder", this::removeDeviceToOutOrder);
        handlers.put("outOrderFactory", request -> moveShipment(request, 0, 1));
        handlers.put("putOrderFactory", request -> moveShipment(request, 1, 2));
        handlers.put("getBoxXmjDevice", this::getBoxXmjDevice);
        handlers.put("addXMJToBox", this::addXMJToBox);
        handlers.put("removeBoxXMJ", this::removeBoxXMJ);
        handlers.put("switchCabinetUser", this::switchCabinetUser);
        // A tester edits any cabinet out of the factory; others edit theirs as the places' handler does.
        Handler owners = handlers.get("editCabinet");
        handlers.put("editCabinet", request -> owners == null || tester(request) ? editCabinet(request) : owners.handle(request));
        handlers.put("outDevice", this::outDevice);
    }

    /**
     * Form: sn. The device with its MAC, password, code prefix (ZM holder, UM umbrella, XG cabinet,
     * YG panel), ownership and privatization, and the investor whose order holds it (else its owner).
     */
    private JSONObject getXMJInfo(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject device = mStore.device(String.valueOf(request.param("sn")), false);
        if (device == null) {
            return Handler.refuse(400, "No such device");
        }
        JSONObject order = orderHolding(device.getString("sn"));
        JSONObject investor = mStore.users.get(order != null ? order.getString("investoruserid") : device.optString("ownerid"));
        JSONObject product = mStore.products.get(device.getString("model"));
        // The device as stored, with what the places', publishing and factory screens read of it.
        JSONObject record = new JSONObject(device.toString());
        record.remove("err");
        record.put("prefix", product != null && product.has("prefix") ? product.getString("prefix")
                        : PREFIXES.getOrDefault(device.getString("type"), ""))
                .put("productid", device.getString("model")).put("productmodel", device.getString("model"))
                .put("online", device.optBoolean("online")).put("publishstatus", mStore.supplyOf(device.getString("sn")) != null ? "pub" : "unpub")
                .put("solvestatus", 0)
                .put("ownership", device.has("ownership") ? device.get("ownership") : device.optBoolean("shared") ? "public" : JSONObject.NULL)
                .put("privatized", device.optString("privatized", "0"))
                .put("investorderfortest", order != null && order.optBoolean("fortest") ? 1 : 0)
                .put("investoraccount", investor == null ? JSONObject.NULL : investor.get("username"))
                .put("investorname", investor == null ? JSONObject.NULL : investor.get("nickname"));
        return Handler.ok().put("record", record);
    }

    /** Form: page, limit, status, investoruserid?, investorname?, investoraccount?. */
    private JSONObject getXMJOrderList(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.investorOrders.length(); i++) {
            JSONObject order = view(mStore.investorOrders.getJSONObject(i));
            if ((request.param("status") == null || order.optString("status").equals(request.param("status")))
                    && matches(order.optString("investoruserid"), request.param("investoruserid"))
                    && matches(order.optString("investorname"), request.param("investorname"))
                    && matches(order.optString("investoraccount"), request.param("investoraccount"))) {
                found.add(order);
            }
        }
        return formPage(request, found);
    }

    /** Form: investorderid, phoneholdersn. Assigns a holder to a paid order that still lacks some. */
    private JSONObject partInvestorXMJ(Request request) throws JSONException {
        JSONObject order = paidOrder(request);
        if (order == null) {
            return Handler.refuse(400, "订单不存在或未付款");
        }
        JSONObject device = mStore.device(String.valueOf(request.param("phoneholdersn")), false);
        if (device == null || !device.getString("type").equals("phoneholder")) {
            return Handler.refuse(400, "小魔夹不存在");
        }
        return assign(order, List.of(device));
    }

    /** Form: investorderid, boxid. Assigns every holder packed in the box. */
    private JSONObject partInvestorBOX(Request request) throws JSONException {
        JSONObject order = paidOrder(request);
        if (order == null) {
            return Handler.refuse(400, "订单不存在或未付款");
        }
        List<JSONObject> devices = new ArrayList<>();
        for (JSONObject packed : inBox(request.param("boxid"))) {
            devices.add(mStore.device(packed.getString("phoneholdersn"), false));
        }
        if (devices.isEmpty()) {
            return Handler.refuse(400, "包装箱内没有小魔夹");
        }
        return assign(order, devices);
    }

    /** Form: investorderid, boxid. Takes the box's holders off the order. */
    private JSONObject cancelInvestorBox(Request request) throws JSONException {
        JSONObject order = paidOrder(request);
        if (order == null) {
            return Handler.refuse(400, "订单不存在或未付款");
        }
        int removed = 0;
        for (JSONObject packed : inBox(request.param("boxid"))) {
            removed += unassign(order, packed.getString("phoneholdersn"));
        }
        return removed == 0 ? Handler.refuse(400, "该包装箱未分配到此订单") : Handler.ok();
    }

    /** Form: investorderid, page, limit. The holders assigned to the order. */
    private JSONObject getInvestorXMJList(Request request) throws JSONException {
        JSONObject order = order(request.param("investorderid"));
        if (mStore.userOf(request.token()) == null || order == null) {
            return Handler.refuse(400, "订单不存在");
        }
        return formPage(request, list(assigned(order)));
    }

    /** Form: investorderid, phoneholdersn. */
    private JSONObject cancelInvestorXMJ(Request request) throws JSONException {
        JSONObject order = paidOrder(request);
        if (order == null) {
            return Handler.refuse(400, "订单不存在或未付款");
        }
        return unassign(order, String.valueOf(request.param("phoneholdersn"))) == 0
                ? Handler.refuse(400, "该小魔夹未分配到此订单") : Handler.ok();
    }

    /**
     * Form {investorderid, shipperuserid}: a paid order whose holders are all assigned goes out of
     * the warehouse, and the holders become the investor's. JSON {orderid, status}: the newer way,
     * an order that is paid or out is set to the status (3, deployed).
     */
    private JSONObject outInvestorOrder(Request request) throws JSONException {
        if (request.params.containsKey("investorderid")) {
            JSONObject order = paidOrder(request);
            if (order == null) {
                return Handler.refuse(400, "订单不存在或未付款");
            }
            if (assigned(order).length() < order.getInt("articlenum")) {
                return Handler.refuse(400, "请先分配满小魔夹");
            }
            for (int i = 0; i < assigned(order).length(); i++) {
                JSONObject device = mStore.device(assigned(order).getJSONObject(i).getString("phoneholdersn"), false);
                device.put("ownerid", order.getString("investoruserid"));
            }
            return touch(order.put("status", 2).put("shipperuserid", request.param("shipperuserid")));
        }
        JSONObject query = request.json();
        JSONObject order = order(query.optString("orderid"));
        if (mStore.userOf(request.token()) == null || order == null) {
            return Handler.refuse(400, "订单不存在");
        }
        if (order.getInt("status") < 1 || order.getInt("status") > 2) {
            return Handler.refuse(400, "订单当前状态不能投放");
        }
        return touch(order.put("status", Integer.parseInt(query.optString("status", "3"))));
    }

    /** Form: investorderid, courierfirm, trackingnumber. An order out of the warehouse is sent. */
    private JSONObject inputInvestorExpress(Request request) throws JSONException {
        JSONObject answer = moveOrder(request, 2, 4);
        if (answer.optInt("code") == 200) {
            order(request.param("investorderid")).put("courierfirm", request.param("courierfirm"))
                    .put("trackingnumber", request.param("trackingnumber"));
        }
        return answer;
    }

    /**
     * Form: the order's fields as typed (articletype, articlenum, singleamount, investortype,
     * investoruserid as a user id or phone number, ...). An offline order is paid at once.
     */
    private JSONObject creatOfflineInvestorOrder(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String investorId = null;
        if ("user".equals(request.param("investortype"))) {
            String typed = String.valueOf(request.param("investoruserid"));
            JSONObject investor = mStore.users.containsKey(typed) ? mStore.users.get(typed) : mStore.userByName(typed);
            if (investor == null) {
                return Handler.refuse(400, "投资人不存在");
            }
            investorId = investor.getString("userid");
        }
        int count = Integer.parseInt(request.param("articlenum"));
        if (count <= 0) {
            return Handler.refuse(400, "设备数量必须大于0");
        }
        JSONObject order = new JSONObject().put("orderid", "IO" + String.format("%04d", mStore.investorOrders.length() + 1))
                .put("investoruserid", investorId == null ? JSONObject.NULL : investorId)
                .put("articleproducttype", request.param("articletype")).put("articlenum", count)
                .put("singleamount", Long.parseLong(request.param("singleamount")))
                .put("investorproportion", Integer.parseInt(request.param("investorproportion")))
                .put("investmode", "offline").put("investortype", request.param("investortype"))
                .put("launchmode", request.param("launchmode"))
                .put("fortest", Boolean.parseBoolean(request.param("fortest")))
                .put("freegift", Boolean.parseBoolean(request.param("freegift"))).put("status", 1)
                .put("creationtime", System.currentTimeMillis());
        // The fields the investors' screens read too.
        String now = ISO.format(Instant.ofEpochMilli(order.getLong("creationtime")));
        order.put("articletype", request.param("articletype")).put("creationdate", now).put("modificationdate", now)
                .put("investoraccount", investorId == null ? JSONObject.NULL : mStore.users.get(investorId).get("username"))
                .put("outwarehousetime", JSONObject.NULL);
        for (String field : new String[]{"mailingnumber", "mailingcontact", "mailingaddress"}) {
            if (request.param(field) != null) {
                order.put(field, request.param(field));
            }
        }
        mStore.investorOrders.put(order);
        return Handler.ok().put("record", view(order));
    }

    /**
     * JSON {current, size, entity{status, investoruserid?, investorname?, investoraccount?}}: the
     * orders of that status and investor, newest first.
     */
    private JSONObject getNewXMJOrderList(Request request) throws JSONException {
        JSONObject query = request.json();
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.investorOrders.length(); i++) {
            JSONObject order = view(mStore.investorOrders.getJSONObject(i));
            JSONObject entity = query.optJSONObject("entity") == null ? new JSONObject() : query.getJSONObject("entity");
            if ((!entity.has("status") || order.optString("status").equals(entity.optString("status")))
                    && matches(order.optString("investoruserid"), entity.optString("investoruserid", null))
                    && matches(order.optString("investorname"), entity.optString("investorname", null))
                    && matches(order.optString("investoraccount"), entity.optString("investoraccount", null))) {
                found.add(order);
            }
        }
        found.sort(Comparator.comparingLong((JSONObject order) -> order.optLong("creationtime")).reversed());
        return jsonPage(query, found);
    }

    /** JSON {current, size, entity{investmentorderid}}: the order's shipment orders. */
    private JSONObject getDeviceOutOrderList(Request request) throws JSONException {
        JSONObject query = request.json();
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject shipment : shipmentsOf(query.getJSONObject("entity").optString("investmentorderid"))) {
            found.add(shipmentView(shipment));
        }
        return jsonPage(query, found);
    }

    /** JSON {current, size, entity{shipmentid}}: the devices in the shipment order. */
    private JSONObject getHasOutDeviceList(Request request) throws JSONException {
        JSONObject query = request.json();
        JSONObject shipment = shipment(query.getJSONObject("entity").optString("shipmentid"));
        if (mStore.userOf(request.token()) == null || shipment == null) {
            return Handler.refuse(400, "出货单不存在");
        }
        return jsonPage(query, list(shipment.getJSONArray("devices")));
    }

    /** Form: orderid, shipperuserid, quantity. A new shipment order within what the order still lacks. */
    private JSONObject addOutOrder(Request request) throws JSONException {
        JSONObject order = order(request.param("orderid"));
        if (mStore.userOf(request.token()) == null || order == null) {
            return Handler.refuse(400, "订单不存在");
        }
        if (order.getInt("status") < 1 || order.getInt("status") > 2) {
            return Handler.refuse(400, "订单当前状态不能出货");
        }
        int quantity = Integer.parseInt(String.valueOf(request.param("quantity")));
        int planned = 0;
        for (JSONObject shipment : shipmentsOf(order.getString("orderid"))) {
            planned += shipment.getInt("quantity");
        }
        if (quantity <= 0 || planned + quantity > order.getInt("articlenum")) {
            return Handler.refuse(400, "出货数量超出订单剩余数量" + (order.getInt("articlenum") - planned));
        }
        JSONObject shipment = new JSONObject().put("shipmentid", "SH" + String.format("%04d", mStore.shipments.length() + 1))
                .put("investmentorderid", order.getString("orderid")).put("quantity", quantity).put("status", 0)
                .put("shipperuserid", request.param("shipperuserid")).put("devices", new JSONArray())
                .put("creationdate", ISO.format(Instant.now())).put("modificationdate", ISO.format(Instant.now()));
        mStore.shipments.put(shipment);
        return Handler.ok().put("record", shipmentView(shipment));
    }

    /** JSON {shipmentid, investmentorderid}: an empty shipment order still in the warehouse goes. */
    private JSONObject removeOutOrder(Request request) throws JSONException {
        JSONObject shipment = shipment(request.json().optString("shipmentid"));
        if (mStore.userOf(request.token()) == null || shipment == null) {
            return Handler.refuse(400, "出货单不存在");
        }
        if (shipment.getInt("status") > 0 || shipment.getJSONArray("devices").length() > 0) {
            return Handler.refuse(400, "出货单已有分配设备，不能删除");
        }
        for (int i = 0; i < mStore.shipments.length(); i++) {
            if (mStore.shipments.getJSONObject(i) == shipment) {
                mStore.shipments.remove(i);
            }
        }
        return Handler.ok();
    }

    /** JSON {shipmentid}. */
    private JSONObject getOutOrderDetails(Request request) throws JSONException {
        JSONObject shipment = shipment(request.json().optString("shipmentid"));
        if (mStore.userOf(request.token()) == null || shipment == null) {
            return Handler.refuse(400, "出货单不存在");
        }
        return Handler.ok().put("record", shipmentView(shipment));
    }

    /** Form: equipmentsn, shipmentid. A device of the order's type, free and not yet out, joins it. */
    private JSONObject addDeviceToOutOrder(Request request) throws JSONException {
        JSONObject shipment = shipment(request.param("shipmentid"));
        JSONObject device = mStore.device(String.valueOf(request.param("equipmentsn")), false);
        if (mStore.userOf(request.token()) == null || shipment == null || shipment.getInt("status") > 0) {
            return Handler.refuse(400, "出货单不存在或已出仓");
        }
        JSONObject order = order(shipment.getString("investmentorderid"));
        if (device == null || !device.getString("type").equals(order.getString("articleproducttype"))) {
            return Handler.refuse(400, "设备类型与订单不符");
        }
        if (orderHolding(device.getString("sn")) != null || device.has("ownerid")) {
            return Handler.refuse(400, "设备已分配");
        }
        JSONArray devices = shipment.getJSONArray("devices");
        if (devices.length() >= shipment.getInt("quantity")) {
            return Handler.refuse(400, "出货单已分配满");
        }
        devices.put(new JSONObject().put("articleequipmentsn", device.getString("sn"))
                .put("modificationdate", ISO.format(Instant.now())));
        return Handler.ok();
    }

    /** JSON {articleequipmentsn, investmentorderid, shipmentid}. */
    private JSONObject removeDeviceToOutOrder(Request request) throws JSONException {
        JSONObject query = request.json();
        JSONObject shipment = shipment(query.optString("shipmentid"));
        if (mStore.userOf(request.token()) == null || shipment == null || shipment.getInt("status") > 0) {
            return Handler.refuse(400, "出货单不存在或已出仓");
        }
        JSONArray devices = shipment.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("articleequipmentsn").equalsIgnoreCase(query.optString("articleequipmentsn"))) {
                devices.remove(i);
                return Handler.ok();
            }
        }
        return Handler.refuse(400, "设备不在出货单内");
    }

    /**
     * Form: shipmentid. 0 → 1 ships a full shipment order out (its devices become the investor's
     * and the order is out of the warehouse); 1 → 2 opens deployment.
     */
    private JSONObject moveShipment(Request request, int from, int to) throws JSONException {
        JSONObject shipment = shipment(request.param("shipmentid"));
        if (mStore.userOf(request.token()) == null || shipment == null) {
            return Handler.refuse(400, "出货单不存在");
        }
        if (shipment.getInt("status") != from) {
            return Handler.refuse(400, "出货单当前状态不能操作");
        }
        JSONArray devices = shipment.getJSONArray("devices");
        JSONObject order = order(shipment.getString("investmentorderid"));
        if (to == 1) {
            if (devices.length() < shipment.getInt("quantity")) {
                return Handler.refuse(400, "请先分配满设备");
            }
            for (int i = 0; i < devices.length(); i++) {
                mStore.device(devices.getJSONObject(i).getString("articleequipmentsn"), false)
                        .put("ownerid", order.getString("investoruserid"));
            }
            if (order.getInt("status") == 1) {
                touch(order.put("status", 2));
            }
        }
        shipment.put("status", to).put("modificationdate", ISO.format(Instant.now()));
        return Handler.ok();
    }

    /** Form: boxid, page, limit. */
    private JSONObject getBoxXmjDevice(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        return formPage(request, inBox(request.param("boxid")));
    }

    /** Form: boxid, phoneholdersn. A holder is in one box at a time. */
    private JSONObject addXMJToBox(Request request) throws JSONException {
        JSONObject device = mStore.device(String.valueOf(request.param("phoneholdersn")), false);
        if (mStore.userOf(request.token()) == null || device == null || !device.getString("type").equals("phoneholder")) {
            return Handler.refuse(400, "小魔夹不存在");
        }
        for (int i = 0; i < mStore.boxDevices.length(); i++) {
            JSONObject packed = mStore.boxDevices.getJSONObject(i);
            if (packed.getString("phoneholdersn").equals(device.getString("sn"))) {
                return packed.getString("boxid").equals(request.param("boxid"))
                        ? Handler.ok() : Handler.refuse(400, "小魔夹已在包装箱" + packed.getString("boxid") + "中");
            }
        }
        mStore.boxDevices.put(new JSONObject().put("boxid", request.param("boxid"))
                .put("phoneholdersn", device.getString("sn")).put("phoneholdermac", device.getString("mac"))
                .put("creationtime", System.currentTimeMillis()));
        return Handler.ok();
    }

    /** Form: boxid, phoneholdersn. */
    private JSONObject removeBoxXMJ(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (int i = 0; i < mStore.boxDevices.length(); i++) {
            JSONObject packed = mStore.boxDevices.getJSONObject(i);
            if (packed.getString("boxid").equals(request.param("boxid"))
                    && packed.getString("phoneholdersn").equalsIgnoreCase(request.param("phoneholdersn"))) {
                mStore.boxDevices.remove(i);
                return Handler.ok();
            }
        }
        return Handler.refuse(400, "小魔夹不在包装箱内");
    }

    /** Form: mac, account, nickname. The cabinet's repairman becomes the user of that phone number. */
    private JSONObject switchCabinetUser(Request request) throws JSONException {
        JSONObject cabinet = cabinet(request);
        JSONObject repairman = mStore.userByName(request.param("account"));
        if (cabinet == null) {
            return Handler.refuse(400, "小魔柜不存在");
        }
        if (repairman == null) {
            return Handler.refuse(400, "维修员账号不存在");
        }
        cabinet.put("repairuserid", repairman.getString("userid")).put("repairusername", request.param("nickname"));
        return Handler.ok();
    }

    /** Form: mac, userid, ownership and any other of the cabinet's fields that are sent. */
    private JSONObject editCabinet(Request request) throws JSONException {
        JSONObject cabinet = cabinet(request);
        if (cabinet == null) {
            return Handler.refuse(400, "小魔柜不存在");
        }
        for (Map.Entry<String, String> field : request.params.entrySet()) {
            if (!field.getKey().equals("token") && !field.getKey().equals("mac") && !field.getKey().equals("userid")) {
                cabinet.put(field.getKey(), field.getValue());
            }
        }
        return Handler.ok();
    }

    /** Form: mac, testeruserid. Marks the cabinet out of the factory. */
    private JSONObject outDevice(Request request) throws JSONException {
        JSONObject cabinet = cabinet(request);
        if (cabinet == null) {
            return Handler.refuse(400, "小魔柜不存在");
        }
        cabinet.put("outfactory", true).put("testeruserid", request.param("testeruserid"))
                .put("outfactorytime", System.currentTimeMillis());
        return Handler.ok();
    }

    private boolean tester(Request request) {
        JSONObject user = mStore.userOf(request.token());
        return user != null && user.optJSONArray("roles").toString().contains("\"ROLE_TESTER\"");
    }

    private JSONObject cabinet(Request request) {
        JSONObject device = mStore.userOf(request.token()) == null ? null : mStore.device(String.valueOf(request.param("mac")), true);
        return device != null && device.optString("type").equals("cabinet") ? device : null;
    }

    private JSONObject order(String orderId) throws JSONException {
        for (int i = 0; i < mStore.investorOrders.length(); i++) {
            if (mStore.investorOrders.getJSONObject(i).getString("orderid").equals(orderId)) {
                return mStore.investorOrders.getJSONObject(i);
            }
        }
        return null;
    }

    /** The order of the form's investorderid when the token is good and the order paid (1). */
    private JSONObject paidOrder(Request request) throws JSONException {
        JSONObject order = order(request.param("investorderid"));
        return mStore.userOf(request.token()) == null || order == null || order.getInt("status") != 1 ? null : order;
    }

    private JSONObject orderAnswer(Request request, String orderId) throws JSONException {
        JSONObject order = order(orderId);
        if (mStore.userOf(request.token()) == null || order == null) {
            return Handler.refuse(400, "订单不存在");
        }
        return Handler.ok().put("record", view(order));
    }

    /** Form: investorderid. Moves the order from one status to the next. */
    private JSONObject moveOrder(Request request, int from, int to) throws JSONException {
        JSONObject order = order(request.param("investorderid"));
        if (mStore.userOf(request.token()) == null || order == null) {
            return Handler.refuse(400, "订单不存在");
        }
        if (order.getInt("status") != from) {
            return Handler.refuse(400, "订单当前状态不能操作");
        }
        return touch(order.put("status", to));
    }

    private static JSONObject touch(JSONObject order) throws JSONException {
        order.put("modificationtime", System.currentTimeMillis());
        return Handler.ok();
    }

    private static JSONArray assigned(JSONObject order) throws JSONException {
        if (!order.has("phoneholders")) {
            order.put("phoneholders", new JSONArray());
        }
        return order.getJSONArray("phoneholders");
    }

    private JSONObject assign(JSONObject order, List<JSONObject> devices) throws JSONException {
        for (JSONObject device : devices) {
            JSONObject holding = orderHolding(device.getString("sn"));
            if (holding != null || device.has("ownerid")) {
                return Handler.refuse(400, device.getString("sn") + "已分配");
            }
        }
        if (assigned(order).length() + devices.size() > order.getInt("articlenum")) {
            return Handler.refuse(400, "超出订单数量");
        }
        for (JSONObject device : devices) {
            assigned(order).put(new JSONObject().put("phoneholdersn", device.getString("sn"))
                    .put("phoneholdermac", device.getString("mac")).put("modificationtime", System.currentTimeMillis()));
        }
        return Handler.ok();
    }

    private static int unassign(JSONObject order, String sn) throws JSONException {
        JSONArray holders = assigned(order);
        for (int i = 0; i < holders.length(); i++) {
            if (holders.getJSONObject(i).getString("phoneholdersn").equalsIgnoreCase(sn)) {
                holders.remove(i);
                return 1;
            }
        }
        return 0;
    }

    /** The order that has the device assigned, by the old way or in a shipment order. */
    private JSONObject orderHolding(String sn) throws JSONException {
        for (int i = 0; i < mStore.investorOrders.length(); i++) {
            JSONArray holders = assigned(mStore.investorOrders.getJSONObject(i));
            for (int k = 0; k < holders.length(); k++) {
                if (holders.getJSONObject(k).getString("phoneholdersn").equals(sn)) {
                    return mStore.investorOrders.getJSONObject(i);
                }
            }
        }
        for (int i = 0; i < mStore.shipments.length(); i++) {
            JSONArray devices = mStore.shipments.getJSONObject(i).getJSONArray("devices");
            for (int k = 0; k < devices.length(); k++) {
                if (devices.getJSONObject(k).getString("articleequipmentsn").equals(sn)) {
                    return order(mStore.shipments.getJSONObject(i).getString("investmentorderid"));
                }
            }
        }
        return null;
    }

    private List<JSONObject> inBox(String boxId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.boxDevices.length(); i++) {
            if (mStore.boxDevices.getJSONObject(i).getString("boxid").equals(boxId)) {
                found.add(mStore.boxDevices.getJSONObject(i));
            }
        }
        return found;
    }

    private JSONObject shipment(String shipmentId) throws JSONException {
        for (int i = 0; i < mStore.shipments.length(); i++) {
            if (mStore.shipments.getJSONObject(i).getString("shipmentid").equals(shipmentId)) {
                return mStore.shipments.getJSONObject(i);
            }
        }
        return null;
    }

    private List<JSONObject> shipmentsOf(String orderId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.shipments.length(); i++) {
            if (mStore.shipments.getJSONObject(i).getString("investmentorderid").equals(orderId)) {
                found.add(mStore.shipments.getJSONObject(i));
            }
        }
        return found;
    }

    private static JSONObject shipmentView(JSONObject shipment) throws JSONException {
        JSONObject view = new JSONObject(shipment.toString());
        view.remove("devices");
        return view;
    }

    /** An order as the screens read it: its ids, investor, counts and dates. */
    private JSONObject view(JSONObject order) throws JSONException {
        JSONObject view = new JSONObject(order.toString());
        view.remove("phoneholders");
        JSONObject investor = mStore.users.get(order.optString("investoruserid"));
        long modified = order.optLong("modificationtime", order.getLong("creationtime"));
        return view.put("investorderid", order.getString("orderid"))
                .put("investorname", investor == null ? JSONObject.NULL : investor.get("nickname"))
                .put("investoraccount", investor == null ? JSONObject.NULL : investor.get("username"))
                .put("phoneholdernum", order.getInt("articlenum"))
                .put("assignphoneholdernum", assigned(order).length())
                .put("creationdate", ISO.format(Instant.ofEpochMilli(order.getLong("creationtime"))))
                .put("modificationdate", ISO.format(Instant.ofEpochMilli(modified)));
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || value.contains(wanted);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** Form paging: page (from 1) of limit records, as {totalCount, result}. */
    private static JSONObject formPage(Request request, List<JSONObject> records) throws JSONException {
        int size = Integer.parseInt(request.params.getOrDefault("limit", "10"));
        int from = (Integer.parseInt(request.params.getOrDefault("page", "1")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(records.size(), from + size); i++) {
            page.put(records.get(i));
        }
        return Handler.ok().put("result", page).put("totalCount", records.size());
    }

    /** JSON paging: current (from 1) of size records, as {total, records}. */
    private static JSONObject jsonPage(JSONObject query, List<JSONObject> records) throws JSONException {
        int size = Integer.parseInt(query.optString("size", "10"));
        int from = (Integer.parseInt(query.optString("current", "1")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(records.size(), from + size); i++) {
            page.put(records.get(i));
        }
        return Handler.ok().put("records", page).put("total", records.size());
    }
}
