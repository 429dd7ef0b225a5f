/*
 * Drives the app's playback notification under Robolectric. Static helpers read the notification
 * posted with id 443 from the shadow NotificationManager, list its action titles and icons, and
 * fire an action's PendingIntent before letting the app run. The one test starts MainActivity,
 * waits for a song, then presses favor, vol, next, prev and play in turn, checking app state and
 * the rebuilt icons after each. PodcastTest reuses press, and this class borrows PodcastTest's
 * waitFor, text and playing.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.PodcastTest.playing;
import static com.telvenia.radioxdevel.PodcastTest.text;
import static com.telvenia.radioxdevel.PodcastTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.design.widget.TabLayout;

import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.mitology.mobile.R;

/**
 * The playback notification: its buttons act on the play page through NotificationIntentService,
 * which rebuilds it, and a tap on it brings the play tab to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Returns null until the app has posted the notification, which is why the first wait checks
     * for null before reading its text.
     */
    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(443);
    }

    /**
     * Joins the action titles in notification order with single spaces, trimmed, so the order of
     * the five buttons is part of the check.
     */
    static String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions)
            titles.append(action.title).append(' ');
        return titles.toString().trim();
    }

    /**
     * Gives the drawable id of the first action with that title; a missing title fails the test
     * rather than returning a default.
     */
    static int icon(Notification notification, String title) {
        for (Notification.Action action : notification.actions)
            if (action.title.equals(title))
                return action.getIcon().getResId();
        throw new AssertionError("no action " + title);
    }

    /** Presses a button of the notification; the service it starts runs as the system runs it. */
    static void press(String title) throws Exception {
        // Reads the notification afresh, so it acts on the latest one; every action with that
        // title is sent, and a title with no match sends nothing but still lets the app run.
        for (Notification.Action action : notification().actions)
            if (action.title.equals(title))
                action.actionIntent.send();
        Launcher.run(Duration.ofMillis(300));
    }

    static String contentText() {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The music stream is set to 7 before the app starts, and the vol icon asserted later is the
     * one shown for that level.
     */
    @Test
    public void buttonsActOnThePlayPage() throws Exception {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20 s until playback runs, a notification exists and its text has moved from
        // the channel line to a song.
        waitFor("a song on the notification", 20, () -> playing() && notification() != null
                && !contentText().equals("Live on Radio One"));
        assertEquals("favor prev play next vol", actions(notification()));
        assertEquals(R.drawable.ic_if_notification_pause, icon(notification(), "play"));

        String song = contentText();
        press("favor");
        assertTrue(RadioTelveniaApplication.getFavorites().toString(), RadioTelveniaApplication.getFavorites().toString().contains(song));
        // (the song may have changed meanwhile, and with it the heart)
        assertEquals(song.equals(contentText()), icon(notification(), "favor") == R.drawable.ic_ms_heart_filled);

        assertEquals(R.drawable.ic_volume_3_24dp, icon(notification(), "vol"));
        press("vol");
        assertEquals(0, MainActivity.sCurVolume.intValue());
        assertEquals(R.drawable.ic_volume_0_24dp, icon(notification(), "vol"));

        final PlayFragment play = (PlayFragment) activity.findPagerFragment(MainActivity.playTab);
        press("next");
        waitFor("the next channel", 15, () -> playing() && text(activity, R.id.main_textview_title).equals("Radio Two"));
        // Prev is pressed only after PlayFragment.refreshing clears, so it starts from a finished
        // channel change.
        waitFor("the end of the channel change's pause", 5, () -> !play.refreshing);
        press("prev");
        waitFor("the previous channel", 15, () -> playing() && text(activity, R.id.main_textview_title).equals("Radio One"));

        press("play");
        assertFalse(playing());
        assertEquals(R.drawable.ic_if_notification_play, icon(notification(), "play"));

        // A tap on the notification, from another tab, opens the play tab
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        // Lets the tab switch settle, so the later tab check can only pass if the notification tap
        // moved it back.
        Launcher.run(Duration.ofMillis(200));
        notification().contentIntent.send();
        // The tap reaches NotificationPlayerActivity first, which is then built with that very
        // intent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationPlayerActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(NotificationPlayerActivity.class, opened).setup();
        Launcher.run(Duration.ofMillis(200));
        assertEquals(MainActivity.playTab, activity.getCurrentTab());
        // Once that activity runs, MainActivity is on the play tab and is started again with
        // FLAG_ACTIVITY_REORDER_TO_FRONT, bringing the existing instance forward.
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
