package com.prirovia.mindfulmagic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirovia.audioengine.Globals;

import java.util.Calendar;

/**
 * Schedules or cancels the daily notification alarm and toggles BootReceiver to match.
 */
public class SetCancelAlarm extends com.prirovia.audioengine.classes.SetCancelAlarm
{
    @Override
    public void setAlarm(int hour, int minute, Context c)
    {
        Globals.alarmMgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent receiverIntent = new Intent(c, AlarmReceiver.class);
        // Request code 0 and the same intent as BootReceiver yield an equal PendingIntent, so
        // cancel works on either one.
        Globals.alarmIntent = PendingIntent.getBroadcast(c, 0, receiverIntent, 0);

        // Set the alarm to start at hours and minutes into the day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // A time of day that has passed starts tomorrow, so the first alarm does not fire at once.
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
        {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        Globals.alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, Globals.alarmIntent);
        ComponentName receiver = new ComponentName(c, BootReceiver.class);
        PackageManager pm = c.getPackageManager();
        // Enabled so the alarm is rescheduled after a reboot.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void cancelAlarm()
    {
        // alarmMgr and alarmIntent are stored together by setAlarm or BootReceiver. A new process
        // has neither; the same intent as setAlarm's gives an equal PendingIntent, which cancels
        // the alarm that an earlier process set.
        if (Globals.alarmMgr == null)
        {
            Globals.alarmMgr = (AlarmManager) Globals.applicationContext.getSystemService(Context.ALARM_SERVICE);
            Globals.alarmIntent = PendingIntent.getBroadcast(Globals.applicationContext, 0, new Intent(Globals.applicationContext, AlarmReceiver.class), 0);
        }
        Globals.alarmMgr.cancel(Globals.alarmIntent);
        // Disable the boot receiver so it's not automatically restarting the alarm.
        ComponentName receiver = new ComponentName(Globals.applicationContext, BootReceiver.class);
        PackageManager pm = Globals.applicationContext.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
