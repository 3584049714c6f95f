/*
 * Watches battery temperature from a started service and raises an overheating notification.
 * Starting the service registers the receiver for battery-change broadcasts. Each broadcast's
 * temperature is reduced to whole degrees, and readings above the threshold go to
 * showNotification. That method builds the notification, with a channel from Android O on, and
 * makes the service foreground with it. Destroying the service unregisters the receiver.
 */
package com.eltevel.cooler.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.eltevel.cooler.MainActivity;
import com.eltevel.cooler.R;

public class TempListenService extends Service {


    private static final String NOTIFICATION_Service_CHANNEL_ID = "service_channel";

    public TempListenService() {

    }

    /**
     * Shared with onDestroy, which unregisters it and then sets it to null so a repeated
     * unregister is skipped.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // battery temperature is reported in tenths of a degree
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10;
            // Integer division truncates, so a raw 315 gives 31 and notifies, while 309 gives 30
            // and does not.
            if (temperature > 30) {
                showNotification(temperature);
            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Battery-change broadcasts are sticky, so registering delivers the latest reading at once
        // and the check runs right after start.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            // Unregistering a receiver that was never registered throws, so any failure here is
            // ignored and destruction still completes.
            try {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    public void showNotification(int temperature) {

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // This channel-less builder is used as is below Android O; later versions replace it.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_temp)
                .setContentIntent(pendingIntent)
                .setTicker(getString(R.string.device_overheated))
                .setColor(Color.parseColor("#207fe1"))
                .setContentTitle(getString(R.string.device_overheated))
                .setSound(null)
                .setAutoCancel(true)
                .setContentText(getString(R.string.device_temperature) + temperature + "° " + getString(R.string.tap_to_cool)).build();
        // From O on, a notification must name an existing channel, so the channel is created
        // first; creating it again with the same ID adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Cooler Service notification";
            String description = getString(R.string.device_overheated);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_Service_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this, NOTIFICATION_Service_CHANNEL_ID)
                    .setContentTitle(getString(R.string.device_overheated))
                    .setContentText(getString(R.string.device_temperature) + temperature + "° " + getString(R.string.tap_to_cool))
                    .setSmallIcon(R.drawable.ic_stat_temp)
                    .setAutoCancel(true)
                    .setTicker(getString(R.string.device_overheated))
                    .setColor(Color.parseColor("#207fe1"))
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Posts the notification under the fixed ID 121 and makes the service foreground; later
        // readings above the threshold replace this same notification.
        startForeground(121, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service.
        return null;
    }


}
