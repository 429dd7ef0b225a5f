package com.telvenia.radioxdevel;

import android.app.Notification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telvenia.radioxdevel.model.Song;

/**
 * The host of every page: tabs, pages shown over the pager, the notification, the level meter and
 * the settings the pages read. MainActivity implements it; fragments reach it through onAttach.
 */
public interface RadioTelveniaInterface {

    int getCurrentTab();

    Boolean hasStations(String from);

    void showFragment(Fragment fragment, Boolean afterSuperBackStack);

    void showSongDetails(Song song, Boolean autoplay);

    void pushFragment(Fragment fragment);

    void openUrl(String url);

    Fragment findPagerFragment(int position);

    void selectTab(int position);

    Boolean isTablet();

    Boolean hasAdConfig();

    void updateNotification();

    Notification buildNotification();

    void refreshPager();

    Boolean isAutoplayEnabled();

    Boolean isMeterEnabled();

    void startMeter();

    void stopMeter();

    Boolean isPaused();

    void refreshFavorites();

    ViewPager getViewPager();

    Boolean hasOption(String option);

    Boolean hasBanner();

    View getPlayerView();

    void restartPlayback();

    void onPlaybackStarted();

    void onPlaybackStopped();

    void onFavoriteRemoved();

    void onFavoritesChanged();

    void onFavoriteRecordLongClick(View view);
}
