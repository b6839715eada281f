/*
 * Stand-in for the RongCloud service, which cannot be had here: it issues users' chat tokens (the
 * app's server asks it for them) and keeps the messages sent between users in memory while the
 * process runs, from those the app's server seeds when it starts, so that what one user sends
 * another sees after signing in on the phone.
 */
package io.rong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.rong.imlib.model.Message;

public final class RongCloud {

    /** By token: the user it was issued to. */
    private static final Map<String, String> sTokens = new HashMap<>();
    /** By user: the name the app's server gave. */
    private static final Map<String, String> sNames = new HashMap<>();
    /** By user: when the user last connected. */
    private static final Map<String, Long> sLastConnected = new HashMap<>();
    private static final List<Message> sMessages = new ArrayList<>();

    private RongCloud() {
    }

    /** The user's token, issued on the first request. */
    public static synchronized String token(String userId) {
        for (Map.Entry<String, String> entry : sTokens.entrySet()) {
            if (entry.getValue().equals(userId)) {
                return entry.getKey();
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sTokens.put(token, userId);
        return token;
    }

    public static synchronized void name(String userId, String name) {
        sNames.put(userId, name);
    }

    /** The user's name as the app's server gave it, else null. */
    public static synchronized String name(String userId) {
        return sNames.get(userId);
    }

    /** The user the token was issued to, or null. */
    public static synchronized String userOf(String token) {
        return sTokens.get(token);
    }

    /**
     * Marks the user connected now; returns how many messages reached the user since the last
     * connection.
     */
    public static synchronized int connect(String userId) {
        Long last = sLastConnected.put(userId, System.currentTimeMillis());
        int unread = 0;
        for (Message message : sMessages) {
            if (message.getTargetId().equals(userId) && (last == null || message.getSentTime() > last)) {
                unread++;
            }
        }
        return unread;
    }

    /** The service starts anew, holding the messages given (those the app's server seeds) and no others. */
    public static synchronized void start(List<Message> messages) {
        sMessages.clear();
        sLastConnected.clear();
        sMessages.addAll(messages);
    }

    public static synchronized void deliver(Message message) {
        sMessages.add(message);
    }

    /** The messages between the user and the partner, oldest first; all the user's when partner is null. */
    public static synchronized List<Message> messages(String userId, String partner) {
        List<Message> found = new ArrayList<>();
        for (Message message : sMessages) {
            String other = userId.equals(message.getSenderUserId()) ? message.getTargetId()
                    : userId.equals(message.getTargetId()) ? message.getSenderUserId() : null;
            if (other != null && (partner == null || partner.equals(other))) {
                found.add(message);
            }
        }
        return found;
    }
}
