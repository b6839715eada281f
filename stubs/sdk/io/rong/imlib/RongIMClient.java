/*
 * Stand-in for the RongCloud IM client, which cannot be had here: a connection is the token the
 * app's server had the cloud stand-in (io.rong.RongCloud) issue, and sent messages go to it.
 */
package io.rong.imlib;

import java.util.Collection;

import io.rong.RongCloud;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.typingmessage.TypingStatus;

public class RongIMClient {

    private static final RongIMClient sInstance = new RongIMClient();
    private static String sUserId;
    private static TypingStatusListener sTypingStatusListener;

    public static RongIMClient getInstance() {
        return sInstance;
    }

    /**
     * Calls back at once, unlike the RongCloud client, which connects over the network first.
     */
    public static void connect(String token, ConnectCallback callback) {
        String userId = token == null ? null : RongCloud.userOf(token);
        if (userId == null) {
            callback.onTokenIncorrect();
            return;
        }
        sUserId = userId;
        callback.onSuccess(userId);
    }

    public void disconnect() {
        sUserId = null;
    }

    /** The connected user, or null. */
    public String getCurrentUserId() {
        return sUserId;
    }

    /**
     * Ignores pushContent and pushData, which the RongCloud client uses for the push notification.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        if (callback != null) {
            callback.onAttached(message);
        }
        if (sUserId == null) {
            if (callback != null) {
                callback.onError(message, ErrorCode.RC_NET_UNAVAILABLE);
            }
            return;
        }
        message.setSenderUserId(sUserId);
        message.setSentTime(System.currentTimeMillis());
        RongCloud.deliver(message);
        if (callback != null) {
            callback.onSuccess(message);
        }
    }

    /**
     * Only stored and never called here, unlike the RongCloud client.
     */
    public static void setTypingStatusListener(TypingStatusListener listener) {
        sTypingStatusListener = listener;
    }

    public enum ErrorCode {
        RC_NET_UNAVAILABLE
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId, Collection<TypingStatus> typingStatusSet);
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }
}
