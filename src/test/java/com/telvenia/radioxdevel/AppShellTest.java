/*
 * Drives MainActivity under Robolectric with a ServerRule and checks the start screen, back
 * navigation, volume handling, the settings switches and the media session. Every test begins with
 * startPlaying, so it relies on the channel playing by itself once setup finishes. The helpers
 * share one pattern: an action, then until, which advances the app in 100 ms steps through
 * Launcher.run until a condition holds. State and the waits read static fields of PlayFragment and
 * MainActivity, so they follow whichever activity or fragment last set those fields.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.LastSongListFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.SettingsFragment;
import com.telvenia.radioxdevel.model.ThemeColors;
import com.un4seen.bass.BASS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import it.mitology.mobile.R;

/**
 * The app shell on the shipped config: start, tabs and back, volume, settings, the media session.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own rule
     * instance.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Reads the static channel handle at each call, so after a recreate or a channel change it
     * checks the handle PlayFragment holds at that moment.
     */
    static boolean state(int state) {
        return BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == state;
    }

    /** Lets the app run until the condition holds (at most about 20 s). */
    static void until(BooleanSupplier condition) throws Exception {
        // The condition is checked before each step, so the loop exits at once when it already
        // holds; the limit is 200 steps of 100 ms, about 20 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Launcher.run(Duration.ofMillis(100));
        }
        // Checks the condition once more, so a timeout fails here instead of the caller going on
        // with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * setup runs the activity through its whole start lifecycle; the wait then requires that
     * playback begins with no user action.
     */
    static MainActivity startPlaying(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.setup().get();
        until(() -> state(BASS.BASS_ACTIVE_PLAYING));
        return activity;
    }

    /**
     * Sends only a down event and no up event; the result tells whether the activity consumed the
     * key.
     */
    static boolean key(MainActivity activity, int keyCode) {
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Returns the last dialog shown in this test, or null when none was shown; the cast requires
     * that dialog to be a support AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Gives the resource id the view's drawable was created from; the view must be an ImageView.
     */
    static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The bar has five tabs, the play tab at index 2 is selected at start, and the colours come
     * from the config's theme.
     */
    @Test
    public void startShowsTheTabsInTheThemeAndTheChannelName() throws Exception {
        MainActivity activity = startPlaying(Robolectric.buildActivity(MainActivity.class));
        ThemeColors theme = RadioTelveniaApplication.getAppConfig().getThemeColors();
        TabLayout tabs = activity.findViewById(R.id.tbl);
        // The icons and page class names are listed in tab order, so index i in both arrays
        // describes tab i.
        int[] icons = {R.drawable.ic_ms_menu, R.drawable.ic_photo_filter, R.drawable.ic_play_circle_outline_white_24dp,
                R.drawable.ic_chart_24dp, R.drawable.ic_account_circle_white_24dp};
        String[] pages = {"MenuWrapperFragment", "MediaWrapperFragment", "PlayFragment", "ChartFragment", "UserFragment"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            assertEquals(pages[i], activity.findPagerFragment(i).getClass().getSimpleName());
        }
        assertEquals(2, activity.getCurrentTab());
        // Only the selected tab's icon is checked for the selected colour filter.
        assertEquals(new PorterDuffColorFilter(Color.parseColor(theme.tabSelectedIconColor), PorterDuff.Mode.SRC_IN),
                tabs.getTabAt(2).getIcon().getColorFilter());
        assertEquals(Color.parseColor(theme.primaryColor),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(Color.parseColor(theme.tabBackgroundColor), ((ColorDrawable) tabs.getBackground()).getColor());
        TextView title = activity.findViewById(R.id.main_textview_title);
        assertEquals(Color.parseColor(theme.toolbarTextColor), title.getCurrentTextColor());
        // The channel name is polled, not asserted once, because it may be set after setup
        // returns.
        until(() -> title.getText().toString().equals("Radio One"));
        // On the play tab the play bar stays hidden, since the play page shows the controls
        // itself.
        assertEquals(View.GONE, activity.findViewById(R.id.play_bar_view).getVisibility());
    }

    /**
     * Back first closes an inner page, then returns from another tab to the play tab, closes an
     * overlay, and only then acts on the app itself.
     */
    @Test
    public void backLeavesInnerPagesThenTabsThenAsksWhilePlaying() throws Exception {
        MainActivity activity = startPlaying(Robolectric.buildActivity(MainActivity.class));
        TabLayout tabs = activity.findViewById(R.id.tbl);
        tabs.getTabAt(MainActivity.menuTab).select();
        // Leaving the play tab shows the play bar, which tells that the menu tab is on screen.
        until(() -> activity.findViewById(R.id.play_bar_view).getVisibility() == View.VISIBLE);
        Fragment menu = activity.findPagerFragment(0);
        menu.getView().findViewById(R.id.menu_last_songs_card_view).performClick();
        // The last-songs page replaces the menu in the menu tab's own child anchor, not in the
        // activity's.
        until(() -> menu.getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) instanceof LastSongListFragment);
        key(activity, KeyEvent.KEYCODE_BACK); // inner page -> the menu
        until(() -> menu.getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) instanceof MenuFragment);
        assertEquals(0, activity.getCurrentTab());
        key(activity, KeyEvent.KEYCODE_BACK); // menu -> the start tab
        until(() -> activity.getCurrentTab() == 2);

        activity.findViewById(R.id.info_imagebutton).performClick(); // an overlay over the pager
        until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof InfoFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        key(activity, KeyEvent.KEYCODE_BACK);
        // A fixed run, not a wait, so the assertions below also check that nothing else changes
        // within 200 ms.
        Launcher.run(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(2, activity.getCurrentTab());
        assertEquals("Radio One", ((TextView) activity.findViewById(R.id.main_textview_title)).getText().toString());
        // None of the backs so far has asked anything.
        assertNull(dialog());

        key(activity, KeyEvent.KEYCODE_BACK); // on the start tab while playing: the exit dialog
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.run(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // to the background
        Launcher.run(Duration.ofMillis(100));
        // The neutral choice starts the home screen and keeps the activity and its playback alive.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        assertTrue(state(BASS.BASS_ACTIVE_PLAYING));
        // Kept so that the identity check below proves no new dialog appeared while paused.
        AlertDialog asked = dialog();
        activity.findViewById(R.id.play_play_pause_button).performClick(); // paused: back leaves without asking
        // Also waits for buffering to end, so the back below sees a fully paused player.
        until(() -> state(BASS.BASS_ACTIVE_STOPPED) && !PlayFragment.buffering);
        key(activity, KeyEvent.KEYCODE_BACK);
        // While paused, back goes straight to the home screen without a dialog.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(asked == dialog());
        activity.findViewById(R.id.play_play_pause_button).performClick();
        until(() -> state(BASS.BASS_ACTIVE_PLAYING));
        key(activity, KeyEvent.KEYCODE_BACK);
        // With playback resumed, back asks again, and the positive button finishes the activity.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.run(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    /**
     * Volume changes from five sources must all reach the music stream, and the bars and icons
     * must follow them.
     */
    @Test
    public void volumeFromThePlayBarThePlayPageMuteAndKeys() throws Exception {
        MainActivity activity = startPlaying(Robolectric.buildActivity(MainActivity.class));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        SeekBar playBar = activity.findViewById(R.id.play_volume_seek_bar);
        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP)); // on the play tab: the play page's bar; consumed, so the system adds no second step
        Launcher.run(Duration.ofMillis(100));
        // One key press changes the volume by exactly one step.
        assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(start + 1, playBar.getProgress());
        assertEquals(View.VISIBLE, playBar.getVisibility());
        activity.findViewById(R.id.play_volume_button).performClick(); // the play page's button hides and shows it
        assertEquals(View.INVISIBLE, playBar.getVisibility());
        activity.findViewById(R.id.play_volume_button).performClick();
        assertEquals(View.VISIBLE, playBar.getVisibility());
        // Moving the play page's bar sets the stream volume, and both volume icons switch to the
        // top level.
        playBar.setProgress(max);
        Launcher.run(Duration.ofMillis(100));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_3_24dp, imageOf(activity.findViewById(R.id.play_volume_button)));
        assertEquals(R.drawable.ic_volume_3_24dp, imageOf(activity.findViewById(R.id.playbar_volume_button)));

        // Mute, from the playback notification's volume action, and back
        for (int volume : new int[] {0, max}) {
            // The notification is fetched again in each round so that the round reads the actions
            // currently posted.
            Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(443);
            for (Notification.Action action : notification.actions) {
                // The same action mutes in the first round, then brings the volume back to max in
                // the second, as the loop values 0 and max require.
                if (action.title.equals("vol")) {
                    action.actionIntent.send();
                }
            }
            until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume);
            Launcher.run(Duration.ofMillis(100));
            assertEquals(volume == 0 ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp,
                    imageOf(activity.findViewById(R.id.playbar_volume_button)));
        }

        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        // The play bar's overlay exists only off the play tab, so the test moves to the menu tab
        // first.
        until(() -> activity.findViewById(R.id.play_bar_view).getVisibility() == View.VISIBLE);
        View overlay = activity.findViewById(R.id.playbar_volume_layout);
        SeekBar overlayBar = activity.findViewById(R.id.playbar_volume_seek_bar);
        activity.findViewById(R.id.playbar_volume_button).performClick(); // the play bar's overlay
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playbar_info_layout).getVisibility());
        // The overlay opens on the current volume, which is max after the unmute above, and hides
        // the play bar's info.
        assertEquals(max, overlayBar.getProgress());
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN); // off the play tab: the overlay's bar, kept open
        assertEquals(max - 1, overlayBar.getProgress());
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // At volume 1 the icon shows its lowest level above mute.
        overlayBar.setProgress(1);
        Launcher.run(Duration.ofMillis(100));
        assertEquals(R.drawable.ic_volume_1_24dp, imageOf(activity.findViewById(R.id.playbar_volume_button)));
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN); // stays at 0
        Launcher.run(Duration.ofMillis(100));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The activity's own volume record follows the stream down to 0 as well.
        assertEquals(0, MainActivity.sCurVolume.intValue());
        assertEquals(R.drawable.ic_volume_0_24dp, imageOf(activity.findViewById(R.id.playbar_volume_button)));
        activity.findViewById(R.id.playbar_volume_button).performClick(); // a second tap closes it
        assertEquals(View.GONE, overlay.getVisibility());
        activity.findViewById(R.id.playbar_volume_button).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        until(() -> overlay.getVisibility() == View.GONE); // by itself 3 s after the last change
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playbar_info_layout).getVisibility());
    }

    /**
     * Both switches change state at once on a click, and the meter reacts while the channel keeps
     * playing.
     */
    @Test
    public void settingsSwitchAutoplayAndTheMeter() throws Exception {
        MainActivity activity = startPlaying(Robolectric.buildActivity(MainActivity.class));
        ProgressBar left = activity.findViewById(R.id.db_level_progress_bar_left);
        ProgressBar right = activity.findViewById(R.id.db_level_progress_bar_right);
        // Both meter bars must show a level before the meter is switched off, or the drop to 0
        // would prove nothing.
        until(() -> left.getProgress() > 0 && right.getProgress() > 0);
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.userTab).select();
        // Lets the user tab load before its inner tabs are used.
        Launcher.run(Duration.ofMillis(300));
        ((TabLayout) activity.findViewById(R.id.user_tab_layout)).getTabAt(1).select();
        until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof SettingsFragment);
        SwitchCompat autoplay = activity.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = activity.findViewById(R.id.settings_meter_switch);
        assertTrue(autoplay.isChecked());
        assertTrue(activity.isAutoplayEnabled());
        // Autoplay is on at start, and a click turns it off at once.
        autoplay.performClick();
        assertFalse(activity.isAutoplayEnabled());
        assertTrue(meter.isChecked());
        meter.performClick(); // the meter stops and stays at 0 while the channel plays
        until(() -> left.getProgress() == 0 && right.getProgress() == 0);
        // The level is checked again after a second, so it must stay at 0 and not only pass
        // through 0.
        Launcher.run(Duration.ofSeconds(1));
        assertEquals(0, left.getProgress() + right.getProgress());
        assertTrue(state(BASS.BASS_ACTIVE_PLAYING));
        assertFalse(activity.isMeterEnabled());
        meter.performClick();
        // Switching the meter back on makes both bars show a level again.
        until(() -> left.getProgress() > 0 && right.getProgress() > 0);
    }

    /** The session's play and pause reach the play page of a recreated activity. */
    @Test
    public void mediaSessionPlayAndPauseAfterTheActivityIsRecreated() throws Exception {
        // The controller is kept so that the same activity can be recreated after playback starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        startPlaying(controller);
        controller.recreate();
        Launcher.run(Duration.ofMillis(500));
        // The commands reach the session kept by MainActivity, so they must still act on the new
        // activity's play page.
        sessionCommand("dispatchPause");
        until(() -> state(BASS.BASS_ACTIVE_STOPPED) && !PlayFragment.buffering);
        sessionCommand("dispatchPlay");
        until(() -> state(BASS.BASS_ACTIVE_PLAYING));
    }

    /**
     * Hands a controller's command to the session as the system does (Robolectric's media session
     * has no controller side that reaches the session).
     */
    static void sessionCommand(String dispatch) {
        // Calls the session's dispatch method by name through reflection, with a sender that names
        // the system UI package.
        ReflectionHelpers.callInstanceMethod(MainActivity.getMediaSession().getMediaSession(), dispatch,
                ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1000, 1000)));
    }
}
