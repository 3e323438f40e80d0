/*
 * Drives the diary screens under Robolectric: the half-hour diary list that hands off to a wake
 * and sleep entry screen, the reminder-time screen that schedules alarms, and the alarm broadcasts
 * that post notifications. Each test first stores survey definitions and writes survey settings
 * through SurveyTestSupport. It then builds activities, follows the intents they start, and checks
 * what the survey manager, the stored settings, the alarm manager shadow or the notification
 * manager shadow hold afterwards. The private helpers carry the shared steps: setting a time
 * picker, finding it in a dialog, sending a broadcast, and reading a setting back.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import static com.cynobex.usagemonitor.android.ui.surveys.SurveyTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyAlarmReceiver;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsAlarmReceiver;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsDateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /**
     * The diary list asks first for the day's wake and sleep times; submitting them makes the
     * half-hour diaries up to the sleep time and from the wake time until now.
     */
    @Test
    public void sleepAndWakeTimesGenerateHalfHourDiaries() throws Exception {
        // Only the half-hour definition is stored; start also initialises the survey manager,
        // which must happen before settings are written or activities are built.
        SurveyTestSupport.start("tpHalfHour");
        // The last half-hour survey is dated 12 hours back, and the diary window runs from three
        // days ago to three days ahead, so today lies inside it.
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.HOUR_OF_DAY, -12);
        SurveyTestSupport.settings("touchpointsEnabled", "true", "touchpointsStartDate", Host.day(-3),
                "touchpointsEndDate", Host.day(3), "touchpointsLatestHalfHourSurveyDef", "tpHalfHour",
                "touchpointsDateOfLastHalfHourSurvey", TouchpointsDateUtils.formatDateTime(earlier));

        // The list finishes during setup and starts the wake and sleep screen. Robolectric does
        // not launch started activities itself, so the intent is taken from the shadow and used to
        // build that screen.
        FragmentActivity diaries = Robolectric.buildActivity(HalfHourDiariesActivity.class).setup().get();
        assertTrue(diaries.isFinishing());
        Intent sleepWake = shadowOf(diaries).getNextStartedActivity();
        FragmentActivity activity = Robolectric.buildActivity(SleepWakeActivity.class, sleepWake).setup().get();
        View submit = activity.findViewById(R.id.submitButton);

        click(activity.findViewById(R.id.wakeButton));
        // The wake time is two hours ago; with only one of the two times chosen, submit must stay
        // disabled.
        pick(activity, "WAKE_TIME_PICKER_DIALOG_FRAGMENT", -2);
        assertFalse(submit.isEnabled());
        click(activity.findViewById(R.id.sleepButton));
        // The sleep time is ten hours ago, so the picked times leave eight hours between sleep and
        // waking.
        pick(activity, "SLEEP_TIME_PICKER_DIALOG_FRAGMENT", -10);
        click(submit);

        // Only a lower bound is checked, because the picked times follow the clock the test runs
        // at, and so the exact slot count varies.
        int pending = SurveyManager.getInstance().countPendingSurveys(SurveyType.TOUCHPOINTS_HALF_HOUR);
        assertTrue("pending " + pending, pending >= 6); // at least 2 h before sleep, 1.5 h since waking
        // Submitting forwards back to the list, which is built from that intent and must show one
        // row per pending half-hour survey.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HalfHourDiariesActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity list = Robolectric.buildActivity(HalfHourDiariesActivity.class, next).setup().get();
        assertEquals(pending, ((ListView) list.findViewById(R.id.surveysList)).getAdapter().getCount());
        // The first file in the survey file store must contain the surveyDay field, so submitting
        // also leaves a data file behind.
        assertTrue(Host.readDataFile(UMApplication.getEnvironment().getSurveyFileStore().listFiles().get(0))
                .contains("surveyDay"));
    }

    /**
     * The two-step set-up: the wake time (stored 2 h later) schedules the wake reminder, the late
     * time (stored 2 h earlier) the late-in-day one.
     */
    @Test
    public void reminderTimesScheduleTheirAlarms() throws Exception {
        SurveyTestSupport.start("tpLateInDay");
        SurveyTestSupport.settings("touchpointsEnabled", "true", "touchpointsStartDate", Host.day(-1),
                "touchpointsEndDate", Host.day(6), "touchpointsLatestLateInDaySurveyDef", "tpLateInDay");
        // The same time button and the same positive button serve both steps, and done stays
        // disabled until a time is picked.
        FragmentActivity activity = Robolectric.buildActivity(ReminderTimesActivity.class).setup().get();
        View done = activity.findViewById(R.id.positiveButton);

        assertFalse(done.isEnabled());
        click(activity.findViewById(R.id.timeButton));
        pick(activity, "WAKE_TIME_PICKER_DIALOG_FRAGMENT", null); // 07:00
        // The first press of done stores the wake time and moves the screen to its second step,
        // after which the time button opens the late-time picker.
        click(done);
        click(activity.findViewById(R.id.timeButton));
        pick(activity, "LATE_TIME_PICKER_DIALOG_FRAGMENT", null); // 23:00
        click(done);

        // Worked example of the shift: the 07:00 pick is stored as 09:00:00 and the 23:00 pick as
        // 21:00:00, and the screen finishes after the second step.
        assertTrue(activity.isFinishing());
        assertEquals("09:00:00", setting("touchpointsWakeUpReminderTime"));
        assertEquals("21:00:00", setting("touchpointsLateInDayReminderTime"));
        List<String> alarms = new ArrayList<String>();
        // Every scheduled alarm is recorded by the action of its pending intent. The wake alarm
        // must also trigger at hour 9, which matches the stored wake reminder time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction());
            if (alarms.get(alarms.size() - 1).equals(TouchpointsAlarmReceiver.wakeAlarmAction)) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
            }
        }
        // Other alarms may be scheduled as well; only the presence of the wake and late actions is
        // required.
        assertTrue(alarms.toString(), alarms.contains(TouchpointsAlarmReceiver.wakeAlarmAction));
        assertTrue(alarms.toString(), alarms.contains(TouchpointsAlarmReceiver.lateAlarmAction));
    }

    /** Each alarm shows its notification, which opens the matching screen. */
    @Test
    public void alarmsShowNotificationsOpeningTheScreens() throws Exception {
        // The welcome definition serves the expiry alarm and the two diary definitions serve the
        // diary alarms.
        SurveyTestSupport.start("welcome", "tpHalfHour", "tpLateInDay");
        SurveyTestSupport.settings("touchpointsEnabled", "true", "touchpointsStartDate", Host.day(-1),
                "touchpointsEndDate", Host.day(5), "touchpointsLatestLateInDaySurveyDef", "tpLateInDay",
                "touchpointsLateInDayReminderTime", "00:00:00", "touchpointsLIDExpire", "false");
        // Pending surveys exist before any broadcast: one half-hour diary, and a welcome survey
        // whose expiry date lies two days ahead.
        SurveyTestSupport.add("TP_HALF_HOUR_1", "tpHalfHour");
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
        SurveyTestSupport.add("welcome", "welcome").setExpiryDate(inTwoDays);

        // Each broadcast is checked against the notification posted under its own fixed id, and
        // must open the screen class given here.
        assertEquals(LateDayQuestionsActivity.class, opens(TouchpointsAlarmReceiver.lateAlarmAction, 905529157));
        assertEquals(HalfHourDiariesActivity.class, opens(TouchpointsAlarmReceiver.reminderAlarmAction, 905529158));
        assertEquals(HalfHourDiariesActivity.class, opens(TouchpointsAlarmReceiver.wakeAlarmAction, 905529156));
        assertEquals(MySurveysProxyActivity.class, opens(SurveyAlarmReceiver.INTENT_SURVEY_EXPIRY_ALARM, 905529155));
    }

    /** Sends the alarm's broadcast and returns the screen its notification opens. */
    private static Class<?> opens(String alarmAction, int notificationId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast is only delivered when the main looper runs, so idle must come before the
        // notification lookup.
        context.sendBroadcast(new Intent(alarmAction));
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing was posted under the id, reading contentIntent throws and the test fails.
        // Otherwise the component class of the saved intent is loaded, so that callers can compare
        // classes.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
        return Class.forName(shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Sets the open time picker to now plus some hours (null keeps its default) and presses Set. */
    private static void pick(FragmentActivity activity, String tag, Integer hoursFromNow) {
        // The dialog is found through the support fragment manager by tag, so the tag must match
        // the picker that the previous click opened.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        // Calendar arithmetic wraps across midnight, so -10 at 03:00 gives 17:00 of the day
        // before. Only the hour and the minute reach the picker.
        if (hoursFromNow != null) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.HOUR_OF_DAY, hoursFromNow);
            IntervalTimePicker picker = find(dialog.getWindow().getDecorView());
            picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
            picker.setCurrentMinute(time.get(Calendar.MINUTE));
        }
        // The click helper also idles the main looper, so the screen has handled the chosen time
        // before the caller checks it.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Depth-first search from the dialog's decor view that returns the first IntervalTimePicker
     * met, or null if there is none. A view that is not a group ends the loop at once.
     */
    private static IntervalTimePicker find(View view) {
        if (view instanceof IntervalTimePicker) {
            return (IntervalTimePicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            IntervalTimePicker found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads a survey setting back as a string, as stored by the screen under test.
     */
    private static String setting(String key) {
        return UMApplication.getEnvironment().getSurveySettings().getString(key);
    }
}
