/*
 * Drives MainActivity's toolbar buttons under Robolectric and checks three things: which page
 * lands in the main anchor, the page's title, and the address each row opens. Each test calls open
 * first. It builds the activity, lets Launcher.run advance the app, taps the button, and then
 * empties the application's queue of started activities. After that, opened can read the next
 * started activity and get only the intent its own tap produced. Expected values come from the
 * application's AppConfig instead of fixed strings, so the checks follow whatever config the app
 * has loaded.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.MailIntents;
import com.telvenia.radioxdevel.model.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.mitology.mobile.R;

/**
 * The toolbar's info and mail buttons: the info and contact pages and what their rows open.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoContactTest {

    /**
     * JUnit applies this rule around each test method, and the Rule annotation only takes effect
     * on a public field.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set by open and read by opened and text, so open must run before either of them.
     */
    private MainActivity activity;

    /**
     * Returns the activity it also stores. The first 300 ms run lets the start screen settle
     * before the tap, and the second lets the page's fragment change happen after it.
     */
    private MainActivity open(int button) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(button).performClick();
        Launcher.run(Duration.ofMillis(300));
        // The empty loop throws away every activity started during start-up and the tap, so the
        // queue is empty before opened reads from it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return activity;
    }

    /** Taps the view and returns the address of the page it opens. */
    private String opened(int view) {
        activity.findViewById(view).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Each call takes one queued intent, so successive calls pair each tap with its own
        // intent. If the tap started nothing, the intent is null and the test fails here.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Casts the view to TextView, so the id must name a text view in the current layout.
     */
    private String text(int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    @Test
    public void infoButtonShowsTheLogoNameAndOpensPrivacyAndCookies() throws Exception {
        open(R.id.info_imagebutton);
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof InfoFragment);
        assertEquals("Info", text(R.id.main_textview_title));
        // assertSame requires the image view to show the very bitmap object the config holds, not
        // an equal copy. The cast also requires a BitmapDrawable.
        assertSame(config.getLogoBitmap(), ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.info_radio_logo)).getDrawable()).getBitmap());
        assertEquals(config.getAppName(), text(R.id.info_radio_name));
        // Privacy is tapped before cookies, and each opened call consumes only the intent from its
        // own tap.
        assertEquals(config.info.privacyUrl, opened(R.id.info_privacy_layout));
        assertEquals(config.info.cookieUrl, opened(R.id.info_cookie_layout));
    }

    @Test
    public void mailButtonShowsTheContactsAndTheirRowsOpenTheirAddresses() throws Exception {
        open(R.id.mail_imagebutton);
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof ContactFragment);
        assertEquals("Contacts", text(R.id.main_textview_title));
        assertEquals(config.contactInfo.siteUrl, opened(R.id.contact_site_layout));
        assertEquals(config.getCategory().getFacebookUrl(), opened(R.id.contact_facebook_image_button));
        assertEquals(config.getCategory().getTwitterUrl(), opened(R.id.contact_twitter_image_button));
        assertEquals(config.getCategory().getYoutubeUrl(), opened(R.id.contact_youtube_image_button));
        assertEquals(config.getCategory().getInstagramUrl(), opened(R.id.contact_instagram_image_button));

        // The mail row's text is captured once and then serves as the expected value both for the
        // mail page and for the mailto data.
        String shown = text(R.id.contact_mail_text_view);
        assertEquals(config.contactInfo.mailAddress, shown);
        activity.findViewById(R.id.contact_mail_layout).performClick(); // mails the address shown
        // The tap puts a MailIntents fragment in the anchor and starts a chooser, and this run
        // lets that fragment change take place.
        Launcher.run(Duration.ofMillis(300));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof MailIntents);
        assertEquals(shown, text(R.id.mail_address_text_view));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent inside EXTRA_INTENT, so the send action and
        // data are read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a shown address X, the data string must be exactly mailto: followed by X, with
        // nothing else added.
        assertEquals("mailto:" + shown, mail.getDataString());
    }
}
