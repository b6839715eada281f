/*
 * Stand-in for the RongCloud IM kit, which cannot be had here: it keeps the user-info cache in
 * memory and hands the rest to the RongIMClient stand-in. Only the members the app calls.
 */
package io.rong.imkit;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    private static final RongIM sInstance = new RongIM();
    private static UserInfoProvider sUserInfoProvider;
    private final Map<String, UserInfo> mUserInfoCache = new HashMap<>();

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

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }
}
