/*
 * Walks the menu tab's news pages under Robolectric. Opening the news card fetches a feed whose
 * categories fill one RecyclerView, tapping a category opens its news list, and tapping a news row
 * opens a view intent. One test serves a truncated feed from a context added to RadioServer and
 * points the news category's URL at it. Another builds two NewsListFragments from one in-memory
 * map and checks that each keeps its own position. The static helpers poll through Launcher.run
 * until a list shows the expected rows, then read row text through view holders.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.CategoryParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import it.mitology.mobile.R;
import server.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule public ServerRule server = new ServerRule();

    /** Menu tab -> news card -> the feed's categories -> "Music" -> its news -> a tap opens the item's link. */
    @Test
    public void newsCategoriesAndNews() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        // Lets the tab switch and the menu page settle before its news card is tapped.
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(R.id.menu_news_card_view).performClick();
        // Waits for exactly three rows with the first row bound, then checks the categories' order
        // by position.
        final RecyclerView categories = waitForRows(activity, R.id.news_category_list_recycler_view, 3);
        assertEquals("Events", text(categories, 0, R.id.category_item_title_text_view));
        assertEquals("Music", text(categories, 1, R.id.category_item_title_text_view));
        assertEquals("News", text(categories, 2, R.id.category_item_title_text_view));

        // Position 1 is the second category, and the news page's heading must show that category's
        // title.
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        RecyclerView news = waitForRows(activity, R.id.news_list_recycler_view, 2);
        assertEquals("Music", ((TextView) activity.findViewById(R.id.news_list_category_title_textview)).getText().toString());
        assertEquals("Marco Ferri tops the chart", text(news, 0, R.id.news_item_title_text_view));
        assertEquals("A new album from Ada Quinn", text(news, 1, R.id.news_item_title_text_view));

        news.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the suffix is checked: the item's link must end with the index page and its music
        // anchor.
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("/index.html#music"));
    }

    /** A feed that is not XML: XmlToJson gives null, and the screen shows no category and stops its spinner. */
    @Test
    public void badFeed() throws Exception {
        // The top level's cache of an earlier test is reused for five minutes: let them pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // Adds a handler to the running server. The body breaks off inside an element, and the
        // handler sends 200 with the exact body length, then closes the exchange.
        RadioServer.start().createContext("/test/bad-news.xml", exchange -> {
            byte[] body = "<rss><channel><item><title>cut".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Category news = RadioTelveniaApplication.getInstance().getNewsCategory();
        // The news category's URL is changed after the activity exists but before the card is
        // tapped, so the feed request goes to the truncated body.
        news.url = news.url.replace("/feeds/news.xml", "/test/bad-news.xml");
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(R.id.menu_news_card_view).performClick();
        Launcher.run(Duration.ofMillis(100));
        SwipeRefreshLayout spinner = activity.findViewById(R.id.news_category_list_swipe_refresh_layout);
        // waitUntil returns quietly at its limit, so if the spinner never stops, the assertion
        // that follows is what fails.
        waitUntil(() -> !spinner.isRefreshing());
        assertFalse(spinner.isRefreshing());
        // Expects an adapter that is present but holds zero items.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.news_category_list_recycler_view)).getAdapter().getItemCount());
    }

    /** Two category pages built one right after the other, as a pager does: each shows its own news. */
    @Test
    public void twoNewsPagesAtOnce() throws Exception {
        // TreeMap keeps its keys sorted, so index 0 is Events and index 1 is Music, and each
        // category holds one item titled after it.
        TreeMap<String, ArrayList<CategoryParser>> news = new TreeMap<>();
        for (String category : new String[] {"Events", "Music"}) {
            CategoryParser item = new CategoryParser();
            item.title = category + " news";
            news.put(category, new ArrayList<>(List.of(item)));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        Launcher.run(Duration.ofMillis(300));
        // Both fragments get the same map and differ only in the index they show.
        NewsListFragment events = NewsListFragment.newInstance(news, 0);
        NewsListFragment music = NewsListFragment.newInstance(news, 1);
        // commitNow adds both fragments to the menu wrapper's anchor in a single transaction, so
        // both views exist before the run.
        activity.findPagerFragment(MainActivity.menuTab).getChildFragmentManager().beginTransaction()
                .add(R.id.menu_wrapper_anchor, events).add(R.id.menu_wrapper_anchor, music).commitNow();
        Launcher.run(Duration.ofMillis(300));
        assertEquals("Events news", text(events.getView().findViewById(R.id.news_list_recycler_view), 0, R.id.news_item_title_text_view));
        assertEquals("Music news", text(music.getView().findViewById(R.id.news_list_recycler_view), 0, R.id.news_item_title_text_view));
    }

    /** Lets the app run until the condition holds, or at most 30 seconds. */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        // Up to 300 passes of at least 100 ms each give the 30 s limit. The condition is checked
        // before each pass, so one that already holds costs no run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Launcher.run(Duration.ofMillis(100));
        }
    }

    /** The list of that id once it shows that many rows. */
    static RecyclerView waitForRows(MainActivity activity, int id, int rows) throws Exception {
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(id);
            // Each check guards the next: the view must exist and be shown, its adapter must hold
            // exactly that many items, and its first row must be bound.
            return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                    && list.findViewHolderForAdapterPosition(0) != null;
        });
        RecyclerView list = activity.findViewById(id);
        // The id's resource entry name is the failure message, so a timeout names the list that
        // fell short.
        assertEquals(activity.getResources().getResourceEntryName(id), rows, list.getAdapter().getItemCount());
        return list;
    }

    static String text(RecyclerView list, int row, int id) {
        // The row must be bound, because findViewHolderForAdapterPosition returns null for a
        // position that has no bound holder.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }
}
