// Stand-in for the app's server, which cannot be had: the methods of the launch path (sign-in,
// role list, chat token, token refresh, profile).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.rong.RongCloud;

import java.util.Map;

/** Answers in the shapes SplashActivity, LoginFragment and MainUitl read. */
final class UserHandlers {

    private static final String ROLE_USER = "ROLE_USER";

    private final Store mStore;

    UserHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("login", this::login);
        handlers.put("getUserTypeList", this::getUserTypeList);
        handlers.put("applyNormerUser", this::applyNormerUser);
        handlers.put("registerRongIm", this::registerRongIm);
        handlers.put("upDataToken", this::upDataToken);
        handlers.put("getUserInfo", this::getUserInfo);
    }

    /** Form: username, password (as typed). */
    private JSONObject login(Request request) throws JSONException {
        JSONObject user = mStore.userByName(request.param("username"));
        if (user == null) {
            return Handler.refuse(400, "This phone number has no account");
        }
        if (!user.optString("password").equals(request.param("password"))) {
            return Handler.refuse(400, "Wrong password");
        }
        return signedIn(mStore, user);
    }

    /** The answer to a sign-in: a new token and the user as the app keeps it. */
    static JSONObject signedIn(Store store, JSONObject user) throws JSONException {
        return session(store.signIn(user)).put("user", pick(user, "userid", "username", "nickname",
                "unionid", "avatarurl", "guaranteetype", "rongcloudtoken", "roles"));
    }

    /** Form: userid, token, limit, page. The user's roles, one page of them. */
    private JSONObject getUserTypeList(Request request) throws JSONException {
        JSONObject user = self(mStore, request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONArray roles = user.getJSONArray("roles");
        int limit = Integer.parseInt(request.param("limit"));
        int page = Integer.parseInt(request.param("page"));
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(roles.length(), page * limit); i++) {
            result.put(roles.get(i));
        }
        return Handler.ok().put("result", result).put("totalCount", roles.length());
    }

    /** Form: userid, token. Gives a user without the normal role that role. */
    private JSONObject applyNormerUser(Request request) throws JSONException {
        JSONObject user = self(mStore, request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONArray roles = user.getJSONArray("roles");
        for (int i = 0; i < roles.length(); i++) {
            if (roles.getJSONObject(i).optString("name").equals(ROLE_USER)) {
                return Handler.refuse(400, "Already a normal user");
            }
        }
        roles.put(new JSONObject().put("name", ROLE_USER).put("appcur", roles.length() == 0 ? 1 : 0)
                .put("userroleid", mStore.nextRoleId()));
        return Handler.ok();
    }

    /** Form: userid, nickname, token. The user's chat token, made on the first call. */
    private JSONObject registerRongIm(Request request) throws JSONException {
        JSONObject user = self(mStore, request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (user.isNull("rongcloudtoken")) {
            // Issued by the chat service (its stand-in), which then knows the user by it.
            user.put("rongcloudtoken", RongCloud.token(user.getString("userid")));
        }
        return Handler.ok().put("token", user.getString("rongcloudtoken"));
    }

    /** Form: userid, token. A fresh token; the old one stays good until it expires. */
    private JSONObject upDataToken(Request request) throws JSONException {
        JSONObject user = self(mStore, request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        return session(mStore.signIn(user));
    }

    /** Form: token, and userid or account (any user's). */
    private JSONObject getUserInfo(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject user = request.param("userid") != null ? mStore.users.get(request.param("userid"))
                : mStore.userByName(request.param("account"));
        if (user == null) {
            return Handler.refuse(400, "No such user");
        }
        return Handler.ok().put("entity", pick(user, "userid", "nickname", "sex", "avatarurl")
                .put("account", user.getString("username")));
    }

    /** The token's user when the request's userid is that user, else null. */
    static JSONObject self(Store store, Request request) {
        JSONObject user = store.userOf(request.token());
        return user != null && user.optString("userid").equals(request.param("userid")) ? user : null;
    }

    private static JSONObject session(JSONObject session) throws JSONException {
        return Handler.ok().put("token", session.getString("token"))
                .put("expiretime", session.getLong("expiretime"));
    }

    /** The given fields of a stored object, JSON null where it has none. */
    private static JSONObject pick(JSONObject from, String... names) throws JSONException {
        JSONObject to = new JSONObject();
        for (String name : names) {
            to.put(name, from.has(name) ? from.get(name) : JSONObject.NULL);
        }
        return to;
    }
}
