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
 * Users (each with a "roles" array of {name, appcur, userroleid} and a wallet "balance"), devices
 * and places as the seed gives them, and the tokens issued at sign-in.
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
    final JSONArray devices;
    final JSONArray places;
    /** By token: {token, userid, expiretime}. */
    private final Map<String, JSONObject> mSessions = new HashMap<>();

    private Store(JSONObject seed) throws JSONException {
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = seedUsers.getJSONObject(i);
            users.put(user.getString("userid"), user);
        }
        devices = seed.getJSONArray("devices");
        places = seed.getJSONArray("places");
        supplies = seed.getJSONArray("supplies");
        demands = seed.getJSONArray("demands");
        profits = seed.getJSONArray("profits");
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
