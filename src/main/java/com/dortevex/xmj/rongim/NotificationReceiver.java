/*
 * Handles the ACTION_MSG_TO_MAIN broadcast by broadcasting ACTION_MSG_TO_RONGIM_LIST and
 * cancelling the notification with id 888888. Any other action is ignored.
 */
package com.dortevex.xmj.rongim;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equalsIgnoreCase("com.smartlime.xmj.ACTION_MSG_TO_MAIN")){
            // Exceptions from broadcasting or cancelling are printed and swallowed, so onReceive
            // returns normally.
            try {
                Intent sendintent = new Intent("com.smartlime.xmj.ACTION_MSG_TO_RONGIM_LIST");
                context.sendBroadcast(sendintent);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(888888);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
