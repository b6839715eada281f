/* Stand-in for the RongCloud push message, which cannot be had here. */
package io.rong.push.notification;

public class PushNotificationMessage {

    private final String mPushContent;

    public PushNotificationMessage(String pushContent) {
        mPushContent = pushContent;
    }

    public String getPushContent() {
        return mPushContent;
    }
}
