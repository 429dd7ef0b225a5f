package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.PodcastTest.playing;
import static com.telvenia.radioxdevel.PodcastTest.waitFor;

import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * MainActivity's media session lives as long as the process: after the activity is recreated, its
 * play and pause still reach the new play page. Its own JVM, as a recreation leaves the
 * old activity's parts behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Sessions.class, SystemMediaSessions.Controls.class})
public class SessionRecreationTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void sessionControlsReachARecreatedActivity() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the start channel", 15, () -> playing());
        Launcher.run(Duration.ofSeconds(1));
        app.recreate();
        waitFor("the start channel again", 15, () -> playing());
        MediaControllerCompat.TransportControls controls = MainActivity.getMediaSession().getController().getTransportControls();
        controls.pause();
        waitFor("pause", 5, () -> !playing());
        controls.play();
        waitFor("play", 15, () -> playing());
    }
}
