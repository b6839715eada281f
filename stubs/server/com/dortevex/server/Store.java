// Stand-in for the app's server, which cannot be had: its data, in memory, loaded from the seed
// file stubs/server/seed.json.
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Users (each with a "roles" array of {name, appcur, userroleid} and a wallet "balance"), products
 * (by model), devices and places as the seed gives them, the orders made since, and the tokens
 * issued at sign-in.
 */
final class Store {

    /** How long a token is good for, in milliseconds. */
    private static final long TOKEN_LIFE = 2 * 60 * 60 * 1000L;

    /**
     * Holders their users publish for others to rent: {supplyid, supplieruserid,
     * articleequipmentsn, latitude, longitude, address, withredenvelope, redenvelopeamount}.
     */
    final JSONArray supplies;
    /**
     * Users' needs of a holder or umbrella: {demandid, demanderuserid, producttype, latitude,
     * longitude, address, withredenvelope, redenvelopeamount}.
     */
    final JSONArray demands;
    /** Profits: {userid, gainerrole, amount, profitdate, articleequipmentsn, fortest}. */
    final JSONArray profits;

    /** By userid. */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** By model: {model, type, name, slots of a panel, guarantee of an article}. */
    final Map<String, JSONObject> products = new HashMap<>();
    final JSONArray devices;
    final JSONArray places;
    /** Rent orders, in the order they were made. */
    final JSONArray orders = new JSONArray();
    /** Alipay (ZHIMA) and WeChat (PAYSCORE) guarantee orders, by outorderno. */
    final Map<String, JSONObject> credits = new HashMap<>();
    /** By token: {token, userid, expiretime}. */
    private final Map<String, JSONObject> mSessions = new HashMap<>();

    // Orders and faults
    /**
     * Fault reports on holders, in the order they were made: {faultid, transferid, phoneholdersn,
     * phoneholdermac, contactname, contactmobile, reporteruserid, description, status (1-11),
     * creationtime, declaretime, transferfaultpics [{picnum, picurl}]}.
     */
    final JSONArray orderFaults;
    /** Field repairmen's maintenance records (see FaultHandlers). */
    final JSONArray maintenances;
    /** Uploaded fault and maintenance pictures by file name. */
    final Map<String, byte[]> faultPictures = new HashMap<>();

    // Publishing

    // Wallet, points and red envelopes
    /** Wallet bills: {billid, userid, billtype, amount, date, fortest, chargetype or transfertype}. */
    final JSONArray bills;
    /** Red envelopes the users' shares earned: {redenvelopeid, shareuserid, nickname, amount, exchangestatus, openedtime}. */
    final JSONArray redEnvelopes;
    /** Cards bought with points: {cardid, userid, type, usedstatus, validendtime}. */
    final JSONArray cards = new JSONArray();
    /** Passed-on red envelopes opened: {redenvelopeid, userid, type, amount, openedtime}. */
    final JSONArray transferOpens = new JSONArray();
    /** Recharge orders, never paid here: {outtradeno, userid, channel, amount, state}. */
    final JSONArray recharges = new JSONArray();

    // Phone holders
    /** The newest firmware of each product: {productid, version}. */
    final JSONArray firmware;
    /** Emergency contacts: {emergencycontactid, mymobile, myname, contactname, contactmobile}. */
    final JSONArray sosContacts = new JSONArray();

    // Investors
    /**
     * Investment orders, which the factory ships (see Factory below for its fields): {orderid ("IO" and 7 digits), investoruserid,
     * investoraccount, articlenum (holders, a string), singleamount (price of one, yuan), status (0
     * unpaid, 1 paid, 2 out of the warehouse, 3 deployed, 4 sent), creationdate and
     * modificationdate (ISO 8601), outwarehousetime (epoch ms or null), investorproportion (the
     * investor's percent of the profit), articletype, launchmode, paytype?, mailingcontact,
     * mailingnumber, mailingaddress}.
     */
    final JSONArray investorOrders;
    /** The number of the last investment order made. */
    int investorOrderNumber;
    /**
     * Finished lease orders of holders, which earned their investors profit (a profit names its
     * order by sharedorderid): {sharedorderid, articleequipmentsn, phoneholdersn, thenaccount,
     * thennickname, nickname, receivedate, deliverdate ("yyyy-MM-dd HH:mm:ss"), recvtime, outtime
     * (epoch ms), receiveaddress, recvaddress, provincename, areaname, provinceareaname,
     * cityareaname, formerholdertype, investorproportion, forwardstar, depreciationDay}.
     */
    final JSONArray leases;
    /** Faults users declared on holders: {faultid, declareuserid, articleequipmentsn, description, status (norepair or repaired), creationtime}. */
    final JSONArray faults;

    // Places and devices
    /** Administrative areas for addresses: {towncode, province, city, district, township, latitude, longitude}. */
    final JSONArray areas;
    /** Slots' events, oldest first: what left or entered which slot, when and by whom. */
    final JSONArray slotLog;

    // Factory (investors' orders are Investors' investorOrders, with the factory's fields too:
    // articleproducttype, investmode, investortype, fortest, creationtime (epoch ms), the holders
    // assigned to it in "phoneholders")
    /** Holders packed into boxes: {boxid, phoneholdersn, phoneholdermac, creationtime}. */
    final JSONArray boxDevices = new JSONArray();
    /**
     * Shipment orders under an investor's order: {shipmentid, investmentorderid, quantity, status
     * (0 in the warehouse, 1 out, 2 deployment open), devices}.
     */
    final JSONArray shipments = new JSONArray();

    // Life and esptouch

    // Chat and friends
    /** Friend relations, one per direction: {id, selfuserid, buddyuserid, blacklist "0"/"1"}. */
    final JSONArray friends;
    /**
     * Locks of published holders agreed in chat: {supplypubid, supplyuserid, lockeruserid,
     * lockstatus "1" asked / "2" locked, cancelby: who asked to end it}.
     */
    final JSONArray locks = new JSONArray();
    /** Chat messages the chat service holds at its start: {senderuserid, targetuserid, content, senttime (ms)}. */
    final JSONArray messages;

    private Store(JSONObject seed) throws JSONException {
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = seedUsers.getJSONObject(i);
            users.put(user.getString("userid"), user);
        }
        JSONArray seedProducts = seed.getJSONArray("products");
        for (int i = 0; i < seedProducts.length(); i++) {
            products.put(seedProducts.getJSONObject(i).getString("model"), seedProducts.getJSONObject(i));
        }
        devices = seed.getJSONArray("devices");
        places = seed.getJSONArray("places");
        supplies = seed.getJSONArray("supplies");
        demands = seed.getJSONArray("demands");
        profits = seed.getJSONArray("profits");

        // Orders and faults
        for (int i = 0; i < seed.getJSONArray("userorders").length(); i++) {
            orders.put(seed.getJSONArray("userorders").getJSONObject(i));
        }
        orderFaults = seed.getJSONArray("orderfaults");
        maintenances = seed.getJSONArray("maintenances");

        // Publishing

        // Wallet, points and red envelopes
        bills = seed.getJSONArray("bills");
        redEnvelopes = seed.getJSONArray("redenvelopes");

        // Phone holders
        firmware = seed.getJSONArray("firmware");

        // Investors
        investorOrders = seed.getJSONArray("investororders");
        investorOrderNumber = investorOrders.length();
        leases = seed.getJSONArray("leases");
        faults = seed.getJSONArray("faults");
        for (int i = 0; i < seed.getJSONArray("orders").length(); i++) {
            orders.put(seed.getJSONArray("orders").getJSONObject(i));
        }

        // Places and devices
        areas = seed.getJSONArray("areas");
        slotLog = seed.getJSONArray("slotlog");

        // Factory

        // Life and esptouch

        // Chat and friends
        friends = seed.getJSONArray("friends");
        messages = seed.getJSONArray("messages");
    }

    static Store load(File seed) throws IOException, JSONException {
        return new Store(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
    }

    JSONObject userByName(String username) {
        for (JSONObject user : users.values()) {
            if (user.optString("username").equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** The device with the sn, or with the MAC (upper case, no colons) when byMac; else null. */
    JSONObject device(String key, boolean byMac) {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device.optString(byMac ? "mac" : "sn").equalsIgnoreCase(key)) {
                return device;
            }
        }
        return null;
    }

    /** The place with the id, or null. */
    JSONObject place(String placeid) {
        for (int i = 0; i < places.length(); i++) {
            if (places.optJSONObject(i).optString("placeid").equals(placeid)) {
                return places.optJSONObject(i);
            }
        }
        return null;
    }

    /** The publication (supply) of the device with the sn, or null. */
    JSONObject supplyOf(String sn) {
        for (int i = 0; i < supplies.length(); i++) {
            if (supplies.optJSONObject(i).optString("articleequipmentsn").equals(sn)) {
                return supplies.optJSONObject(i);
            }
        }
        return null;
    }

    /** Issues a new token to the user: {token, userid, expiretime}. */
    JSONObject signIn(JSONObject user) throws JSONException {
        JSONObject session = new JSONObject()
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("userid", user.getString("userid"))
                .put("expiretime", System.currentTimeMillis() + TOKEN_LIFE);
        mSessions.put(session.getString("token"), session);
        return session;
    }

    /** The user the token was issued to, or null when it is unknown or has expired. */
    JSONObject userOf(String token) {
        JSONObject session = token == null ? null : mSessions.get(token);
        if (session == null || session.optLong("expiretime") < System.currentTimeMillis()) {
            return null;
        }
        return users.get(session.optString("userid"));
    }

    /** One more than the highest userroleid any user has. */
    int nextRoleId() {
        int max = 0;
        for (JSONObject user : users.values()) {
            JSONArray roles = user.optJSONArray("roles");
            for (int i = 0; roles != null && i < roles.length(); i++) {
                max = Math.max(max, roles.optJSONObject(i).optInt("userroleid"));
            }
        }
        return max + 1;
    }
}
