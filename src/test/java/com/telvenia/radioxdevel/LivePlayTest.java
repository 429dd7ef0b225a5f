/*
 * Drives the play page of MainActivity and reads its state only from views. Buffering means the
 * circle progress bar is visible. Playing and stopped mean the play/pause drawable's resource id
 * while not buffering. The shown song is the artist and title texts joined. Expected songs and
 * share links are checked against the server that the first category's URL points to, using plain
 * HTTP requests to its metadata, songinfo and share paths. The wait helpers call Launcher.run with
 * zero duration; that still sleeps 20 ms, idles the main looper 50 ms and delivers service starts
 * on each pass.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import it.mitology.mobile.R;

/**
 * The live play page: play and pause with buffering, titles and the level meter, channel change,
 * a play page made again while the audio library is still set up, and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Holds every controller that start makes, in order, so playPageMadeAgainPlays can recreate
     * the first one at index 0.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void close() {
        // JUnit runs this after every test, including failed ones, so each activity a test started
        // is paused, stopped and destroyed.
        for (ActivityController<MainActivity> controller : started)
            controller.pause().stop().destroy();
    }

    MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    @Test
    public void playPauseShowsBufferingTitlesAndLevels() throws Exception {
        // The start tab plays by itself (its buffering may pass while the activity is set up; it
        // is checked below, on play again)
        MainActivity activity = start();
        assertTrue("playing", waitFor(15, () -> playing(activity)));
        assertTrue("titles of the song on air", waitFor(15, () -> shown(activity).equals(nowOn("radio1"))));
        // The sets collect distinct nonzero levels for each bar. More than two distinct values per
        // side counts as moving: {12, 40, 7} passes, while readings of 0 and 30 leave only {30}
        // and do not.
        Set<Integer> left = new HashSet<>();
        Set<Integer> right = new HashSet<>();
        assertTrue("the meter's bars move", waitFor(5, () -> {
            left.add(level(activity, R.id.db_level_progress_bar_left));
            right.add(level(activity, R.id.db_level_progress_bar_right));
            // Zero is removed after each add, so a resting bar never adds to the count.
            left.remove(0);
            right.remove(0);
            return left.size() > 2 && right.size() > 2;
        }));

        // The same button toggles. From playing, one tap must reach the play icon with no spinner
        // showing.
        activity.findViewById(R.id.play_play_pause_button).performClick();
        assertTrue("paused", waitFor(5, () -> stopped(activity)));
        assertTrue("the meter rests", waitFor(5, () -> level(activity, R.id.db_level_progress_bar_left) == 0
                && level(activity, R.id.db_level_progress_bar_right) == 0));

        activity.findViewById(R.id.play_play_pause_button).performClick();
        // Buffering is awaited before playing, because playing() is false while the spinner shows.
        assertTrue("buffering again", waitFor(10, () -> buffering(activity)));
        assertTrue("playing again", waitFor(10, () -> playing(activity)));
    }

    @Test
    public void channelChangeByButtonsAndPicker() throws Exception {
        MainActivity activity = start();
        // Waits for both playback and the first channel's title before stepping through the
        // channels.
        assertTrue(waitFor(15, () -> playing(activity) && title(activity).equals("Radio One")));

        activity.findViewById(R.id.play_next_button).performClick();
        assertTrue("next", waitFor(15, () -> title(activity).equals("Radio Two") && playing(activity)
                && shown(activity).equals(nowOn("radio2"))));

        // Advances the app's own uptime clock by 1.6 s before the next tap; the timing is measured
        // on SystemClock, not wall time.
        runApp(1600);
        activity.findViewById(R.id.play_prev_button).performClick();
        assertTrue("previous", waitFor(15, () -> title(activity).equals("Radio One") && playing(activity)
                && shown(activity).equals(nowOn("radio1"))));

        runApp(1600);
        activity.findViewById(R.id.play_channels_cardview).performClick();
        // The channels card opens an AppCompat alert dialog whose list shows the channels in
        // order, so row 1 is the second channel.
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a fresh row from the adapter. Its text is read, and the row is then
        // passed to performItemClick with position 1 and id 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Radio Two", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(row, 1, 1);
        assertTrue("picked", waitFor(15, () -> title(activity).equals("Radio Two") && playing(activity)));
    }

    /**
     * A play page made again plays: after the activity is recreated, and when another page has left
     * the audio library set up.
     */
    @Test
    public void playPageMadeAgainPlays() throws Exception {
        MainActivity first = start();
        assertTrue(waitFor(15, () -> playing(first)));
        // recreate keeps the controller at index 0, and its get now returns the new activity
        // instance.
        started.get(0).recreate();
        MainActivity again = started.get(0).get();
        assertTrue("recreated", waitFor(15, () -> playing(again)));
        again.findViewById(R.id.play_play_pause_button).performClick();
        assertTrue(waitFor(5, () -> stopped(again)));

        // The second activity starts while the first still exists in a paused state.
        MainActivity second = start();
        assertTrue("second page", waitFor(15, () -> playing(second)));
    }

    @Test
    public void shareStationThenSong() throws Exception {
        // With autoplay off, the first share tap happens before any song plays, so what gets
        // shared is the station.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.play_next_button).performClick();
        assertTrue(waitFor(10, () -> title(activity).equals("Radio Two")));
        activity.findViewById(R.id.play_share_button).performClick();
        // The station text is the channel name followed by the config's share URL on a new line.
        assertEquals("I'm listening to Radio Two\n" + RadioTelveniaApplication.getAppConfig().info.shareUrl,
                sharedText(activity));

        activity.findViewById(R.id.play_play_pause_button).performClick();
        // Allows up to 60 s, because the song on air must match the metadata and must also be
        // marked shareable by the server.
        assertTrue("a shareable song", waitFor(60, () -> playing(activity) && shown(activity).equals(nowOn("radio2"))
                && shareable(shown(activity))));
        String song = shown(activity);
        activity.findViewById(R.id.play_share_button).performClick();
        // The song share is awaited until an activity is queued. peekNextStartedActivity leaves
        // that activity in place for sharedText to take.
        assertTrue(waitFor(10, () -> shadowOf(activity).peekNextStartedActivity() != null));
        String link = sharedText(activity);
        assertTrue(link, link.startsWith(base() + "/s/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read. The artist
        // and title query values must rebuild the shown song as "artist - title".
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri shared = Uri.parse(connection.getHeaderField("Location"));
        assertEquals(song, shared.getQueryParameter("artist") + " - " + shared.getQueryParameter("title"));
    }

    // What the screen shows

    static String text(Activity activity, int id) {
        // Casts to TextView, so the id must name a text view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String title(Activity activity) {
        return text(activity, R.id.main_textview_title);
    }

    /** Artist - title, as the play page shows them. */
    static String shown(Activity activity) {
        // For artist A and title B this returns "A - B", the same form that nowOn builds.
        return text(activity, R.id.play_artist_text_view) + " - " + text(activity, R.id.play_title_text_view);
    }

    static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons are
        // compared by id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean buffering(Activity activity) {
        return activity.findViewById(R.id.play_circle_progress_bar).getVisibility() == View.VISIBLE;
    }

    static boolean playing(Activity activity) {
        // Requires the spinner to be hidden as well as the pause icon. stopped is the same check
        // with the play icon, so both are false while buffering.
        return !buffering(activity) && icon(activity, R.id.play_play_pause_button) == R.drawable.ic_ms_pause;
    }

    static boolean stopped(Activity activity) {
        return !buffering(activity) && icon(activity, R.id.play_play_pause_button) == R.drawable.ic_ms_play;
    }

    static int level(Activity activity, int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }

    static String sharedText(Activity activity) {
        // Takes the next activity started from this activity, so each share tap is read only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    // The server's side

    static String base() {
        // The text before /live/ in the first category's URL is the server base; a URL of the form
        // B/live/x gives B.
        String url = RadioTelveniaApplication.getAppConfig().getCategories().get(0).url;
        return url.substring(0, url.indexOf("/live/"));
    }

    static String get(String path) {
        // Reads the whole body as UTF-8. IO errors are rethrown unchecked so the helpers can run
        // inside BooleanSupplier lambdas, which cannot throw checked exceptions.
        try (InputStream in = new URL(base() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The song that the metadata service says a channel plays now: "artist - title". */
    static String nowOn(String channel) {
        try {
            // Expects a JSON object holding a result object. optString gives an empty string for a
            // missing field, so a missing artist yields " - title".
            JSONObject song = new JSONObject(get("/metadata/" + channel)).getJSONObject("result");
            return song.optString("artist") + " - " + song.optString("title");
        } catch (org.json.JSONException e) {
            // Rethrown unchecked for the same reason as get: nowOn is called from inside wait
            // conditions.
            throw new IllegalStateException(e);
        }
    }

    static boolean shareable(String song) {
        // Splits at the first " - " only, so a title that contains " - " stays whole.
        String[] names = song.split(" - ", 2);
        // Both names are URL-encoded for the query, and the raw response text is searched for the
        // literal shareable true pair.
        return get("/songinfo?artist=" + Uri.encode(names[0]) + "&title=" + Uri.encode(names[1])).contains("\"shareable\":true");
    }

    // Letting the app run

    /** Lets the app run until the condition holds, for at most that many seconds. */
    static boolean waitFor(int seconds, BooleanSupplier condition) throws Exception {
        // The limit is wall time. The condition is checked before the limit, so a condition that
        // already holds returns true even with zero seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Launcher.run(Duration.ZERO);
        }
        return true;
    }

    /** Lets the app run until its own clock has moved on that many milliseconds. */
    static void runApp(long millis) throws Exception {
        // Each Launcher.run pass idles the main looper for 50 ms of app time, so 1600 ms takes
        // about 32 passes.
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end)
            Launcher.run(Duration.ZERO);
    }
}
