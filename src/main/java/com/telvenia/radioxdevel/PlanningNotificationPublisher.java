package com.telvenia.radioxdevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Posts the schedule reminder that PlanningDetailsFragment hands to the alarm: the notification
 * in the extra "notification", under the id in "notification-id".
 */
public class PlanningNotificationPublisher extends BroadcastReceiver {

    public static final String TAG = "PlanningNotificationPublisher";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("notification-id", 0);
        Notification notification = intent.getParcelableExtra("notification");
        Log.d(TAG, "onReceive " + id);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
