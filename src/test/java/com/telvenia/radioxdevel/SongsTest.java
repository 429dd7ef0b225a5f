/*
 * Robolectric tests of the song screens, plus the static helpers that SongRulesTest and others
 * reuse. start builds MainActivity into the static activity field that every helper reads. waitFor
 * polls a condition between calls to Launcher.run, and selectTab, waitForRows, rows and text read
 * the UI through that activity. swipeLeft synthesises a touch gesture. fetch and artists read the
 * server's JSON directly, so expected values come from the same URLs the app requests, not from
 * constants. errorsAfterThePageIsLeft adds a temporary handler to RadioServer and removes it in a
 * finally block.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import it.mitology.mobile.R;
import server.RadioServer;

/**
 * The song screens: song details, favourites, last songs, chart and frequencies, each as a user
 * reaches it, checked against what the stand-in server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    /**
     * A new ServerRule for each test method, as JUnit creates a new test instance each time.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Shared across tests and classes; each start() overwrites it, and nothing resets it in
     * between.
     */
    static MainActivity activity;

    @Test
    public void songDetailsFromThePlayPage() throws Exception {
        start();
        waitFor(() -> PlayFragment.currentSong != null);
        Song song = PlayFragment.currentSong;
        // A click on the logo opens the details of the current song.
        activity.findViewById(R.id.logo_radio).performClick();
        waitFor(() -> text(R.id.song_details_artist_text_view).equals(song.artist));
        // Uri.encode percent-encodes artist and title, so a space or "&" in a name cannot break
        // the query; for example, "Iris Moll" becomes "Iris%20Moll".
        JSONObject info = fetch(RadioTelveniaApplication.getAppConfig().getSongInfoUrl() + "?artist="
                + Uri.encode(song.artist) + "&title=" + Uri.encode(song.title));
        assertEquals(info.getString("title"), text(R.id.song_details_title_text_view));
        assertEquals(info.getString("album"), text(R.id.song_details_album_text_view));
        assertEquals(info.getString("label"), text(R.id.song_details_label_text_view));
    }

    @Test
    public void favouritesAddSwipeAndUndo() throws Exception {
        // Stored before start, so it is the first row, ahead of the song added by the heart.
        Song other = Song.fromJson(new JSONObject("{\"artist\":\"Iris Moll\",\"title\":\"Paper Planes\"}"));
        other.addToFavorites(RadioTelveniaApplication.getInstance(), null); // kept from an earlier session
        start();
        waitFor(() -> PlayFragment.currentSong != null);
        Song song = PlayFragment.currentSong;
        ImageView heart = activity.findViewById(R.id.play_heart_button);
        heart.performClick();
        // Checks which drawable resource the heart now shows.
        assertEquals(R.drawable.ic_ms_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        selectTab(MainActivity.userTab);
        // The rows come in the order the songs were added: the earlier favourite, then the current
        // song.
        RecyclerView list = waitForRows(R.id.favorite_list_recycler_view, 2);
        assertEquals(List.of(other.artist, song.artist), rows(list, R.id.song_item_artist_text_view));

        // Swipes row 0, which is the earlier favourite.
        swipeLeft(list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && activity.findViewById(R.id.snackbar_action) != null);
        // A further 300 ms before reading rows, since the children can lag behind the adapter
        // count.
        Launcher.run(Duration.ofMillis(300));
        assertEquals(List.of(song.artist), rows(list, R.id.song_item_artist_text_view));
        // Uses startsWith because the Snackbar text may continue after that string.
        assertTrue(text(R.id.snackbar_text).startsWith(activity.getString(R.string.song_removed)));
        activity.findViewById(R.id.snackbar_action).performClick();
        // Undo brings the count back to 2, and the next check shows the song is back at position
        // 0.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        Launcher.run(Duration.ofMillis(300));
        assertEquals(List.of(other.artist, song.artist), rows(list, R.id.song_item_artist_text_view));
    }

    @Test
    public void lastSongs() throws Exception {
        start();
        String url = RadioTelveniaApplication.getInstance().getLastSongs().url;
        // The feed is fetched before and after the page loads, since it may move on in between;
        // the screen must then match a prefix of either.
        List<String> before = artists(fetch(url));
        selectTab(MainActivity.menuTab);
        waitFor(() -> activity.findViewById(R.id.menu_last_songs_card_view) != null);
        activity.findViewById(R.id.menu_last_songs_card_view).performClick();
        RecyclerView list = waitForRows(R.id.last_song_list_recycler_view, 1);
        List<String> after = artists(fetch(url));
        List<String> shown = rows(list, R.id.song_item_artist_text_view);
        // The adapter holds every feed item, even though only some rows are laid out.
        assertEquals(before.size(), list.getAdapter().getItemCount());
        // Only the laid-out rows are compared, as a prefix; the message shows both lists on
        // failure.
        assertTrue(shown + " " + before, before.subList(0, shown.size()).equals(shown) || after.subList(0, shown.size()).equals(shown));

        // Reads the second row, so its title can be matched on the details page.
        String title = ((TextView) list.getChildAt(1).findViewById(R.id.song_item_title_text_view)).getText().toString();
        list.getChildAt(1).performClick();
        // The album is filled only once the song info arrives, so the wait also requires it to be
        // non-empty.
        waitFor(() -> text(R.id.song_details_title_text_view).equals(title) && !text(R.id.song_details_album_text_view).isEmpty());
        assertEquals(shown.get(1), text(R.id.song_details_artist_text_view));
    }

    @Test
    public void chart() throws Exception {
        start();
        List<String> feed = artists(fetch(RadioTelveniaApplication.getAppConfig().getChart().url));
        selectTab(MainActivity.chartTab);
        RecyclerView list = waitForRows(R.id.chart_page_recycler_view, 1);
        List<String> shown = rows(list, R.id.song_item_artist_text_view);
        assertEquals(feed.size(), list.getAdapter().getItemCount());
        // An exact prefix match here, with no before/after allowance.
        assertEquals(feed.subList(0, shown.size()), shown);
    }

    @Test
    public void frequencies() throws Exception {
        start();
        JSONArray feed = fetch(RadioTelveniaApplication.getAppConfig().getFrequencesCategory().url).getJSONArray("items");
        activity.findViewById(R.id.freq_imagebutton).performClick();
        RecyclerView list = waitForRows(R.id.frequence_list_recycler_view, 1);
        assertEquals(feed.length(), list.getAdapter().getItemCount());
        // Compares child i with feed item i, which holds only while the list is unscrolled.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView city = list.getChildAt(i).findViewById(R.id.frequence_item_city_text_view);
            assertEquals(feed.getJSONObject(i).getString("city"), city.getText().toString());
        }
    }

    /**
     * Last songs, news and frequencies, each left while its request is pending: the error that
     * comes after the page is gone is only logged.
     */
    @Test
    public void errorsAfterThePageIsLeft() throws Exception {
        // The news top level's cache of an earlier test is reused for five minutes: let them pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // Counts how many requests reached the handler.
        AtomicInteger asked = new AtomicInteger();
        // The handler waits one second and then answers 500 with no body (length -1), so each
        // error lands after the page was left 300 ms in.
        RadioServer.start().createContext("/test/late-error", exchange -> {
            asked.incrementAndGet();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        try {
            start();
            Category[] categories = {RadioTelveniaApplication.getInstance().getLastSongs(),
                    RadioTelveniaApplication.getInstance().getNewsCategory(),
                    RadioTelveniaApplication.getAppConfig().getFrequencesCategory()};
            for (Category category : categories) {
                // The regex replaces from the first "/feeds/" to the end, so ".../feeds/anything"
                // becomes ".../test/late-error".
                category.url = category.url.replaceFirst("/feeds/.*", "/test/late-error");
            }
            selectTab(MainActivity.menuTab);
            // For each card: open it, wait 300 ms, go back, then wait 2000 ms, which outlasts the
            // handler's one-second delay.
            for (int card : new int[] {R.id.menu_last_songs_card_view, R.id.menu_news_card_view}) {
                activity.findViewById(card).performClick();
                Launcher.run(Duration.ofMillis(300));
                activity.findViewById(R.id.back_imagebutton).performClick();
                Launcher.run(Duration.ofMillis(2000));
            }
            activity.findViewById(R.id.freq_imagebutton).performClick();
            Launcher.run(Duration.ofMillis(300));
            activity.findViewById(R.id.info_imagebutton).performClick(); // takes the frequencies' place
            Launcher.run(Duration.ofMillis(2000));
            // One request per category: last songs, news and frequencies.
            assertEquals(3, asked.get());
            // The info page is still shown, so the late frequency error did not change the page.
            assertEquals("InfoFragment", activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getClass().getSimpleName());
        } finally {
            // Removes the handler path in finally, so it is gone even when an assertion fails.
            RadioServer.start().removeContext("/test/late-error");
        }
    }

    /**
     * setup() runs the activity through create, start and resume; only the activity is kept, with
     * no controller to tear it down.
     */
    static void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Checks the condition before each of up to 100 calls to Launcher.run with 200 ms, and once
     * more at the end, failing with "condition not met in time".
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Launcher.run(Duration.ofMillis(200));
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Selects the tab at that index, then calls Launcher.run with 500 ms.
     */
    static void selectTab(int index) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(index).select();
        Launcher.run(Duration.ofMillis(500));
    }

    /**
     * Returns "" when the view is missing, so waits can poll text before the page exists; a view
     * that is not a TextView throws ClassCastException.
     */
    static String text(int id) {
        View view = activity.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /**
     * Requires the list to exist, to have an adapter and to have at least count laid-out children;
     * it is then looked up again and returned.
     */
    static RecyclerView waitForRows(int id, int count) throws Exception {
        waitFor(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getChildCount() >= count;
        });
        return activity.findViewById(id);
    }

    /**
     * Reads only the attached children, in layout order, not every adapter item.
     */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Sends a down event at 90% of the list width, ten moves of 8% each, 10 ms apart, and an up
     * event at 110 ms. For a width of 1000, x goes 900, 820, and on to 100, where it is lifted.
     */
    static void swipeLeft(RecyclerView list, int row) {
        View view = list.getChildAt(row);
        // Vertical middle of the row, in list coordinates, since getTop is relative to the parent.
        float y = view.getTop() + view.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
    }

    /**
     * The "\A" delimiter makes the whole body one token; an empty body makes next() throw
     * NoSuchElementException.
     */
    static JSONObject fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
    }

    /**
     * getString throws JSONException for an item without "artist".
     */
    static List<String> artists(JSONObject feed) throws Exception {
        List<String> artists = new ArrayList<>();
        JSONArray items = feed.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            artists.add(items.getJSONObject(i).getString("artist"));
        }
        return artists;
    }
}
