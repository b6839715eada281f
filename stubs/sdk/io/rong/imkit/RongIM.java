/*
 * Stand-in for the RongCloud IM kit, which cannot be had here: it keeps the user-info cache, the
 * registered message types and the screens' listeners in memory, opens a private chat as the kit
 * does (a VIEW intent for rong://<package>/conversation/private?targetId=&title=, which the app's
 * conversation screen answers) and hands the rest to the RongIMClient stand-in. On connecting, a
 * user who was sent messages meanwhile gets a push notification, as the push service would post
 * it: tapping it hands the app's PushMessageReceiver the click. Only the members the app calls,
 * and those its conversation fragments (io.rong.imkit.fragment) use.
 */
package io.rong.imkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.RongCloud;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.model.MessageContent;
import io.rong.push.notification.PushMessageReceiver;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    private static final RongIM sInstance = new RongIM();
    private static UserInfoProvider sUserInfoProvider;
    private static ConversationListBehaviorListener sListBehaviorListener;
    private static Context sContext;
    private static final List<Class<? extends MessageContent>> sMessageTypes = new ArrayList<>();
    private static final List<Object> sMessageTemplates = new ArrayList<>();
    private final Map<String, UserInfo> mUserInfoCache = new HashMap<>();
    private ConversationClickListener mConversationClickListener;
    private OnSendMessageListener mSendMessageListener;

    public static RongIM getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void connect(String token, final RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                callback.onTokenIncorrect();
            }

            @Override
            public void onSuccess(String userId) {
                int unread = RongCloud.connect(userId);
                if (unread > 0 && sContext != null) {
                    push(sContext, unread + " new message" + (unread > 1 ? "s" : ""));
                }
                callback.onSuccess(userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /** The push service's notification; a tap hands the click to the app's push receiver. */
    private static void push(Context context, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("rong_push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        Intent click = new Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, content);
        manager.notify("rong_push", 0, new Notification.Builder(context, "rong_push")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(content).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        if (!sMessageTypes.contains(type)) {
            sMessageTypes.add(type);
        }
    }

    /** A message type's view in the conversation; the stand-in's conversation shows text only. */
    public static void registerMessageTemplate(Object provider) {
        sMessageTemplates.add(provider);
    }

    public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
        sListBehaviorListener = listener;
    }

    public static ConversationListBehaviorListener getConversationListBehaviorListener() {
        return sListBehaviorListener;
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

    /** The user's name as cached, else as the app's server gave it to the service, else the id. */
    public String getUserName(String userId) {
        UserInfo info = mUserInfoCache.get(userId);
        if (info != null && info.getName() != null) {
            return info.getName();
        }
        return RongCloud.name(userId) != null ? RongCloud.name(userId) : userId;
    }

    public ConversationClickListener getConversationClickListener() {
        return mConversationClickListener;
    }

    public OnSendMessageListener getSendMessageListener() {
        return mSendMessageListener;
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

    public interface ConversationListBehaviorListener {
        boolean onConversationPortraitClick(Context context, Conversation.ConversationType type, String targetId);

        boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType type, String targetId);

        boolean onConversationLongClick(Context context, View view, UIConversation conversation);

        boolean onConversationClick(Context context, View view, UIConversation conversation);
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
