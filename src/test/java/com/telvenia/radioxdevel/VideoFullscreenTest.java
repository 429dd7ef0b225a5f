/*
 * A Robolectric test of full-screen video, with static helpers that VideoChannelTest reuses. The
 * test registers an accelerometer so the app has a sensor to read orientation from, then picks
 * channel index 2 from the channels dialog. It stands in for the device's player and sends a
 * landscape reading, expecting a PlayVideoActivity intent. The full-screen activity is then built
 * from that intent and closed with back, and the main activity is resumed.
 * PlayVideoActivity.videoView is a static shared by both activities; the last check is that the
 * play page's video view is its parent again.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.LivePlayTest.title;
import static com.telvenia.radioxdevel.LivePlayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.telvenia.radioxdevel.model.Category;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import it.mitology.mobile.R;

/**
 * The live video channel in full screen: by its button, and by turning the device to landscape
 * while the video plays; back returns to the play page, which plays the video on.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFullscreenTest {

    /**
     * A new ServerRule for each test method.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void fullscreenByButtonAndRotationThenBack() throws Exception {
        // The device has an accelerometer, from which the app reads its orientation
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // addSensor registers the new accelerometer with the shadow SensorManager, so the app can
        // find it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The controller is kept so the activity can be paused, stopped and later restarted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();

        pickVideoChannel(activity);
        // Index 2 is the same position that pickVideoChannel clicks.
        String url = RadioTelveniaApplication.getAppConfig().getCategories().get(2).url;
        assertEquals(url, shadowOf(PlayVideoActivity.videoView).getVideoURIString());

        // The video plays; then the device turns to landscape
        play(PlayVideoActivity.videoView);
        // A reading of -9.8 on x and 0 on y and z puts gravity along the x axis, as when the
        // device lies on its side in landscape.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.8f, 0, 0}).setTimestamp(1).build());
        // assertVideoOpened takes the started intent off the queue, so the button click below must
        // start the activity again.
        assertVideoOpened(activity);

        activity.findViewById(R.id.play_video_fullscreen_button).performClick();
        Intent intent = assertVideoOpened(activity);

        // Pauses and stops main, as happens when another activity covers it.
        main.pause().stop();
        // The intent carries the "VideoLive" Category that the full-screen activity plays.
        ActivityController<PlayVideoActivity> fullscreen = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        assertEquals(url, shadowOf(PlayVideoActivity.videoView).getVideoURIString());
        play(PlayVideoActivity.videoView);
        // Back should finish the full-screen activity, which isFinishing confirms.
        fullscreen.get().onBackPressed();
        assertTrue(fullscreen.get().isFinishing());
        fullscreen.pause().stop().destroy();
        // restart() followed by resume() brings the main activity back to the front.
        main.restart().resume();
        assertEquals(MainActivity.playTab, activity.getCurrentTab());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_video_layout).getVisibility());
        assertTrue("the play page takes the video back", activity.findViewById(R.id.play_video_view)
                == PlayVideoActivity.videoView.getParent());
    }

    /**
     * Opens the channels dialog and clicks item 2 with position 2 and id 2, then waits up to 10 s
     * for the "Radio TV" title and a visible video layout.
     */
    static void pickVideoChannel(MainActivity activity) throws Exception {
        activity.findViewById(R.id.play_channels_cardview).performClick();
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a view, so getView builds one for position 2.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(waitFor(10, () -> title(activity).equals("Radio TV")
                && activity.findViewById(R.id.play_video_layout).getVisibility() == View.VISIBLE));
    }

    /** The device's player: it gets the view's stream ready, hands it to the app, and plays. */
    static void play(VideoView video) throws Exception {
        // ShadowMediaPlayer needs media info registered for the source before prepare; this sets a
        // duration of 3,600,000 ms (one hour) and a preparation delay of 0.
        String url = shadowOf(video).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        // Hands the prepared player to the view's own OnPreparedListener by hand, as the device's
        // player would.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        video.start();
    }

    /**
     * Waits up to 5 s for a started activity, takes its intent, and checks the target class and
     * the "VideoLive" title. The intent is returned so the full-screen activity can be built from
     * it.
     */
    static Intent assertVideoOpened(MainActivity activity) throws Exception {
        assertTrue(waitFor(5, () -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        Category video = (Category) intent.getSerializableExtra("VideoLive");
        assertEquals("Radio TV", video.title);
        return intent;
    }
}
