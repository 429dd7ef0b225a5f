/*
 * Runs the app's main screen. It holds a tab pager whose tabs depend on which sections the app
 * config defines, a themed toolbar, a bottom play bar with a volume overlay and a stereo level
 * meter, and a bottom banner. The banner cycles config-listed images, or falls back to an AdMob ad
 * when there are none. Player state is mirrored into a static media session, a notification with
 * transport actions, and Android Auto. Static fields share the theme colors, tab indexes and
 * volume with the fragments, so onCreate must set the tab indexes and colors before it builds any
 * view or the pager. Back navigation goes from a page shown over the pager, to a tab's inner back
 * stack, to the start tab, and finally to the home screen or an exit dialog.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.un4seen.bass.BASS;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.model.Station;
import com.telvenia.radioxdevel.model.ThemeColors;
import com.telvenia.radioxdevel.fragments.ChartFragment;
import com.telvenia.radioxdevel.fragments.ChartPageFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.FavoriteListFragment;
import com.telvenia.radioxdevel.fragments.FrequenceFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.MediaFragment;
import com.telvenia.radioxdevel.fragments.MediaWrapperFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PlaybackHolder;
import com.telvenia.radioxdevel.fragments.SongDetailsFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import it.mitology.mobile.R;

/**
 * Fragments call back into this activity through RadioTelveniaInterface to navigate, query options
 * and report playback. The running instance is also published statically through getInstance for
 * code that has no reference to it, such as the media session callback.
 */
public class MainActivity extends AppCompatActivity implements RadioTelveniaInterface {

    public static final String TAG = "MainActivity";

    /**
     * Defaults for the autoplay and meter preferences, used when the user has never stored a
     * value.
     */
    private static final Boolean DEFAULT_AUTOPLAY = true;
    private static final Boolean DEFAULT_METER = true;

    /**
     * Computed once in setupBanner and applied to the banner image view in startBannerTurnover.
     */
    public static int sBannerHeight; // Banner height in pixels
    /**
     * Set in onCreate to menuTab when startsWithMenu() is true, otherwise to playTab; goToStartTab
     * returns here before leaving the app.
     */
    public static int sStartTab; // Start tab index, target of the back navigation
    /**
     * The five indexes below are rewritten by initTabIndexes from the config. -1 marks a tab that
     * does not exist. The pager's page count is userTab + 1, so the present tabs always occupy
     * 0..userTab with no gaps.
     */
    public static int menuTab = 0; // The menu tab index
    public static int mediaTab = 1; // The media tab index
    public static int playTab = 2; // The play (radio) tab index
    public static int chartTab = 3; // The chart tab index
    public static int userTab = 4; // The user tab index

    /**
     * Assigned in onCreate before the config check, so it points at the newest activity even if
     * that activity finishes right away.
     */
    private static MainActivity sInstance;
    /**
     * Created in onCreate and lazily recreated by updateBluetooth; every volume read and write
     * here goes through STREAM_MUSIC.
     */
    public static AudioManager sAudioManager;
    /**
     * sMaxVolume and sCurVolume cache the STREAM_MUSIC range and level. The seek bar listener and
     * the volume keys keep sCurVolume current, and the icon and notification code read the cache
     * instead of asking AudioManager.
     */
    public static Integer sMaxVolume;
    public static Integer sCurVolume;
    public static Integer sVolumeBeforeMute = 0; // Volume saved by the play page's mute, restored on unmute
    public static Integer sColumnCount = 2;

    /*
     * Theme colors
     */
    public static int sPrimaryColor;
    public static int sStatusBarColor;
    public static int sToolbarTextColor;
    public static int sTabTextColor;
    public static int sTabSelectedTextColor;
    public static int sTabIndicatorColor;
    public static int sTabBackgroundColor;
    public static int sTabSelectedIconColor;
    public static int sPlayBarBackgroundColor;
    public static int sPlayBarTextColor;
    public static int sMeterBackgroundColor;
    public static int sMeterColor;
    public static int sLayoutBackgroundColor;
    public static int sLayoutBackgroundColorLight;
    public static int sButtonColor;
    public static int sAccentColor;
    public static int sAccentColorLight;
    public static int dividerColor; // Card icons and labels
    public static int iconColor; // Texts and lines of the info and contact pages
    public static int shadowColor; // Row icons of the info and contact pages
    public static int shadowDarkColor;

    /**
     * Last title, artist and station pushed to the media session; updateMediaSession rebuilds
     * metadata only when one of them differs.
     */
    private static String sLastTitle = "";
    private static String sLastArtist = "";
    private static String sLastRadioName = "";
    /**
     * -1 matches no PlaybackState constant, so the first updatePlaybackState call always publishes
     * a state.
     */
    private static int sLastPlaybackState = -1;
    /**
     * Static, so it is created once and survives activity recreation; initMediaSession checks for
     * null before building it.
     */
    private static MediaSessionCompat sMediaSession;
    /**
     * Fetched in onCreate and used by updateNotification to post the player notification under id
     * 443.
     */
    private static NotificationManager sNotificationManager;

    private Context appContext;
    private AppConfig appConfig;
    /**
     * bannerLink is what a click opens. nextBannerLink is set when a banner image starts loading
     * and is copied into bannerLink only once the bitmap arrives, so a click always opens the link
     * of the image on screen.
     */
    private String bannerLink;
    private String nextBannerLink;

    private ViewPager viewPager;
    private FrameLayout anchorLayout;

    /**
     * Set by the AdMob listener; hasBanner reports true while it is set.
     */
    public Boolean adVisible = false; // Is there an adv visible?
    /**
     * startMeter's worker thread takes this with tryLock, so a second start while a meter loop
     * runs exits at once instead of running a second loop.
     */
    Lock meterLock = new ReentrantLock(); // Lock for the level meter thread
    /**
     * Held by the banner turnover thread for its whole life, so repeated startBannerTurnover calls
     * never run two turnover loops.
     */
    Lock bannerLock = new ReentrantLock(); // Lock for bitmap turnover
    /**
     * Filled from the banner JSON. A non-empty list is what hasStations reports, and it makes
     * initAdMob return early, so house banners and AdMob never run together.
     */
    private List<Station> bannerItems = new ArrayList<>();
    /**
     * setupTabs runs again from refreshPager; this flag keeps the tab listener from being
     * registered twice and firing twice per selection.
     */
    private Boolean tabListenerAdded = false; // Is the tab listener registered?
    private FragmentPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private TextView titleTextView;
    private AppCompatImageView logoImageView;
    private AppCompatImageButton backButton;
    private AppCompatImageButton mailButton;
    private AppCompatImageButton freqButton;
    private AppCompatImageButton infoButton;
    /**
     * Handles the banner JSON. The old list is replaced, then an empty result or a parse error
     * falls back to AdMob, and a non-empty one starts the image turnover.
     */
    private final Response.Listener<JSONObject> bannerResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // Clearing first means a repeated response replaces the list instead of appending
                // duplicate banners.
                bannerItems.clear();
                bannerItems.addAll(Station.fromJson(response));
                if (bannerItems == null || bannerItems.isEmpty()) {
                    initAdMob();
                } else {
                    startBannerTurnover();
                }
            } catch (JSONException e) {
                initAdMob();
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * A failed banner request falls back to AdMob.
     */
    private final Response.ErrorListener bannerErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                initAdMob();
            } catch (NullPointerException npe) {
                Log.e(TAG, npe.toString());
            }
        }
    };
    /**
     * Looked up only inside initAdMob, so it stays null when house banners are shown or no AdMob
     * config exists.
     */
    private AdView adView;
    private SharedPreferences sharedPreferences;
    // Play bar
    private LinearLayout meterLayout;
    /**
     * The two level bars are looked up again by the meter thread before each run.
     */
    private ProgressBar leftLevelBar;
    private ProgressBar rightLevelBar;
    private LinearLayout playBarLayout;
    private LinearLayout volumeLayout;
    private LinearLayout infoLayout;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatImageButton volumeButton;

    /**
     * Uptime in ms of the last volume interaction. The hide thread waits until 3000 ms after it,
     * and every slider move resets it, which extends the timer.
     */
    private long volumeShownAt; // Last volume interaction time
    /**
     * Keeps at most one hide thread polling at a time; the thread clears it after hiding the
     * overlay.
     */
    private Boolean volumeHideScheduled = false; // Is the volume bar hide thread running?
    /**
     * The meter loop checks this only on every fifth sample, so a stop takes effect within about
     * half a second.
     */
    private Boolean meterStopRequested = false; // Stop the level meter
    /**
     * Set in onPause and cleared in onResume, and exposed through isPaused.
     */
    private Boolean paused = false;
    /**
     * True only while onKeyDown moves a seek bar, so seek bar listeners can tell key-driven
     * changes from touches.
     */
    private static Boolean volumeChangedByKeys = false; // Is the volume being changed by the keys?

    /**
     * Each is* check compares the layout name from getAppVersionType. With a null config that name
     * is the empty string, so every check returns false.
     */
    public static Boolean isBasic() {
        return getAppVersionType().equals("basic");
    }

    public static Boolean isMenu() {
        return getAppVersionType().equals("menu");
    }

    public static Boolean isMenuChart() {
        return getAppVersionType().equals("menu_chart");
    }

    public static Boolean isMenuThirdChart() {
        return getAppVersionType().equals("menu_3nd_chart");
    }

    public static Boolean isMedia() {
        return getAppVersionType().equals("media");
    }

    public static Boolean isMenuThirdMedia() {
        return getAppVersionType().equals("menu_3nd_media");
    }

    public static Boolean isChartThirdMedia() {
        return getAppVersionType().equals("chart_3nd_media");
    }

    /**
     * True when the theme's menuStartTab is 1 or more. It selects the menu tab as start tab and as
     * the source of the app-name title.
     */
    public static Boolean startsWithMenu() {
        return RadioTelveniaApplication.getAppConfig().getThemeColors().menuStartTab.intValue() >= 1;
    }

    /**
     * Maps which sections the config has (menu, chart, media) to a layout name. For example, menu
     * sources and a chart but no media give "menu_3nd_chart", only media gives "media", all three
     * give "pro", and none gives "basic". "pro" matches no is* check, so initTabIndexes uses its
     * five-tab default for it.
     */
    public static String getAppVersionType() {
        String result = "";
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        if (config != null) {
            Boolean hasMenu = false;
            Boolean hasChart = false;
            Boolean hasMedia = false;
            // Menu tab
            hasMenu = config.getMenuItems() != null
                    || config.getMenuShortcuts() != null
                    || config.getMenuLinks() != null
                    || config.getMenuPages() != null
                    || config.getMenuFeeds() != null;
            hasChart = config.getChart() != null;
            hasMedia = config.getMedia() != null;
            // BASIC: no menu && no chart && no media
            // MENU: menu && no chart && no media
            // MENUCHART: NO menu && chart && NO media
            Log.d(TAG, "getAppVersionType tabs: menuTab " + hasMenu + ", chartTab " + hasChart + ", mediaTab " + hasMedia);
            if (hasMenu && hasChart && hasMedia) {
                result = "pro";
            } else if (hasMenu && hasChart && !hasMedia) {
                result = "menu_3nd_chart";
            } else if (!hasMenu && hasChart && !hasMedia) {
                result = "menu_chart";
            } else if (hasMenu && !hasChart && !hasMedia) {
                result = "menu";
            } else if (!hasMenu && !hasChart && hasMedia) {
                result = "media";
            } else if (hasMenu && !hasChart && hasMedia) {
                result = "menu_3nd_media";
            } else if (!hasMenu && hasChart && hasMedia) {
                result = "chart_3nd_media";
            } else {
                result = "basic";
            }
            Log.d(TAG, "getAppVersionType " + result);
        }
        return result;
    }

    public static MainActivity getInstance() {
        return sInstance;
    }

    public static MediaSessionCompat getMediaSession() {
        return sMediaSession;
    }

    /**
     * Parses every theme color into the static fields. Color.parseColor throws
     * IllegalArgumentException on a malformed string, and that would fail onCreate. Derived colors
     * are computed after their bases: status bar from primary, light layout from layout
     * background, light accent from accent.
     */
    private void applyThemeColors() {
        ThemeColors themeColors = appConfig.getThemeColors();
        sPrimaryColor = Color.parseColor(themeColors.primaryColor);
        // The status bar uses the primary color passed through AppUtils.adjustColor with factor
        // 0.8.
        sStatusBarColor = AppUtils.adjustColor(sPrimaryColor, 0.8f);
        // Toolbar title
        sToolbarTextColor = Color.parseColor(themeColors.toolbarTextColor);
        sTabTextColor = Color.parseColor(themeColors.tabTextColor);
        sTabSelectedTextColor = Color.parseColor(themeColors.tabSelectedTextColor);
        sTabIndicatorColor = Color.parseColor(themeColors.tabIndicatorColor);
        sTabBackgroundColor = Color.parseColor(themeColors.tabBackgroundColor);
        sTabSelectedIconColor = Color.parseColor(themeColors.tabSelectedIconColor);
        sPlayBarBackgroundColor = Color.parseColor(themeColors.playBarBackgroundColor);
        sPlayBarTextColor = Color.parseColor(themeColors.playBarTextColor);
        sMeterBackgroundColor = Color.parseColor(themeColors.meterBackgroundColor);
        sMeterColor = Color.parseColor(themeColors.meterColor);
        sLayoutBackgroundColor = Color.parseColor(themeColors.layoutBackgroundColor);
        // Factor 1.5 here and 2 for the light accent, both applied to colors parsed just before.
        sLayoutBackgroundColorLight = AppUtils.adjustColor(sLayoutBackgroundColor, 1.5f);
        sButtonColor = Color.parseColor(themeColors.buttonColor);
        // light/dark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Light or dark status bar icons (API 23+)
            boolean isLightStatusBar = themeColors.statusBarStyle.toLowerCase().equals("light");
            MainActivity.setLightStatusBar(this, isLightStatusBar);
        }
        sAccentColor = Color.parseColor(themeColors.accentColor);
        sAccentColorLight = AppUtils.adjustColor(sAccentColor, 2f);
        dividerColor = Color.parseColor(themeColors.dividerColor);
        iconColor = Color.parseColor(themeColors.iconColor);
        shadowColor = Color.parseColor(themeColors.shadowColor);
        shadowDarkColor = Color.parseColor(themeColors.shadowDarkColor);
    }

    /**
     * Entry point for the bottom ad area. It fixes the banner height first, then chooses AdMob
     * when no banner URL is configured and the JSON banner feed otherwise.
     */
    private void setupBanner() {
        final String mUrl = RadioTelveniaApplication.getAppConfig().getBannerUrl();
        // Banner height is 15.625% of the smallest screen width
        sBannerHeight = (int) ((AppUtils.dpToPx(this, getResources().getConfiguration().smallestScreenWidthDp)) * 0.15625);
        if (mUrl == null || mUrl.equals("")) {
            initAdMob();
        } else {
            loadBanner();
        }
    }

    /**
     * Requests the banner JSON asynchronously; the result arrives in bannerResponseListener or
     * bannerErrorListener.
     */
    private void loadBanner() {
        final String mUrl = RadioTelveniaApplication.getAppConfig().getBannerUrl();
        if (mUrl != null && !mUrl.equals("")) {
            Log.d(TAG, "GetUrl " + mUrl);
            RadioTelveniaApplication.requestJson(mUrl,
                    bannerResponseListener, // listener
                    bannerErrorListener);
        }
    }

    /**
     * setupTabs(0) colors the first tab icon as selected, sets its title and registers the tab
     * listener. onCreate then moves to the real start tab with selectTab.
     */
    private void selectFirstTab() {
        setupTabs(0);
    }

    /**
     * Does nothing while PlayFragment reports its player shown. Otherwise it slides the play bar
     * back to its resting place.
     */
    private void showPlayBar() {
        if (PlayFragment.isPlayerShown()) {
            return;
        }
        // On start the meter is pushed down by its own height and the bar becomes visible. When
        // the slide ends the meter moves back up, so the meter stays hidden behind the bar while
        // it animates.
        playBarLayout.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                meterLayout.animate().translationY(0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                meterLayout.animate().translationY(meterLayout.getHeight());
                playBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hidePlayBar() {
        // Slides the bar down by twice its height and marks it gone as the slide starts. The meter
        // returns to its resting place.
        playBarLayout.animate().translationY(playBarLayout.getHeight() * 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                meterLayout.animate().translationY(0);
                playBarLayout.setVisibility(View.GONE);
            }
        });
        // Resets the bar to show track info instead of the volume slider, so it reappears in its
        // default state.
        volumeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the shared session once, with media-button and transport-control handling routed to
     * MediaSessionCallback.
     */
    private void initMediaSession() {
        if (sMediaSession == null) {
            sMediaSession = new MediaSessionCompat(this, getPackageName());
            sMediaSession.setCallback(new MediaSessionCallback());
            sMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            sMediaSession.setActive(true);
        }
    }

    /**
     * The channel id "443" is the same one buildNotification passes to its builder. On API 26+ a
     * notification posted on an unregistered channel is not shown.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = appConfig.getAppName();
            String description = appConfig.getAppDescription();
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("443", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns early when house banners exist or no AdMob config is present. Otherwise it shows the
     * ad view and loads one ad, and its listener shrinks or restores the play page logo to fit.
     */
    private void initAdMob() {
        if (hasStations("initAdMob") || !hasAdConfig()) {
            return;
        }
        if (isTablet()) {
            // Phones are already locked to portrait in onCreate; this extends the lock to tablets
            // once the bottom ad is used.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The app id comes from string resources; MobileAds.initialize must precede the ad request
        // below.
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID)); // Init the Mobile Ads SDK
        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "initAdMob onAdLoaded");
                adView.setVisibility(View.VISIBLE);
                // Tablet layouts keep the logo unchanged; on phones the play page logo is reset to
                // fit above the ad.
                adVisible = true;
                if (!isTablet()) {
                    PlayFragment frag = (PlayFragment) findPagerFragment(playTab);
                    if (frag != null) {
                        frag.resetLogo();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(TAG, "initAdMob onAdFailedToLoad " + errorCode);
                // The ad view is hidden on failure, and on phones resizeLogo(0) lets the logo take
                // the freed space.
                adView.setVisibility(View.GONE);
                adVisible = false;
                if (!isTablet()) {
                    PlayFragment frag = (PlayFragment) findPagerFragment(playTab);
                    if (frag != null) {
                        frag.resizeLogo(0);
                    }
                }
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest); // Start loading the ad in the background.
    }

    /**
     * Assigns each tab a pager position for the layout from getAppVersionType, with -1 for tabs
     * that do not exist. For example "menu_3nd_media" gives menu 0, media 1, play 2, user 3, so
     * the pager has four pages. The adapter and titles depend on these values, so this must run
     * before createPagerAdapter.
     */
    private void initTabIndexes() {
        if (isBasic()) {
            menuTab = -1;
            mediaTab = -1;
            playTab = 0;
            chartTab = -1;
            userTab = 1;
        } else if (isMenu()) {
            menuTab = 0;
            mediaTab = -1;
            playTab = 1;
            chartTab = -1;
            userTab = 2;
        } else if (isMenuChart()) {
            menuTab = -1;
            mediaTab = -1;
            playTab = 0;
            chartTab = 1;
            userTab = 2;
        } else if (isMenuThirdChart()) {
            menuTab = 0;
            mediaTab = -1;
            playTab = 1;
            chartTab = 2;
            userTab = 3;
        } else if (isMedia()) {
            menuTab = -1;
            mediaTab = 0;
            playTab = 1;
            chartTab = -1;
            userTab = 2;
        } else if (isMenuThirdMedia()) {
            menuTab = 0;
            mediaTab = 1;
            playTab = 2;
            chartTab = -1;
            userTab = 3;
        } else if (isChartThirdMedia()) {
            menuTab = -1;
            mediaTab = 0;
            playTab = 1;
            chartTab = 2;
            userTab = 3;
        } else {
            menuTab = 0;
            mediaTab = 1;
            playTab = 2;
            chartTab = 3;
            userTab = 4;
        }
    }

    /**
     * SectionsPagerAdapter reads the static tab indexes, so those must already be set when it is
     * created.
     */
    private void createPagerAdapter() {
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Used when back is pressed on the start tab. While audio is playing or buffering it asks
     * whether to quit. Otherwise it sends the user to the launcher and leaves this activity alive.
     */
    private void handleBackToHome() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        if (BASS.BASS_ACTIVE_STOPPED != state && BASS.BASS_ACTIVE_PAUSED != state ||
                PlayFragment.buffering) {
            showExitDialog();
        } else {
            Intent in = new Intent(Intent.ACTION_MAIN);
            in.addCategory(Intent.CATEGORY_HOME);
            startActivity(in);
        }
    }

    /**
     * Three choices: OK finishes the activity, Cancel closes the dialog, and the neutral button
     * sends the app to the background.
     */
    private void showExitDialog() {
        // Avoid showing a dialog on a finishing activity
        if (!isFinishing()) {
            new AlertDialog.Builder(MainActivity.this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.exit_dialog_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in = new Intent(Intent.ACTION_MAIN);
                            in.addCategory(Intent.CATEGORY_HOME);
                            startActivity(in);
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Resolves back in tiers. A page shown over the pager is removed first. On the menu, media or
     * chart tab, that tab's inner back stack is popped while it has more than one entry. In every
     * other case the user goes to the start tab, or home if already there.
     */
    private void handleBack() {
        FragmentManager fm;
        if (viewPager.getVisibility() != View.GONE) {
            int currentTabIndex = viewPager.getCurrentItem();
            // Absent tabs hold -1, which no pager position matches, so only existing wrapper tabs
            // enter this branch.
            if (currentTabIndex == menuTab || currentTabIndex == mediaTab || currentTabIndex == chartTab) {
                // menu, media or chart tabs
                int anchorId = -1;
                if (currentTabIndex == menuTab) {
                    anchorId = R.id.menu_wrapper_anchor;
                } else if (currentTabIndex == mediaTab) {
                    anchorId = R.id.media_wrapper_anchor;
                } else if (currentTabIndex == chartTab) {
                    anchorId = R.id.chart_wrapper_anchor;
                }
                // Looks in the wrapper's child manager for the page in its anchor; a root page
                // (menu, media or chart page) has nothing to pop.
                Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(anchorId);
                if (fragment instanceof MenuFragment || fragment instanceof MediaFragment
                        || fragment instanceof ChartPageFragment) {
                    goToStartTab();
                    return;
                } else if (getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 1) { // Handled inside the tab
                    fm = getCurrentFragment().getChildFragmentManager();
                } else {
                    goToStartTab();
                    return;
                }
            } else { // Other tabs
                goToStartTab();
                return;
            }
        } else { // Fragment shown over the pager
            // Pages shown by pushFragment are committed without a back stack entry, so the count
            // is usually 0 here and the pager is restored instead of popped.
            fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() <= 1) {
                // Back stack is empty, then show the pager
                viewPager.setVisibility(View.VISIBLE);
                anchorLayout.setVisibility(View.GONE);
                // update title & back button
                updateTitle(viewPager.getCurrentItem());
                backButton.setVisibility(View.GONE);
                // After restoring the pager, the toolbar back button comes back only if the
                // current wrapper tab is below its root page.
                if (viewPager.getCurrentItem() == menuTab) {
                    Fragment menuFragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
                    if (menuFragment != null && !(menuFragment instanceof MenuFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == mediaTab) {
                    Fragment mediaFragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
                    if (mediaFragment != null && !(mediaFragment instanceof MediaFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == chartTab) {
                    Fragment chartFragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);
                    if (chartFragment != null && !(chartFragment instanceof ChartPageFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
                // The play page has its own controls, so the play bar is hidden again when
                // returning to it.
                if (getCurrentFragment() instanceof PlayFragment) {
                    hidePlayBar();
                }
                return;
            }
        }
        // Pops one level from whichever manager was chosen: the wrapper's child manager or the
        // activity's.
        fm.popBackStack();
    }

    /**
     * A back press off the start tab returns to it; a back press on the start tab leads to
     * handleBackToHome.
     */
    private void goToStartTab() {
        if (viewPager.getCurrentItem() != sStartTab) {
            viewPager.setCurrentItem(sStartTab); // back to the start tab
            backButton.setVisibility(View.GONE);
        } else {
            handleBackToHome();
        }
    }

    /**
     * Publishes a paused or playing state when the BASS channel state differs from the last one
     * published. A stopped or paused channel counts as paused, and anything else counts as
     * playing.
     */
    private void updatePlaybackState(long position) {
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        int state = (BASS.BASS_ACTIVE_STOPPED == channelState || BASS.BASS_ACTIVE_PAUSED == channelState) ?
                PlaybackState.STATE_PAUSED :
                PlaybackState.STATE_PLAYING;
        if (state != sLastPlaybackState) {
            sLastPlaybackState = state;
            PlaybackState.Builder pb = new PlaybackState.Builder();
            long availableActions;
            // Skip actions are offered only when there is something to skip to: a podcast, or more
            // than one category to switch between.
            if (PlayFragment.hasPodcast() || RadioTelveniaApplication.getAppConfig().getCategories().size() > 1) {
                availableActions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT;
            } else {
                availableActions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY;
            }
            pb.setActions(availableActions);
            if (PlaybackState.STATE_PAUSED == state) {
                // Speed 0 while paused and 1 while playing.
                float playbackSpeed = 0;
                pb.setState(PlaybackState.STATE_PAUSED, position, playbackSpeed);
                Log.d(TAG, "mediasession STATE_PAUSED");
            } else {
                float playbackSpeed = 1;
                pb.setState(PlaybackState.STATE_PLAYING, position, playbackSpeed);
                Log.d(TAG, "mediasession STATE_PLAYING");
            }
            sMediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(pb.build()));
        }
    }

    // Required for changing the color of a text in the status bar
    private static final void setLightStatusBar(Activity activity, boolean isLight) {
        // Reads the decor view's current flags and changes only the light-status-bar bit, keeping
        // the other system UI flags.
        View decorView = activity.getWindow().getDecorView();
        int systemUiVisibilityFlags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(isLight ?
                systemUiVisibilityFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR :
                systemUiVisibilityFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Tints only the indeterminate drawable, so a determinate progress bar keeps its own colors.
     */
    public static void setProgressBarColor(ProgressBar progressBar, int color) {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static boolean isVolumeChangedByKeys() {
        return volumeChangedByKeys;
    }

    /**
     * Syncs the slider with the cached volume, then shows the overlay in place of the info row.
     * When the overlay is already visible, autoHide true (the volume button) closes it and false
     * (the volume keys) leaves it open.
     */
    private void showVolumeOverlay(Boolean autoHide) {
        volumeSeekBar.setMax(sMaxVolume);
        volumeSeekBar.setProgress(sCurVolume);
        if (volumeLayout.getVisibility() != View.VISIBLE) {
            volumeLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            volumeShownAt = SystemClock.uptimeMillis();
            // Only one hide thread runs; later calls just refresh volumeShownAt, which that thread
            // keeps polling.
            if (!volumeHideScheduled) {
                volumeHideScheduled = true;
                // Hide the volume bar 3 seconds after the last interaction
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Polls every 250 ms. For example, shown at 10000 ms and slider moved
                            // at 11500 ms: the overlay hides at the first poll at or after 14500
                            // ms.
                            while (SystemClock.uptimeMillis() < volumeShownAt + 3000) {
                                sleep(250);
                            }
                            // The view changes are posted to the UI thread because this loop runs
                            // on a background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    volumeLayout.setVisibility(View.GONE);
                                    infoLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            volumeHideScheduled = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        } else {
            if (autoHide) {
                volumeLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the now-playing texts and state in MyAndroidAutoMusicService's static fields and
     * sends local broadcasts only when they change: one for the cover text and one for the play
     * state.
     */
    private void updateAndroidAuto(String songTitle, String songArtist, String radioName) {
        if (!songTitle.equals(MyAndroidAutoMusicService.sSongTitle) ||
                !songArtist.equals(MyAndroidAutoMusicService.sSongArtist) ||
                !radioName.equals(MyAndroidAutoMusicService.sRadioName)) {
            MyAndroidAutoMusicService.sSongTitle = songTitle;
            MyAndroidAutoMusicService.sSongArtist = songArtist;
            MyAndroidAutoMusicService.sRadioName = radioName; // Update cover
            // The action set by setAction replaces the one passed to the constructor, so receivers
            // see only the update action.
            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(intent);
        }
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        // Uses the same rule as updatePlaybackState: a stopped or paused channel counts as paused.
        int state = (BASS.BASS_ACTIVE_STOPPED == channelState || BASS.BASS_ACTIVE_PAUSED == channelState) ?
                PlaybackState.STATE_PAUSED :
                PlaybackState.STATE_PLAYING;
        if (state != MyAndroidAutoMusicService.sPlaybackState) {
            MyAndroidAutoMusicService.sPlaybackState = state; // Update state
            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(intent);
        }
    }

    /**
     * Rebuilds the session metadata only when title, artist or station changed, then always calls
     * updatePlaybackState, which itself publishes only on a state change. songStart and
     * songDuration are not read.
     */
    private void updateMediaSession(String songTitle, String songArtist, String radioName, long songStart,
                                    long position, long songDuration) {
        if (!songTitle.equals(sLastTitle) || !songArtist.equals(sLastArtist) || !radioName.equals(sLastRadioName)) {
            sLastTitle = songTitle;
            sLastArtist = songArtist;
            sLastRadioName = radioName;
            MediaMetadata.Builder mediaMetadataBuilder = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, songTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, songArtist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, radioName);
            // The default logo fills the art and display icon. The album art prefers the station's
            // own logo and falls back to the default.
            if (PlayFragment.sDefaultLogo != null) {
                mediaMetadataBuilder
                        .putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.sDefaultLogo)
                        .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.sDefaultLogo);
            }
            if (PlayFragment.sLogoBitmap != null) {
                mediaMetadataBuilder
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.sLogoBitmap);
            } else if (PlayFragment.sDefaultLogo != null) {
                mediaMetadataBuilder
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.sDefaultLogo);
            }
            sMediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(mediaMetadataBuilder.build()));
        }
        updatePlaybackState(position);
    }

    /**
     * Makes sure the audio manager and session exist, then updates the session only while
     * Bluetooth A2DP audio is on.
     */
    private void updateBluetooth(String songArtist, String songTitle, String radioName) {
        if (sAudioManager == null) {
            sAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (sMediaSession == null) {
            initMediaSession();
        }
        if (sAudioManager != null && sAudioManager.isBluetoothA2dpOn()) {
            // Note the argument order: this method takes artist first, but updateMediaSession
            // takes title first.
            updateMediaSession(songTitle, songArtist, radioName, 0L, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0L);
        }
    }

    /**
     * Sets every tab icon, tinting the selected index and greying the rest, updates the title, and
     * registers the selection listener once.
     */
    private void setupTabs(final int tabIndex) {
        // Bind icons to viewPager indexes
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(getTabIcon(i));
            Drawable drawable = tabLayout.getTabAt(i).getIcon();
            int color = i == tabIndex ? sTabSelectedIconColor : ContextCompat
                    .getColor(MainActivity.this, R.color.light_grey);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // On the play tab the play bar is hidden, because that page is the player.
        if (tabIndex == playTab) {
            playBarLayout.setVisibility(View.GONE);
        }
        updateTitle(tabIndex);
        if (!tabListenerAdded) {
            tabListenerAdded = true;
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting any tab dismisses a page shown over the pager and restores the
                    // pager.
                    if (viewPager.getVisibility() == View.GONE) {
                        viewPager.setVisibility(View.VISIBLE);
                        anchorLayout.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }
                    try {
                        tab.getIcon().setColorFilter(sTabSelectedIconColor, PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException npe) {
                        Log.e(TAG, npe.toString());
                    }
                    // Hides the play bar on the play tab and shows it everywhere else.
                    if (tab.getPosition() == playTab) {
                        hidePlayBar();
                    } else {
                        showPlayBar();
                    }
                    // For wrapper tabs that are below their root page, every back stack entry but
                    // the first is popped. For example, 3 entries lead to 2 pops, leaving the
                    // tab's first page.
                    if (tab.getPosition() == menuTab || tab.getPosition() == mediaTab || tab.getPosition() == chartTab) {
                        // Pop the tab's own back stack to its first page
                        int anchorId = -1;
                        if (tab.getPosition() == menuTab) {
                            anchorId = R.id.menu_wrapper_anchor;
                        } else if (tab.getPosition() == mediaTab) {
                            anchorId = R.id.media_wrapper_anchor;
                        } else if (tab.getPosition() == chartTab) {
                            anchorId = R.id.chart_wrapper_anchor;
                        }
                        FragmentManager fm = getCurrentFragment().getChildFragmentManager();
                        Fragment fragment = fm.findFragmentById(anchorId);
                        if (fragment != null) {
                            if (!(fragment instanceof MenuFragment)
                                    && !(fragment instanceof MediaFragment)
                                    && !(fragment instanceof ChartPageFragment)) {
                                int fragments = fm.getBackStackEntryCount();
                                if (fragments > 1) {
                                    for (int i = 1; i < fragments; ++i) {
                                        fm.popBackStack();
                                    }
                                }
                            }
                        }
                    }
                    updateTitle(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    try {
                        tab.getIcon().setColorFilter(ContextCompat
                                .getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException npe) {
                        Log.e(TAG, npe.toString());
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselection runs the same steps, so tapping the current menu, media or chart
                    // tab again returns it to its first page.
                    onTabSelected(tab);
                }
            });
        }
    }

    /**
     * Chooses the toolbar title for a tab. The menu tab shows the app name when it is the start
     * tab. The play tab shows the current station name or the app name. The user tab's title
     * depends on login. An index that matches no tab leaves the title empty.
     */
    private void updateTitle(int index) {
        String title = "";
        if (index == menuTab) {
            if (startsWithMenu()) {
                title = RadioTelveniaApplication.getAppConfig().getAppName();
            } else {
                title = getString(R.string.tab_menu_name);
            }
        } else if (index == mediaTab) {
            title = getString(R.string.tab_media_name);
        } else if (index == playTab) {
            if (PlayFragment.sStationName != null && !PlayFragment.sStationName.equals("")) {
                title = PlayFragment.sStationName;
            } else {
                title = appConfig.getAppName();
            }
        } else if (index == chartTab) {
            title = getString(R.string.tab_chart_name);
        } else if (index == userTab) { // user
            title = getString((appConfig.isUserEnabled() && appConfig.isUserLogged()) ?
                    R.string.tab_user_name : // user logged
                    R.string.tab2_name); // user not logged
        }
        titleTextView.setText(title);
    }

    /**
     * Throws for an index that matches no tab. setupTabs only passes 0..count-1, and those
     * positions always have a tab because the indexes set by initTabIndexes have no gaps.
     */
    private int getTabIcon(int index) {
        int icoId;
        if (index == menuTab) {
            icoId = R.drawable.ic_ms_menu;
        } else if (index == mediaTab) {
            icoId = R.drawable.ic_photo_filter;
        } else if (index == playTab) {
            icoId = R.drawable.ic_play_circle_outline_white_24dp;
        } else if (index == chartTab) {
            icoId = R.drawable.ic_chart_24dp;
        } else if (index == userTab) { // user
            icoId = (appConfig.isUserEnabled() && appConfig.isUserLogged()) ?
                    R.drawable.ic_account_circle_white_24dp : // user logged
                    R.drawable.ic_settings_24dp; // user not logged
        } else {
            throw new IllegalArgumentException("No icon id for the given tab id");
        }
        return icoId;
    }

    @Override
    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    /**
     * The argument is not read. The result is true when banner items were loaded from the banner
     * JSON.
     */
    @Override
    public Boolean hasStations(String from) {
        return !(bannerItems == null || bannerItems.isEmpty());
    }

    @Override
    public void showFragment(Fragment fragment, Boolean afterSuperBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment anchorFragment = fm.findFragmentById(R.id.main_anchor_point);
        if (anchorLayout.getVisibility() != View.VISIBLE) {
            if (anchorFragment != null) {
                fm.beginTransaction().remove(anchorFragment).commit();
            }
            viewPager.setVisibility(View.GONE);
            anchorLayout.setVisibility(View.VISIBLE);
        } else {
            if (anchorFragment != null &&
                    anchorFragment.getClass().equals(fragment.getClass())) {
                return;
            }
        }
        backButton.setVisibility(View.VISIBLE);
        // The simple class name is the fragment tag; FavoriteListFragment is later looked up by
        // its TAG.
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                .replace(R.id.main_anchor_point, fragment, tag);
        // Only with afterSuperBackStack true does the page get a back stack entry; pushFragment
        // passes false.
        if (afterSuperBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
        // Pages over the pager keep the play bar visible, including when leaving the play tab this
        // way.
        showPlayBar();
    }

    @Override
    public void showSongDetails(Song song, Boolean autoplay) {
        if (song.hasDetails != null && !song.hasDetails || song.artist.equals("Podcast")) { // No details to show
            return;
        }
        pushFragment(SongDetailsFragment.newInstance(song, autoplay));
    }

    @Override
    public void pushFragment(Fragment fragment) {
        showFragment(fragment, false);
    }

    @Override
    public void openUrl(String url) {
        // Ignores null, empty and the literal text "null", so unset links from JSON do nothing.
        if (url != null && !url.equals("null") && !url.equals("")) {
            PlayVideoActivity.setPlaying(false);
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    @Override
    public Fragment findPagerFragment(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Override
    public void selectTab(final int position) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position);
            }
        });
    }

    @Override
    public Boolean isTablet() {
        // Read from a boolean resource, so the answer comes from the resource qualifiers of the
        // device configuration.
        Log.d(TAG, "isTablet " + getResources().getBoolean(R.bool.isTablet));
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public Boolean hasAdConfig() {
        return RadioTelveniaApplication.getAppConfig().getAdMobConfig() != null;
    }

    @Override
    public void updateNotification() {
        if (appConfig.isUserEnabled() && !PlayFragment.isPlayerShown()) {
            Notification notification = buildNotification();
            // Id 443 matches the channel id, so each update replaces the same notification.
            sNotificationManager.notify(Integer.valueOf("443"), notification);
            // Without a current song, the station name stands in for the artist and the default
            // song text for the title.
            String songArtist = PlayFragment.currentSong != null ?
                    PlayFragment.currentSong.artist :
                    PlayFragment.sStationName;
            String songTitle = PlayFragment.currentSong != null ?
                    PlayFragment.currentSong.title :
                    PlayFragment.sDefaultSong;
            String radioName = !PlayFragment.sStationName.equals("") ? PlayFragment.sStationName : RadioTelveniaApplication.getAppConfig().getAppName();
            // if Android Auto client connected UI in car mode
            if (MyAndroidAutoMusicService.isCarUiMode(this)) {
                Log.d(TAG, "IsCarUiMode 6a true");
                updateAndroidAuto(songTitle, songArtist, radioName);
            } else {
                // else update the media session for AVRCP
                Log.d(TAG, "IsCarUiMode 6b false");
                updateBluetooth(songArtist, songTitle, radioName);
            }
        }
    }

    @Override
    public Notification buildNotification() {
        // The intent to launch when the user clicks the expanded notification
        Intent playerIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                playerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // favorite
        Intent favorIntent = new Intent(this, NotificationIntentService.class);
        // All service pending intents share request code 0. The different actions are what keep
        // them distinct, because pending intents match on action and target.
        favorIntent.setAction("it.mitology.mobile.favorite");
        favorIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent favorPendingIntent = PendingIntent.getService(MainActivity.this, 0,
                favorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // play
        Intent playIntent = new Intent(this, NotificationIntentService.class);
        playIntent.setAction("it.mitology.mobile.play");
        playIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent playPendingIntent = PendingIntent.getService(MainActivity.this, 0,
                playIntent, 0);
        // volume
        Intent volumeIntent = new Intent(this, NotificationIntentService.class);
        volumeIntent.setAction("it.mitology.mobile.volume");
        volumeIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent volumePendingIntent = PendingIntent.getService(MainActivity.this, 0,
                volumeIntent, 0);
        // prev
        Intent prevIntent = new Intent(this, NotificationIntentService.class);
        prevIntent.setAction("it.mitology.mobile.prev");
        prevIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent prevPendingIntent = PendingIntent.getService(MainActivity.this, 0,
                prevIntent, 0);
        // next
        Intent nextIntent = new Intent(this, NotificationIntentService.class);
        nextIntent.setAction("it.mitology.mobile.next");
        nextIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent nextPendingIntent = PendingIntent.getService(MainActivity.this, 0,
                nextIntent, 0);
        // favor icon
        int favorIcon = (PlayFragment.currentSong != null &&
                PlayFragment.currentSong.isFavorite()) ?
                R.drawable.ic_ms_heart_filled :
                R.drawable.ic_ms_heart;
        // play/pause icon
        int currentPlayerStatus = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        // Play icon while the channel is stopped or paused, pause icon otherwise.
        int playPauseIcon = (BASS.BASS_ACTIVE_STOPPED == currentPlayerStatus ||
                BASS.BASS_ACTIVE_PAUSED == currentPlayerStatus) ?
                R.drawable.ic_if_notification_play :
                R.drawable.ic_if_notification_pause;
        // Reads the cached volume; only exactly 0 shows the muted icon.
        int muteUnmuteIcon = (sCurVolume == 0) ?
                R.drawable.ic_volume_0_24dp :
                R.drawable.ic_volume_3_24dp;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "443")
                .setPriority(NotificationCompat.PRIORITY_HIGH) // Sets the priority of this notification.
                .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                .setColor(sPrimaryColor) // Set the notification color.
                .setContentIntent(contentIntent)
                .setContentTitle(PlayFragment.currentSong != null ?
                        PlayFragment.currentSong.artist :
                        PlayFragment.sStationName)
                .setContentText(PlayFragment.currentSong != null ?
                        PlayFragment.currentSong.title :
                        PlayFragment.sDefaultSong)
                .setLargeIcon(PlayFragment.sLogoBitmap != null ?
                        PlayFragment.sLogoBitmap :
                        PlayFragment.sDefaultLogo);
        // Ends up as the index of the play/pause action. For example, logged in with several
        // categories gives favor 0, prev 1, play 2, next 3 and a count of 2; not logged in with
        // one category gives play at 0 and a count of 0. Every branch below keeps this match.
        int actionCount = 0;
        // The favorite button is offered only for radio (no PlaybackHolder item) and only to a
        // logged-in user.
        if (PlaybackHolder.current == null && RadioTelveniaApplication.getAppConfig().isUserLogged()) {
            builder.addAction(favorIcon, "favor", favorPendingIntent);
            actionCount++;
        }
        // Prev and next appear for a PlaybackHolder item or when there are several categories;
        // otherwise only play/pause is added.
        if (PlaybackHolder.current != null || RadioTelveniaApplication.getAppConfig().getCategories().size() > 1) {
            builder
                    .addAction(R.drawable.ic_skip_previous_32dp, "prev", prevPendingIntent)
                    .addAction(playPauseIcon, "play", playPendingIntent)
                    .addAction(R.drawable.ic_skip_next_32dp, "next", nextPendingIntent);
            actionCount++;
        } else {
            builder
                    .addAction(playPauseIcon, "play", playPendingIntent);
        }
        // The volume button is offered only when no PlaybackHolder item is set.
        if (PlaybackHolder.current == null) {
            builder.addAction(muteUnmuteIcon, "vol", volumePendingIntent);
        }
        // The media style with the session token is applied only on API 23 and above; the compact
        // view shows just the play/pause action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(actionCount)
                    .setMediaSession(sMediaSession.getSessionToken()));
        }
        Notification notification = builder.build();
        // Clears default sound, vibration and lights, so frequent updates stay silent.
        notification.defaults = 0; // override default
        return notification;
    }

    /**
     * Picks one of three volume icons for both the play bar and the play page button, then
     * refreshes the notification. The work is posted to the main looper because views must be
     * touched there.
     */
    public void updateVolumeIcons() {
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                // At or below 0 shows muted, at or above the maximum shows full, anything between
                // shows the middle icon. For example, max 15 and volume 7 give the middle icon.
                if (sCurVolume.intValue() <= 0) {
                    Log.d(TAG, "sCurVolume 4 " + sCurVolume);
                    volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                } else if (sCurVolume.intValue() >= sMaxVolume.intValue()) {
                    volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                }
                // The play page button is found only while the play page view exists; otherwise
                // only the play bar icon changes.
                AppCompatImageButton playVolumeButton = (AppCompatImageButton) findViewById(R.id.play_volume_button);
                if (playVolumeButton != null) {
                    if (sCurVolume.intValue() <= 0) {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                    } else if (sCurVolume.intValue() >= sMaxVolume.intValue()) {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                    } else {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                    }
                }
                updateNotification();
            }
        };
        new Handler(getMainLooper()).post(updateTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the config check; with a null config every is* check is false, so the
        // default five-tab mapping is set before finish.
        initTabIndexes();
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        sInstance = this;
        appContext = getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        appConfig = RadioTelveniaApplication.getAppConfig();
        // Without a config nothing below can run, so the activity closes.
        if (appConfig == null) {
            finish();
            return;
        }
        // The session must exist before buildNotification reads its token, and the theme colors
        // before any view is tinted.
        initMediaSession();
        sNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        applyThemeColors();
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        Bitmap background = appConfig.getBackgroundBitmap();
        if (background != null) {
            container.setBackground(new BitmapDrawable(getResources(), background));
        }
        Window window = getWindow();
        // The status bar can only take a custom color once it is no longer translucent and the
        // window draws the system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(sStatusBarColor);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(sPrimaryColor);
        toolbar.setTitleTextColor(sToolbarTextColor);
        toolbar.setSubtitleTextColor(sToolbarTextColor);
        titleTextView = (TextView) findViewById(R.id.main_textview_title);
        titleTextView.setTextColor(sToolbarTextColor);
        anchorLayout = (FrameLayout) findViewById(R.id.main_anchor_point);
        backButton = (AppCompatImageButton) findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(sToolbarTextColor, PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        mailButton = (AppCompatImageButton) findViewById(R.id.mail_imagebutton);
        mailButton.setColorFilter(sToolbarTextColor, PorterDuff.Mode.SRC_IN);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushFragment(ContactFragment.newInstance());
            }
        });
        infoButton = (AppCompatImageButton) findViewById(R.id.info_imagebutton);
        logoImageView = (AppCompatImageView) findViewById(R.id.toolbar_logo);
        int showLogo = RadioTelveniaApplication.getAppConfig().getThemeColors().showToolbarLogo;
        // A showToolbarLogo value of 1 shows the clickable logo in place of the info button; both
        // open the info page.
        if (showLogo == 1) {
            logoImageView.setImageBitmap(RadioTelveniaApplication.getAppConfig().getLogoBitmap());
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushFragment(InfoFragment.newInstance());
                }
            });
            logoImageView.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setColorFilter(sToolbarTextColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushFragment(InfoFragment.newInstance());
                }
            });
        }
        freqButton = (AppCompatImageButton) findViewById(R.id.freq_imagebutton);
        freqButton.setColorFilter(sToolbarTextColor, PorterDuff.Mode.SRC_IN);
        freqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushFragment(FrequenceFragment.newInstance());
            }
        });
        Category frequencies = RadioTelveniaApplication.getAppConfig().getFrequencesCategory();
        // The frequencies button appears only when the config has a frequencies category.
        freqButton.setVisibility(frequencies != null ? View.VISIBLE : View.GONE);
        playBarLayout = (LinearLayout) findViewById(R.id.play_bar_view);
        playBarLayout.setBackgroundColor(sPlayBarBackgroundColor);
        sAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // requireNonNull makes a missing audio service fail here instead of later.
        sMaxVolume = Objects.requireNonNull(sAudioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sCurVolume = Objects.requireNonNull(sAudioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeLayout = (LinearLayout) findViewById(R.id.playbar_volume_layout);
        infoLayout = (LinearLayout) findViewById(R.id.playbar_info_layout);
        volumeSeekBar = (AppCompatSeekBar) findViewById(R.id.playbar_volume_seek_bar);
        volumeSeekBar.setMax(sMaxVolume);
        volumeSeekBar.setProgress(sCurVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the stream volume for touch and programmatic changes alike. onKeyDown
                // relies on this when it sets progress. A setProgress to the same value, such as
                // volume up at the maximum, fires no callback.
                sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                sCurVolume = progress;
                // Refreshing the timestamp keeps the overlay open while the user drags.
                volumeShownAt = SystemClock.uptimeMillis();
                updateVolumeIcons();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeButton = (AppCompatImageButton) findViewById(R.id.playbar_volume_button);
        // Draws the initial volume icon from the volume read above.
        updateVolumeIcons();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolumeOverlay(true);
            }
        });
        meterLayout = (LinearLayout) findViewById(R.id.main_meter_view);
        meterLayout.setBackgroundColor(sMeterBackgroundColor);
        leftLevelBar = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
        AppUtils.setProgressBarColors(leftLevelBar, sMeterColor, sMeterBackgroundColor);
        rightLevelBar = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
        AppUtils.setProgressBarColors(rightLevelBar, sMeterColor, sMeterBackgroundColor);
        createPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive off screen, so findPagerFragment can reach the play page from any
        // tab.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        tabLayout = (TabLayout) findViewById(R.id.tbl);
        tabLayout.setBackgroundColor(sTabBackgroundColor);
        // Builds one tab per pager page; getPageTitle returns "", so tabs show icons only.
        tabLayout.setupWithViewPager(viewPager);
        selectFirstTab();
        sStartTab = startsWithMenu() ? menuTab : playTab;
        selectTab(sStartTab);
        // Runs last, after the pager exists, because the ad and banner callbacks resize the play
        // page logo.
        setupBanner();
    }

    @Override
    public void onFavoriteRecordLongClick(View view) {
        ((FavoriteListFragment) getSupportFragmentManager().findFragmentByTag(FavoriteListFragment.TAG)).attachTouchHelper(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppCompatSeekBar playVolumeSeekBar = (AppCompatSeekBar) findViewById(R.id.play_volume_seek_bar);
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            int volume;
            volumeChangedByKeys = true; // The seek bar changes below come from the keys
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // The step is clamped to the stream range; for example, with max 15 and volume
                    // 15 it stays 15.
                    volume = Math.min(sMaxVolume, Objects.requireNonNull(sAudioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1);
                    sCurVolume = volume;
                    // Off the play tab the play bar slider takes the change and shows the overlay;
                    // on the play tab the play page slider takes it, if present.
                    if (tabLayout.getSelectedTabPosition() != playTab) {
                        volumeSeekBar.setProgress(volume);
                        showVolumeOverlay(false);
                    } else if (playVolumeSeekBar != null) {
                        playVolumeSeekBar.setProgress(volume);
                        Fragment current = getCurrentFragment();
                        if (current instanceof PlayFragment) {
                            ((PlayFragment) current).showVolumeBar(false);
                        }
                    }
                    ((PlayFragment) findPagerFragment(playTab)).refreshVideoVolume();
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volume = Math.max(0, Objects.requireNonNull(sAudioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1);
                    sCurVolume = volume;
                    if (tabLayout.getSelectedTabPosition() != playTab) {
                        volumeSeekBar.setProgress(volume);
                        showVolumeOverlay(false);
                    } else if (playVolumeSeekBar != null) {
                        playVolumeSeekBar.setProgress(volume);
                        Fragment current = getCurrentFragment();
                        if (current instanceof PlayFragment) {
                            ((PlayFragment) current).showVolumeBar(false);
                        }
                    }
                    ((PlayFragment) findPagerFragment(playTab)).refreshVideoVolume();
                    break;
                default:
                    break;
            }
            // Cleared after the synchronous seek bar callbacks have run, so only those calls see
            // the flag set.
            volumeChangedByKeys = false;
        } else {
            handleBack();
        }
        // The volume keys are handled above, so the system must not add a step of its own.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        stopMeter();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In car UI mode the app moves to the background, leaving the car display to Android Auto.
        if (MyAndroidAutoMusicService.isCarUiMode(this)) {
            Log.d(TAG, "IsCarUiMode 5");
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        // paused is cleared before super.onResume so code that runs during resume already sees the
        // activity as active.
        try {
            paused = false;
            super.onResume();
            startMeter();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle means state saved by super, including fragment state, is not handed
        // to the next onCreate.
        outState.clear();
    }

    @Override
    public void refreshPager() {
        // With getItemPosition returning POSITION_NONE, this rebuilds every page; setupTabs then
        // recolors the icons for the current tab.
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged(); // notifyDataSetChanged to rebuild all pager children
        setupTabs(viewPager.getCurrentItem());
    }

    @Override
    public Boolean isAutoplayEnabled() {
        return sharedPreferences.getBoolean(getString(R.string.sp_key_settings_autoplay), DEFAULT_AUTOPLAY);
    }

    @Override
    public Boolean isMeterEnabled() {
        return sharedPreferences.getBoolean(getString(R.string.sp_key_settings_meter), DEFAULT_METER);
    }

    @Override
    public void startMeter() {
        if (!isMeterEnabled()) {
            return;
        }
        // Clearing the flag before the lock check means a start during a running loop keeps that
        // loop going, while the new thread exits at tryLock.
        meterStopRequested = false;
        Runnable meterTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                if (meterLock.tryLock()) {
                    try {
                        // Wait up to 5 seconds for the channel to play
                        int i = 0;
                        // Waits at most 20 × 250 ms = 5 s for the channel to play, then continues
                        // either way.
                        while (i < 20 && BASS.BASS_ACTIVE_PLAYING != BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle())) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            i++;
                        }
                        int chan = PlayFragment.getChannelHandle();
                        leftLevelBar = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
                        // Levels from BASS are 0..1, so the bars use 0..1000; for example a level
                        // of 0.42 shows as 420.
                        leftLevelBar.setMax(1000);
                        rightLevelBar = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
                        rightLevelBar.setMax(1000);
                        double k = 0;
                        do {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            float[] levels = new float[2];
                            // Measures a 0.02 s window and fills levels[0] with left and levels[1]
                            // with right.
                            BASS.BASS_ChannelGetLevelEx(chan, levels, 0.02f, BASS.BASS_LEVEL_STEREO);
                            leftLevelBar.setProgress((int) (levels[0] * 1000f));
                            rightLevelBar.setProgress((int) (levels[1] * 1000f));
                            k++;
                        } while (k % 5 != 0 || BASS.BASS_ChannelIsActive(chan) == BASS.BASS_ACTIVE_PLAYING && !meterStopRequested);
                        // Bars are zeroed when the loop ends so no stale level stays on screen.
                        leftLevelBar.setProgress(0);
                        rightLevelBar.setProgress(0);
                    } finally {
                        meterLock.unlock();
                    }
                }
            }
        };
        // Start the new thread on its run() method
        new Thread(meterTask).start();
    }

    @Override
    public void stopMeter() {
        meterStopRequested = true;
    }

    /**
     * Shows the banner view and starts one background thread that loads each banner image in turn.
     * Each image stays up for its own duration, or the configured interval when that duration is
     * 0.
     */
    public void startBannerTurnover() {
        if (hasStations("startBannerTurnover")) {
            if (isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            final AppCompatImageView banner = (AppCompatImageView) findViewById(R.id.banner_imageview);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(bannerLink);
                }
            });
            // Applies the height computed in setupBanner.
            banner.getLayoutParams().height = sBannerHeight;
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                    banner.setImageBitmap(bitmap);
                    bannerLink = nextBannerLink; // Link of the banner now shown
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Making the banner visible frees less room for the logo, so on phones the play page
            // logo is reset.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    banner.setVisibility(View.VISIBLE);
                    if (!isTablet()) {
                        PlayFragment frag = (PlayFragment) findPagerFragment(playTab);
                        if (frag != null) {
                            frag.resetLogo();
                        }
                    }
                }
            });
            final Integer defaultInterval = RadioTelveniaApplication.getAppConfig().getBannerInterval();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (bannerLock.tryLock()) {
                        try {
                            // Cycle through the banners; a single banner is loaded only once
                            turnover:
                            while (!isDestroyed()) {
                                int i = 0;
                                do {
                                    // A final copy of the index for the UI runnable; i keeps
                                    // changing in the loop.
                                    final int position = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The image is requested on the UI thread; the target
                                            // updates the image view and bannerLink when the
                                            // bitmap arrives.
                                            nextBannerLink = bannerItems.get(position).linkUrl;
                                            com.squareup.picasso.Picasso.with(MainActivity.this)
                                                    .load(bannerItems.get(position).imageUrl)
                                                    .into(target);
                                        }
                                    });
                                    try {
                                        // The duration is in seconds. For example, a duration of 0
                                        // and an interval of 10 sleep 10000 ms, and a duration of
                                        // 5 sleeps 5000 ms.
                                        Thread.sleep((bannerItems.get(i).duration.intValue() == 0 ? defaultInterval
                                                : bannerItems.get(i).duration).intValue() * 1000);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                    i++;
                                    // With one banner the image is loaded once and the thread
                                    // ends, releasing the lock. With two or more the outer loop
                                    // restarts at index 0 until the activity is destroyed.
                                    if (bannerItems.size() <= 1) {
                                        break turnover;
                                    }
                                } while (i < bannerItems.size() && !isDestroyed());
                            }
                        } finally {
                            bannerLock.unlock();
                        }
                    }
                }
            };
            // Start the new thread on its run() method
            new Thread(task).start();
        }
    }

    @Override
    public Boolean isPaused() {
        return paused;
    }

    @Override
    public void refreshFavorites() {
        FavoriteListFragment fragment =
                (FavoriteListFragment) getSupportFragmentManager().findFragmentByTag(FavoriteListFragment.TAG);
        if (fragment != null) {
            fragment.refreshFavorites();
        }
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public Boolean hasOption(String option) {
        // The config lists the options that this app turns on.
        return appConfig.getOptions().contains(option);
    }

    @Override
    public Boolean hasBanner() {
        // A house banner or a loaded AdMob ad takes the bottom of the screen.
        return hasStations("hasBanner") || adVisible;
    }

    @Override
    public View getPlayerView() {
        // The pager holds the play page. It is hidden while a page is shown over it.
        return viewPager;
    }

    @Override
    public void restartPlayback() {
        // Detaching and attaching the play page rebuilds its view, so it sets up the current
        // channel or podcast again and resumes playback when it asked for it (videoFlag). The
        // play page may ask while the app is in the background, hence the state-loss commit.
        Fragment fragment = findPagerFragment(playTab);
        getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
    }

    @Override
    public void onPlaybackStarted() {
        // The level meter follows playback
        startMeter();
    }

    @Override
    public void onPlaybackStopped() {
        stopMeter();
    }

    @Override
    public void onFavoriteRemoved() {
        // The list reports every change, this one included, through onFavoritesChanged.
        Log.d(TAG, "onFavoriteRemoved");
    }

    @Override
    public void onFavoritesChanged() {
        // The play page's heart and the notification follow the favourites list.
        PlayFragment fragment = (PlayFragment) findPagerFragment(playTab);
        if (fragment != null) {
            fragment.heartButton.setImageResource(PlayFragment.currentSong != null && PlayFragment.currentSong.isFavorite() ?
                    R.drawable.ic_ms_heart_filled :
                    R.drawable.ic_ms_heart);
        }
        updateNotification();
    }

    public Fragment getCurrentFragment() {
        // The page the adapter last marked primary through setPrimaryItem; null until the pager
        // has shown a page.
        return ((SectionsPagerAdapter) pagerAdapter).getPrimaryFragment();
    }

    /**
     * A page that only displays its section number in the section_format string.
     */
    public static class PlaceholderFragment extends Fragment {
        public static final String TAG = "PlaceholderFragment";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
            if (getArguments() != null) {
                TextView textView = (TextView) rootView.findViewById(R.id.section_label);
                textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            }
            return rootView;
        }

    }

    /**
     * Creates each pager page from the current tab indexes and remembers the visible one for
     * getCurrentFragment.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment primaryFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == menuTab) {
                return MenuWrapperFragment.newInstance();
            } else if (position == mediaTab) {
                return MediaWrapperFragment.newInstance();
            } else if (position == playTab) {
                return PlayFragment.newInstance();
            } else if (position == chartTab) {
                return ChartFragment.newInstance();
            } else if (position == userTab) { // user
                return UserFragment.newInstance();
            } else {
                return PlaceholderFragment.newInstance(position + 1);
            }
        }

        @Override
        public int getCount() {
            // For example, userTab 3 gives four pages.
            return userTab + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        Fragment getPrimaryFragment() {
            return primaryFragment;
        }

        // Keeps track of the page currently shown
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getPrimaryFragment() != object) {
                primaryFragment = (Fragment) object;
            }
            // super still runs, so FragmentPagerAdapter updates which page is shown as current.
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) { // POSITION_NONE, so notifyDataSetChanged() recreates all pages
            return POSITION_NONE;
        }

    }

    /**
     * Turns media button and transport requests from the session into play page actions, posted to
     * the main looper because they change the page's views.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onSkipToQueueItem(long pos) {
        }

        @Override
        public void onPlay() {
            int state = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
            if ((BASS.BASS_ACTIVE_STOPPED == state || BASS.BASS_ACTIVE_PAUSED == state) &&
                    !PlayFragment.buffering) {
                final PlayFragment fragment = (PlayFragment) getInstance().findPagerFragment(playTab);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.togglePlayPause(true);
                    }
                });
            }
        }

        @Override
        public void onSeekTo(long pos) {
        }

        @Override
        public void onPause() {
            int state = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
            if (BASS.BASS_ACTIVE_STOPPED != state && BASS.BASS_ACTIVE_PAUSED != state ||
                    PlayFragment.buffering) {
                final PlayFragment fragment = (PlayFragment) getInstance().findPagerFragment(playTab);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.togglePlayPause(true);
                    }
                });
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            PlayFragment fragment = (PlayFragment) getInstance().findPagerFragment(playTab); // radio tab
            if (fragment != null) {
                fragment.playItem(RadioTelveniaApplication.getAppConfig().getCategories().get(Integer.valueOf(mediaId)));
            }
        }

        @Override
        public void onSkipToNext() {
            final PlayFragment fragment = (PlayFragment) getInstance().findPagerFragment(playTab);
            if (fragment != null) {
                // With a podcast, next skips within it unless a skip is in progress. Otherwise
                // it moves to the next category unless a change is already running.
                if (PlayFragment.hasPodcast() && !fragment.skipping) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.skip(1);
                        }
                    });
                } else if (!PlayFragment.hasPodcast() &&
                        !fragment.refreshing) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.changeAudioChannel(1);
                        }
                    });
                }
            }
        }

        @Override
        public void onSkipToPrevious() {
            final PlayFragment fragment = (PlayFragment) getInstance().findPagerFragment(playTab);
            // With a podcast, previous goes to restartOrPrevious; otherwise it moves to the
            // previous category, with the same busy checks as next.
            if (fragment != null) {
                if (PlayFragment.hasPodcast() && !fragment.skipping) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.restartOrPrevious();
                        }
                    });
                } else if (!PlayFragment.hasPodcast() &&
                        !fragment.refreshing) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.changeAudioChannel(-1);
                        }
                    });
                }
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
        }
    }
}
