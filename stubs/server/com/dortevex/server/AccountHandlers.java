// Stand-in for the app's server, which cannot be had: the account methods (SMS codes, register,
// password reset, WeChat sign-in, profile and portrait changes).
package com.dortevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Answers in the shapes RegisterFragment, ForgetPasswordActivity, LoginFragment,
 * WxLoginGetCodeActivity, UserInfoActivity and ChangeNickNameActivity read. An SMS code is
 * printed on the console; register, password reset and WeChat binding each use up a code of
 * their aim that verificationCode has confirmed for the phone number.
 */
final class AccountHandlers {

    /** The aims of an SMS code, as the app sends them. */
    private static final String AIM_REGISTER = "0";
    private static final String AIM_RESET = "1";
    private static final String AIM_BIND = "2";
    private static final String PORTRAITS = "/portrait/";

    private final Store mStore;
    private final HttpServer mServer;
    private final Random mRandom = new Random();
    /** By verifyid: {account, aim, code, confirmed}. */
    private final Map<String, JSONObject> mVerifications = new HashMap<>();
    /** WeChat accounts that signed in bound to no user, by unionid: their nickname. */
    private final Map<String, String> mUnboundWx = new HashMap<>();
    /** Uploaded portraits by file name, served at PORTRAITS. */
    private final Map<String, byte[]> mPortraits = new HashMap<>();

    AccountHandlers(Store store, HttpServer server) {
        mStore = store;
        mServer = server;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("getVerificationCode", this::getVerificationCode);
        handlers.put("verificationCode", this::verificationCode);
        handlers.put("register", this::register);
        handlers.put("forgetPassword", this::forgetPassword);
        handlers.put("loginWx", this::loginWx);
        handlers.put("unBindUmengToken", this::unBindUmengToken);
        handlers.put("changeUserInfo", this::changeUserInfo);
        handlers.put("upDataHeadPortrait", this::upDataHeadPortrait);
        mServer.createContext(PORTRAITS, this::portrait);
    }

    /** Form: accounttype, account (phone), aim. */
    private JSONObject getVerificationCode(Request request) throws JSONException {
        String account = request.param("account");
        String aim = request.param("aim");
        boolean known = mStore.userByName(account) != null;
        if (AIM_REGISTER.equals(aim) && known) {
            return Handler.refuse(400, "This phone number already has an account");
        }
        if (AIM_RESET.equals(aim) && !known) {
            return Handler.refuse(400, "This phone number has no account");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        String verifyId = UUID.randomUUID().toString().replace("-", "");
        mVerifications.put(verifyId, new JSONObject().put("account", account).put("aim", aim).put("code", code));
        System.out.println("SMS to " + account + ": your verification code is " + code);
        return Handler.ok().put("verifyid", verifyId).put("message", "The code has been sent");
    }

    /** Form: verifyid, verifycode. */
    private JSONObject verificationCode(Request request) throws JSONException {
        JSONObject verification = mVerifications.get(request.param("verifyid"));
        if (verification == null) {
            return Handler.refuse(400, "Get a verification code first");
        }
        if (!verification.getString("code").equals(request.param("verifycode"))) {
            return Handler.refuse(400, "Wrong verification code");
        }
        verification.put("confirmed", true);
        return Handler.ok().put("message", "Verified");
    }

    /** Form: accounttype, account, password, nickname. */
    private JSONObject register(Request request) throws JSONException {
        String account = request.param("account");
        if (mStore.userByName(account) != null) {
            return Handler.refuse(400, "This phone number already has an account");
        }
        if (!useConfirmed(account, AIM_REGISTER)) {
            return Handler.refuse(400, "Verify the phone number first");
        }
        newUser(account, request.param("nickname")).put("password", request.param("password"));
        return Handler.ok().put("message", "Registered");
    }

    /** Form: accounttype, account, password (the new one). */
    private JSONObject forgetPassword(Request request) throws JSONException {
        String account = request.param("account");
        JSONObject user = mStore.userByName(account);
        if (user == null) {
            return Handler.refuse(400, "This phone number has no account");
        }
        if (!useConfirmed(account, AIM_RESET)) {
            return Handler.refuse(400, "Verify the phone number first");
        }
        user.put("password", request.param("password"));
        return Handler.ok().put("message", "Password changed");
    }

    /**
     * Form: code (from WeChat, "unionid.nonce"), type; or, to bind a WeChat account that signed in
     * bound to no user: unionid, nickname, phonenumber (just verified), type. A known account is
     * signed in; an unknown one gets its unionid and nickname back, without a token.
     */
    private JSONObject loginWx(Request request) throws JSONException {
        String code = request.param("code");
        if (code != null) {
            int dot = code.lastIndexOf('.');
            if (dot <= 0) {
                return Handler.refuse(400, "Invalid WeChat code");
            }
            String unionid = code.substring(0, dot);
            for (JSONObject user : mStore.users.values()) {
                if (unionid.equals(user.optString("unionid"))) {
                    return UserHandlers.signedIn(mStore, user);
                }
            }
            String nickname = "WeChat " + unionid;
            mUnboundWx.put(unionid, nickname);
            return Handler.ok().put("unionid", unionid).put("nickname", nickname);
        }
        String unionid = request.param("unionid");
        String phone = request.param("phonenumber");
        if (unionid == null || !mUnboundWx.containsKey(unionid)) {
            return Handler.refuse(400, "Sign in with WeChat first");
        }
        if (!useConfirmed(phone, AIM_BIND)) {
            return Handler.refuse(400, "Verify the phone number first");
        }
        JSONObject user = mStore.userByName(phone);
        if (user == null) {
            user = newUser(phone, mUnboundWx.get(unionid));
        }
        mUnboundWx.remove(unionid);
        user.put("unionid", unionid);
        return UserHandlers.signedIn(mStore, user);
    }

    /**
     * Form: account, devicetoken, type, token. The stand-in keeps no push bindings; only the
     * signed-in user may unbind their account.
     */
    private JSONObject unBindUmengToken(Request request) {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.optString("username").equals(request.param("account"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        return Handler.ok();
    }

    /** Form: nickname or sex, userid, token. */
    private JSONObject changeUserInfo(Request request) throws JSONException {
        JSONObject user = UserHandlers.self(mStore, request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (String field : new String[]{"nickname", "sex"}) {
            if (request.param(field) != null) {
                user.put(field, request.param(field));
            }
        }
        return Handler.ok();
    }

    /** Multipart: token, userid, file (the picture). */
    private JSONObject upDataHeadPortrait(Request request) throws JSONException {
        JSONObject user = UserHandlers.self(mStore, request);
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (request.file == null || request.file.length == 0) {
            return Handler.refuse(400, "No picture");
        }
        String name = user.getString("userid") + "-" + (mPortraits.size() + 1) + ".jpg";
        mPortraits.put(name, request.file);
        user.put("avatarurl", "http://127.0.0.1:" + mServer.getAddress().getPort() + PORTRAITS + name);
        return Handler.ok().put("avatarurl", user.getString("avatarurl"));
    }

    /** GET PORTRAITS + name: the uploaded picture. */
    private void portrait(HttpExchange exchange) throws IOException {
        byte[] picture = mPortraits.get(exchange.getRequestURI().getPath().substring(PORTRAITS.length()));
        if (picture == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, picture.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(picture);
        }
    }

    /** Takes away a confirmed code of the aim for the phone number; false when there is none. */
    private boolean useConfirmed(String account, String aim) {
        for (Iterator<JSONObject> i = mVerifications.values().iterator(); i.hasNext(); ) {
            JSONObject verification = i.next();
            if (verification.optBoolean("confirmed") && verification.optString("account").equals(account)
                    && verification.optString("aim").equals(aim)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    /** A new normal user with the phone number as username, no password and an empty wallet. */
    private JSONObject newUser(String phone, String nickname) throws JSONException {
        int max = 0;
        for (String userid : mStore.users.keySet()) {
            max = Math.max(max, Integer.parseInt(userid));
        }
        JSONObject user = new JSONObject().put("userid", String.valueOf(max + 1)).put("username", phone)
                .put("nickname", nickname).put("guaranteetype", "BALANCE").put("balance", 0.0)
                .put("roles", new JSONArray().put(new JSONObject().put("name", "ROLE_USER").put("appcur", 1)
                        .put("userroleid", mStore.nextRoleId())));
        mStore.users.put(user.getString("userid"), user);
        return user;
    }
}
