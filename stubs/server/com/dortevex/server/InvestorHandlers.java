// Stand-in for the app's server, which cannot be had: the methods of the investors' screens (their
// holders, investment orders, the lease orders that earned them profit, faults) and of applying
// for a role.
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Answers in the shapes the investorxmj, investororder, profit, investorfault and apply screens read. */
final class InvestorHandlers {

    /** Investment order states, as the order lists name them: 待付款, 已付款, 已出仓, 已投放, 已寄出. */
    static final int UNPAID = 0, PAID = 1;
    /** Days a holder earns for its investor. */
    private static final int HOLDER_DAYS = 540;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final Store mStore;

    InvestorHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("getInveatorXMJList", this::getInveatorXMJList);
        handlers.put("changeXMJName", this::changeXMJName);
        // A user's own order by its id is the orders' handler's; an investor asks by holder.
        final Handler userOrder = handlers.get("getNewOrderOnId");
        handlers.put("getNewOrderOnId", request -> userOrder != null && request.json().has("sharedorderid")
                ? userOrder.handle(request) : getNewOrderOnId(request));
        handlers.put("queryXMJTotalProfit", this::queryXMJTotalProfit);
        // getNewXMJOrderList and getXMJOrderList: the factory's, which also filter by investor.
        handlers.put("removeInvestorOrder", request -> cancelInvestorOrder(request, request.json().optString("orderid")));
        handlers.put("clanceXMJOrder", request -> cancelInvestorOrder(request, request.param("investorderid")));
        handlers.put("creatOnlineInvestorOrder", this::creatOnlineInvestorOrder);
        handlers.put("createInverstorOrder", this::createInverstorOrder);
        handlers.put("payXmjOrderOnAlipay", request -> payInvestorOrder(request, true));
        handlers.put("payXmjOrderOnWX", request -> payInvestorOrder(request, false));
        handlers.put("queryInvestorProfitOrder", request -> profitOrders(request, false));
        handlers.put("queryXMJProfitOrder", request -> profitOrders(request, true));
        handlers.put("queryEveryDeviceProfitNew", this::queryEveryDeviceProfitNew);
        // A user's own orders (by receiveruserid) are the orders' handler's; an investor's leases are here.
        final Handler userOrders = handlers.get("queryNewOrderList");
        handlers.put("queryNewOrderList", request -> userOrders != null && request.json().optJSONObject("entity") != null
                && request.json().getJSONObject("entity").has("receiveruserid") ? userOrders.handle(request) : queryNewOrderList(request));
        handlers.put("getFaultList", this::getFaultList);
        handlers.put("applyInvestorUserInfo", request -> applyRole(request, "ROLE_INVESTOR"));
        handlers.put("applyFieldUser", request -> applyRole(request, "ROLE_LANDLORD"));
        handlers.put("getInvestorInfo", this::getInvestorInfo);
    }

    /**
     * JSON {currentPage, size, fortest, productid, status?, sn?, userid?}. The holders the user
     * owns (all holders without a userid), whose sn contains the given one, in the state asked
     * for (1 rented, 2 idle, 3 faulty, 4 back at the factory): {data{total, records}}.
     */
    private JSONObject getInveatorXMJList(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.devices.length(); i++) {
            JSONObject device = mStore.devices.getJSONObject(i);
            String status = String.valueOf(holderStatus(device));
            if ("phoneholder".equals(device.optString("type"))
                    && (!query.has("userid") || query.getString("userid").equals(device.optString("ownerid")))
                    && (!query.has("sn") || device.getString("sn").contains(query.getString("sn").toUpperCase()))
                    && (!query.has("status") || query.getString("status").equals(status))) {
                JSONObject place = mStore.place(device.optString("placeid"));
                found.add(new JSONObject().put("articleequipmentsn", device.getString("sn"))
                        .put("productname", mStore.products.get(device.getString("model")).getString("name"))
                        .put("nickname", device.has("nickname") ? device.get("nickname") : JSONObject.NULL)
                        .put("status", status).put("transferstatus", 1)
                        .put("address", place == null ? JSONObject.NULL : place.getString("address"))
                        .put("remainday", device.optInt("remainday", HOLDER_DAYS)));
            }
        }
        JSONObject paged = page(found, query.optString("currentPage", "1"), query.optString("size", "10"));
        return Handler.ok().put("data", paged);
    }

    /** 1 rented, 3 with a fault not yet repaired, 4 returned to the factory, else 2 (idle). */
    private int holderStatus(JSONObject device) throws JSONException {
        if (device.optBoolean("returned")) {
            return 4;
        }
        if (device.has("renter")) {
            return 1;
        }
        for (int i = 0; i < mStore.faults.length(); i++) {
            JSONObject fault = mStore.faults.getJSONObject(i);
            if (fault.getString("articleequipmentsn").equals(device.getString("sn")) && !"repaired".equals(fault.optString("status"))) {
                return 3;
            }
        }
        return 2;
    }

    /** Form: nickname, mac, userid, token. Renames a holder of the user's. */
    private JSONObject changeXMJName(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject device = request.param("mac") == null ? null : mStore.device(request.param("mac").replace(":", ""), true);
        if (device == null || !user.getString("userid").equals(device.optString("ownerid"))) {
            return Handler.refuse(400, "Not a holder of yours");
        }
        String name = request.param("nickname");
        if (name == null || name.trim().isEmpty()) {
            return Handler.refuse(400, "A name is needed");
        }
        device.put("nickname", name.trim());
        return Handler.ok();
    }

    /** JSON {articleequipmentsn, closed}. The device's open rent order: {record}, null when there is none. */
    private JSONObject getNewOrderOnId(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        for (int i = mStore.orders.length() - 1; i >= 0; i--) {
            JSONObject order = mStore.orders.getJSONObject(i);
            boolean closed = !"using".equals(order.optString("status"));
            if (order.getString("articleequipmentsn").equals(query.optString("articleequipmentsn"))
                    && (!query.has("closed") || closed == query.optBoolean("closed"))) {
                return Handler.ok().put("record", new JSONObject(order.toString()).put("sharedorderid", order.getString("orderid")));
            }
        }
        return Handler.ok().put("record", JSONObject.NULL);
    }

    /** Form: sn, userid, fortest ("true"/"false"), datestr?, token. The user's profit from the holder: {data{amount}}. */
    private JSONObject queryXMJTotalProfit(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject profit : profits(request.param("userid"), request.param("sn"), request.param("datestr"),
                Boolean.parseBoolean(request.param("fortest")))) {
            sum = sum.add(new BigDecimal(profit.get("amount").toString()));
        }
        return Handler.ok().put("data", new JSONObject().put("amount", sum.toPlainString()));
    }

    /** An unpaid investment order of the token's user is withdrawn. */
    private JSONObject cancelInvestorOrder(Request request, String orderid) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (int i = 0; i < mStore.investorOrders.length(); i++) {
            JSONObject order = mStore.investorOrders.getJSONObject(i);
            if (order.getString("orderid").equals(orderid) && order.getString("investoruserid").equals(user.getString("userid"))) {
                if (order.getInt("status") != UNPAID) {
                    return Handler.refuse(400, "只能取消待付款的订单");
                }
                mStore.investorOrders.remove(i);
                return Handler.ok();
            }
        }
        return Handler.refuse(400, "No such order");
    }

    /**
     * Form: investoruserid, articlenum, singleamount, fortest, the order's other fields, token. An
     * order paid from the user's holder wallet at once.
     */
    private JSONObject creatOnlineInvestorOrder(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("investoruserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (Boolean.parseBoolean(request.param("fortest"))) {
            return Handler.refuse(400, "测试模式不支持下单");
        }
        int count = Integer.parseInt(request.param("articlenum"));
        if (count < 10 || count > 99) {
            return Handler.refuse(400, "投资数量需在10到99台之间");
        }
        BigDecimal total = new BigDecimal(request.param("singleamount")).multiply(BigDecimal.valueOf(count));
        BigDecimal balance = new BigDecimal(String.valueOf(user.optDouble("balance", 0)));
        if (balance.compareTo(total) < 0) {
            return Handler.refuse(400, "账户余额不足");
        }
        user.put("balance", balance.subtract(total).doubleValue());
        JSONObject order = newOrder(user, count, request.param("singleamount"), PAID).put("paytype", "BALANCE");
        for (String field : new String[]{"launchmode", "articleproductid", "articletype", "investmode", "investortype",
                "investorproportion", "freegift", "mailingcontact", "mailingnumber", "mailingaddress"}) {
            order.put(field, request.param(field) == null ? JSONObject.NULL : request.param(field).trim());
        }
        return Handler.ok().put("record", order);
    }

    /**
     * Form: investoraccount, launchtype, phoneholdernum, mailingcontact, mailingnumber,
     * mailingaddress?, token. An unpaid order, priced per holder by the count as the invest screen
     * shows it: {record{investorderid}}.
     */
    private JSONObject createInverstorOrder(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("username").equals(request.param("investoraccount"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        int count = Integer.parseInt(request.param("phoneholdernum"));
        if (count < 1 || count > 99) {
            return Handler.refuse(400, "投资数量需在1到99台之间");
        }
        int price = count > 499 ? 218 : count > 99 ? 258 : count > 9 ? 288 : 299;
        JSONObject order = newOrder(user, count, String.valueOf(price), UNPAID).put("launchmode", request.param("launchtype"))
                .put("mailingcontact", request.param("mailingcontact")).put("mailingnumber", request.param("mailingnumber"))
                .put("mailingaddress", request.param("mailingaddress") == null ? JSONObject.NULL : request.param("mailingaddress"));
        return Handler.ok().put("record", new JSONObject().put("investorderid", order.getString("orderid")));
    }

    /** An investment order in the shape of Store.investorOrders, added to it. */
    private JSONObject newOrder(JSONObject user, int count, String price, int status) throws JSONException {
        String now = OffsetDateTime.now().format(ISO);
        JSONObject order = new JSONObject().put("orderid", String.format("IO%07d", ++mStore.investorOrderNumber))
                .put("investoruserid", user.getString("userid")).put("investoraccount", user.getString("username"))
                .put("articlenum", String.valueOf(count)).put("singleamount", Integer.parseInt(price)).put("status", status)
                .put("creationdate", now).put("modificationdate", now).put("outwarehousetime", JSONObject.NULL)
                .put("investorproportion", "50").put("articletype", "phoneholder")
                .put("articleproducttype", "phoneholder").put("investmode", "online").put("investortype", "user")
                .put("fortest", false).put("creationtime", System.currentTimeMillis());
        mStore.investorOrders.put(order);
        return order;
    }

    /**
     * Form: investorderid, token. Payment of an unpaid order through Alipay (record: the order
     * string) or WeChat (record: the prepay fields). Neither confirms here, so it stays unpaid.
     */
    private JSONObject payInvestorOrder(Request request, boolean alipay) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject order = null;
        boolean everInvested = false;
        for (int i = 0; i < mStore.investorOrders.length(); i++) {
            JSONObject each = mStore.investorOrders.getJSONObject(i);
            if (each.getString("investoruserid").equals(user.getString("userid"))) {
                everInvested |= each.getInt("status") != UNPAID;
                if (each.getString("orderid").equals(request.param("investorderid"))) {
                    order = each;
                }
            }
        }
        if (order == null || order.getInt("status") != UNPAID) {
            return Handler.refuse(400, "No unpaid order of that number");
        }
        String amount = String.valueOf(order.getInt("singleamount") * Integer.parseInt(order.getString("articlenum")));
        Object record = alipay ? "out_trade_no=" + order.getString("orderid") + "&total_amount=" + amount
                : new JSONObject().put("partnerId", "stand-in").put("prepayId", order.getString("orderid"))
                .put("nonceStr", Long.toHexString(System.nanoTime())).put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        return Handler.ok().put("everinvest", String.valueOf(everInvested)).put("record", record);
    }

    /**
     * JSON {currentPage, size, userid, fortest, productid, datestr?, sn? (byDevice)}. The user's
     * profits in the period, each with the lease order that earned it, newest first:
     * {data{total, records}}.
     */
    private JSONObject profitOrders(Request request, boolean byDevice) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject profit : profits(query.optString("userid"), byDevice ? query.optString("sn") : null,
                query.optString("datestr", null), query.optBoolean("fortest"))) {
            JSONObject lease = lease(profit.optString("sharedorderid"));
            if (lease != null) {
                found.add(new JSONObject(lease.toString()).put("amount", profit.get("amount")).put("profitdate", profit.get("profitdate")));
            }
        }
        found.sort(Comparator.comparing((JSONObject lease) -> lease.optString("receivedate")).reversed());
        return Handler.ok().put("data", page(found, query.optString("currentPage", "1"), query.optString("size", "10")));
    }

    /**
     * JSON {currentPage, size, userid, fortest, productid, datestr?}. The user's profit per holder
     * in the period (all time without one): {data{total, records[{articleequipmentsn, amount,
     * leftoverday}]}}.
     */
    private JSONObject queryEveryDeviceProfitNew(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        Map<String, BigDecimal> sums = new TreeMap<>();
        for (JSONObject profit : profits(query.optString("userid"), null, query.optString("datestr", null), query.optBoolean("fortest"))) {
            sums.merge(profit.getString("articleequipmentsn"), new BigDecimal(profit.get("amount").toString()), BigDecimal::add);
        }
        List<JSONObject> found = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            JSONObject device = mStore.device(sum.getKey(), false);
            found.add(new JSONObject().put("articleequipmentsn", sum.getKey()).put("amount", sum.getValue().toPlainString())
                    .put("leftoverday", device == null ? 0 : device.optInt("remainday", HOLDER_DAYS)));
        }
        return Handler.ok().put("data", page(found, query.optString("currentPage", "1"), query.optString("size", "10")));
    }

    /**
     * JSON {current, size, entity{...}}. The finished lease orders whose fields match the entity's,
     * each with the investor's profit from it: {total, records}.
     */
    private JSONObject queryNewOrderList(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject query = request.json();
        JSONObject entity = query.optJSONObject("entity") == null ? new JSONObject() : query.getJSONObject("entity");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.leases.length(); i++) {
            JSONObject lease = mStore.leases.getJSONObject(i);
            boolean matches = true;
            for (String key : entity.keySet()) {
                matches &= entity.get(key).toString().equals(lease.opt(key) == null ? null : lease.get(key).toString());
            }
            if (matches) {
                BigDecimal profit = BigDecimal.ZERO;
                for (int j = 0; j < mStore.profits.length(); j++) {
                    JSONObject each = mStore.profits.getJSONObject(j);
                    if (lease.getString("sharedorderid").equals(each.optString("sharedorderid")) && "investor".equals(each.optString("gainerrole"))) {
                        profit = profit.add(new BigDecimal(each.get("amount").toString()));
                    }
                }
                found.add(new JSONObject(lease.toString()).put("investorprofit", profit.toPlainString()));
            }
        }
        JSONObject paged = page(found, query.optString("current", "1"), query.optString("size", "10"));
        return Handler.ok().put("records", paged.get("records")).put("total", paged.get("total"));
    }

    /** Form: declareuserid, limit, page, status? (2 repaired, 3 not repaired; other codes filter nothing), token. The faults the user declared, newest first, with the holder's product name and place: {totalCount, result}. */
    private JSONObject getFaultList(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String wanted = "2".equals(request.param("status")) ? "repaired" : "3".equals(request.param("status")) ? "norepair" : null;
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.faults.length(); i++) {
            JSONObject fault = mStore.faults.getJSONObject(i);
            if (fault.optString("declareuserid").equals(request.param("declareuserid")) && (wanted == null || wanted.equals(fault.optString("status")))) {
                JSONObject device = mStore.device(fault.getString("articleequipmentsn"), false);
                JSONObject place = mStore.place(device.optString("placeid"));
                found.add(new JSONObject(fault.toString())
                        .put("productname", mStore.products.get(device.getString("model")).getString("name"))
                        .put("address", place == null ? JSONObject.NULL : place.getString("address")));
            }
        }
        found.sort(Comparator.comparing((JSONObject fault) -> fault.optLong("creationtime")).reversed());
        JSONObject paged = page(found, request.param("page"), request.param("limit"));
        return Handler.ok().put("result", paged.get("records")).put("totalCount", paged.get("total"));
    }

    /** Form: userid, token (and name, sponsoruserid? for an investor). Gives the user the role. */
    private JSONObject applyRole(Request request, String role) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONArray roles = user.getJSONArray("roles");
        for (int i = 0; i < roles.length(); i++) {
            if (role.equals(roles.getJSONObject(i).getString("name"))) {
                return Handler.refuse(400, "你已经是该角色");
            }
        }
        if (request.param("name") != null) {
            user.put("realname", request.param("name"));
        }
        roles.put(new JSONObject().put("name", role).put("appcur", 0).put("userroleid", mStore.nextRoleId()));
        return Handler.ok();
    }

    /** Form: sponsoruserid, token. The sponsor's name: {name}. */
    private JSONObject getInvestorInfo(Request request) throws JSONException {
        JSONObject sponsor = mStore.users.get(String.valueOf(request.param("sponsoruserid")));
        if (mStore.userOf(request.token()) == null || sponsor == null) {
            return Handler.refuse(400, "No such user");
        }
        return Handler.ok().put("name", sponsor.optString("realname", sponsor.getString("nickname")));
    }

    /** The user's profits as an investor, of the holder (any when null), in the period the date starts (any when null). */
    private List<JSONObject> profits(String userid, String sn, String date, boolean test) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.profits.length(); i++) {
            JSONObject profit = mStore.profits.getJSONObject(i);
            if (profit.getString("userid").equals(userid) && "investor".equals(profit.getString("gainerrole")) && (sn == null || profit.getString("articleequipmentsn").equals(sn))
                    && (date == null || profit.getString("profitdate").startsWith(date)) && profit.optBoolean("fortest") == test) {
                found.add(profit);
            }
        }
        return found;
    }

    private JSONObject lease(String sharedorderid) throws JSONException {
        for (int i = 0; i < mStore.leases.length(); i++) {
            if (mStore.leases.getJSONObject(i).getString("sharedorderid").equals(sharedorderid)) {
                return mStore.leases.getJSONObject(i);
            }
        }
        return null;
    }

    /** The token's user when the request's userid is that user, else null. */
    private JSONObject self(Request request) {
        JSONObject user = mStore.userOf(request.token());
        return user != null && user.optString("userid").equals(request.param("userid")) ? user : null;
    }

    /** Page (from 1) of the given size: {total, records}. */
    private static JSONObject page(List<JSONObject> records, String page, String size) throws JSONException {
        int perPage = Integer.parseInt(size == null ? "10" : size);
        int from = (Integer.parseInt(page == null ? "1" : page) - 1) * perPage;
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(records.size(), from + perPage); i++) {
            out.put(records.get(i));
        }
        return new JSONObject().put("total", records.size()).put("records", out);
    }
}
