/*
 * Registers two notification channels when the app process starts, on devices where channels
 * exist. The channels are built and configured through AndroidCompat, then handed to the system
 * NotificationManager.
 */
package co.id.lorrivik.wilkonter;

import support.AndroidCompat;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public final class WilKonterApplication extends Application {
    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older devices skip this block.
        // Registering a channel with an existing ID does not create a duplicate.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            AndroidCompat.prepareChannels();
            NotificationChannel messageChannel = AndroidCompat.createMessageChannel();
            AndroidCompat.setChannelDefaults(messageChannel);
            AndroidCompat.setChannelBadge(messageChannel);
            AndroidCompat.prepareChannels();
            NotificationChannel syncChannel = AndroidCompat.createSyncChannel();
            AndroidCompat.setChannelVibration(syncChannel);
            notificationManager.createNotificationChannel(messageChannel);
            notificationManager.createNotificationChannel(syncChannel);
        }
    }
}
