/*
 * Walks MainActivity under Robolectric from the menu tab to a video, checking three things in
 * turn: the category list, the video list of the chosen category, and the intent that a tapped
 * video starts. A ServerRule instance is a JUnit rule for every test in the class.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.mitology.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class VideoPodcastTest {

    @Rule public ServerRule server = new ServerRule();

    /** Menu tab -> video podcast card -> the feed's categories -> "Live sessions" -> its videos -> a tap opens the video. */
    @Test
    public void videoPodcasts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(R.id.menu_video_podcast_card_view).performClick();
        // The null check comes before the cast because the list view may not exist yet right after
        // the click.
        NewsTest.waitUntil(() -> activity.findViewById(R.id.video_podcast_list_view) != null
                && ((ListView) activity.findViewById(R.id.video_podcast_list_view)).getCount() > 0);
        ListView categories = activity.findViewById(R.id.video_podcast_list_view);
        assertEquals(2, categories.getCount());
        assertEquals("Interviews", categories.getItemAtPosition(0));
        assertEquals("Live sessions", categories.getItemAtPosition(1));

        // Position 1 is "Live sessions", as asserted above, so the title and row checks below
        // refer to that category.
        shadowOf(categories).performItemClick(1);
        RecyclerView videos = NewsTest.waitForRows(activity, R.id.podcast_list_recycler_view, 1);
        assertEquals("Live sessions", ((TextView) activity.findViewById(R.id.podcast_list_category_title_textview)).getText().toString());
        assertEquals("City Sounds, live", NewsTest.text(videos, 0, R.id.video_item_title_text_view));

        // A holder exists here because waitForRows asked for at least one row first.
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The data string is the failure message, so a mismatch shows the actual URI; only its
        // path ending is checked.
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("/podcast/city-sounds.wav"));
    }
}
