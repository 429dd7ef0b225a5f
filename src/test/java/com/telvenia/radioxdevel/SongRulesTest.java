/*
 * Robolectric tests that drive MainActivity through its tabs to check the favourites list, the
 * song details page and the chart, frequency and last-song feeds when their answers cannot be
 * used. The helpers imported from SongsTest all read and write its static activity field, so every
 * start() here replaces the activity they look in. Feed tests repoint AppConfig URLs at other
 * paths of the same server, found by stripping "/songinfo" from the song-info URL, so a page
 * receives content of the wrong shape. Failures are then found by searching Robolectric's
 * ShadowLog through logged, by tag, level and message fragment.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.SongsTest.activity;
import static com.telvenia.radioxdevel.SongsTest.rows;
import static com.telvenia.radioxdevel.SongsTest.selectTab;
import static com.telvenia.radioxdevel.SongsTest.start;
import static com.telvenia.radioxdevel.SongsTest.swipeLeft;
import static com.telvenia.radioxdevel.SongsTest.text;
import static com.telvenia.radioxdevel.SongsTest.waitFor;
import static com.telvenia.radioxdevel.SongsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.ChartPageFragment;
import com.telvenia.radioxdevel.fragments.FrequenceFragment;
import com.telvenia.radioxdevel.fragments.LastSongListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.SongDetailsFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import it.mitology.mobile.R;

/**
 * The rules under the song screens: favourites kept across a restart, a duplicate add and the
 * removal of a song that is no longer a favourite refused, a song the server does not know, and
 * the error branches of the song, chart, frequency and song-info feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class SongRulesTest {

    /**
     * JUnit makes a new test instance, and so a new ServerRule, for each test method.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void favouritesKeptAcrossRestart() throws Exception {
        // The controller is kept, unlike in SongsTest.start, so this first activity can be paused,
        // stopped and destroyed before the second one starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Sets the shared static, so the SongsTest helpers and waitFor lambdas look in this
        // activity.
        activity = controller.get();
        waitFor(() -> PlayFragment.currentSong != null);
        Song song = PlayFragment.currentSong;
        // The heart click is what should store the song; the two lists compared at the end are the
        // check that it was kept.
        activity.findViewById(R.id.play_heart_button).performClick();
        controller.pause().stop().destroy();

        RadioTelveniaApplication.getInstance().onCreate(); // a new process reads the stored favourites
        // Builds a second MainActivity, which replaces the static activity that the helpers read.
        start();
        selectTab(MainActivity.userTab);
        // Waits for at least one row; comparing the whole row lists below also proves there is
        // only one.
        RecyclerView list = waitForRows(R.id.favorite_list_recycler_view, 1);
        assertEquals(List.of(song.artist), rows(list, R.id.song_item_artist_text_view));
        assertEquals(List.of(song.title), rows(list, R.id.song_item_title_text_view));
    }

    @Test
    public void duplicateAddAndRemovalOfAMissingSongRefused() throws Exception {
        start();
        waitFor(() -> PlayFragment.currentSong != null);
        Song song = PlayFragment.currentSong;
        activity.findViewById(R.id.play_heart_button).performClick();
        selectTab(MainActivity.userTab);
        RecyclerView list = waitForRows(R.id.favorite_list_recycler_view, 1);

        // removed by a swipe; a double tap on the Snackbar's undo adds it back once
        swipeLeft(list, 0);
        // Both conditions are needed: the adapter empties on the swipe, but the Snackbar's action
        // view may not exist yet.
        waitFor(() -> list.getAdapter().getItemCount() == 0 && activity.findViewById(R.id.snackbar_action) != null);
        activity.findViewById(R.id.snackbar_action).performClick();
        activity.findViewById(R.id.snackbar_action).performClick();
        // Waits until the Snackbar is gone, so the rows read below are the final state.
        waitFor(() -> activity.findViewById(R.id.snackbar_action) == null);
        assertEquals(List.of(song.artist), rows(list, R.id.song_item_artist_text_view));
        // Checks the stored favourites, not only the rows, so a second copy added by the second
        // undo tap would fail here.
        assertEquals(1, RadioTelveniaApplication.getFavorites().size());

        // a row whose song is no longer a favourite comes back in place when swiped, with no Snackbar
        song.removeFromFavorites(activity);
        swipeLeft(list, 0);
        // Gives the swipe one second to play out before anything is read.
        Launcher.run(Duration.ofSeconds(1));
        // Draws the list once into an off-screen bitmap of its own size, so the row's translation
        // is read after a frame has been drawn.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        assertNull(activity.findViewById(R.id.snackbar_action));
        assertEquals(List.of(song.artist), rows(list, R.id.song_item_artist_text_view));
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f); // not swiped off, leaving an empty row
    }

    @Test
    public void detailsOfASongTheServerDoesNotKnow() throws Exception {
        // kept from an earlier session, with no cover, the server no longer knows it
        Song.fromJson(new JSONObject("{\"artist\":\"Gone Band\",\"title\":\"Lost Song\"}"))
                .addToFavorites(RadioTelveniaApplication.getInstance(), null);
        // The favourite was stored before start, so the list holds it as soon as it loads.
        start();
        selectTab(MainActivity.userTab);
        waitForRows(R.id.favorite_list_recycler_view, 1).getChildAt(0).performClick();
        // Waits on the artist because the details arrive later; text() gives "" while the view is
        // missing.
        waitFor(() -> text(R.id.song_details_artist_text_view).equals("Gone Band"));
        assertEquals("Lost Song", text(R.id.song_details_title_text_view));
        // Each field that only the server's answer could fill reads "n/a".
        assertEquals("n/a", text(R.id.song_details_album_text_view));
        assertEquals("n/a", text(R.id.song_details_label_text_view));
        assertEquals("n/a", text(R.id.song_details_position_text_view));
        assertEquals("n/a", text(R.id.song_details_radiodate_text_view));
    }

    @Test
    public void feedsThatCannotBeRead() throws Exception {
        // These config changes are made before start, so the pages read the altered URLs when they
        // first request.
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        // A URL ending in "/songinfo" loses that suffix. Note that replace removes every
        // occurrence of it, not just the last one.
        String base = config.getSongInfoUrl().replace("/songinfo", "");
        config.getChart().url = base + "/index.html"; // not JSON
        config.getFrequencesCategory().url = base + "/feeds/chart"; // items without a city
        config.getLastSongsCategory().url = base + "/feeds/frequencies.json"; // items without an artist
        start();

        selectTab(MainActivity.chartTab);
        // The chart's failure is logged at DEBUG with "onErrorResponse", not at ERROR like the
        // other two feeds.
        waitFor(() -> logged(ChartPageFragment.TAG, Log.DEBUG, "onErrorResponse"));
        // Checks laid-out children here, not the adapter count as the two checks below do.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.chart_page_recycler_view)).getChildCount());

        activity.findViewById(R.id.freq_imagebutton).performClick();
        waitFor(() -> logged(FrequenceFragment.TAG, Log.ERROR, "JSONException"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.frequence_list_recycler_view)).getAdapter().getItemCount());

        // Back leaves the frequencies page before the menu tab is picked.
        activity.findViewById(R.id.back_imagebutton).performClick();
        selectTab(MainActivity.menuTab);
        activity.findViewById(R.id.menu_last_songs_card_view).performClick();
        waitFor(() -> logged(LastSongListFragment.TAG, Log.ERROR, "JSONException"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.last_song_list_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void songInfoThatCannotBeRead() throws Exception {
        start();
        selectTab(MainActivity.menuTab);
        activity.findViewById(R.id.menu_last_songs_card_view).performClick();
        // The last-songs feed is untouched, so real rows come up.
        RecyclerView list = waitForRows(R.id.last_song_list_recycler_view, 1);
        String artist = rows(list, R.id.song_item_artist_text_view).get(0);
        String base = RadioTelveniaApplication.getAppConfig().getSongInfoUrl().replace("/songinfo", "");
        // The private songInfoUrl field is set by reflection after start; setAccessible is needed
        // to write it.
        Field songInfoUrl = AppConfig.class.getDeclaredField("songInfoUrl");
        songInfoUrl.setAccessible(true);

        // not JSON: the song of the row is shown as it is
        songInfoUrl.set(RadioTelveniaApplication.getAppConfig(), base + "/index.html");
        // Tapping the row makes the details page request song info from the altered URL.
        list.getChildAt(0).performClick();
        // The artist of the tapped row appears, which shows the row's own song is used when song
        // info is unreadable.
        waitFor(() -> text(R.id.song_details_artist_text_view).equals(artist));
        assertEquals(rows(list, R.id.song_item_title_text_view).get(0), text(R.id.song_details_title_text_view));

        // a song without an artist: nothing is shown
        activity.findViewById(R.id.back_imagebutton).performClick();
        // The frequencies feed parses as JSON, but its items have no artist.
        songInfoUrl.set(RadioTelveniaApplication.getAppConfig(), base + "/feeds/frequencies.json");
        // Looks the list up again after back instead of reusing list, whose views may have been
        // rebuilt.
        waitForRows(R.id.last_song_list_recycler_view, 1).getChildAt(0).performClick();
        waitFor(() -> logged(SongDetailsFragment.TAG, Log.ERROR, "JSONException"));
        // text() gives "" whether the view is empty or missing, so both cases pass.
        assertEquals("", text(R.id.song_details_artist_text_view));
    }

    /**
     * Returns true on the first entry for the tag that has the given level and a message
     * containing the text; otherwise false.
     */
    static boolean logged(String tag, int type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
