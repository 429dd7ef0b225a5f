/*
 * Runs MainActivity under EditedConfigApp with different config keys removed. For each case it
 * checks the layout type that getAppVersionType reports, the number of tabs, the fragment class at
 * each pager position, and that the current tab starts on the play page. Each case loads its
 * edited config, builds and runs its own activity, and destroys it before the next case, so no two
 * cases share an activity.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import it.mitology.mobile.R;

/**
 * getAppVersionType and initTabIndexes: the config's menu, chart and media lists pick the layout type,
 * and the type the tabs and their pages ("pro", all five, is AppShellTest's start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditedConfigApp.class)
public class LayoutTypeTest {

    /**
     * JUnit applies this rule around the test, and the field must be public for that.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theConfigListsPickTheLayoutTypeAndItsTabs() throws Exception {
        // removed keys -> type -> pages in tab order
        String[][] cases = {
                {"menuItems chart media", "basic", "PlayFragment UserFragment"},
                {"chart media", "menu", "MenuWrapperFragment PlayFragment UserFragment"},
                {"menuItems media", "menu_chart", "PlayFragment ChartFragment UserFragment"},
                {"media", "menu_3nd_chart", "MenuWrapperFragment PlayFragment ChartFragment UserFragment"},
                {"menuItems chart", "media", "MediaWrapperFragment PlayFragment UserFragment"},
                {"chart", "menu_3nd_media", "MenuWrapperFragment MediaWrapperFragment PlayFragment UserFragment"},
                {"menuItems", "chart_3nd_media", "MediaWrapperFragment PlayFragment ChartFragment UserFragment"},
        };
        // Stores false under the autoplay settings key in the default preferences. commit writes
        // it synchronously, once, before the first case builds its activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
        for (String[] c : cases) {
            // Each key list is split on spaces. For example, the first case removes menuItems,
            // chart and media and expects "basic" with two pages.
            EditedConfigApp.load(c[0].split(" "));
            assertEquals(c[1], MainActivity.getAppVersionType());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            Launcher.run(Duration.ofMillis(300));
            String[] pages = c[2].split(" ");
            // The expected type is passed as the assertion message, so a failing check names its
            // case.
            assertEquals(c[1], pages.length, ((TabLayout) activity.findViewById(R.id.tbl)).getTabCount());
            for (int i = 0; i < pages.length; i++) {
                assertEquals(c[1], pages[i], activity.findPagerFragment(i).getClass().getSimpleName());
            }
            // indexOf gives the play page's position. For example, it is 2 for menu_3nd_media,
            // where the menu and media pages come first.
            assertEquals(c[1], Arrays.asList(pages).indexOf("PlayFragment"), activity.getCurrentTab()); // the start tab
            // Each activity is paused, stopped and destroyed before the next case loads a
            // different config.
            controller.pause().stop().destroy();
        }
    }
}
