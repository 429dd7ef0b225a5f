package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.PodcastTest.playing;
import static com.telvenia.radioxdevel.PodcastTest.text;
import static com.telvenia.radioxdevel.PodcastTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.mitology.mobile.R;

/**
 * The media session that MainActivity publishes: what a headset, a watch or the system's media
 * controls send through its controller drives the play page; and the car's service outside car mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Sessions.class, SystemMediaSessions.Controls.class})
public class MediaSessionTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void sessionControlsDriveThePlayPage() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the start channel", 15, () -> playing());
        MediaControllerCompat.TransportControls controls = MainActivity.getMediaSession().getController().getTransportControls();

        controls.skipToNext();
        waitFor("the next channel", 15, () -> playing() && text(activity, R.id.main_textview_title).equals("Radio Two"));
        controls.playFromMediaId("0", null);
        waitFor("the first channel", 15, () -> playing() && text(activity, R.id.main_textview_title).equals("Radio One"));
        controls.pause();
        waitFor("pause", 5, () -> !playing());
        controls.play();
        waitFor("play", 15, () -> playing());
        controls.pause();
        waitFor("pause", 5, () -> !playing());
    }

    /** The car's service runs, but the phone is not in car mode: the app plays by itself, and tells the car nothing. */
    @Test
    public void outsideCarModeTheCarServiceStaysAside() throws Exception {
        MyAndroidAutoMusicService service = Robolectric.buildService(MyAndroidAutoMusicService.class).create().get();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        waitFor("a song, played at start", 15, () -> playing() && !text(activity, R.id.play_title_text_view).startsWith("Live on"));
        assertNull(SystemMediaSessions.metadata(service.getSessionToken().getToken()));
    }
}
