/*
 * Receives RongIM push events. Every arrived push notification is claimed by returning true. A
 * click on one posts a new local notification with a fixed title and text. sendArimNotification
 * picks a random id other than 888888 and then builds the notification in one of two ways: through
 * a NotificationChannel on Android O and later, or through NotificationCompat below that. Both
 * variants vibrate, cancel themselves on tap and open SplashActivity.
 */
package com.dortevex.xmj.rongim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.SplashActivity;

import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.Random;

public class SealNotificationReceiver extends PushMessageReceiver {
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        // Returning true reports the event as handled by this receiver, so the SDK's default
        // display is skipped.
        return true;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        try {
            // Errors while building or posting are printed and swallowed, and the click is still
            // reported as handled.
            sendArimNotification(context, "小魔夹", "您的小魔夹目前有意向客户，您可以跟他进行深入沟通");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
        super.onThirdPartyPushState(pushType, action, resultCode);
    }

    private void sendArimNotification(Context context, String title, String message) {
        int number;
        // 888888 is reserved for the notification cancelled by NotificationReceiver
        do {
            // The random int may be any value, negatives included. The loop rerolls only the
            // reserved id, so two notifications can rarely get the same id, and the later one then
            // replaces the earlier one.
            Random random = new Random();
            number = random.nextInt();
        } while (number == 888888);
        // Notification channels exist only from API 26 (O). Below that, NotificationCompat is used
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "54321";
            String channelName = "消息通知";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.enableLights(true);
            // setLightColor is called twice, and the later GREEN value is the one the channel
            // keeps.
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            Notification.Builder builder = new Notification.Builder(context, channelID);
            builder.setSmallIcon(R.drawable.ic_phoneholder_online_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setNumber(3);
            // Timings in milliseconds: wait 0, vibrate 200, pause 300, vibrate 200.
            builder.setVibrate(new long[]{0, 200, 300, 200});
            builder.setAutoCancel(true);
            Intent sendintent = new Intent(context, SplashActivity.class);
            // Because every call uses request code 0 and FLAG_UPDATE_CURRENT, all these
            // notifications share one PendingIntent, which is updated in place. Each one opens
            // SplashActivity with no extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, sendintent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not add a second channel, which is
            // why this can run for every notification.
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(number, builder.build());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_phoneholder_online_icon)
                    .setContentTitle(title)
                    .setContentText(message);
            builder.setVibrate(new long[]{0, 200, 300, 200});
            builder.setAutoCancel(true);
            Intent sendintent = new Intent(context, SplashActivity.class);
            // Uses the same shared PendingIntent as the O branch, so tapping a notification from
            // either branch leads to the same place.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, sendintent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(number, builder.build());
        }

    }

}
