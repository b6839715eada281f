// Stand-in for the app's server, which cannot be had: the methods of the wallet (balance and
// points, recharges by Alipay and WeChat, which are never paid here, withdrawals, bills), of the
// points' cards and of the red envelopes (those the user's shares earned and those passed on with a
// published holder).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Answers in the shapes WalletActivity, RechargeActivity, CashWithdrawalActivity, DetailsActivity,
 * IntegralActivity, CardActivity and the red envelope screens read.
 */
final class WalletHandlers {

    /** Points one free-use card costs. */
    private static final int CARD_POINTS = 100;
    private static final long CARD_DAYS = 30;
    private static final DateTimeFormatter BILL_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final DateTimeFormatter OLD_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The old bill types, by the new ones. */
    private static final Map<String, String> OLD_TYPES = Map.of("recharge", "charge", "withdraw", "transfer",
            "deduction", "consume", "redenvelope", "redenvelopeincome", "transferredenvelope", "transferredenvelope");

    private final Store mStore;

    WalletHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("getWalletInfo", this::getWalletInfo);
        handlers.put("alipayRechargeNew", request -> recharge(request, "alipay", request.param("price")));
        handlers.put("wexinNewRecharge", request -> recharge(request, "wechatpay", request.param("totalfee")));
        handlers.put("cashWithAllBalanceNew", this::cashWithAllBalanceNew);
        handlers.put("getWxAccessToken", this::getWxAccessToken);
        handlers.put("getBudgetListNew", this::getBudgetListNew);
        handlers.put("getBudgetList", this::getBudgetList);
        handlers.put("getBudgetDetail", this::getBudgetDetail);
        handlers.put("exchangeIntegral", this::exchangeIntegral);
        handlers.put("getCardList", this::getCardList);
        handlers.put("getRedEnvelopesOpenRecord", this::getRedEnvelopesOpenRecord);
        handlers.put("openRedEnvelopes", this::openRedEnvelopes);
        handlers.put("openTransferRedEnvelopes", this::openTransferRedEnvelopes);
        handlers.put("getOpenTransferRedEnvelopesRecord", this::getOpenTransferRedEnvelopesRecord);
    }

    /** Form: userid, token. The holder wallet's balance and the user's points. */
    private JSONObject getWalletInfo(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        return Handler.ok().put("record", new JSONObject().put("walletid", user.getString("userid") + "-M4S2")
                .put("balance", user.optDouble("balance", 0)).put("points", user.optInt("points")));
    }

    /**
     * Form: userid, token and the amount (price or totalfee). An unpaid recharge order: the
     * order string Alipay takes, or the prepay WeChat takes. Neither ever confirms it here, so the
     * balance stays.
     */
    private JSONObject recharge(Request request, String channel, String amount) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (money(amount) <= 0) {
            return Handler.refuse(400, "充值金额不正确");
        }
        String orderNo = "RC" + (mStore.recharges.length() + 1);
        mStore.recharges.put(new JSONObject().put("outtradeno", orderNo).put("userid", user.getString("userid"))
                .put("channel", channel).put("amount", money(amount)).put("state", "unpaid"));
        if (channel.equals("alipay")) {
            return Handler.ok().put("record", "out_trade_no=" + orderNo + "&total_amount=" + amount
                    + "&subject=" + request.param("subject"));
        }
        return Handler.ok().put("record", new JSONObject().put("partnerId", "stand-in").put("prepayId", orderNo)
                .put("nonceStr", UUID.randomUUID().toString().replace("-", ""))
                .put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    /**
     * Form: userid, token, amount, withdrawmode (alipay or wechatpay), wallettype (MJ holders, YS
     * umbrellas), payeeaccount, payeerealname. Moves the amount out of that wallet.
     */
    private JSONObject cashWithAllBalanceNew(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        String account = request.param("payeeaccount");
        if (account == null || account.trim().isEmpty()) {
            return Handler.refuse(400, "收款账户不能为空");
        }
        double amount = money(request.param("amount"));
        String wallet = "YS".equals(request.param("wallettype")) ? "umbrellabalance" : "balance";
        if (amount <= 0) {
            return Handler.refuse(400, "提现金额不正确");
        }
        if (amount > user.optDouble(wallet, 0)) {
            return Handler.refuse(400, "余额不足");
        }
        user.put(wallet, round(user.optDouble(wallet, 0) - amount));
        bill(user, "withdraw", amount).put("transfertype", "alipay".equals(request.param("withdrawmode")) ? 1 : 2)
                .put("payeeaccount", account);
        return Handler.ok().put("message", "提现成功，" + amount + "元将转入" + account);
    }

    /**
     * Form: code, the WeChat sign-in's auth code ("unionid.nonce"). The WeChat account's openid,
     * as WeChat's OAuth answers it; an invalid code gets WeChat's error and no openid.
     */
    private JSONObject getWxAccessToken(Request request) throws JSONException {
        String code = request.param("code");
        int dot = code == null ? -1 : code.lastIndexOf('.');
        if (dot <= 0) {
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        }
        String unionid = code.substring(0, dot);
        return new JSONObject().put("access_token", UUID.randomUUID().toString().replace("-", ""))
                .put("openid", "openid-" + unionid).put("unionid", unionid).put("expires_in", 7200);
    }

    /**
     * JSON {current, size, entity{userid, fortest, datestr?}}. The user's bills of the day, month
     * or year the datestr (yyyy-MM-dd, yyyy-MM or yyyy) names, in the server's time zone, newest
     * first.
     */
    private JSONObject getBudgetListNew(Request request) throws JSONException {
        JSONObject query = request.json();
        JSONObject entity = query.getJSONObject("entity");
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(entity.optString("userid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        String date = entity.optString("datestr");
        List<JSONObject> bills = bills(user, bill -> String.valueOf(bill.optBoolean("fortest")).equals(entity.optString("fortest"))
                && day(bill).toString().startsWith(date));
        return Handler.ok().put("total", bills.size())
                .put("records", page(bills, query.optInt("current", 1), query.optInt("size", 10)));
    }

    /**
     * Form: userid, token, cYear, cMonth (only by month), page, limit. The user's bills of that
     * year or month, newest first, in the old shape (type, cdate).
     */
    private JSONObject getBudgetList(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject bill : bills(user, inPeriod(request))) {
            result.add(new JSONObject(bill.toString()).put("type", OLD_TYPES.getOrDefault(bill.getString("billtype"), "investorprofit"))
                    .put("cdate", OffsetDateTime.parse(bill.getString("date"), BILL_DATE).format(OLD_DATE)));
        }
        return Handler.ok().put("totalCount", result.size())
                .put("result", page(result, Integer.parseInt(request.param("page")), Integer.parseInt(request.param("limit"))));
    }

    /** Form: userid, token, cYear, cMonth (only by month). What went out and came in then. */
    private JSONObject getBudgetDetail(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        double consume = 0;
        double profit = 0;
        for (JSONObject bill : bills(user, inPeriod(request))) {
            String type = bill.getString("billtype");
            if (type.equals("withdraw") || type.equals("deduction")) {
                consume += bill.getDouble("amount");
            } else {
                profit += bill.getDouble("amount");
            }
        }
        return Handler.ok().put("consume", round(consume)).put("profit", round(profit));
    }

    /** Form: userid, token, type (freeuse), number. Each card costs CARD_POINTS points. */
    private JSONObject exchangeIntegral(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        int number;
        try {
            number = Integer.parseInt(request.param("number"));
        } catch (NumberFormatException e) {
            number = 0;
        }
        if (number < 1) {
            return Handler.refuse(400, "兑换次数不正确");
        }
        if (user.optInt("points") < number * CARD_POINTS) {
            return Handler.refuse(400, "积分不足" + number * CARD_POINTS);
        }
        user.put("points", user.optInt("points") - number * CARD_POINTS);
        long validEnd = System.currentTimeMillis() + CARD_DAYS * 24 * 60 * 60 * 1000;
        for (int i = 0; i < number; i++) {
            mStore.cards.put(new JSONObject().put("cardid", "K" + (mStore.cards.length() + 1))
                    .put("userid", user.getString("userid")).put("type", request.param("type"))
                    .put("usedstatus", "0").put("validendtime", validEnd));
        }
        return Handler.ok();
    }

    /** Form: userid, token, page, limit. The user's cards, newest first; expired ones say so. */
    private JSONObject getCardList(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> cards = new ArrayList<>();
        for (int i = mStore.cards.length() - 1; i >= 0; i--) {
            JSONObject card = mStore.cards.getJSONObject(i);
            if (card.getString("userid").equals(user.getString("userid"))) {
                cards.add(new JSONObject(card.toString())
                        .put("expiredstatus", card.getLong("validendtime") < System.currentTimeMillis() ? "1" : "0"));
            }
        }
        return list(cards, request);
    }

    /**
     * Form: shareuserid, exchangestatus ("0" not opened, "1" opened), page, limit, token. The red
     * envelopes the user's shares earned.
     */
    private JSONObject getRedEnvelopesOpenRecord(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("shareuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.redEnvelopes.length(); i++) {
            JSONObject envelope = mStore.redEnvelopes.getJSONObject(i);
            if (envelope.getString("shareuserid").equals(user.getString("userid"))
                    && envelope.optString("exchangestatus").equals(request.param("exchangestatus"))) {
                found.add(envelope);
            }
        }
        return list(found, request);
    }

    /** Form: redenvelopeid, userid, token. Opens one of the user's envelopes into the balance. */
    private JSONObject openRedEnvelopes(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (int i = 0; i < mStore.redEnvelopes.length(); i++) {
            JSONObject envelope = mStore.redEnvelopes.getJSONObject(i);
            if (envelope.getString("redenvelopeid").equals(request.param("redenvelopeid"))
                    && envelope.getString("shareuserid").equals(user.getString("userid"))) {
                if (!"0".equals(envelope.optString("exchangestatus"))) {
                    return Handler.refuse(400, "红包已开启");
                }
                envelope.put("exchangestatus", "1").put("openedtime", System.currentTimeMillis());
                credit(user, "redenvelope", envelope.getDouble("amount"));
                return Handler.ok().put("amount", envelope.get("amount"));
            }
        }
        return Handler.refuse(400, "没有这个红包");
    }

    /**
     * Form: redenvelopeid, userid, token. Opens the red envelope a published holder carries: its
     * amount goes into the balance. Each user opens it once; its publisher does not.
     */
    private JSONObject openTransferRedEnvelopes(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject supply = null;
        for (int i = 0; i < mStore.supplies.length(); i++) {
            JSONObject candidate = mStore.supplies.getJSONObject(i);
            if (candidate.optBoolean("withredenvelope") && candidate.optString("redenvelopeid").equals(request.param("redenvelopeid"))) {
                supply = candidate;
            }
        }
        if (supply == null) {
            return Handler.refuse(400, "没有这个红包");
        }
        if (supply.getString("supplieruserid").equals(user.getString("userid"))) {
            return Handler.refuse(400, "不能开启自己转赠的红包");
        }
        for (int i = 0; i < mStore.transferOpens.length(); i++) {
            JSONObject open = mStore.transferOpens.getJSONObject(i);
            if (open.getString("userid").equals(user.getString("userid")) && open.getString("redenvelopeid").equals(supply.getString("redenvelopeid"))) {
                return Handler.refuse(400, "您已开启过这个红包");
            }
        }
        double amount = supply.getDouble("redenvelopeamount");
        mStore.transferOpens.put(new JSONObject().put("redenvelopeid", supply.getString("redenvelopeid"))
                .put("userid", user.getString("userid")).put("type", "1").put("amount", amount)
                .put("openedtime", System.currentTimeMillis()));
        credit(user, "transferredenvelope", amount);
        return Handler.ok().put("type", "1").put("amount", amount);
    }

    /** Form: userid, token, opened, page, limit. The passed-on envelopes the user opened, newest first. */
    private JSONObject getOpenTransferRedEnvelopesRecord(Request request) throws JSONException {
        JSONObject user = self(request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> opens = new ArrayList<>();
        for (int i = mStore.transferOpens.length() - 1; i >= 0; i--) {
            if (mStore.transferOpens.getJSONObject(i).getString("userid").equals(user.getString("userid"))) {
                opens.add(mStore.transferOpens.getJSONObject(i));
            }
        }
        return list(opens, request);
    }

    /** Adds the amount to the user's holder balance, with its bill. */
    private void credit(JSONObject user, String billType, double amount) throws JSONException {
        user.put("balance", round(user.optDouble("balance", 0) + amount));
        bill(user, billType, amount);
    }

    /** A new bill of the user, dated now. */
    private JSONObject bill(JSONObject user, String billType, double amount) throws JSONException {
        JSONObject bill = new JSONObject().put("billid", "B" + (mStore.bills.length() + 1))
                .put("userid", user.getString("userid")).put("billtype", billType).put("amount", amount)
                .put("fortest", false).put("date", OffsetDateTime.now().format(BILL_DATE));
        mStore.bills.put(bill);
        return bill;
    }

    /** The user's bills that pass the test, newest first. */
    private List<JSONObject> bills(JSONObject user, Predicate<JSONObject> test) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.bills.length(); i++) {
            JSONObject bill = mStore.bills.getJSONObject(i);
            if (bill.getString("userid").equals(user.getString("userid")) && test.test(bill)) {
                found.add(bill);
            }
        }
        found.sort((a, b) -> OffsetDateTime.parse(b.optString("date"), BILL_DATE).compareTo(OffsetDateTime.parse(a.optString("date"), BILL_DATE)));
        return found;
    }

    /** Bills of the request's cYear and, when given, cMonth, in the server's time zone. */
    private static Predicate<JSONObject> inPeriod(Request request) {
        String year = request.param("cYear");
        String month = request.param("cMonth");
        return bill -> {
            LocalDate date = day(bill);
            return String.valueOf(date.getYear()).equals(year)
                    && (month == null || date.getMonthValue() == Integer.parseInt(month));
        };
    }

    /** The bill's day in the server's time zone. */
    private static LocalDate day(JSONObject bill) {
        return OffsetDateTime.parse(bill.optString("date"), BILL_DATE).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
    }

    /** The page of the request (form page, limit) as {totalCount, result}. */
    private static JSONObject list(List<JSONObject> items, Request request) throws JSONException {
        return Handler.ok().put("totalCount", items.size())
                .put("result", page(items, Integer.parseInt(request.param("page")), Integer.parseInt(request.param("limit"))));
    }

    private static JSONArray page(List<JSONObject> items, int page, int size) {
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(items.size(), page * size); i++) {
            result.put(items.get(i));
        }
        return result;
    }

    private static double money(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double round(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The token's user when the request's userid is that user, else null. */
    private JSONObject self(Request request) {
        JSONObject user = mStore.userOf(request.token());
        return user != null && user.optString("userid").equals(request.param("userid")) ? user : null;
    }
}
