/*
 * Tests the broadcast schedule screens under Robolectric. The menu's schedule card opens seven day
 * tabs, a show opens its details, and the details' reminder sets an alarm that is read back from
 * the shadow AlarmManager. Tabs are numbered from Monday, so (DAY_OF_WEEK + 5) % 7 maps Sunday's 1
 * to 6, Monday's 2 to 0 and Saturday's 7 to 5. saturdayNoon moves the default time zone, and an
 * After method restores the zone captured when the class was initialised. badSchedule serves its
 * own feeds and points the app's schedule category at them.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radioxdevel.model.Category;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import it.mitology.mobile.R;
import server.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Rule public ServerRule server = new ServerRule();

    /**
     * Menu tab -> schedule card -> seven day tabs, today's selected -> Saturday's shows -> a show's
     * details -> "remind me" sets an alarm for the next Saturday 10:00, whose delivery posts the reminder.
     */
    @Test
    public void scheduleListDetailsAndReminder() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(R.id.menu_planning_card_view).performClick();
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Returns the tab layout only once today's tab is selected, so the count and selection
        // checks below see the settled state.
        TabLayout days = waitForToday(activity);
        assertEquals(7, days.getTabCount());
        assertEquals(today, days.getSelectedTabPosition());

        days.getTabAt(5).select();
        // Saturday's list must reach three rows, and its second row is the 10:00 to 15:59 show.
        RecyclerView shows = NewsTest.waitForRows(activity, R.id.planning_list_recycler_view, 3);
        assertEquals("Weekend Chart", NewsTest.text(shows, 1, R.id.planning_item_title_text_view));
        assertEquals("10:00 - 15:59", NewsTest.text(shows, 1, R.id.planning_item_time_text_view));

        // Back from another app: still the seven days, Saturday selected
        controller.pause().resume();
        Launcher.run(Duration.ofMillis(300));
        assertEquals(7, days.getTabCount());
        assertEquals(5, days.getSelectedTabPosition());

        shows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Launcher.run(Duration.ofMillis(300));
        assertEquals("Weekend Chart", ((TextView) activity.findViewById(R.id.planning_details_title_textview)).getText().toString());
        assertEquals("Saturday, 10:00 - 15:59", ((TextView) activity.findViewById(R.id.planning_details_date_range_textview)).getText().toString());

        remindMe(activity);
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(activity);
        // The reminder alarm is at the show's start, the next Saturday 10:00 after now, and it
        // must be the only alarm.
        assertNextOccurrence(alarm.triggerAtTime, Calendar.SATURDAY, 10, 0);

        // Sending the alarm's PendingIntent, as the alarm would, lets the app post the reminder,
        // which is found under notification id 1.
        alarm.operation.send();
        Launcher.run(Duration.ofMillis(300));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertNotNull(reminder);
        assertEquals("\"Weekend Chart\" is starting", shadowOf(reminder).getContentTitle().toString());
    }

    /**
     * The current show (PlayFragment, by the HH:mm start and end of today's shows) on the video
     * channel, on a Saturday at noon; its details' reminder, set after the show's start, goes to
     * the next Saturday, and the confirmation shows.
     */
    @Test
    public void currentShowAndSaturdayReminder() throws Exception {
        // Saturday noon falls inside the 10:00 to 15:59 show, so that show is the current one.
        saturdayNoon();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.play_prev_button).performClick();
        TextView show = activity.findViewById(R.id.play_video_title);
        NewsTest.waitUntil(() -> show.getText().toString().equals("Weekend Chart"));
        assertEquals("Weekend Chart", show.getText().toString());
        assertEquals("10:00 - 15:59", ((TextView) activity.findViewById(R.id.play_video_date_range)).getText().toString());

        activity.findViewById(R.id.play_video_title_layout).performClick();
        Launcher.run(Duration.ofMillis(300));
        remindMe(activity);
        // Noon is past the 10:00 start, so the next occurrence is the following Saturday, 6 days
        // 22 hours ahead, still inside the seven days assertNextOccurrence allows.
        assertNextOccurrence(nextAlarm(activity).triggerAtTime, Calendar.SATURDAY, 10, 0);
        assertTrue(shows(activity.getWindow().getDecorView(), "Reminder set"));
    }

    /**
     * Each day's first show (00:00), set on a Saturday at noon: each show keeps its own alarm, at
     * that day's next 00:00 (the soonest Sunday's, the latest Saturday's).
     */
    @Test
    public void reminderTimeForEachDay() throws Exception {
        saturdayNoon();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(R.id.menu_planning_card_view).performClick();
        TabLayout days = waitForToday(activity);
        // Selects each day tab in turn from Monday, opens its first show, sets its reminder and
        // goes back, so seven alarms accumulate.
        for (int day = 0; day < 7; day++) {
            days.getTabAt(day).select();
            Launcher.run(Duration.ofMillis(100));
            // Monday to Friday, tabs 0 to 4, have four shows each and the weekend days three, so
            // the wait is for that day's row count.
            RecyclerView shows = NewsTest.waitForRows(activity, R.id.planning_list_recycler_view, day < 5 ? 4 : 3);
            shows.findViewHolderForAdapterPosition(0).itemView.performClick();
            Launcher.run(Duration.ofMillis(300));
            remindMe(activity);
            activity.findViewById(R.id.back_imagebutton).performClick();
            Launcher.run(Duration.ofMillis(300));
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(7, alarms.getScheduledAlarms().size());
        // From Saturday noon, Sunday's 00:00 is 12 hours ahead and Saturday's is 6 days 12 hours
        // ahead. Successive getNextScheduledAlarm calls must therefore yield the alarms soonest
        // first, from SUNDAY (1) to SATURDAY (7).
        for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
            assertNextOccurrence(alarms.getNextScheduledAlarm().triggerAtTime, weekday, 0, 0);
        }
    }

    /**
     * A schedule, then one missing a day, then one missing a show's start: the parser's
     * JSONException is caught, and the list keeps the first schedule's show on every day.
     */
    @Test
    public void badSchedule() throws Exception {
        // In the format below, %s and %1$s put the same show on Monday to Saturday, and the last
        // plain %s takes the second argument, which adds a Sunday list or nothing.
        String show = "{\"title\":\"Morning Show\",\"startTime\":\"07:00\",\"endTime\":\"10:59\"}";
        String noStart = "{\"title\":\"Morning Show\",\"endTime\":\"10:59\"}";
        String week = "{\"mon\":[%s],\"tue\":[%1$s],\"wed\":[%1$s],\"thu\":[%1$s],\"fri\":[%1$s],\"sat\":[%1$s]%s}";
        // A one-element array and an AtomicInteger let the handler lambda read the feed to serve
        // and count each request it has answered.
        final String[] feed = {null};
        final AtomicInteger asked = new AtomicInteger();
        RadioServer.start().createContext("/test/planning", exchange -> {
            byte[] body = feed[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            asked.incrementAndGet();
        });
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Category planning = RadioTelveniaApplication.getInstance().getPlanningCategory();
            // Points the schedule category at the test path, so every later schedule request
            // reaches this handler.
            planning.url = planning.url.replace("/feeds/planning", "/test/planning");
            ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
            Launcher.run(Duration.ofMillis(300));
            // Each round reopens the schedule from the menu and expects exactly one row on all
            // seven tabs, with the feed itself as the failure message.
            for (String answer : new String[]{String.format(week, show, ",\"sun\":[" + show + "]"),
                    String.format(week, show, ""), String.format(week, noStart, ",\"sun\":[" + noStart + "]")}) {
                feed[0] = answer;
                // The count is taken before the click, so the wait ends only once this round's
                // request has been served.
                int before = asked.get();
                activity.findViewById(R.id.menu_planning_card_view).performClick();
                NewsTest.waitUntil(() -> asked.get() > before);
                Launcher.run(Duration.ofMillis(500));
                RecyclerView shows = activity.findViewById(R.id.planning_list_recycler_view);
                TabLayout days = activity.findViewById(R.id.planning_tab_layout);
                for (int day = 0; day < 7; day++) {
                    days.getTabAt(day).select();
                    Launcher.run(Duration.ofMillis(100));
                    assertEquals(answer, 1, shows.getAdapter().getItemCount());
                }
                activity.findViewById(R.id.back_imagebutton).performClick();
                Launcher.run(Duration.ofMillis(300));
            }
        } finally {
            // The handler is removed even when an assertion fails.
            RadioServer.start().removeContext("/test/planning");
        }
    }

    /** The schedule's day tabs, once today's is selected. */
    private static TabLayout waitForToday(MainActivity activity) throws Exception {
        // For example, on a Wednesday DAY_OF_WEEK is 4, giving (4 + 5) % 7 = 2, the third tab.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        NewsTest.waitUntil(() -> activity.findViewById(R.id.planning_tab_layout) != null
                && ((TabLayout) activity.findViewById(R.id.planning_tab_layout)).getSelectedTabPosition() == today);
        return activity.findViewById(R.id.planning_tab_layout);
    }

    private static void remindMe(MainActivity activity) throws Exception {
        activity.findViewById(R.id.planning_details_note_cardview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.run(Duration.ofMillis(300));
    }

    private static ShadowAlarmManager.ScheduledAlarm nextAlarm(MainActivity activity) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Fails unless exactly one alarm is scheduled, so each caller must have set just one
        // reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getNextScheduledAlarm();
    }

    /** The time is the next one (after now, within a week) on that weekday at that hour and minute. */
    private static void assertNextOccurrence(long time, int weekday, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        // The failure message shows the alarm time and the current time in the default zone, which
        // saturdayNoon may have moved.
        String seen = at.getTime() + " (now " + Calendar.getInstance().getTime() + ")";
        assertEquals(seen, weekday, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(seen, hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(seen, minute, at.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // The time must lie after now and at most seven days on, which rules out a past occurrence
        // or one a week too late.
        assertTrue(seen, time > now && time <= now + Duration.ofDays(7).toMillis());
    }

    /** Moves the local time (not the clock) to Saturday 12:00, by a time zone of the right offset. */
    private static void saturdayNoon() {
        long week = Duration.ofDays(7).toMillis();
        // 1970-01-01 was a Thursday, so Saturday 12:00 lies 60 hours into a week counted from then
        long offset = Math.floorMod(Duration.ofHours(60).toMillis() - System.currentTimeMillis(), week);
        // An offset above half a week is taken a week lower, which gives the same local weekday
        // and time with a smaller magnitude: the 156 h above becomes −12 h, so Sunday 00:00 UTC
        // reads as Saturday 12:00. A week in milliseconds, about 6 × 10^8, fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > week / 2 ? offset - week : offset), "Saturday"));
    }

    @After
    public void restoreTimeZone() {
        // Puts back the zone captured at class initialisation, so a moved zone does not carry over
        // into later tests in the same JVM.
        TimeZone.setDefault(ZONE);
    }

    private static final TimeZone ZONE = TimeZone.getDefault();

    /**
     * Searches the view tree depth first for a shown TextView whose whole text equals the given
     * string; hidden views and partial matches do not count.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
