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

    // Phone holders
    /** The newest firmware of each product: {productid, version}. */
    final JSONArray firmware;
    /** Emergency contacts: {emergencycontactid, mymobile, myname, contactname, contactmobile}. */
    final JSONArray sosContacts = new JSONArray();

    // Investors

    // Places and devices

    // Factory

    // Life and esptouch

    // Chat and friends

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

        // Phone holders
        firmware = seed.getJSONArray("firmware");

        // Investors

        // Places and devices

        // Factory

        // Life and esptouch

        // Chat and friends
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
