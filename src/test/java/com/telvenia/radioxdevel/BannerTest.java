package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.mitology.mobile.R;

/**
 * The banner slot: the server's banners in turn, each for its own duration, or AdMob's fallback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditedConfigApp.class)
public class BannerTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void bannersTurnByTheirDurationsAndOpenTheirLinks() throws Exception {
        EditedConfigApp.load(); // the shipped config: banners.json, A for 5 s, then B for 0 s (= the 10 s interval)
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View banner = activity.findViewById(R.id.banner_imageview);
        List<String> links = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        long end = System.currentTimeMillis() + 40000;
        while (links.size() < 4 && System.currentTimeMillis() < end) {
            Launcher.run(Duration.ofMillis(100));
            banner.performClick(); // a tap opens the link of the banner shown
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String link = intent == null ? null : intent.getDataString();
            if (link != null && (links.isEmpty() || !link.equals(links.get(links.size() - 1)))) {
                links.add(link);
                times.add(System.currentTimeMillis());
            }
        }
        assertEquals(4, links.size()); // A, B, A, B
        assertTrue(links.get(0).endsWith("/index.html"));
        assertTrue(links.get(1).endsWith("/index.html#events"));
        assertEquals(links.subList(0, 2), links.subList(2, 4));
        // Timed from the second turn on (the first loads of the images take their own time)
        long b = times.get(2) - times.get(1);
        long a = times.get(3) - times.get(2);
        assertTrue("B shown " + b + " ms", b > 7000 && b < 12500);
        assertTrue("A shown " + a + " ms", a > 3500 && a < 7500);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(MainActivity.sBannerHeight, banner.getLayoutParams().height);
        assertTrue(activity.hasBanner());

        // A destroyed activity's rotation ends within its current banner's time, freeing the lock
        controller.pause().stop().destroy();
        for (int i = 0; i < 120 && !activity.bannerLock.tryLock(); i++) {
            Thread.sleep(100);
        }
        assertTrue(activity.bannerLock.tryLock());
    }

    @Test
    public void withoutBannersAdMobAnswersNoFillAndThePlayLogoTakesItsFullSize() throws Exception {
        EditedConfigApp.load("bannerUrl");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View ad = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility()); // asked
        AppShellTest.until(() -> ad.getVisibility() == View.GONE); // no fill
        assertEquals(View.GONE, activity.findViewById(R.id.banner_imageview).getVisibility());
        assertFalse(activity.hasBanner());
        int full = (int) activity.getResources().getDimension(R.dimen.play_cover_dimen);
        assertEquals(full, activity.findViewById(R.id.logo_radio).getLayoutParams().height);
    }
}
