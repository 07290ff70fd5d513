/*
 * Drives the daily reminder screen through a freshly started app. It checks the scheduled
 * repeating alarm in the shadow AlarmManager, the enabled state of BootReceiver, the notification
 * the alarm posts, and rescheduling after a boot broadcast. Each call to openReminder starts a new
 * process through AppHost and navigates from the playlist to settings and then to the reminder
 * screen. The alarm helper asserts that exactly one daily alarm exists and renders its trigger
 * time in local hour and minute.
 */
package com.prirovia.mindfulmagic;

import static com.prirovia.mindfulmagic.AppHost.click;
import static com.prirovia.mindfulmagic.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.fragments.DailyReminderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The daily reminder screen, its alarm and notification, and the alarm after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Both fields are set again before every test.
     */
    Application context;
    ShadowAlarmManager alarms;

    @Before
    public void host() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Each call starts the app again as a later launch, so Globals are empty, while prefs and
     * scheduled alarms carry over.
     */
    View openReminder() {
        AppActivity app = AppHost.startLater();
        click(app.getPlaylistFragment().getView().findViewById(com.prirovia.audioengine.R.id.settingsButton));
        click(app.getFragmentManager().findFragmentByTag(com.prirovia.audioengine.Constants.settingsTag).getView().findViewById(R.id.reminderButton));
        DailyReminderFragment reminder = (DailyReminderFragment) app.getFragmentManager().findFragmentByTag(com.prirovia.audioengine.Constants.dailyReminderTag);
        return reminder.getView();
    }

    String shownTime(View screen) {
        return ((TextView) screen.findViewById(R.id.timeText)).getText().toString();
    }

    /** The one alarm scheduled, as "hour:minute" repeating daily. */
    String alarm() {
        // The hour and minute are not zero-padded: 6 P.M. reads "18:0" and 7:05 reads "7:5".
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
    }

    /**
     * The receiver's enabled state is expected to follow the reminder being switched on or off.
     */
    int bootReceiverState() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
    }

    @Test
    public void onSchedulesTheShownTimeSaveAndCancelKeepOrRestoreItAndOffCancels() {
        View screen = openReminder();
        // With no saved time, the screen shows the config's default reminder hour, 18, in
        // twelve-hour form.
        assertEquals("6:00 P.M.", shownTime(screen));
        click(screen.findViewById(R.id.onOffButton));
        assertEquals("18:0", alarm());
        assertTrue(UserDefaults.INSTANCE.getNotificationsOn());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        TimePicker picker = screen.findViewById(R.id.timePicker);
        picker.setHour(7);
        picker.setMinute(5);
        click(screen.findViewById(R.id.saveButton));
        // Settings store the time as unpadded "hour,minute": 7 and 5 give "7,5". The screen pads
        // the minute to "7:05 A.M.".
        assertEquals("7,5", UserDefaults.INSTANCE.getNotificationsTime());
        assertEquals("7:05 A.M.", shownTime(screen));
        assertEquals("7:5", alarm());

        // The picker is changed and the picker is reopened. Cancel must then restore both the text
        // and the picker to the saved 7:05.
        picker.setHour(21);
        click(screen.findViewById(R.id.reminderButton));
        click(screen.findViewById(R.id.cancelButton));
        assertEquals("7:05 A.M.", shownTime(screen));
        assertEquals(7, (int) picker.getHour());

        // Switching off must clear the alarm and disable the boot receiver.
        click(screen.findViewById(R.id.onOffButton));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertTrue(!UserDefaults.INSTANCE.getNotificationsOn());
    }

    @Test
    public void offInALaterProcessCancelsTheAlarmScheduledEarlier() {
        // The second process starts with no AlarmManager or PendingIntent in Globals. Switching
        // off there must still cancel the alarm the first process scheduled.
        click(openReminder().findViewById(R.id.onOffButton));
        click(openReminder().findViewById(R.id.onOffButton));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theSavedTimeShowsInTwelveHourForm() {
        // Edge hours traced: hour 0 shows as 12 A.M., hour 12 as 12 P.M., and hour 23 as 11 P.M.
        String[][] forms = {{"0,5", "12:05 A.M."}, {"12,0", "12:00 P.M."}, {"23,59", "11:59 P.M."}};
        for (String[] form : forms) {
            // UserDefaults writes through Globals.applicationContext, so it is set before each
            // write.
            Globals.applicationContext = context;
            UserDefaults.INSTANCE.setNotificationsTime(form[0]);
            assertEquals(form[1], shownTime(openReminder()));
        }
    }

    @Test
    public void theAlarmPostsOneNotificationOnANewChannelThatReplacesThePreviousOne() {
        View screen = openReminder();
        click(screen.findViewById(R.id.onOffButton));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = Arrays.asList("Take a mindful minute today", "Time for a calm breath", "Your meditation is waiting");
        for (int i = 0; i < 2; i++) {
            // The alarm fires twice, and both times exactly one notification and one channel
            // exist, with matching ids. Each firing replaces the previous notification and channel
            // rather than adding to them.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            idle(0);
            assertEquals(1, shadowOf(notifications).size());
            Notification posted = shadowOf(notifications).getNotification(0);
            assertEquals("Mindful Magic", posted.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(texts.contains(posted.extras.getString(Notification.EXTRA_TEXT)));
            List<NotificationChannel> channels = shadowOf(notifications).getNotificationChannels();
            assertEquals(1, channels.size());
            assertEquals(posted.getChannelId(), channels.get(0).getId());
        }

        // The new text appears on the very next firing, so the alarm reads the text list from
        // settings when it fires.
        UserDefaults.INSTANCE.setNotificationText(new ArrayList<>(Arrays.asList("Breathe in, breathe out")), context);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
        assertEquals("Breathe in, breathe out", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void afterABootTheSavedTimeIsScheduledAgainOrSixPMWhenNoneIsSaved() {
        View screen = openReminder();
        click(screen.findViewById(R.id.onOffButton));
        // Clearing the shadow alarms stands for a reboot. The boot broadcast must then schedule
        // the alarm again, at 18:00 when no time is saved.
        ShadowAlarmManager.reset();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals("18:0", alarm());

        // Once a time is saved, the boot reschedule uses it: "6,45" gives "6:45".
        UserDefaults.INSTANCE.setNotificationsTime("6,45");
        ShadowAlarmManager.reset();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals("6:45", alarm());
    }
}
