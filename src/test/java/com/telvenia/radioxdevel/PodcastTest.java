/*
 * Exercises podcast playback under Robolectric with the SystemMediaSessions shadows in place.
 * openPodcasts starts MainActivity and waits for the menu's podcast list to hold three episodes;
 * each test then taps one and drives the play tab's podcast controls. Playback state comes
 * straight from BASS through PlayFragment's channel handle, via playing and seconds. waitFor keeps
 * letting the app run until a condition holds or time runs out, and other test classes share
 * waitFor, playing and text.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvenia.radioxdevel.fragments.PlaybackHolder;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import it.mitology.mobile.R;

/**
 * Podcasts: the menu's podcast card lists the server's episodes; a tap plays one on the play tab,
 * whose podcast controls move through the list, seek, and go back to the live channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Sessions.class, SystemMediaSessions.Controls.class})
public class PodcastTest {

    @Rule
    public ServerRule server = new ServerRule();

    // Set by openPodcasts, which each test calls first, so text and the clicks below read this
    // test's own activity.
    private MainActivity activity;

    /** Starts the app and opens the podcast list from the menu; the list shows the server's episodes. */
    private ListView openPodcasts() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launcher.run(Duration.ofMillis(500));
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(R.id.menu_podcast_card_view).performClick();
        Launcher.run(Duration.ofMillis(200));
        final ListView list = activity.findViewById(R.id.podcast_list_view);
        // The list fills asynchronously; the test expects exactly three episodes and fails after
        // 10 s otherwise.
        waitFor("episodes", 10, () -> list.getAdapter().getCount() == 3);
        return list;
    }

    /** Lets the app run until the condition holds, for at most the given seconds. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time, while each pass hands the app 100 ms through
        // Launcher.run; seconds is widened to long before multiplying.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Launcher.run(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition that became true on the last pass still
        // passes instead of failing on time.
        if (!condition.getAsBoolean())
            fail("timed out waiting for " + what);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean playing() {
        // True only while BASS reports the PlayFragment channel as playing; paused, stalled or
        // stopped all count as not playing.
        return BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    static double seconds() {
        int handle = PlayFragment.getChannelHandle();
        // Converts the channel's byte position to seconds with BASS, so the value follows the
        // stream itself rather than the seek bar.
        return BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE));
    }

    @Test
    public void playsEpisodesFromTheMenu() throws Exception {
        ListView list = openPodcasts();
        assertEquals("City Sounds, Episode 2", list.getAdapter().getItem(1));

        // Taps the second row, position 1 with id 1, which holds "City Sounds, Episode 2".
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor("the episode playing", 15, () -> playing() && text(activity, R.id.play_title_text_view).equals("City Sounds, Episode 2"));
        assertEquals(MainActivity.playTab, activity.getCurrentTab());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_podcast_bottom_layout).getVisibility());

        activity.findViewById(R.id.play_podcast_next_button).performClick();
        waitFor("next episode", 15, () -> playing() && text(activity, R.id.play_title_text_view).equals("Late Jazz Notes, Episode 3"));

        // The seek bar, dragged as a finger does, moves the stream
        SeekBar seekBar = activity.findViewById(R.id.play_podcast_slider_seek_bar);
        // The drag waits for the seek bar's max to become 60; half of that is 30, and the check
        // below allows some slack by waiting for 29 or more.
        waitFor("the episode's length", 10, () -> seekBar.getMax() == 60);
        drag(seekBar, 0.5f);
        waitFor("the position after seeking", 10, () -> seconds() >= 29);
        // Past 2 s, previous restarts the episode; within the first 2 s it plays the previous one
        final PlayFragment play = (PlayFragment) activity.findPagerFragment(MainActivity.playTab);
        waitFor("the end of the skip's pause", 10, () -> !play.skipping);
        activity.findViewById(R.id.play_podcast_prev_button).performClick();
        // Read straight after the click, before the app runs again, so the restart must move the
        // position back at once.
        assertTrue(seconds() < 2);
        waitFor("the restart", 5, () -> playing());
        assertEquals("Late Jazz Notes, Episode 3", text(activity, R.id.play_title_text_view));
        // This second press comes within 2 s of the restart, so it moves to the previous episode
        // instead of restarting again.
        activity.findViewById(R.id.play_podcast_prev_button).performClick();
        waitFor("previous episode", 15, () -> playing() && text(activity, R.id.play_title_text_view).equals("City Sounds, Episode 2"));

        activity.findViewById(R.id.play_podcast_back_to_live_cardview).performClick();
        waitFor("the live channel", 15, () -> playing() && !text(activity, R.id.play_title_text_view).contains("Episode"));
        assertNull(PlaybackHolder.current);
        assertEquals(View.GONE, activity.findViewById(R.id.play_podcast_bottom_layout).getVisibility());
        assertEquals("Radio One", text(activity, R.id.main_textview_title));
    }

    @Test
    public void theEpisodeIndexWrapsAtBothEnds() throws Exception {
        ListView list = openPodcasts();
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the first episode", 15, () -> text(activity, R.id.play_title_text_view).equals("Morning Talk, Episode 1"));
        // Previous from the media session, in the episode's first 2 s: before the first is the last
        MainActivity.getMediaSession().getController().getTransportControls().skipToPrevious();
        waitFor("the last episode", 15, () -> text(activity, R.id.play_title_text_view).equals("Late Jazz Notes, Episode 3"));
        final PlayFragment play = (PlayFragment) activity.findPagerFragment(MainActivity.playTab);
        // Next is pressed only once PlayFragment.skipping has cleared after the wrap.
        waitFor("the end of the skip's pause", 10, () -> !play.skipping);
        // Next from the notification: after the last is the first
        NotificationTest.press("next");
        waitFor("the first episode again", 15, () -> text(activity, R.id.play_title_text_view).equals("Morning Talk, Episode 1"));
    }

    // Sends down, move and up events at one point on the track, as a finger would, so the SeekBar
    // treats them as a user drag. x is the left padding plus the fraction of the width between the
    // paddings. For example, with a width of 200 and padding of 10 on each side, 0.5 gives 10 +
    // 0.5 × 180 = 100. The move and up land 1 pixel further right, 50 ms and 100 ms after the
    // down.
    static void drag(SeekBar seekBar, float fraction) {
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 1, y, 0));
    }
}
