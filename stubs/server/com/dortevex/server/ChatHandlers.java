// Stand-in for the app's server, which cannot be had: the methods of friends, the blacklist and
// chat (it tells the chat service, io.rong.RongCloud's stand-in, the names of who chats).
package com.dortevex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.rong.RongCloud;

/** Answers in the shapes FriendListActivity, BlacklistActivity, FriendDetailsActivity and ConversationActivity read. */
final class ChatHandlers {

    private final Store mStore;

    ChatHandlers(Store store) {
        mStore = store;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("friendList", this::friendList);
        handlers.put("addFriend", this::addFriend);
        handlers.put("upDataBlacklist", this::upDataBlacklist);
        handlers.put("upDataRongImUserInfo", this::upDataRongImUserInfo);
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
