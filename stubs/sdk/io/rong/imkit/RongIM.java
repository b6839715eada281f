/*
 * Stand-in for the RongCloud IM kit, which cannot be had here: it keeps the user-info cache and
 * the screens' listeners in memory, opens a private chat as the kit does (a VIEW intent for
 * rong://<package>/conversation/private?targetId=&title=, which the app's conversation screen
 * answers) and hands the rest to the RongIMClient stand-in. Only the members the app calls.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    private static final RongIM sInstance = new RongIM();
    private static UserInfoProvider sUserInfoProvider;
    private final Map<String, UserInfo> mUserInfoCache = new HashMap<>();
    private ConversationClickListener mConversationClickListener;
    private OnSendMessageListener mSendMessageListener;

    public static RongIM getInstance() {
        return sInstance;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean cache) {
        sUserInfoProvider = provider;
    }

    public void disconnect() {
        RongIMClient.getInstance().disconnect();
    }

    /** Here the same as disconnect: the stand-in has no push to keep. */
    public void logout() {
        RongIMClient.getInstance().disconnect();
    }

    public void enableNewComingMessageIcon(boolean enable) {
    }

    public void enableUnreadMessageIcon(boolean enable) {
    }

    public void refreshUserInfoCache(UserInfo info) {
        mUserInfoCache.put(info.getUserId(), info);
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon().appendPath("conversation")
                .appendPath("private").appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title).build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void setConversationClickListener(ConversationClickListener listener) {
        mConversationClickListener = listener;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        mSendMessageListener = listener;
    }

    public interface ConversationClickListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType type, UserInfo user, String targetId);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType type, UserInfo user, String targetId);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link, Message message);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    public interface OnSendMessageListener {
        Message onSend(Message message);

        boolean onSent(Message message, SentMessageErrorCode errorCode);
    }

    public enum SentMessageErrorCode {
        NOT_IN_DISCUSSION
    }

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }
}
