/*
 * Stand-in for the RongCloud IM client, which cannot be had here: a connection is the token the
 * app's server issued, and sent messages are kept in memory.
 */
package io.rong.imlib;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.model.Message;

public class RongIMClient {

    private static final RongIMClient sInstance = new RongIMClient();
    private static String sToken;
    private final List<Message> mMessages = new ArrayList<>();

    public static RongIMClient getInstance() {
        return sInstance;
    }

    public static void connect(String token, ConnectCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onTokenIncorrect();
            return;
        }
        sToken = token;
        callback.onSuccess(token);
    }

    public void disconnect() {
        sToken = null;
    }

    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        if (callback != null) {
            callback.onAttached(message);
        }
        if (sToken == null) {
            if (callback != null) {
                callback.onError(message, ErrorCode.RC_NET_UNAVAILABLE);
            }
            return;
        }
        mMessages.add(message);
        if (callback != null) {
            callback.onSuccess(message);
        }
    }

    public enum ErrorCode {
        RC_NET_UNAVAILABLE
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }
}
