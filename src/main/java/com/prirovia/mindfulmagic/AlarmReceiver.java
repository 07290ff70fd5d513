/*
 * Posts the reminder notification each time the alarm broadcast arrives: it picks one random text
 * from UserDefaults, builds a notification whose tap opens SplashActivity, and shows it on a newly
 * named high-importance channel. The new channel id is saved in UserDefaults, so the next run can
 * delete this run's channel before it creates its own.
 */
package com.prirovia.mindfulmagic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.prirovia.audioengine.UserDefaults;

import java.util.ArrayList;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Tapping the notification opens SplashActivity with any parent activities declared for it
        // beneath it. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs
        // and updates it in place.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT );
        ArrayList<String> texts = UserDefaults.INSTANCE.getNotificationText(context);
        String title = UserDefaults.INSTANCE.getAppTitle(context);
        // The text list must not be empty, because Random.nextInt(0) throws; with three texts, i
        // is 0, 1 or 2.
        int i = new Random().nextInt(texts.size());
        UserDefaults.INSTANCE.setTestString(texts.get(i),context);
        // Each notification gets a new random channel id; the previous channel is deleted below.
        final String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 10)
        {
            // nextFloat is in [0,1), so the index runs from 0 to 51; for example, 0.5 * 52 = 26
            // picks 'a'.
            sb.append(letters.charAt((int)(rnd.nextFloat()* letters.length())));
        }
        String channelId = sb.toString();
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId);
        // The previous id is read back before the new one is saved, so the earlier channel is the
        // one deleted below.
        String oldChannelId = UserDefaults.INSTANCE.getNotificationChannelId(context);
        UserDefaults.INSTANCE.setNotificationChannelId(channelId, context);
        Notification notification =  nBuilder
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texts.get(i)))
                .setTicker("New Message Alert!")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText(texts.get(i))
                .setContentIntent(pendingIntent)
                .setChannelId(channelId)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (oldChannelId != null)
        {
            notificationManager.deleteNotificationChannel(oldChannelId);
        }
        NotificationChannel channel = new NotificationChannel(channelId, "New Message", NotificationManager.IMPORTANCE_HIGH);
        // The channel is created before notify, so the channel the notification names exists when
        // it is posted.
        notificationManager.createNotificationChannel(channel);
        // The fixed id 0 makes each new notification replace a previous one that is still shown.
        notificationManager.notify(0, notification);
    }
}
