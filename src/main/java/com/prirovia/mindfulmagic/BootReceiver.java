/*
 * After the device boots, it schedules the daily alarm that fires AlarmReceiver again, at the time
 * of day saved in UserDefaults, in the same way as SetCancelAlarm.setAlarm. The AlarmManager and
 * PendingIntent are stored in Globals, where cancelAlarm looks for them.
 */
package com.prirovia.mindfulmagic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            String time = UserDefaults.INSTANCE.getNotificationsTime(context);
            if (time == null || time.length() == 0)
            {
                time = "18,0";
            }
            // The time is stored as "hour,minute", so "7,30" gives hour 7 and minute 30. The value
            // must contain a comma, because parts[1] is read.
            String[] parts = time.split(",");
            int hour = Integer.valueOf(parts[0]);
            int minute = Integer.valueOf(parts[1]);

            Globals.alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent receiverIntent = new Intent(context, AlarmReceiver.class);
            // Request code 0 and the same AlarmReceiver intent match the PendingIntent that
            // SetCancelAlarm builds, so cancelAlarm can cancel this alarm.
            Globals.alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);

            // Set the alarm to the saved time of day (18:00 if none is saved).
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // If this time has already passed today, the first alarm is tomorrow's.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            // Only the hour and minute change; seconds and milliseconds keep the current clock's
            // values. For example, at 19:05 with "18,0", today's 18:00 has passed, so the first
            // alarm is tomorrow at 18:00.
            calendar.set(Calendar.MINUTE, minute);
            if (calendar.getTimeInMillis() < System.currentTimeMillis())
            {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            Globals.alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, Globals.alarmIntent);
            ComponentName receiver = new ComponentName(context, BootReceiver.class);
            PackageManager pm = context.getPackageManager();
            // This keeps the boot receiver enabled so the alarm is set again after the next boot;
            // cancelAlarm disables it.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
