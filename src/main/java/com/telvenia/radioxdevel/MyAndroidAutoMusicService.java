/*
 * Lets a car browse and control the app's playback. onCreate sets up a second media session whose
 * callback forwards each car command to MainActivity's session, then registers the local receiver,
 * then starts MainActivity when none exists. The receiver rebuilds this session's metadata or
 * playback state from the public statics on each broadcast, so those statics must hold the new
 * values before the broadcast is sent. onDestroy unregisters, releases and clears the running flag
 * in that order. Browsing is one level deep: the root lists the channels, and any other parent id
 * yields nothing.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Media browser service for Android Auto: it lists the config's channels as playable items and
 * shows the song and state that MainActivity publishes through the statics below and two local
 * broadcasts. The car's commands go on to MainActivity's media session, whose callback drives the
 * play page; a played media id is the channel's index in the config's categories.
 */
public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {

    /**
     * Serves as both the log tag and the media session tag.
     */
    public static final String TAG = "MyAndroidAutoMusicService";

    /**
     * The only parent onGetRoot hands out, and the only one onLoadChildren fills.
     */
    private static final String MEDIA_ROOT_ID = "root";
    /**
     * A local broadcast with this action copies title, artist, radio name and logo into the
     * session metadata.
     */
    private static final String ACTION_UPDATE_COVER = "AndroidAutoIntentActionUpdateCover";
    /**
     * A local broadcast with this action copies sPlaybackState into the session's playback state.
     */
    private static final String ACTION_UPDATE_STATE = "AndroidAutoIntentActionUpdateState";

    // Written by MainActivity before each broadcast
    public static String sSongTitle;
    public static String sSongArtist;
    public static String sRadioName;
    /**
     * Stays STATE_NONE until a writer changes it, so the car sees no playback until the first
     * state broadcast.
     */
    public static int sPlaybackState = PlaybackStateCompat.STATE_NONE;

    /**
     * Static so isActive can be asked without a service instance; true only between onCreate and
     * onDestroy.
     */
    private static boolean sRunning = false;

    /**
     * This service's own session; its token is what connecting browsers bind to, while playback
     * itself runs elsewhere.
     */
    private MediaSessionCompat mediaSession;

    /**
     * True when the device shows the car UI.
     */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * True while the car is connected to this service; the car then decides when to play.
     */
    public static boolean isActive(Context context) {
        // Both must hold: a created service on a device that is not in car UI mode still counts as
        // inactive.
        return sRunning && isCarUiMode(context);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            if (ACTION_UPDATE_COVER.equals(intent.getAction())) {
                // Metadata is replaced whole each time, and the album art falls back to
                // PlayFragment.sDefaultLogo when no channel logo is loaded.
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, sSongTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, sSongArtist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, sRadioName)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, PlayFragment.sLogoBitmap != null ?
                                PlayFragment.sLogoBitmap :
                                PlayFragment.sDefaultLogo)
                        .build());
            } else if (ACTION_UPDATE_STATE.equals(intent.getAction())) {
                // The action set decides which buttons the car offers; the position is left
                // unknown and the speed is fixed at 1.
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                        .setState(sPlaybackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so isActive reports true as soon as the service exists.
        sRunning = true;
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // controls() looks up MainActivity's session at each command, not once at
                // creation.
                controls().play();
            }

            @Override
            public void onPause() {
                controls().pause();
            }

            @Override
            public void onSkipToNext() {
                controls().skipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                controls().skipToPrevious();
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                Log.d(TAG, "onPlayFromMediaId " + mediaId);
                controls().playFromMediaId(mediaId, extras);
            }
        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
        // Browsers can only connect after the session token is set, so it is set here in onCreate.
        setSessionToken(mediaSession.getSessionToken());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_COVER);
        filter.addAction(ACTION_UPDATE_STATE);
        // Registered after mediaSession exists, because the receiver writes to it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The player lives in MainActivity: a car that starts the app starts it too, and in car
        // mode it moves itself to the back.
        if (MainActivity.getInstance() == null) {
            // A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before release so no late broadcast reaches a released session.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        mediaSession.release();
        sRunning = false;
        super.onDestroy();
    }

    private MediaControllerCompat.TransportControls controls() {
        // Requires MainActivity's static session to be set when a command arrives.
        return MainActivity.getMediaSession().getController().getTransportControls();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root; the package and uid are not checked.
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    /**
     * The root holds one playable item per channel; its media id is the channel's index.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if (MEDIA_ROOT_ID.equals(parentId)) {
            List<Category> categories = RadioTelveniaApplication.getAppConfig().getCategories();
            // The loop index becomes the media id: the third category gets "2", and
            // onPlayFromMediaId hands that string unchanged to MainActivity's controls.
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(String.valueOf(i))
                        .setTitle(category.title)
                        .setIconBitmap(category.getLogo())
                        .build();
                items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        // Sent at once, with an empty list for any parent but the root.
        result.sendResult(items);
    }
}
