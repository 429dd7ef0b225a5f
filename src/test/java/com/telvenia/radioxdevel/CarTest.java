/*
 * Runs one long scenario. It puts the device in car mode, creates the service and checks which
 * activity it starts, then starts that activity and checks that nothing plays yet. It binds a
 * MediaBrowserCompat to the service's binder in the same process, loads the channel list, and
 * plays through a MediaControllerCompat on the session token. The final checks read the metadata
 * that the SystemMediaSessions shadows record for that token. waitFor, playing and text come from
 * PodcastTest.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.PodcastTest.playing;
import static com.telvenia.radioxdevel.PodcastTest.text;
import static com.telvenia.radioxdevel.PodcastTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import it.mitology.mobile.R;

/**
 * Android Auto: in car mode the car binds MyAndroidAutoMusicService, which starts the app; the car
 * browses the channels, plays one through the app's media session, and shows what the app sends.
 * (Its own JVM: the service starts MainActivity only while the process has none.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.Sessions.class, SystemMediaSessions.Controls.class})
public class CarTest {

    // Gives this test its own ServerRule, as in the other tests.
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void carBrowsesAndPlaysAChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Car mode must be set before the service is created, because creating the service is what
        // starts the activity.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        MyAndroidAutoMusicService service = Robolectric.buildService(MyAndroidAutoMusicService.class).create().get();
        // The intent comes from the service's creation, and the test then builds MainActivity from
        // that same intent.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // In car mode the app goes to the back and leaves playing to the car
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        final long now = SystemClock.uptimeMillis();
        // After a second of the app's time nothing plays or buffers, so in car mode playback waits
        // for the car.
        waitFor("a second of the app's time", 10, () -> SystemClock.uptimeMillis() > now + 1000);
        assertFalse(playing() || PlayFragment.buffering);

        ComponentName component = new ComponentName(app, MyAndroidAutoMusicService.class);
        // Registers the service's binder for this component, so the browser's bind reaches it
        // directly.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        final List<MediaBrowserCompat.MediaItem> channels = new ArrayList<>();
        // The callback does nothing, and the test polls isConnected instead.
        final MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
            }
        }, null);
        browser.connect();
        waitFor("the car's connection", 5, browser::isConnected);
        // Subscribes to the root and collects the children it loads.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                channels.addAll(children);
            }
        });
        // The shipped config gives three channels, and the second one is Radio Two.
        waitFor("the channels", 5, () -> channels.size() == 3);
        assertEquals("Radio Two", channels.get(1).getDescription().getTitle());
        assertTrue(channels.get(1).isPlayable());

        MediaControllerCompat car = new MediaControllerCompat(app, browser.getSessionToken());
        // A plain play with no media id starts the first channel, Radio One.
        car.getTransportControls().play();
        waitFor("the car's play", 15, () -> playing() && text(activity, R.id.main_textview_title).equals("Radio One"));
        // Playing the second item's media id switches the app to Radio Two.
        car.getTransportControls().playFromMediaId(channels.get(1).getMediaId(), null);
        waitFor("the car's channel", 15, () -> playing() && text(activity, R.id.main_textview_title).equals("Radio Two"));
        // The car shows the song and the state that the app broadcasts
        waitFor("the car's song", 15, () -> {
            MediaMetadata shown = SystemMediaSessions.metadata(browser.getSessionToken().getToken());
            // The car's title must match the play page's song title text.
            return shown != null && shown.getString(MediaMetadata.METADATA_KEY_TITLE).equals(text(activity, R.id.play_title_text_view));
        });
        // The album field carries the channel name.
        assertEquals("Radio Two", SystemMediaSessions.metadata(browser.getSessionToken().getToken()).getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, car.getPlaybackState().getState());
    }
}
