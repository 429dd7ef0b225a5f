package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.LivePlayTest.title;
import static com.telvenia.radioxdevel.LivePlayTest.waitFor;
import static com.telvenia.radioxdevel.VideoFullscreenTest.assertVideoOpened;
import static com.telvenia.radioxdevel.VideoFullscreenTest.pickVideoChannel;
import static com.telvenia.radioxdevel.VideoFullscreenTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.mitology.mobile.R;

/**
 * The live video channel on the play page: picked again after it was left, and its schedule
 * updates, which end with the page. Its own JVM, as the orientation listener outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoChannelTest {

    @Rule
    public ServerRule server = new ServerRule();

    /** Left before its video was ready, the video channel comes back inline, and full screen opens it. */
    @Test
    public void videoChannelAgainAfterLeavingItUnprepared() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String channel : new String[] {"Radio Two", "Radio TV", "Radio One"}) {
            activity.findViewById(R.id.play_next_button).performClick();
            assertTrue(channel, waitFor(10, () -> title(activity).equals(channel)));
            Launcher.run(Duration.ofMillis(700)); // channel changes are 1.5 s apart
        }
        activity.findViewById(R.id.play_prev_button).performClick();
        assertTrue(waitFor(10, () -> title(activity).equals("Radio TV")));
        assertTrue(activity.findViewById(R.id.play_video_view) == PlayVideoActivity.videoView.getParent());
        play(PlayVideoActivity.videoView);
        activity.findViewById(R.id.play_video_fullscreen_button).performClick();
        assertVideoOpened(activity);
    }

    /** The video channel's schedule texts update while its page lives; once the page is gone, nothing runs on it. */
    @Test
    public void scheduleUpdatesStopWithTheVideoPage() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pickVideoChannel(main.get());
        TextView show = main.get().findViewById(R.id.play_video_title);
        assertTrue(waitFor(5, () -> show.length() > 0));
        show.setText("");
        assertTrue("updated within 10 s", waitFor(11, () -> show.length() > 0));
        main.pause().stop().destroy();
        Launcher.run(Duration.ofSeconds(11));
        assertEquals(List.of(), crashes);
    }
}
