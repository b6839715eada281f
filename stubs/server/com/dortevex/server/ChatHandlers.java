// Stand-in for the app's server, which cannot be had: the methods of friends, the blacklist and
// chat (it tells the chat service, io.rong.RongCloud's stand-in, the names of who chats).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.rong.RongCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** Answers in the shapes FriendListActivity, BlacklistActivity, FriendDetailsActivity and ConversationActivity read. */
final class ChatHandlers {

    /** What cancelling a lock or a lock request alone costs, as the app's dialogs say. */
    private static final BigDecimal PENALTY = new BigDecimal("3");

    private final Store mStore;

    /** Hands the chat service the seed's messages and the names of who sent and got them. */
    ChatHandlers(Store store) throws JSONException {
        mStore = store;
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < store.messages.length(); i++) {
            JSONObject seed = store.messages.getJSONObject(i);
            Message message = Message.obtain(seed.getString("targetuserid"), Conversation.ConversationType.PRIVATE,
                    TextMessage.obtain(seed.getString("content")));
            message.setSenderUserId(seed.getString("senderuserid"));
            message.setSentTime(seed.getLong("senttime"));
            messages.add(message);
            RongCloud.name(seed.getString("senderuserid"), store.users.get(seed.getString("senderuserid")).getString("nickname"));
            RongCloud.name(seed.getString("targetuserid"), store.users.get(seed.getString("targetuserid")).getString("nickname"));
        }
        RongCloud.start(messages);
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("friendList", this::friendList);
        handlers.put("addFriend", this::addFriend);
        handlers.put("upDataBlacklist", this::upDataBlacklist);
        handlers.put("upDataRongImUserInfo", this::upDataRongImUserInfo);
        handlers.put("upDataRongImMsg", this::upDataRongImMsg);
        handlers.put("queryXMJLock", this::queryXMJLock);
        handlers.put("queryXMJReleaseHasExit", this::queryXMJReleaseHasExit);
        handlers.put("bindXMJRongIm", this::bindXMJRongIm);
        handlers.put("applyBindXMJRongIm", this::applyBindXMJRongIm);
        handlers.put("refuseBindXMJRongIm", this::refuseBindXMJRongIm);
        handlers.put("removeBindXMJRongIm", this::removeBindXMJRongIm);
        handlers.put("cancelBindXMJRongIm", this::cancelBindXMJRongIm);
    }

    /** Form: supplypubid, userid, token. Counts the messages sent about a published holder. */
    private JSONObject upDataRongImMsg(Request request) throws JSONException {
        JSONObject supply = supply(request.param("supplypubid"));
        if (UserHandlers.self(mStore, request) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (supply == null) {
            return Handler.refuse(400, "No such publication");
        }
        supply.put("msgcount", supply.optInt("msgcount") + 1);
        return Handler.ok();
    }

    /** Form: selfuserid, otheruserid, token. The lock between the two users: {record} or record null. */
    private JSONObject queryXMJLock(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("selfuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        String self = request.param("selfuserid");
        String other = request.param("otheruserid");
        for (int i = 0; i < mStore.locks.length(); i++) {
            JSONObject lock = mStore.locks.getJSONObject(i);
            if (lock.getString("supplyuserid").equals(self) && lock.getString("lockeruserid").equals(other)
                    || lock.getString("supplyuserid").equals(other) && lock.getString("lockeruserid").equals(self)) {
                return Handler.ok().put("record", lock);
            }
        }
        return Handler.ok().put("record", JSONObject.NULL);
    }

    /** Form: supplypubid, token. The published holder with its lock status (null when not locked), or record null. */
    private JSONObject queryXMJReleaseHasExit(Request request) throws JSONException {
        if (mStore.userOf(request.token()) == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        JSONObject supply = supply(request.param("supplypubid"));
        if (supply == null) {
            return Handler.ok().put("record", JSONObject.NULL);
        }
        JSONObject lock = lock(supply.getString("supplyid"));
        return Handler.ok().put("record", new JSONObject(supply.toString())
                .put("lockstatus", lock == null ? JSONObject.NULL : lock.get("lockstatus")));
    }

    /** Form: supplypubid, userid, token. The user asks the supplier to lock the holder for them. */
    private JSONObject bindXMJRongIm(Request request) throws JSONException {
        JSONObject user = UserHandlers.self(mStore, request);
        JSONObject supply = supply(request.param("supplypubid"));
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (supply == null) {
            return Handler.refuse(400, "No such publication");
        }
        if (supply.getString("supplieruserid").equals(user.getString("userid"))) {
            return Handler.refuse(400, "This is your own holder");
        }
        if (lock(supply.getString("supplyid")) != null) {
            return Handler.refuse(400, "The holder is already locked");
        }
        mStore.locks.put(new JSONObject().put("supplypubid", supply.getString("supplyid"))
                .put("supplyuserid", supply.getString("supplieruserid")).put("lockeruserid", user.getString("userid"))
                .put("lockstatus", "1"));
        return Handler.ok();
    }

    /** Form: supplypubid, userid, token. The supplier agrees to a pending request. */
    private JSONObject applyBindXMJRongIm(Request request) throws JSONException {
        JSONObject lock = lockOf(request, "1", true);
        if (lock == null) {
            return Handler.refuse(400, "No request to agree to");
        }
        lock.put("lockstatus", "2");
        return Handler.ok();
    }

    /** Form: supplypubid, userid, token. Either side drops a pending request without cost. */
    private JSONObject refuseBindXMJRongIm(Request request) throws JSONException {
        JSONObject lock = lockOf(request, "1", null);
        if (lock == null) {
            return Handler.refuse(400, "No request to refuse");
        }
        unlock(lock, null);
        return Handler.ok();
    }

    /** Form: supplypubid, userid, token. The requester withdraws a pending request and pays the penalty. */
    private JSONObject removeBindXMJRongIm(Request request) throws JSONException {
        JSONObject lock = lockOf(request, "1", false);
        if (lock == null) {
            return Handler.refuse(400, "No request to withdraw");
        }
        unlock(lock, mStore.users.get(request.param("userid")));
        return Handler.ok();
    }

    /**
     * Form: supplypubid, canceltype, userid, token. Ends a lock: types 1 (the locker) and 3 (the
     * supplier) ask the other side, and end it when the other side asked first, else code 205;
     * types 2 (the locker) and 4 (the supplier) end it at once, the canceller paying the penalty.
     */
    private JSONObject cancelBindXMJRongIm(Request request) throws JSONException {
        String type = request.param("canceltype");
        boolean supplier = "3".equals(type) || "4".equals(type);
        JSONObject lock = lockOf(request, "2", supplier);
        if (lock == null) {
            return Handler.refuse(400, "No lock to cancel");
        }
        String userId = request.param("userid");
        if ("2".equals(type) || "4".equals(type)) {
            unlock(lock, mStore.users.get(userId));
        } else if (!lock.optString("cancelby", userId).equals(userId)) {
            unlock(lock, null);
        } else {
            lock.put("cancelby", userId);
            return Handler.refuse(205, "The other side has not agreed to cancel");
        }
        return Handler.ok();
    }

    /**
     * The lock on the request's publication in the given status, when the token's user is its
     * supplier (supplier true), its locker (false) or either (null); else null.
     */
    private JSONObject lockOf(Request request, String status, Boolean supplier) throws JSONException {
        JSONObject user = UserHandlers.self(mStore, request);
        JSONObject lock = lock(request.param("supplypubid"));
        if (user == null || lock == null || !lock.getString("lockstatus").equals(status)) {
            return null;
        }
        String userId = user.getString("userid");
        boolean isSupplier = lock.getString("supplyuserid").equals(userId);
        boolean isLocker = lock.getString("lockeruserid").equals(userId);
        return supplier == null ? (isSupplier || isLocker ? lock : null) : (supplier ? isSupplier : isLocker) ? lock : null;
    }

    /** Removes the lock; a canceller pays the penalty from their balance. */
    private void unlock(JSONObject lock, JSONObject payer) throws JSONException {
        for (int i = 0; i < mStore.locks.length(); i++) {
            if (mStore.locks.getJSONObject(i) == lock) {
                mStore.locks.remove(i);
            }
        }
        if (payer != null) {
            payer.put("balance", new BigDecimal(payer.get("balance").toString()).subtract(PENALTY).doubleValue());
        }
    }

    private JSONObject lock(String supplyId) throws JSONException {
        for (int i = 0; i < mStore.locks.length(); i++) {
            if (mStore.locks.getJSONObject(i).getString("supplypubid").equals(supplyId)) {
                return mStore.locks.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject supply(String supplyId) throws JSONException {
        for (int i = 0; i < mStore.supplies.length(); i++) {
            if (mStore.supplies.getJSONObject(i).getString("supplyid").equals(supplyId)) {
                return mStore.supplies.getJSONObject(i);
            }
        }
        return null;
    }

    /** Form: selfuserid, otheruserid, token. Gives the chat service the names of both users. */
    private JSONObject upDataRongImUserInfo(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject other = mStore.users.get(request.param("otheruserid"));
        if (user == null || !user.getString("userid").equals(request.param("selfuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (other == null) {
            return Handler.refuse(400, "No such user");
        }
        RongCloud.name(user.getString("userid"), user.getString("nickname"));
        RongCloud.name(other.getString("userid"), other.getString("nickname"));
        return Handler.ok();
    }

    /**
     * Form: selfuserid, blacklist ("0" friends, "1" blocked), page, limit, token. One page of the
     * user's relations: {totalCount, result[{id, buddyuserid, buddynickname, blacklist}]}.
     */
    private JSONObject friendList(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("selfuserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mStore.friends.length(); i++) {
            JSONObject relation = mStore.friends.getJSONObject(i);
            if (relation.getString("selfuserid").equals(request.param("selfuserid"))
                    && relation.getString("blacklist").equals(request.param("blacklist"))) {
                found.add(new JSONObject(relation.toString()).put("buddynickname",
                        mStore.users.get(relation.getString("buddyuserid")).getString("nickname")));
            }
        }
        int limit = Integer.parseInt(request.param("limit"));
        int from = Math.min(found.size(), (Integer.parseInt(request.param("page")) - 1) * limit);
        return Handler.ok().put("totalCount", found.size())
                .put("result", new JSONArray(found.subList(from, Math.min(found.size(), from + limit))));
    }

    /** Form: inviteruserid, inviteeuserid, token. The two become each other's friends. */
    private JSONObject addFriend(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        String self = request.param("inviteruserid");
        String other = request.param("inviteeuserid");
        if (user == null || !user.getString("userid").equals(self)) {
            return Handler.refuse(401, "Please sign in again");
        }
        if (!mStore.users.containsKey(other) || other.equals(self)) {
            return Handler.refuse(400, "No such user");
        }
        if (relation(self, other) != null) {
            return Handler.refuse(400, "Already your friend");
        }
        befriend(self, other);
        if (relation(other, self) == null) {
            befriend(other, self);
        }
        return Handler.ok();
    }

    /** Form: id (a relation of the token's user), blacklist ("1" blocks, "0" unblocks), token. */
    private JSONObject upDataBlacklist(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null) {
            return Handler.refuse(401, "Please sign in again");
        }
        for (int i = 0; i < mStore.friends.length(); i++) {
            JSONObject relation = mStore.friends.getJSONObject(i);
            if (relation.getString("id").equals(request.param("id"))
                    && relation.getString("selfuserid").equals(user.getString("userid"))) {
                relation.put("blacklist", "1".equals(request.param("blacklist")) ? "1" : "0");
                return Handler.ok();
            }
        }
        return Handler.refuse(400, "No such friend");
    }

    private JSONObject relation(String self, String buddy) throws JSONException {
        for (int i = 0; i < mStore.friends.length(); i++) {
            JSONObject relation = mStore.friends.getJSONObject(i);
            if (relation.getString("selfuserid").equals(self) && relation.getString("buddyuserid").equals(buddy)) {
                return relation;
            }
        }
        return null;
    }

    private void befriend(String self, String buddy) throws JSONException {
        int id = 0;
        for (int i = 0; i < mStore.friends.length(); i++) {
            id = Math.max(id, mStore.friends.getJSONObject(i).getInt("id"));
        }
        mStore.friends.put(new JSONObject().put("id", String.valueOf(id + 1)).put("selfuserid", self)
                .put("buddyuserid", buddy).put("blacklist", "0"));
    }
}
