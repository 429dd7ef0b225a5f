package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.LivePlayTest.base;
import static com.telvenia.radioxdevel.LivePlayTest.nowOn;
import static com.telvenia.radioxdevel.LivePlayTest.shown;
import static com.telvenia.radioxdevel.LivePlayTest.text;
import static com.telvenia.radioxdevel.LivePlayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvenia.radioxdevel.model.Category;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.mitology.mobile.R;

/**
 * Now-playing titles: from the metadata service of radio1 as the app is configured, and, on the
 * server's channel "titles" (data/playlist-titles.txt), the odd forms that a stream's ICY title
 * and the metadata service's answer can take.
 */
@RunWith(RobolectricTestRunner.class)
public class TitlesTest {

    static final String DASHED = "Ada Quinn|Glass Garden - Live at the Pier";

    @Rule
    public ServerRule server = new ServerRule();

    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static String names(Activity activity) {
        return text(activity, R.id.play_artist_text_view) + "|" + text(activity, R.id.play_title_text_view);
    }

    /** Waits until the play page shows the artist|title, at most that many seconds. */
    static void assertShows(Activity activity, String names, int seconds) throws Exception {
        waitFor(seconds, () -> names(activity).equals(names));
        assertEquals(names, names(activity));
    }

    @Test
    public void providerTitlesFollowTheServersClock() throws Exception {
        MainActivity activity = start();
        assertTrue("the song on air", waitFor(15, () -> shown(activity).equals(nowOn("radio1"))));
        String song = shown(activity);
        assertTrue("the server moves on", waitFor(45, () -> !nowOn("radio1").equals(song)));
        assertTrue("the screen follows", waitFor(15, () -> shown(activity).equals(nowOn("radio1"))));
    }

    /** "StreamTitle='Artist - Title - More';" splits at the first dash; an empty title shows the station. */
    @Test
    public void icyTitles() throws Exception {
        // The start channel streams the server's channel "titles" and has no metadata service
        Category channel = RadioTelveniaApplication.getAppConfig().getCategories().get(0);
        channel.url = base() + "/live/titles";
        channel.metadataUrl = "";
        MainActivity activity = start();
        assertShows(activity, DASHED, 25);
        // then the empty title
        assertShows(activity, "Radio One|Live on Radio One", 15);
    }

    /** An answer of the metadata service that lacks the names leaves the titles as they were. */
    @Test
    public void providerAnswerWithoutNames() throws Exception {
        // The start channel takes its titles from the metadata service of the server's channel "titles"
        RadioTelveniaApplication.getAppConfig().getCategories().get(0).metadataUrl = base() + "/metadata/titles";
        MainActivity activity = start();
        assertShows(activity, DASHED, 25);
        assertTrue(waitFor(15, () -> nowOn("titles").equals(" - ")));
        // The app asks every 5 s
        long end = System.currentTimeMillis() + 6500;
        waitFor(10, () -> System.currentTimeMillis() > end);
        assertEquals("still the answer without names", " - ", nowOn("titles"));
        assertEquals(DASHED, names(activity));
    }
}
