package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.PlanningItem;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.EventBus;
import com.telvenia.radioxdevel.utils.LogoRotateAnimation;

import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.nio.ByteBuffer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import it.mitology.mobile.R;

/**
 * Fragment di riproduzione audio, video e podcast.
 */
public class PlayFragment extends android.support.v4.app.Fragment
                          implements EventBus.EventListener {

    /**
     * Set in onAttach to the host activity and set to null in onDetach. The planning title's click
     * handler checks it for null; the other callers here call it directly and so expect an
     * attached fragment.
     */
    public RadioTelveniaInterface radioInterface;

    /**
     * The MediaPlayer handed over by the VideoView's onPrepared callback. stopVideo stops,
     * releases and clears it, and onVideoTouch treats a non-null value as a sign that a video has
     * been prepared.
     */
    MediaPlayer mediaPlayer;

    /**
     * playChannel shows one of these two layouts and hides the other when it switches between a
     * video channel and an audio channel.
     */
    LinearLayout audioLayout;
    LinearLayout videoLayout;

    private View rootView;

    private FrameLayout audioSupLayout;
    private FrameLayout videoFrameLayout;
    private FrameLayout podcastSupLayout;

    private LinearLayout videoTitleLayout;
    public AppCompatImageView logoRadio;
    private AppCompatImageView logoBgImage;
    private CardView logoRadioCard;
    private CardView videoProgressCard;
    private CardView videoCardView;
    private AppCompatImageButton playShareButton;
    private AppCompatImageButton videoShareButton;
    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton videoPlayPauseButton;
    private AppCompatImageButton podcastPlayPauseButton;
    private AppCompatImageButton playbarPlayPause;
    private ProgressBar videoProgressBar;
    private ProgressBar circleProgress;
    private ProgressBar videoCircleProgress;
    private ProgressBar podcastCircleProgress;
    private ProgressBar playbarCircleProgress;
    private AppCompatSeekBar podcastSeekBar;
    private AppCompatTextView podcastTimerPos;
    private AppCompatTextView podcastTimerLength;

    private AppCompatImageButton playbarVolumeButton;
    private AppCompatImageButton videoVolumeButton;
    private AppCompatTextView videoTitleText;
    private AppCompatTextView videoDateRangeText;
    private AppCompatTextView podcastBackToLiveText;

    private CardView playChannelsCard;
    private CardView videoChannelsCard;
    private CardView podcastBackToLiveCard;

    private AppCompatSeekBar volumeSeekBar;
    private AppCompatImageButton volumeButton;
    private AppCompatImageButton podcastListButton;

    private AppCompatImageButton podcastPrevButton;
    private AppCompatImageButton podcastNextButton;

    public AppCompatImageButton heartButton;
    private AppCompatTextView artistTextView;
    private AppCompatTextView songTextView;

    public AppCompatImageButton prevButton;
    public AppCompatImageButton nextButton;

    private AppCompatImageButton videoPrevButton;
    private AppCompatImageButton videoNextButton;
    private AppCompatImageButton videoFullscreenButton;

    private AppCompatTextView titleTextView;
    private AppCompatTextView overlayTextView;
    private TextView playbarArtistText;
    private TextView playbarTitleText;
    private AppCompatImageView playbarLogo;

    private Category currentChannel;
    private Category currentVideo;

    /**
     * Written in onPause from the blurred background and put back in onResume before a new blur is
     * started.
     */
    Drawable savedDrawable;
    private Drawable logoDrawable;
    /**
     * Despite its name this holds the URL that playStream opens for both a podcast and a live
     * audio channel; setupChannel fills it. While it is null, playStream returns without opening
     * anything.
     */
    private String podcastUrl;

    /**
     * BASS state saved when focus is lost. On AUDIOFOCUS_GAIN playback restarts only if this was
     * BASS_ACTIVE_PLAYING, so a stream the user had stopped stays stopped.
     */
    private int focusState;

    public static final String TAG = "PlayFragment";
    /**
     * Tag put on logoRadio while it shows the default logo; rotateLogoAnimated compares the tag
     * with this value to skip an animation to the image already shown.
     */
    private final String LOGO_TAG = "radioLogoTag";
    /**
     * Set when a new audio channel is chosen; setupChannel reloads the station name, URL, logo and
     * titles once and clears it.
     */
    private Boolean mChannelChanged = false;
    /**
     * Records whether playback should start again after a restart: skipPodcast and the audio
     * branch of playChannel set it, autoPlayCheck reads it, and onResume plays when it is set and
     * then clears it.
     */
    public Boolean videoFlag = false;

    LinearLayout podcastBottomLayout;
    LinearLayout audioBottomLayout;

    private Bitmap defaultBitmap;

    /**
     * Uptime in ms of the last planning request; static, so it is shared by every PlayFragment
     * instance and survives a view rebuild.
     */
    private static Long lastPlanningFetch;
    /**
     * Song shown on the page; null means updateTitles falls back to sStationName and sDefaultSong.
     * songResponse, songError, refreshPodcastView and clearPodcast replace it.
     */
    static public Song currentSong = null;
    /**
     * Music stream volume saved when focus is lost with ducking allowed; restored and set back to
     * null on AUDIOFOCUS_GAIN.
     */
    private Integer savedVolume;
    /**
     * Planning items by day code (see getDayCode); planningResponse replaces the whole map and
     * currentPlanningItem searches it.
     */
    private Map<String, ArrayList<PlanningItem>> planningByDay = new HashMap<String, ArrayList<PlanningItem>>();

    /**
     * Handle of the current BASS stream; 0 means no stream. StreamOpener.open replaces it under
     * streamLock, and the static getter gives it to code outside this class.
     */
    private static int channelHandle = 0;
    /**
     * True while a video channel is on screen; set through setVisible by playChannel. The planning
     * update loop ends once it turns false.
     */
    public static Boolean visible = false;
    public static Boolean pending = false;
    /**
     * True from showVideo until the player is prepared or reports an error; onVideoTouch reads it
     * to tell a tap during loading from a tap on a stopped player.
     */
    public static Boolean videoRetry = false;

    /**
     * Blur settings handed to Blurry for the background image: the downsampling factor here and
     * the radius on the next line.
     */
    public static final Integer downsampleFactor = 2;
    public static final Integer placeholderRadius = 25;

    /**
     * Last cover bitmap shown for the current song, or null. rotateLogo sets it except for
     * rotation-loop calls and the default logo, so the rotation loop can switch back to it.
     */
    public static Bitmap sLogoBitmap = null;
    /**
     * Logo of the current channel or, for podcasts, the app logo; shown when a song has no cover.
     */
    public static Bitmap sDefaultLogo = null;
    /**
     * Fallbacks that updateTitles puts in the song and artist texts when currentSong gives none.
     */
    public static String sDefaultSong = "";
    public static String sStationName = "";

    /**
     * True once PlayService.onStartCommand has run; startPlayService then calls playStream
     * directly instead of starting the service again.
     */
    public static Boolean sServiceStarted = false;
    /**
     * True while PlayService is in the foreground; the stop action of the service's receiver reads
     * it to decide whether to call stopSelf.
     */
    public static Boolean sForeground = false;
    /**
     * Set while a stream is being opened or is stalled. togglePlayPause counts it as playing, so a
     * tap during buffering stops the stream instead of opening a second one.
     */
    public static Boolean buffering = false;

    /**
     * Codes for autoPlayCheck: STATE_ON after BASS setup, STATE_PAUSED when the view is built
     * while the app is paused.
     */
    private final int STATE_ON = 1;
    private final int STATE_PAUSED = 2;
    /**
     * True while a thread is waiting to hide the volume bar, so showVolumeBar starts no second
     * one.
     */
    private Boolean volumeHiding = false;

    /**
     * Keeps the title marquee thread of startTitleScroll looping; onDetach clears it to end the
     * loop.
     */
    private Boolean scrollingTitle = false;
    private Boolean rotating = false;
    /**
     * Set by updateMetadata for 500 ms so that several sync callbacks arriving together read the
     * tags once.
     */
    private Boolean metaBusy = false;
    /**
     * True until the volume seek bar first reports a change while the view is being built.
     */
    private Boolean creatingView = true;
    /**
     * True while a 3 s title refresh from scheduleTitleRefresh is pending.
     */
    private Boolean waitingTitle = false;
    /**
     * True while the 1.5 s timer of onVideoTouch is pending.
     */
    private Boolean videoTapBusy = false;

    /**
     * Set by cancelProgress; the podcast progress loop ends after its next 1 s sleep when it sees
     * this set.
     */
    private Boolean seekCancelled = false;
    /**
     * True while the user drags the podcast seek bar, so updatePodcastPosition does not move the
     * thumb under the finger.
     */
    private Boolean userSeeking = false;

    /**
     * Debounce flags that skipTrack, changeChannel and changeAudioChannel clear on a timer.
     */
    public Boolean skipping = false;
    public Boolean refreshing = false;
    /**
     * Set when the download sync fires for a live stream and cleared or recomputed by syncEnd and
     * endCheckRunnable; it decides whether the end of a live stream means a lost connection.
     */
    private Boolean connectionLost = false;

    /**
     * Uptime of the last volume change; the hide thread of showVolumeBar keeps the bar visible
     * until 3 s after it.
     */
    private long mLastVolumeChangeTime;

    /**
     * Bound to the looper of the thread that creates the fragment; stall checks posted from BASS
     * callbacks and worker threads run there.
     */
    Handler handler = new Handler();
    /**
     * streamLock guards streamRequestId, which StreamOpener.open increases so a stream that
     * finishes opening after a newer request is freed instead of replacing channelHandle.
     */
    Object streamLock = new Object();
    int streamRequestId;

    /**
     * Each background loop takes its lock with tryLock, so a second start while one loop runs
     * returns at once; skipTrack probes progressLock to see whether the progress loop is still
     * running.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock progressLock = new ReentrantLock();
    public Lock planningLock = new ReentrantLock();

    /**
     * Stall counter.
     */
    double stallCount = 0;

    /**
     * Bitmap callback.
     */
    private Target coverCallback = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                    Log.d(TAG, "coverUrl 3a");
                    // A null bitmap and a failed load both end in rotateLogoTo(null), which shows
                    // the default logo.
                    if (bitmap != null) {
                        Log.d(TAG, "coverUrl 3b");
                        rotateLogoTo(bitmap);
                    } else
                        rotateLogoTo(null);
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    rotateLogoTo(null);
                    Log.d(TAG, "coverUrl 3c failded " + drawable);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                    Log.d(TAG, "coverUrl 3d");
                }
            };

    /**
     * SYNC_META.
     */
    BASS.SYNCPROC syncMeta = new BASS.SYNCPROC() {
                // Sync callbacks arrive off the UI thread, so the view updates are posted to it.
                // requireNonNull throws if getActivity() returns null.
                @Override
                public void SYNCPROC(int handle, int channel, int data, Object user) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "MetaSync dometa 3");
                                    // For a podcast the cover comes from PlaybackHolder; for a
                                    // live stream the new tags are read again through
                                    // updateMetadata.
                                    if (PlayFragment.hasPodcast())
                                        refreshPodcastView();
                                    else
                                        updateMetadata();
                                }
                            });
                }
            };

    /**
     * SYNC_STALL.
     */
    BASS.SYNCPROC syncStall = new BASS.SYNCPROC() {
                @Override
                public void SYNCPROC(int handle, int channel, int data, Object user) {
                    Log.d(TAG, "StallSync mtimer step5a");
                    // Only a callback with data 0 starts the state poll again, 100 ms later, so
                    // the buffering view and the 200-poll timeout run once more.
                    if (data == 0) {
                        // stalled
                        Log.d(TAG, "StallSync mtimer step5b");
                        handler.postDelayed(stallCheckRunnable, 100);
                    }
                }
            };

    /**
     * SYNC_DOWNLOAD.
     */
    BASS.SYNCPROC syncDownload = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            // When the callback's data is 0 for a live stream, the stream is requested again and
            // connectionLost is set, which makes syncEnd check the connection instead of stopping.
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (!hasPodcast()) {
                    startPlayService();
                    connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + connectionLost);
                }
            }
        }
    };

    /**
     * Runnable end of transmission.
     */
    private Runnable endCheckRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // Runs only while the audio spinner is visible: offline it checks again every
                    // 1.5 s, online it asks for the stream again through startPlayService, and
                    // with the spinner gone it clears connectionLost.
                    Log.d(TAG, "EndSync mtimer step6d");
                    // connection lost?
                    if (circleProgress.getVisibility() == View.VISIBLE) {
                         connectionLost = !AppUtils.isOnline(getContext());
                         Log.d(TAG, "EndSync mtimer step6d connectionLost " + connectionLost);
                         if (connectionLost) {
                             Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + connectionLost);
                             Handler handler = new Handler();
                             handler.postDelayed(endCheckRunnable, 1500);
                         } else {
                             Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + connectionLost);
                             startPlayService();
                         }
                    } else {
                        connectionLost = false;
                    }
                }
                };

    /**
     * SYNC_END.
     */
    BASS.SYNCPROC syncEnd = new BASS.SYNCPROC() {
                @Override
                public void SYNCPROC(int handle, int channel, int data, Object user) {
                    Log.d(TAG, "EndSync mtimer step6");
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A podcast that ends moves to the next one with autoplay; a live
                            // stream that ends either waits for the connection or is stopped,
                            // depending on connectionLost.
                            if (hasPodcast()) {
                                Log.d(TAG, "EndSync mtimer step6a");
                                skipTrack(1, true);
                            } else {
                                Log.d(TAG, "EndSync mtimer step6b");
                                if (connectionLost) {
                                    Log.d(TAG, "EndSync mtimer step6c");
                                    connectionLost = false;
                                    // showBuffering makes circleProgress visible, which
                                    // endCheckRunnable needs to see 500 ms later before it checks
                                    // the connection.
                                    showBuffering(false);
                                    Handler handler = new Handler();
                                    handler.postDelayed(endCheckRunnable, 500);
                                } else {
                                    Log.d(TAG, "EndSync mtimer step6e");
                                    stopPlayback();
                                }
                            }
                        }
                    });
                }
            };

    /**
     * Passed to BASS_StreamCreateURL as the download callback; its body is empty, so downloaded
     * data is not handled here.
     */
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * AudioManager stuff.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    int state = BASS.BASS_ChannelIsActive(channelHandle);
                    // Playback restarts on regained focus only if the channel was playing when
                    // focus was lost and is now stopped or paused.
                    if (focusState == BASS.BASS_ACTIVE_PLAYING && (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED))
                        playPause();
                    if (savedVolume != null) {
                        // Puts back the volume lowered by ducking, then clears savedVolume so a
                        // later gain does not restore it twice.
                        MainActivity.sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        savedVolume = null;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    // Both kinds of loss save the current state and pause through playPause if
                    // playing; AUDIOFOCUS_GAIN uses the saved state.
                    focusState = BASS.BASS_ChannelIsActive(channelHandle);
                    if (focusState == BASS.BASS_ACTIVE_PLAYING)
                        playPause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    focusState = BASS.BASS_ChannelIsActive(channelHandle);
                    if (focusState == BASS.BASS_ACTIVE_PLAYING)
                            playPause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    focusState = BASS.BASS_ChannelIsActive(channelHandle);
                    if (focusState == BASS.BASS_ACTIVE_PLAYING) {
                        // Ducking lowers the music stream volume to 1 instead of pausing. Example:
                        // volume 8 is saved and set to 1, and the next AUDIOFOCUS_GAIN sets 8
                        // again; at volume 1 or 0 nothing is changed and savedVolume stays null.
                        int curVol = Objects.requireNonNull(MainActivity.sAudioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (curVol > 1) {
                            savedVolume = curVol;
                            MainActivity.sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                        }
                    }
                    break;
                default:
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
            }
        }
    };

    /**
     * Runnable di controllo dei ritardi di stream.
     */
    Runnable stallCheckRunnable;

    /**
     * Inizializzazione della libreria BASS e del controllo dei ritardi di stream.
     */
    public void initBass() {
        Log.d(TAG, "step50");
        // In video mode with no podcast selected BASS is not set up; a later podcast selection
        // rebuilds the view and gets here again.
        if (!RadioTelveniaApplication.getAppConfig().isAudioMode() && !hasPodcast())
            return;
        Log.d(TAG, "step51");
        Log.d(TAG, "step1 Init1");
        // 1. Setup output to default device, 44100hz
        if (!BASS.BASS_Init(-1, 44100, 131072) && (stallCheckRunnable != null || BASS.BASS_ErrorGetCode() != BASS.BASS_ERROR_ALREADY)) {
            // A library that is already initialised returns here only when this instance already
            // has its stallCheckRunnable (its view is built again). A new instance goes on like a
            // first init, so that it gets its own state poll.
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                Log.d(TAG, "step1 error 14: already");
                return;
            }
            // The dialog text joins the init error message and a check-your-connection hint, and
            // the stopped state is shown so the play button stays usable.
            String errorMsg = getString(R.string.cant_initialize_error_msg) + "\n\n" +
                    getString(R.string.splash_dialog_check_connection_msg);
            showError(errorMsg);
            showStoppedState();
            return;
        }
        // 2. Enable feature and set amount of data to prebuffer
        Log.d(TAG, "step1 Init2");
        // Library-wide settings set once after a successful init; the plugins below add stream
        // formats for BASS_StreamCreateURL.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // enable playlist processing
        BASS.BASS_SetConfig(60, 1);

        BASS.BASS_SetConfig(12, 10000);

        // 3. Load HLS plugin
        BASS.BASS_PluginLoad("libbasshls.so", 0);

        // 4. Load SSL plugin
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);

        Log.d(TAG, "step60");
        // autoPlayCheck posts its work 250 ms ahead, so it runs after this method has assigned
        // stallCheckRunnable, which StreamOpener posts once a stream is open.
        autoPlayCheck(STATE_ON);

        // Polls the channel state. Stopped shows the play button and playing refreshes the titles.
        // Any other state shows buffering and polls again every 50 ms. After 200 polls (about 10
        // s) it gives up, stops, and asks for the stream again through startPlayService.
        stallCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // A detached fragment stops polling here, so the chain of 50 ms posts ends.
                if (!isAdded())
                    return;
                int active = BASS.BASS_ChannelIsActive(channelHandle);
                if (active == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(TAG, "mtimer step2 " + active);
                    showStoppedState();
                    stallCount = 0;
                } else if (active == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(TAG, "mtimer step3 " + active);
                    showPlayingState();
                    stallCount = 0;
                    Log.d(TAG, "dometa 1");
                    if (hasPodcast())
                        refreshPodcastView();
                    else
                        updateMetadata();
                } else {
                        Log.d(TAG, "mtimer step4a buffering active " + active);
                        // The state is read again so a stream that started playing since the first
                        // read does not get the buffering view.
                        if (BASS.BASS_ChannelIsActive(channelHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(TAG, "mtimer step4b buffering active " + active);
                        showBuffering(true);
                    }

                        stallCount++;
                        Log.d(TAG, "mtimer step4c mStallCount " + stallCount);
                        if (stallCount <= 200) {
                            handler.postDelayed(stallCheckRunnable, 50);
                        } else {
                            // timeout after 200 checks
                            stallCount = 0;
                            stopPlayback();
                            startPlayService();
                    }
                }
            }
        };
    }

    /**
     * Controllo di autoplay.
     */
    private void autoPlayCheck(final int code) {
        // Two cases start playback: right after BASS setup when autoplay is on and
        // MyAndroidAutoMusicService.isActive returns false, or when the view is built while the
        // app is paused and videoFlag is set.
        if ((code == STATE_ON && radioInterface.isAutoplayEnabled() && !MyAndroidAutoMusicService.isActive(getContext()))
                || (code == STATE_PAUSED && videoFlag && radioInterface.isPaused())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The toggle runs only if the channel is stopped or paused, because on a
                    // playing channel playPause would stop it.
                    int active = BASS.BASS_ChannelIsActive(channelHandle);
                    if (active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        playPause();
                    }
                }
            }, 250);
        }
    }

    /**
     * Metodo di stop della musica.
     */
    public void stopMusicService() {
        // Stops the stream and clears sServiceStarted so the next startPlayService starts the
        // service again; the broadcast asks PlayService to leave the foreground and the
        // notification is removed.
        Log.d(TAG, "stopMusicService 0");
        stopPlayback();
        sServiceStarted = false;
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
            new Intent("it.mitology.mobile.playservice").setAction("it.mitology.mobile.stopforeground"));
        cancelNotification(getContext());
    }

    /**
     * Metodo di skip podcast.
     */
    private void skipPodcast(final int i, boolean autoplay, long sleep) {
        if (PlaybackHolder.podcasts != null) {
            // Without autoplay the next podcast plays only if the current one was playing;
            // onResume reads videoFlag after the host restarts playback.
            if (!autoplay)
                videoFlag = (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING);
            else
                videoFlag = autoplay;
            // The stop sets seekCancelled, and the index change waits for sleep ms so a running
            // progress loop can end first.
            stopPlayback();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The index wraps at both ends. Example with 3 podcasts: index 2 plus 1 gives
                    // 3, which is past 2, so it becomes 0; index 0 minus 1 gives -1, so it becomes
                    // 2.
                    PlaybackHolder.index += i;
                    if (PlaybackHolder.index > (PlaybackHolder.podcasts.size()-1))
                        PlaybackHolder.index = 0;
                    else if (PlaybackHolder.index < 0)
                        PlaybackHolder.index = (PlaybackHolder.podcasts.size()-1);
                    Log.d(TAG, "sPodcastIndex " + PlaybackHolder.index);
                    PlaybackHolder.current = PlaybackHolder.podcasts.get(PlaybackHolder.index);
                    radioInterface.restartPlayback();
                }
            }, sleep);
        }
    }

    /**
     * Metodo di riproduzione del canale.
     */
    private void playChannel(final Category category, final Boolean autoPlay) {
        // A video channel stops audio and any running video, shows the video layout and sets
        // currentVideo; an audio channel is handled in the else branch only when it differs from
        // currentChannel.
        if (category.type.equals("VideoLive")) {
            stopMusicService();
            stopVideo();
            setVisible(true);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            // Gives the card a 16:9 shape from its current width. Example: 640 px wide gives 640 *
            // 0.5625 = 360 px high.
            videoProgressCard.getLayoutParams().height = (int)(videoProgressCard.getWidth()*0.5625);
            videoCardView.setVisibility(View.INVISIBLE);
            refreshVideoVolume();
            currentChannel = null;
            currentVideo = category;
            loadPlanning();
            // The app logo is loaded once and blurred as the background behind the video card;
            // blur errors, including OutOfMemoryError, are only logged.
            if (defaultBitmap == null)
                defaultBitmap = RadioTelveniaApplication.getAppConfig().getLogoBitmap();
                try {
                    jp.wasabeef.blurry.Blurry.with(getActivity())
                            .radius(placeholderRadius)
                            .sampling(downsampleFactor)
                            .async()
                            .from(defaultBitmap)
                            .into(logoBgImage);
                } catch (Exception |OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }
                sStationName = currentVideo.title;
                // The title is set 50 ms later on the main looper, after the page switch.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleTextView.setText(sStationName);
                    }
                }, 50);
                // Without autoplay the card shows the paused state and the default video image,
                // and no player is created.
                if (!autoPlay)
                    showVideoPaused();
                else {
                    String url = category.url;
                    LinearLayout videoViewLayout = rootView.findViewById(R.id.play_video_view);
                    // The VideoView is created once and kept in a static field, so later calls
                    // reuse the same view.
                    if (PlayVideoActivity.videoView == null) {
                        PlayVideoActivity.videoView = new VideoView(getContext()) {
                            @Override
                            public boolean canPause() {
                                return true;
                            }

                            @Override
                            public void setVideoURI(Uri uri) {
                                super.setVideoURI(uri);
                            }
                        };
                    }
                    // The container is cleared first so the shared view is not added to it twice, and the
                    // view is taken out of any other page's layout that still holds it.
                    videoViewLayout.removeAllViews();
                    if (PlayVideoActivity.videoView.getParent() != null)
                        ((ViewGroup) PlayVideoActivity.videoView.getParent()).removeView(PlayVideoActivity.videoView);
                    videoViewLayout.addView(PlayVideoActivity.videoView);
                    // The error listener shows a message (with a connection hint when offline),
                    // stops the video and clears videoRetry; returning true tells the VideoView
                    // the error is handled.
                    PlayVideoActivity.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.d(TAG, "mVideoView onError ");
                            String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n";
                            errorMsg += (!AppUtils.isOnline(getContext())) ? getString(R.string.splash_dialog_check_connection_msg) : "";
                            showError(errorMsg);
                            stopVideo();
                            videoRetry = false;
                            return true;
                        }
                    });
                    PlayVideoActivity.videoView.setVideoURI(Uri.parse(url));
                    // The prepared MediaPlayer is kept so stopVideo can stop and release it and
                    // onVideoTouch can tell that a video is loaded.
                    PlayVideoActivity.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            PlayFragment.this.mediaPlayer = mediaPlayer;
                            if (autoPlay) {
                                videoRetry = false;
                                showVideoBuffering();
                                mediaPlayer.start();
                            } else {
                                showVideoPaused();
                            }
                        }
                    });
                    // Rendering start and buffering end show the playing view, buffering start
                    // shows the spinner, and VIDEO_NOT_PLAYING either shows an offline error or
                    // reloads the stream through showVideo.
                    PlayVideoActivity.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                                showVideoPlaying();
                            }
                            if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                                showVideoBuffering();
                            }
                            if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                                showVideoPlaying();
                            }
                            if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                                if (!AppUtils.isOnline(getContext())) {
                                    String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n" +
                                            getString(R.string.splash_dialog_check_connection_msg);
                                    showError(errorMsg);
                                    stopVideo();
                                } else {
                                    stopVideo();
                                    showVideo();
                                }
                            }
                            if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                            }
                            if (MediaPlayer.MEDIA_ERROR_IO == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                            }
                            if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                            }
                            if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                            }
                            // Returning false leaves every info event to the default handling as
                            // well.
                            return false;
                        }
                    });
                 }
        } else if (!category.equals(currentChannel)) {
                // Switching to another audio channel clears the song and cover, sets
                // mChannelChanged for setupChannel, and remembers in videoFlag whether audio or
                // video was playing so playback resumes after the host's restartPlayback.
                setVisible(false);
                videoLayout.setVisibility(View.INVISIBLE);
                audioLayout.setVisibility(View.VISIBLE);
                videoProgressCard.setVisibility(View.VISIBLE);
                videoProgressBar.setVisibility(View.VISIBLE);
                videoCardView.setVisibility(View.INVISIBLE);
                currentChannel = category;
                currentSong = null;
            sLogoBitmap = null;
                currentVideo = null;
                mChannelChanged = true;
            videoFlag = ((BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING) ||
                         isVideoPlaying());
                stopVideo();
                stopPlayback();
                // The stream is stopped before the host restarts playback, so the next playStream
                // sees a stopped channel and opens the new URL.
                radioInterface.restartPlayback();
        }
    }

    /**
     * Metodo di fetch di una URL.
     */
    private void fetchUrl(String url, com.android.volley.Response.Listener<String> responseListener) {
        // The URL is rewritten by UrlBuilder.buildShortUrl and sent as a Volley string request;
        // the caller's listener gets the response and commonError only logs failures.
        String targetUrl = UrlBuilder.buildShortUrl(url);
        Log.d(TAG, "GetUrl " + targetUrl);
        RadioTelveniaApplication.enqueueStringRequest(targetUrl,
            responseListener,
            commonError);
    }

    /**
     * Metodo di fetch informazioni brano.
     */
    private void fetchSongInfo(String artist, String title) {
        // A repeated artist and title pair makes no request, so the same song tag arriving several
        // times keeps the current cover and texts.
        if (currentSong != null && artist.equals(currentSong.artist) && title.equals(currentSong.title)) {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
            return;
        }
        // Both texts show the looking-for message until songResponse or songError runs;
        // showBuffering and scheduleTitleRefresh look for these messages.
        songTextView.setText(R.string.buffering_msg_looking_for);
        playbarTitleText.setText(R.string.buffering_msg_looking_for);
        String targetUrl = UrlBuilder.buildSongInfoUrl(artist, title);
        Log.d(TAG, "volleyGetSongInfo GetUrl " + targetUrl);
        RadioTelveniaApplication.requestJson(targetUrl,
                                 songResponse,
                                 songError);
    }

    /**
     * Codice del giorno corrente della settimana.
     */
    public static String getDayCode() {
        // Returns a three-letter code for today; Monday falls in the default branch. The code is
        // the key into planningByDay and is passed to PlanningDetailsFragment.
        String dayCode;
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                dayCode = "sun";
                break;
            case Calendar.TUESDAY:
                dayCode = "tue";
                break;
            case Calendar.WEDNESDAY:
                dayCode = "wed";
                break;
            case Calendar.THURSDAY:
                dayCode = "thu";
                break;
            case Calendar.FRIDAY:
                dayCode = "fri";
                break;
            case Calendar.SATURDAY:
                dayCode = "sat";
                break;
            default:
                dayCode = "mon";
                break;
        }
        return dayCode;
    }

    /**
     * Applicazione del tema grafico chiaro.
     */
    private void applyTheme() {
        // Only the "white" theme recolours the controls with MainActivity.sButtonColor; other
        // themes keep the layout colours.
        if (RadioTelveniaApplication.getAppConfig().getSettings().theme.equals("white")) {
            overlayTextView.setBackgroundResource(R.color.transparent_white);
            playShareButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            artistTextView.setTextColor(MainActivity.sButtonColor);
            songTextView.setTextColor(MainActivity.sButtonColor);
            volumeSeekBar.getProgressDrawable().setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            heartButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            prevButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            nextButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            playPauseButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            volumeButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            podcastListButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            podcastSeekBar.getProgressDrawable().setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            podcastPrevButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            podcastNextButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            podcastPlayPauseButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            podcastTimerPos.setTextColor(MainActivity.sButtonColor);
            podcastTimerLength.setTextColor(MainActivity.sButtonColor);
            videoShareButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            videoPlayPauseButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            videoPrevButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            videoNextButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            videoFullscreenButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            videoVolumeButton.setColorFilter(MainActivity.sButtonColor, PorterDuff.Mode.SRC_IN);
            videoTitleText.setTextColor(MainActivity.sButtonColor);
            videoDateRangeText.setTextColor(MainActivity.sButtonColor);
        }
    }

    /**
     * Apertura della lista dei podcast.
     */
    private void openPodcastList() {
        // Switches to the menu tab, then puts PodcastFragment into that tab's MenuWrapperFragment
        // child stack so Back returns to the previous menu page.
        radioInterface.selectTab(MainActivity.menuTab);
        ((MenuWrapperFragment) radioInterface.findPagerFragment(MainActivity.menuTab)).getChildFragmentManager().beginTransaction()
                .replace(R.id.menu_wrapper_anchor, PodcastFragment.newInstance(), PodcastFragment.TAG)
                .addToBackStack(PodcastFragment.TAG).commit();
    }

    /**
     * Impostazione del canale, del podcast o del video corrente.
     */
    private void setupChannel() {
        AppConfig appData = RadioTelveniaApplication.getAppConfig();
        // Three cases: a selected podcast takes its URL and the app logo, audio mode loads the
        // current or default channel, and video mode plays the default channel through playItem.
        if (hasPodcast()) {
            currentChannel = null;
            currentVideo = null;
            sDefaultSong = appData.getDefaultSong();
            sStationName = getString(R.string.podcast);
            podcastUrl = PlaybackHolder.current.url;
            sDefaultLogo = appData.getLogoBitmap();
            defaultBitmap = appData.getLogoBitmap();
            logoDrawable = new BitmapDrawable(getResources(), sDefaultLogo);
            // While the app is paused, onResume() is called here directly so that its refresh runs.
            if (radioInterface.isPaused()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }
        } else if (appData.isAudioMode()) {
            // With no channel chosen yet the default channel is used and mChannelChanged is set so
            // the block below loads it.
            if (currentChannel == null) {
                currentChannel = appData.getDefaultChannel();
                mChannelChanged = true;
            }
            if (mChannelChanged) {
                mChannelChanged = false;
                sDefaultSong = currentChannel.getDefaultSong();
                // A title of the string "null" keeps the previous station name.
                if (!currentChannel.title.equals("null")) {
                    sStationName = currentChannel.title;
                }
                // The activity title is changed only when the play tab is showing.
                if (radioInterface.getCurrentTab() == MainActivity.playTab)
                    titleTextView.setText(sStationName);
                podcastUrl = currentChannel.url;
                sDefaultLogo = currentChannel.getLogo();
                defaultBitmap = currentChannel.getLogo();
                logoDrawable = new BitmapDrawable(getResources(), sDefaultLogo);
                logoRadio.setImageDrawable(logoDrawable);
                updateTitles();
                // Channels without song info hide the heart, because currentSong would not be
                // filled for them.
                if (!currentChannel.showSongInfo) {
                    heartButton.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // In video mode currentVideo starts as null, so playItem accepts the default channel
            // and playback follows the autoplay setting.
            playItem(appData.getDefaultChannel());
        }
    }

    /**
     * Condivisione del brano o della radio in ascolto.
     */
    private void shareSong() {
        // A song is shared with a short link only if it is shareable and its texts differ from
        // empty and from the fallback station name and default song; otherwise the station name
        // with the app's share URL is sent, if the name is set.
        if (currentSong != null &&
            !currentSong.title.equals("") &&
            !currentSong.title.equals(sDefaultSong) &&
            !currentSong.artist.equals("") &&
            !currentSong.artist.equals(PlayFragment.sStationName) &&
            currentSong.shareable) {
            // The share URL is Base64-encoded and sent to the short-link request; shareUrlResponse
            // opens the share chooser with the returned link.
            fetchUrl(Base64.encodeToString(UrlBuilder.buildShareUrl("443", currentSong.artist, currentSong.title,
                    currentSong.coverUrl).getBytes(), Base64.DEFAULT), shareUrlResponse);
        } else if (!PlayFragment.sStationName.equals("") &&
                   !PlayFragment.sStationName.equals("null")) {
            String shareMsg = getString(R.string.share_msg_1);
            String stationName = PlayFragment.sStationName;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    shareMsg + " " + stationName + "\n" + RadioTelveniaApplication.getAppConfig().info.shareUrl);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * Condivisione del canale video.
     */
    private void shareVideo() {
        // Sends the station name with the app's share URL; an empty name or the string "null"
        // shares nothing.
        if (!PlayFragment.sStationName.equals("") &&
            !PlayFragment.sStationName.equals("null")) {
            String shareMsg = getString(R.string.share_msg_4);
            String stationName = PlayFragment.sStationName;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    shareMsg + " " + stationName + "\n" + RadioTelveniaApplication.getAppConfig().info.shareUrl);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * Risposta fetch informazioni brano.
     */
    private com.android.volley.Response.Listener<JSONObject> songResponse = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // Song.fromJson decides currentSong; a cover URL that is empty or the string
                // "null" gives the default logo, otherwise Picasso loads it into coverCallback.
                Song song = Song.fromJson(response);
                currentSong = song;
                if (currentSong != null) {
                    String coverUrl = song.coverUrl;
                    Log.d(TAG, "coverUrl song " + song);
                    Log.d(TAG, "coverUrl 1 " + coverUrl);
                    if (!coverUrl.equals("null") && !coverUrl.equals("")) {
                        Log.d(TAG, "coverUrl 2");
                        com.squareup.picasso.Picasso.with(getContext())
                             .load(coverUrl)
                             .into(coverCallback);
                    } else {
                        Log.d(TAG, "no coverUrl 1");
                        rotateLogoTo(null);
                    }
                } else {
                        Log.d(TAG, "no coverUrl 2");
                        rotateLogoTo(null);
                    }
            } catch (NullPointerException|JSONException e) {
                    Log.e(TAG, e.toString());
                Log.d(TAG, "no coverUrl 4");
                // A response that cannot be read clears the song and shows the default logo, so
                // the page falls back to station texts.
                currentSong = null;
                rotateLogoTo(null);
            }
        }
    };

    /**
     * Errore di fetch informazioni brano.
     */
    private com.android.volley.Response.ErrorListener songError = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) +
                        " " + error.toString());
                // A failed request clears the song and puts the station texts and default logo
                // back, replacing the looking-for message.
                currentSong = null;
                updateTitles();
                rotateLogoTo(null);
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Metodo di fetch metadati.
     */
    private void fetchMetadataProvider() {
        // With no current channel the NullPointerException is caught and logged, so the metadata
        // loop keeps running.
        try {
            String targetUrl = currentChannel.metadataUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + targetUrl);
            RadioTelveniaApplication.requestJson(targetUrl,
                                     metadataResponse,
                                     commonError);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Metodo di schedulazione refresh titolo.
     */
    private void scheduleTitleRefresh() {
        // At most one refresh is pending. After 3 s the titles are refreshed only if the artist
        // text still contains the buffering text, which clears a leftover buffering message.
        if (!waitingTitle) {
            waitingTitle = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isAdded())
                            return;
                        if (artistTextView.getText().toString().contains(getString(R.string.buffering_check)))
                            updateTitles();
                    } finally {
                        // The flag is cleared in finally, also when the fragment has gone, so the
                        // next call can schedule again.
                        waitingTitle = false;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Handle dello stream corrente.
     */
    public static int getChannelHandle() {
        // Returns 0 when no stream is open.
        return channelHandle;
    }

    /**
     * Indica se è selezionato un podcast.
     */
    public static Boolean hasPodcast() {
        // A selected podcast is PlaybackHolder.current being non-null; the podcast and live-stream
        // branches across this class depend on this test.
        return PlaybackHolder.current != null;
    }

    /**
     * Azzeramento del podcast selezionato.
     */
    private void clearPodcast() {
        // Clears the podcast selection and the song, so hasPodcast returns false and the next
        // setupChannel takes the live-channel path.
        PlaybackHolder.current = null;
        PlaybackHolder.podcasts = null;
        PlaybackHolder.index = null;
        currentSong = null;
    }

    /**
     * Visualizzazione della barra del volume.
     */
    private void showVolume() {
        showVolumeBar(true);
    }

    /**
     * Indica se è visibile il video.
     */
    public static Boolean isPlayerShown() {
        return visible;
    }

    /**
     * Aggiornamento delle informazioni del podcast.
     */
    private void refreshPodcastView() {
        Log.d(TAG, "refreshPodcastView1");
        if (hasPodcast()) {
            // Builds a Song with the podcast string as artist and the episode title, then loads
            // its cover; with an empty or "null" cover URL the logo stays as it is.
            currentSong = Song.Builder.create(getString(R.string.podcast), PlaybackHolder.current.title)
                                   .coverUrl(PlaybackHolder.current.imageUrl)
                                   .build();
            if (currentSong != null &&
                !currentSong.coverUrl.equals("") &&
                !currentSong.coverUrl.equals("null")) {
                Log.d(TAG, "refreshPodcastView2");
                com.squareup.picasso.Picasso.with(getContext())
                        .load(currentSong.coverUrl)
                        .into(coverCallback);
            }
        }
    }

    /**
     * Metodo di aggiornamento dei titoli.
     */
    private void updateTitles() {
        // Posts to the main looper so worker threads and BASS callbacks can call it. Missing
        // artist or title falls back to sStationName and sDefaultSong.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String artistText = null;
                String songText = null;
                if (currentSong != null) {
                    try {
                        artistText = currentSong.artist;
                        songText = currentSong.title;
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                if (artistText == null) {
                    artistText = sStationName;
                }
                if (songText == null) {
                    songText = sDefaultSong;
                }
                artistTextView.setText(artistText);
                playbarArtistText.setText(artistText);
                songTextView.setText(songText);
                playbarTitleText.setText(songText);
                // Clearing the selection stops any marquee, which startTitleScroll restarts later.
                artistTextView.setSelected(false);
                songTextView.setSelected(false);
                playbarArtistText.setSelected(false);
                playbarTitleText.setSelected(false);
                // The heart is filled only for a song that is a favourite; the notification is
                // then rebuilt by the host.
                if (currentSong != null && currentSong.isFavorite()) {
                    heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    heartButton.setImageResource(R.drawable.ic_ms_heart);
                }
                radioInterface.updateNotification();
            }
        });
    }

    /**
     * Richiesta del focus audio.
     */
    private int requestAudioFocus() {
        // request audio focus for playback
        int result = MainActivity.sAudioManager.requestAudioFocus(focusListener,
            // use the music stream
                AudioManager.STREAM_MUSIC,
            // request permanent focus
                AudioManager.AUDIOFOCUS_GAIN);
        // The result is only logged and returned; StreamOpener ignores it, so playback goes on
        // when focus is refused.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST GRANTED");
        else
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " + result);
        return result;
    }

    /**
     * Risposta di fetch metadati.
     */
    private com.android.volley.Response.Listener<JSONObject> metadataResponse = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The response must hold a result object with artist and title strings; a missing
                // key throws JSONException, which is logged. A new pair leads to fetchSongInfo.
                if (currentChannel != null && currentChannel.showSongInfo)
                    scheduleTitleRefresh();
                JSONObject result = response.getJSONObject("result");
                String artist, song;
                if (result != null) {
                    artist = result.getString("artist");
                    song = result.getString("title");
                    if (currentSong == null || (!artist.equals(currentSong.artist) ||
                                                !song.equals(currentSong.title)))
                        fetchSongInfo(artist, song);
                }
            } catch (NullPointerException|JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Risposta di fetch URL condivisione.
     */
    private com.android.volley.Response.Listener<String> shareUrlResponse = new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d(TAG, "Get Response " + response.toString());
                // Takes the text between the shortUrl key and the closing quote-brace; 11 is the
                // length of the key with its quote, colon and quote. Example: a value of a\/b
                // becomes a/b once the backslashes are removed.
                int start = response.indexOf("shortUrl\":\"") + 11;
                int stop = response.indexOf("\"}", start);
                String shareBody = response.substring(start, stop).replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + shareBody);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Risposta di fetch URL condivisione su Facebook.
     */
    private com.android.volley.Response.Listener<String> shareBodyResponse = new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d(TAG, "Get Response " + response.toString());
                int start = response.indexOf("shortUrl\":\"") + 11;
                int stop = response.indexOf("\"}", start);
                String shareUrl = response.substring(start, stop).replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + shareUrl);
                String shareBody = null;
                Bitmap shareImage;
                if (currentSong != null &&
                    currentSong.shareable &&
                    !currentSong.title.equals("") &&
                    !currentSong.title.equals(PlayFragment.sDefaultSong) &&
                    !currentSong.artist.equals("") &&
                    !currentSong.artist.equals(PlayFragment.sStationName)) {
                    shareBody = getString(R.string.share_body,
                                                 currentSong.title,
                                                 currentSong.artist,
                                                 sStationName);
                } else {
                    if (!PlayFragment.sStationName.equals("") &&
                        !PlayFragment.sStationName.equals("null"))
                        shareBody = getString(R.string.share_msg_1) + " " +
                                    PlayFragment.sStationName;
                }
                if (sLogoBitmap != null)
                    shareImage = sLogoBitmap;
                else
                    shareImage = sDefaultLogo;
                com.facebook.share.model.SharePhotoContent.Builder builder = new com.facebook.share.model.SharePhotoContent.Builder();
                if (shareBody != null)
                    builder.setShareHashtag(new com.facebook.share.model.ShareHashtag.Builder().setHashtag(shareBody + "\n" + shareUrl).build());
                if (shareImage != null)
                    builder.addPhoto(new com.facebook.share.model.SharePhoto.Builder().setBitmap(shareImage).build());
                if (shareBody != null || shareImage != null)
                    new com.facebook.share.widget.ShareDialog(getActivity()).show(builder.build(),
                                         com.facebook.share.widget.ShareDialog.Mode.AUTOMATIC);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Errore generale.
     */
    private com.android.volley.Response.ErrorListener commonError = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            // Logs the failure; IllegalStateException from getString on a detached fragment is
            // caught so the callback does not crash.
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) +
                        " " + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Costruttore Fragment.
     */
    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    /**
     * Settatura flag di visibilità.
     */
    public static void setVisible(Boolean value) {
        // Written by playChannel and read by isPlayerShown, startPlanningUpdates and onResume.
        visible = value;
    }

    /**
     * Metodo di cancellazione della notifica di servizio.
     */
    public static void cancelNotification(Context ctx) {
        // The id parsed from "443" is the one PlayService passes to startForeground, so this
        // removes the playback notification.
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
        mNotificationManager.cancel(Integer.valueOf("443"));
    }

    /**
     * Metodo di visualizzazione snackbar preferiti.
     */
    private void showFavoriteSnack(Boolean added) {
        // make a view object
        Snackbar snack = Snackbar.make(rootView,
                (added) ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg,
                Snackbar.LENGTH_SHORT);
        // get the views
        TextView mainTextView = snack.getView().findViewById(R.id.snackbar_text);
        // Puts the launcher icon before the snack text, vertically centred.
        mainTextView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        mainTextView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        mainTextView.setGravity(Gravity.CENTER_VERTICAL);
        // The action opens the user tab and selects its first inner tab; a missing UserFragment is
        // caught and logged.
        snack.setAction(R.string.goto_favorites_snack_msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        radioInterface.selectTab(MainActivity.userTab);
                        try {
                            UserFragment usersFragment = (UserFragment) radioInterface.findPagerFragment(MainActivity.userTab);
                            usersFragment.selectTab(0);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
        snack.show();
    }

    /**
     * Risposta di fetch planning.
     */
    private com.android.volley.Response.Listener<JSONObject> planningResponse = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                    // The map is replaced as a whole, then the update loop starts (it returns at
                    // once if the video is not shown).
                    planningByDay.clear();
                    planningByDay.putAll(PlanningItem.parsePlanning(response));
                startPlanningUpdates();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Metodo di fetch planning.
     */
    private void fetchPlanning(Boolean force) {
        // The stored planning is reused for 15 minutes (900000 ms of uptime) unless force is set.
        // Example: fetched at 1000000 ms, a call at 1800000 ms reuses it, one at 1900001 ms
        // fetches again.
        long now = SystemClock.uptimeMillis();
        if (!planningByDay.isEmpty() && !force &&
            lastPlanningFetch != null &&
            now <= (lastPlanningFetch + 900000L)) {
            startPlanningUpdates();
            return;
        }
        // The time is recorded before the request, so a failed or skipped request also waits 15
        // minutes before the next try.
        lastPlanningFetch = now;
        // Only a video channel with a planning URL that is non-empty and not the string "null"
        // makes a request.
        if (currentVideo != null) {
            String url = currentVideo.planningUrl;
            if (url != null &&
                !url.equals("") &&
                !url.equals("null")) {
                Log.d(TAG, "GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, planningResponse, commonError);
            }
        }
    }

    /**
     * Metodo di caricamento del planning corrente.
     */
    private void loadPlanning() {
        fetchPlanning(false);
    }

    /**
     * Metodo di spostamento al canale precedente o successivo.
     */
    private void moveChannel(int i) {
        // Steps through all categories from the current channel or video, wrapping at both ends.
        // Example with 4 categories: index 3 and i = 1 give 4, which becomes 0. Nothing happens
        // with a podcast, with one category, or when the current item is not in the list.
        if (!hasPodcast()) {
            ArrayList<Category> channels = RadioTelveniaApplication.getAppConfig().getCategories();
            if (channels.size() > 1) {
                for (int curIndex=0; curIndex < channels.size(); curIndex++) {
                    if ((currentChannel != null && currentChannel.equals(channels.get(curIndex)))
                            || (currentVideo != null && currentVideo.equals(channels.get(curIndex)))) {
                        int newIndex = 0;
                        if (i > 0) {
                            // next
                            newIndex = curIndex + i;
                            if (newIndex > (channels.size()-1))
                                newIndex = 0;
                        } else {
                            // prev
                            newIndex = curIndex + i;
                            if (newIndex < 0)
                                newIndex = channels.size()-1;
                        }
                        playItem(channels.get(newIndex));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Metodo di spostamento al canale audio precedente o successivo.
     */
    private void moveAudioChannel(int i) {
        // Like moveChannel but over the audio channels, and only while the current channel is an
        // AudioLive one; currentChannel must be set here.
        if (!hasPodcast() &&
            currentChannel.type.equals("AudioLive")) {
            ArrayList<Category> channels = RadioTelveniaApplication.getAppConfig().getAudioChannels();
            if (channels.size() > 1) {
                for (int curIndex=0; curIndex < channels.size(); curIndex++) {
                    if (currentChannel.equals(channels.get(curIndex))) {
                        int newIndex = 0;
                        if (i > 0) {
                            // next
                            newIndex = curIndex + i;
                            if (newIndex > (channels.size()-1))
                                newIndex = 0;
                        } else {
                            // prev
                            newIndex = curIndex + i;
                            if (newIndex < 0)
                                newIndex = channels.size()-1;
                        }
                        playItem(channels.get(newIndex));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Accessor currentPlanningItem.
     */
    private PlanningItem currentPlanningItem() {
        PlanningItem currentItem;
        // An empty map gives null, which updatePlanningTexts treats as no change.
        if (planningByDay.isEmpty())
            currentItem = null;
        else {
            List<PlanningItem> dailyPlanning = planningByDay.get(getDayCode());
            // Times are compared as zero-padded 24-hour "HH:mm" strings, so text order equals time
            // order. Example: "14:05" lies between "14:00" and "15:00" and picks that item; the
            // first match in list order wins.
            String nowAsItalians = new SimpleDateFormat("HH:mm", Locale.ITALY)
                                       .format(Calendar.getInstance().getTime());
            currentItem = null;
            for (PlanningItem planningItem : dailyPlanning) {
                String startAsItalians = planningItem.startTime;
                String endAsItalians = planningItem.endTime;
                if ((nowAsItalians.compareTo(startAsItalians) >= 0) &&
                    (nowAsItalians.compareTo(endAsItalians) <= 0)) {
                    currentItem = planningItem;
                    break;
                }
            }
        }
        return currentItem;
    }

    /**
     * Lancio thread di updating del planning.
     */
    private void startPlanningUpdates() {
        // The loop only runs while the video is visible. tryLock keeps it to one loop. It updates
        // at once and then every 10 s on a background thread, and posts each update to the UI
        // thread. It ends once the page is gone, and an update posted to a gone page does nothing.
        if (!isPlayerShown())
            return;
        Runnable planningUpdateRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // tryLock makes a second start return while a loop runs; the lock is released
                    // in finally when the loop ends.
                    if (planningLock.tryLock()) {
                        try {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updatePlanningTexts();
                                }
                            });
                            // The condition is checked after each sleep, so the loop posts one
                            // more update after the page is hidden.
                            do {
                                try {
                                    Thread.sleep(10000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePlanningTexts();
                                    }
                                });
                            } while (isPlayerShown() && isAdded());
                        } finally {
                            planningLock.unlock();
                        }
                    }
                }
            };
        new Thread(planningUpdateRunnable).start();
    }

    /**
     * Aggiornamento testi del planning.
     */
    private void updatePlanningTexts() {
        // A detached fragment or a time with no planning item leaves the texts as they are.
        if (!isAdded())
            return;
        PlanningItem item = currentPlanningItem();
        if (item == null)
            return;
        videoTitleText.setText(item.title);
        videoDateRangeText.setText(getString(R.string.video_planning_date_range, item.startTime, item.endTime));
    }

    /**
     * Updater durata podcast.
     */
    private void updatePodcastLength() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Length in bytes converted to seconds. Example: 3725 s shows as 1:02:05 and sets
                // the seek bar maximum to 3725; a length of 0 or less shows "--:--".
                long len = BASS.BASS_ChannelGetLength(channelHandle, BASS.BASS_POS_BYTE); // the length in bytes
                long timeSeconds = (long)BASS.BASS_ChannelBytes2Seconds(channelHandle, len); // the length in seconds
                String timerValue;
                if (timeSeconds > 0)
                    timerValue = DateUtils.formatElapsedTime(timeSeconds);
                else
                    timerValue = "--:--";
                podcastTimerLength.setText(timerValue);
                // The seek bar works in whole seconds; onStopTrackingTouch converts its value back
                // to bytes.
                podcastSeekBar.setMax(Long.valueOf(timeSeconds).intValue());
            }
        });
    }

    /**
     * Updater posizione podcast.
     */
    private void updatePodcastPosition() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long pos = BASS.BASS_ChannelGetPosition(channelHandle, BASS.BASS_POS_BYTE); // position in bytes
                long timeSeconds = (long)BASS.BASS_ChannelBytes2Seconds(channelHandle, pos); // the position in seconds
                // The position is skipped while the user drags, so the thumb stays under the
                // finger until release.
                if (!userSeeking) {
                    podcastSeekBar.setProgress(Long.valueOf(timeSeconds).intValue());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // BASS_Free releases the whole library, not one stream, so the next PlayFragment's
        // initBass has to initialise it again.
        BASS.BASS_Free();
        // Removes this listener from audio focus handling so no focus callback reaches a destroyed
        // fragment.
        MainActivity.sAudioManager.abandonAudioFocus(focusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        super.onDestroy();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the page views and the activity's play bar views, wires their listeners, then
        // picks the channel or podcast and sets up BASS.
        rootView = inflater.inflate(R.layout.fragment_play, container, false);
        // With a single category the channel picker cards are hidden and the previous and next
        // buttons take no space.
        Boolean multiChannel = RadioTelveniaApplication.getAppConfig().getCategories().size() > 1;
        logoBgImage = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);
        logoRadioCard = (CardView) rootView.findViewById(R.id.logo_radio_card_view);
        logoRadioCard.setCardElevation(0.0F);
        overlayTextView = (AppCompatTextView) rootView.findViewById(R.id.play_overlay);
        audioLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = (FrameLayout) rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_bottom_layout);
        podcastSupLayout = (FrameLayout) rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_podcast_bottom_layout);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.play_video_layout);
        if (RadioTelveniaApplication.getAppConfig().isAudioMode()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        // Set again for each new view; the volume seek bar listener clears it on its first change.
        creatingView = true;
        // The title view belongs to the activity, not to this layout, so it is looked up through
        // getActivity().
        titleTextView = (AppCompatTextView) Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
        videoFrameLayout = (FrameLayout) rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = (CardView) rootView.findViewById(R.id.play_video_progress_card_view);
        videoCardView = (CardView) rootView.findViewById(R.id.play_video_card_view);
        videoProgressBar = (ProgressBar) rootView.findViewById(R.id.play_video_card_progress_bar);
        videoTitleLayout = (LinearLayout) rootView.findViewById(R.id.play_video_title_layout);
        // A tap on the video title opens the details of the planning item running now; with no
        // item it does nothing.
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlanningItem item = currentPlanningItem();
                if (radioInterface != null && item != null) {
                    radioInterface.pushFragment(PlanningDetailsFragment.newInstance(item, getDayCode()));
                }
            }
        });
        videoTitleText = (AppCompatTextView) rootView.findViewById(R.id.play_video_title);
        videoDateRangeText = (AppCompatTextView) rootView.findViewById(R.id.play_video_date_range);
        // Returning false leaves the touch unconsumed; onVideoTouch toggles the video.
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                onVideoTouch();
                return false;
            }
        });
        videoShareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareVideo();
            }
        });
        videoChannelsCard = (CardView) rootView.findViewById(R.id.play_video_channels_cardview);
        videoChannelsCard.setVisibility(multiChannel ? View.VISIBLE : View.INVISIBLE);
        videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });
        videoPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVideoTouch();
            }
        });
        videoPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_prev_button);
        videoPrevButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeChannel(-1);
            }
        });
        videoNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_next_button);
        videoNextButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeChannel(1);
            }
        });
        videoCircleProgress = (ProgressBar) rootView.findViewById(R.id.play_video_circle_progress_bar);
        videoFullscreenButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_fullscreen_button);
        videoFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFullscreen();
            }
        });
        videoVolumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoVolume();
            }
        });
        playShareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_share_button);
        playShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSong();
            }
        });
        playChannelsCard = (CardView) rootView.findViewById(R.id.play_channels_cardview);
        playChannelsCard.setVisibility(multiChannel ? View.VISIBLE : View.INVISIBLE);
        playChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });
        logoRadio = (AppCompatImageView) rootView.findViewById(R.id.logo_radio);
        logoRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentSong != null && !hasPodcast()) {
                    radioInterface.showSongDetails(currentSong, false);
                }
            }
        });
        // On phones the logo is sized for a banner through resetLogo; layoutVideoCard sizes it on
        // tablets.
        if (!radioInterface.isTablet()) {
            resetLogo();
        }
        artistTextView = (AppCompatTextView) rootView.findViewById(R.id.play_artist_text_view);
        songTextView = (AppCompatTextView) rootView.findViewById(R.id.play_title_text_view);
        heartButton = (AppCompatImageButton) rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });
        prevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_prev_button);
        prevButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeChannel(-1);
            }
        });
        nextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_next_button);
        nextButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeChannel(1);
            }
        });
        playPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPause();
            }
        });
        circleProgress = (ProgressBar) rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.setProgressBarColor(circleProgress, MainActivity.sAccentColor);
        circleProgress.setVisibility(View.GONE);
        volumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).updateVolumeIcons();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolume();
            }
        });
        Log.d(TAG, "sCurVolume " + MainActivity.sCurVolume);
        volumeSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.sMaxVolume);
        volumeSeekBar.setProgress(MainActivity.sCurVolume.intValue());
        // The listener sets the system music volume for every change, including the programmatic
        // setProgress in showVolumeBar, and stores the time of the change.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (creatingView && !MainActivity.isVolumeChangedByKeys()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                }
                MainActivity.sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                // Updating this time keeps the volume bar on screen; the hide thread waits until 3
                // s after it.
                mLastVolumeChangeTime = SystemClock.uptimeMillis();
                MainActivity.sCurVolume = progress;
                ((MainActivity) getActivity()).updateVolumeIcons();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The play bar views belong to the activity; the state methods here update them together
        // with the page's own buttons.
        playbarPlayPause = (AppCompatImageButton) Objects.requireNonNull(getActivity())
                .findViewById(R.id.playbar_play_pause_button);
        playbarPlayPause.setColorFilter(MainActivity.sPlayBarTextColor, PorterDuff.Mode.SRC_IN);
        playbarCircleProgress = (ProgressBar) getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.setProgressBarColor(playbarCircleProgress, MainActivity.sAccentColor);
        playbarVolumeButton = (AppCompatImageButton) getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolumeButton.setColorFilter(MainActivity.sPlayBarTextColor, PorterDuff.Mode.SRC_IN);
        playbarArtistText = (TextView) getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtistText.setTextColor(MainActivity.sPlayBarTextColor);
        playbarTitleText = (TextView) getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitleText.setTextColor(MainActivity.sPlayBarTextColor);
        playbarLogo = (AppCompatImageView) getActivity().findViewById(R.id.playbar_logo);
        playbarPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPause();
            }
        });
        Log.d(TAG, "onCreateView1");
        // These two lines set the layouts again after the mode-based choice above; playChannel
        // changes them when a channel is played.
        audioLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);
        podcastListButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_list_button);
        podcastBackToLiveCard = (CardView) rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        podcastBackToLiveText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastCircleProgress = (ProgressBar) rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_next_button);
        podcastSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastTimerPos = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastTimerLength = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_length);
        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPodcastList();
            }
        });
        podcastBackToLiveText.setText(R.string.podcast_back_to_live);
        podcastBackToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playItem(RadioTelveniaApplication.getAppConfig().getDefaultChannel());
            }
        });
        podcastCircleProgress.setVisibility(View.GONE);
        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPause();
            }
        });
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartOrPrevious();
            }
        });
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip(1);
            }
        });
        // A selected podcast swaps the live controls and the artist text for the podcast controls
        // and seek bar.
        if (hasPodcast()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistTextView.setVisibility(View.GONE);
        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistTextView.setVisibility(View.VISIBLE);
        }
        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the bar's value as elapsed time, both during a drag and during
                // updatePodcastPosition.
                podcastTimerPos.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set for the length of a drag so the progress loop does not move the thumb.
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The released position in seconds is converted to bytes for
                // BASS_ChannelSetPosition; a failure with error code 7 shows a snackbar.
                long pos = BASS.BASS_ChannelSeconds2Bytes(channelHandle, seekBar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(channelHandle, pos, BASS.BASS_POS_BYTE) && BASS.BASS_ErrorGetCode() == 7) {
                    Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
                userSeeking = false;
            }
        });
        applyTheme();
        // In audio mode the channel is set up now; in video mode it is posted, so it runs after
        // the view is attached and playChannel can read a laid-out card width.
        if (RadioTelveniaApplication.getAppConfig().isAudioMode()) {
            setupChannel();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    setupChannel();
                }
            });
        }
        // Runs after setupChannel, so the autoplay that initBass schedules finds podcastUrl
        // already set in audio mode.
        initBass();
        autoPlayCheck(STATE_PAUSED);
        return rootView;
    }

    /**
     * Passaggio al podcast precedente o successivo.
     */
    public void skipTrack(final int i, final boolean autoplay) {
        // skipping blocks repeated skips. If the progress loop holds progressLock, the skip waits
        // 1100 ms so the loop, which sleeps 1000 ms between checks, can see the stop and end.
        if (!skipping) {
            final long delay;
            if (progressLock.tryLock()) {
                delay = 0L;
                progressLock.unlock();
            } else {
                delay = 1100L;
            }
            try {
                skipping = true;
                skipPodcast(i, autoplay, delay);
            } finally {
                // skipping is cleared delay + 1500 ms later. Example: with the progress loop
                // running, 1100 + 1500 = 2600 ms; otherwise 1500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skipping = false;
                    }
                }, delay + 1500L);
            }
        }
    }

    /**
     * Metodo di reset del logo.
     */
    public void resetLogo() {
            // Passes null so resizeLogo uses MainActivity.sBannerHeight.
            resizeLogo(null);
    }

    /**
     * Metodo di skip.
     */
    public void skip(int i) {
        skipTrack(i, false);
    }

    /**
     * Metodo di visualizzazione dei controlli del volume.
     */
    public void showVolumeBar(final Boolean hide) {
        // The bar is refreshed from MainActivity's volume values before it is shown or hidden.
        volumeSeekBar.setMax(MainActivity.sMaxVolume);
        volumeSeekBar.setProgress(MainActivity.sCurVolume);
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            mLastVolumeChangeTime = SystemClock.uptimeMillis();
            // When a hide thread already waits, it sees the new time and keeps the bar visible; no
            // second thread is started.
            if (volumeHiding)
                return;
            volumeHiding = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Polls every 250 ms until 3 s after the last change. Example: a change at
                        // uptime 10000 hides the bar at the first check at or after 13000.
                        while (SystemClock.uptimeMillis() < (mLastVolumeChangeTime + 3000))
                            sleep(250);
                        Objects.requireNonNull(getActivity()).runOnUiThread(new
                                                                      Runnable() {
                                @Override
                                public void run() {
                                    volumeSeekBar.setVisibility(View.INVISIBLE);
                                }
                            });
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeHiding = false;
                    }
                }
            }.start();
        } else
            if (hide)
                volumeSeekBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing scrollingTitle ends the marquee thread at its next check.
        scrollingTitle = false;
        radioInterface = null;
    }

    /**
     * Metodo di cambio di canale.
     */
    public void changeChannel(final int i) {
        // A second call within 1500 ms of the first is ignored.
        if (!refreshing) {
            try {
                refreshing = true;
                moveChannel(i);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = false;
                    }
                }, 1500);
            }
        }
    }

    /**
     * Metodo di visualizzazione dello stato di buffering.
     */
    public void showBuffering(Boolean withPerc) {
        // Sets buffering, which togglePlayPause counts as playing, and shows the spinner with a
        // pause icon on the page, the podcast controls and the play bar.
        buffering = true;
        circleProgress.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);

        podcastCircleProgress.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        playbarCircleProgress.setVisibility(View.VISIBLE);
        playbarPlayPause.setVisibility(View.VISIBLE);
        playbarPlayPause.setImageResource(R.drawable.ic_ms_pause);

        if (withPerc) {
            // The text shows 100 minus the value read for BASS_FILEPOS_BUFFERING. Example: a read
            // of 30 shows 70.
            int progress = (int)BASS.BASS_StreamGetFilePosition(channelHandle, BASS.BASS_FILEPOS_BUFFERING);
            int newProgress = 100 - progress;
            artistTextView.setText(String.format(getString(R.string.buffering_msg), newProgress));
            playbarArtistText.setText(String.format(getString(R.string.buffering_msg), newProgress));
            // While a song lookup is under way the artist text says buffering is complete instead
            // of a number.
            if (songTextView.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistTextView.setText(R.string.buffering_completed);
                playbarArtistText.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Metodo di visualizzazione dello stato di riproduzione.
     */
    public void showPlayingState() {
        // Touches views directly, so callers must be on the UI thread; stallCheckRunnable calls it
        // from the handler.
        buffering = false;
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        circleProgress.setVisibility(View.GONE);

        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        podcastCircleProgress.setVisibility(View.GONE);

        playbarPlayPause.setVisibility(View.VISIBLE);
        playbarPlayPause.setImageResource(R.drawable.ic_ms_pause);
        playbarCircleProgress.setVisibility(View.GONE);
        radioInterface.updateNotification();
    }

    /**
     * Metodo di visualizzazione dello stato di stop.
     */
    public void showStoppedState() {
        // The view updates are posted to the UI thread, so stopPlayback can call this from the
        // StreamOpener worker thread.
        buffering = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    circleProgress.setVisibility(View.GONE);

                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    podcastCircleProgress.setVisibility(View.GONE);

                    playbarPlayPause.setVisibility(View.VISIBLE);
                    playbarPlayPause.setImageResource(R.drawable.ic_ms_play);
                    playbarCircleProgress.setVisibility(View.GONE);
                    updateTitles();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                // Runs outside the try, so the notification is refreshed when a view lookup fails.
                radioInterface.updateNotification();
            }
        });
    }

    /**
     * Metodo di stop della riproduzione.
     */
    public void stopPlayback() {
        // Order: the host is told first, then the progress loop is asked to end, then the channel
        // stops; the stopped handle remains, and playStream opens a new stream for a stopped
        // channel.
        radioInterface.onPlaybackStopped();
        cancelProgress();
        BASS.BASS_ChannelStop(channelHandle);
        showStoppedState();
    }

    /**
     * Metodo di pausa della riproduzione.
     */
    public void pausePlayback() {
        // Same as stopPlayback but pauses, so the position is kept and playStream resumes the same
        // handle through openPaused.
        radioInterface.onPlaybackStopped();
        cancelProgress();
        BASS.BASS_ChannelPause(channelHandle);
        showStoppedState();
    }

    /**
     * Metodo di cambio di canale audio.
     */
    public void changeAudioChannel(final int i) {
        // A second call within 1500 ms of the first is ignored.
        if (!refreshing) {
            try {
                refreshing = true;
                moveAudioChannel(i);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = false;
                    }
                }, 1500);
            }
        }
    }

    /**
     * Metodo di listener cambio di orientamento.
     */
    @Override
    public void onOrientationChange(int newOrientation) {
        // 90 and 270 are treated as landscape; fullscreen opens only while a video plays on the
        // play tab and the player view is visible.
        if (newOrientation == 90 || newOrientation == 270) {
            Log.d(TAG, "onOrientationChange landscape " + newOrientation);
            if (isVideoPlaying() &&
                radioInterface.getCurrentTab() == MainActivity.playTab &&
                radioInterface.getPlayerView().getVisibility() == View.VISIBLE) {
                openFullscreen();
            }
        } else {
            Log.d(TAG, "onOrientationChange portrait " + newOrientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets size the cover and video card for the new orientation.
        layoutVideoCard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause().
        EventBus.getInstance().register(this);
        Log.d(TAG, "onResume");
        // The scroll is posted so it runs after layout, when the bottom of the content is known.
        final ScrollView scrollView = rootView.findViewById(R.id.play_scroll_view);
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        // With a video page, a stored resume choice from PlayVideoActivity decides whether the
        // video plays and is then cleared; with none stored the autoplay setting decides. This
        // videoFlag is a local that hides the field inside this block.
        if (isPlayerShown()) {
            Boolean videoFlag = PlayVideoActivity.getResumeVideo();
            if (videoFlag == null) {
                if (radioInterface.isAutoplayEnabled())
                    showVideo();
                else
                    stopVideo();
            } else {
                if (videoFlag)
                    showVideo();
                else
                    stopVideo();
                PlayVideoActivity.setResumeVideo(null);
            }
            layoutVideoCard();
            return;
        }
        layoutVideoCard();
        // In video mode with no podcast nothing below applies, because no BASS stream is used.
        if (!RadioTelveniaApplication.getAppConfig().isAudioMode() && !hasPodcast())
            return;
        // A stream that was playing before a restart is started again when videoFlag is set and
        // the channel is stopped or paused.
        int state = BASS.BASS_ChannelIsActive(channelHandle);
        if ((videoFlag) && (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED))
            playPause();
        if (state == BASS.BASS_ACTIVE_PLAYING)
            showPlayingState();
        else if (state == BASS.BASS_ACTIVE_STALLED)
            showBuffering(false);
        else
            showStoppedState();
        // The volume is read again from the system because keys or other apps may have changed it
        // while the page was paused.
        MainActivity.sCurVolume = Objects.requireNonNull(MainActivity.sAudioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        ((MainActivity)getActivity()).updateVolumeIcons();
        updateTitles();
        startTitleScroll();
        // Restores the background drawable saved in onPause().
        if (savedDrawable != null)
            logoBgImage.setImageDrawable(savedDrawable);
        // A known cover is shown and blurred; otherwise the channel logo is shown with LOGO_TAG so
        // later rotations know the default is on screen.
        if (sLogoBitmap != null) {
            try {
                jp.wasabeef.blurry.Blurry.with(getActivity())
                        .radius(placeholderRadius)
                        .sampling(downsampleFactor)
                        .async()
                        .from(sLogoBitmap)
                        .into(logoBgImage);
            } catch (Exception|OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            logoRadio.setImageBitmap(sLogoBitmap);
            logoRadio.setTag(sLogoBitmap);
            playbarLogo.setImageBitmap(sLogoBitmap);
        } else {
            try {
                jp.wasabeef.blurry.Blurry.with(getActivity())
                        .radius(placeholderRadius)
                        .sampling(downsampleFactor)
                        .async()
                        .from(defaultBitmap)
                        .into(logoBgImage);
            } catch (Exception|OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            logoRadio.setImageBitmap(sDefaultLogo);
            logoRadio.setTag(LOGO_TAG);
            playbarLogo.setImageBitmap(sDefaultLogo);
        }
        // We don't want to monitoring progress if we
        // are changing track.
        if (!videoFlag) {
            // The progress loop and podcast cover refresh start only when no restart is pending;
            // with videoFlag set the flag is consumed instead.
            startProgressMonitoring();
            refreshPodcastView();
        } else {
            videoFlag = false;
        }
    }

    @Override
    public void onPause() {
        stopVideo();
        cancelProgress();
        // The background is kept so onResume() can put it back without rendering it again.
        savedDrawable = logoBgImage.getDrawable();
        // Cleared so a rotation interrupted by the pause does not block the next one.
        rotating = false;
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Servizio di riproduzione in primo piano.
     */
    public static class PlayService extends Service {

        /**
         * The play page found through MainActivity at each start; its playStream opens the stream.
         */
        PlayFragment fragment;
        /**
         * Handles the two actions that this fragment sends through LocalBroadcastManager; other
         * actions return without changing sForeground.
         */
        final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    boolean foreground = false;
                    String action = intent.getAction();
                    if (action.equals("it.mitology.mobile.stopforeground")) {
                        Log.d(TAG, "stopMusicService 1");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From Android N the notification is detached and stays after the
                            // service leaves the foreground; before N it is removed.
                            PlayService.this.stopForeground(STOP_FOREGROUND_DETACH);
                        } else {
                            PlayService.this.stopForeground(true);
                        }
                        // The service stops itself when it was in the foreground or runs below
                        // Android O; otherwise it keeps running in the background.
                        if (sForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Log.d(TAG, "stopMusicService 2a");
                            PlayService.this.stopSelf();
                        } else {
                            Log.d(TAG, "stopMusicService 2b");
                        }
                        foreground = false;
                    } else if (action.equals("it.mitology.mobile.startforeground")) {
                        // The notification comes from the activity now showing the play page,
                        // which may be newer than fragment, the page of the service's first start.
                        PlayService.this.startForeground(Integer.valueOf("443"), MainActivity.getInstance().buildNotification());
                        foreground = true;
                    } else {
                        return;
                    }
                    // Records the new state for the next stop action and for stopMusicService
                    // callers.
                    sForeground = foreground;
                }
            };

        /**
         * Returns null, so the service can be started but not bound.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Each start looks up the play page again, marks the service started before calling
            // playStream, and on Android O and later calls startForeground at once with the
            // notification id used by cancelNotification.
            try {
                MainActivity main = MainActivity.getInstance();
                fragment = (PlayFragment)main.findPagerFragment(MainActivity.playTab);
                sServiceStarted = true;
                fragment.playStream();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sForeground = true;
                    startForeground(Integer.valueOf("443"),
                                    fragment.radioInterface.buildNotification());
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("it.mitology.mobile.startforeground");
                intentFilter.addAction("it.mitology.mobile.stopforeground");
                // Registered once, however often the service is started, until onDestroy.
                android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

            } catch (NullPointerException e) {
                Log.e(TAG, "PlayService onStartCommand " + e.toString());
                // On a NullPointerException the flag is cleared, so the next startPlayService tries
                // to start the service again instead of calling playStream on a missing fragment.
                sServiceStarted = false;
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            return Service.START_STICKY;
        }

        @Override
        public void onDestroy() {
            // The receiver is unregistered when the service ends, so no broadcast reaches a
            // destroyed service.
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            super.onDestroy();
        }
    }

    /**
     * Start riproduzione.
     */
    public void startPlayService() {
        // Once the service has started, playback goes straight to playStream; otherwise the
        // service is started from a separate thread and its onStartCommand calls playStream.
        if (sServiceStarted) {
            playStream();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    if (getContext() == null)
                        return;
                    try {
                        // Android O and later need startForegroundService for a service that must
                        // go foreground; onStartCommand calls startForeground for that case.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(
                                    new Intent(getContext(), PlayService.class));
                        } else {
                            getContext().startService(
                                    new Intent(getContext(), PlayService.class));
                        }
                    } catch (IllegalStateException e) {
                        // A refused start is only logged; sServiceStarted stays false, so the next
                        // attempt starts the service again.
                        Log.e(TAG, e.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Play stream.
     */
    public void playStream() {
        // The URL is copied before the thread starts, so a later change to podcastUrl does not
        // affect this open.
        final String url = podcastUrl;
        if (url == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int active = BASS.BASS_ChannelIsActive(channelHandle);
                StreamOpener streamOpener = new StreamOpener(url);
                // A stopped channel gets a new stream, a paused one resumes with its handle, and a
                // playing or stalled one is left alone.
                if (active == BASS.BASS_ACTIVE_STOPPED) {
                    streamOpener.open();
                } else if (active == BASS.BASS_ACTIVE_PAUSED) {
                    streamOpener.openPaused();
                }
            }
        }).start();
    }

    /**
     * Click del pulsante di riproduzione.
     */
    public void playPause() {
        togglePlayPause(false);
    }

    /**
     * Avvio o arresto della riproduzione.
     */
    public void togglePlayPause(Boolean withUnmute) {
        // Buffering counts as playing: a podcast pauses to keep its position and a live stream
        // stops; otherwise the service is asked to play.
        int active = BASS.BASS_ChannelIsActive(channelHandle);
        if ((active != BASS.BASS_ACTIVE_STOPPED && active != BASS.BASS_ACTIVE_PAUSED) ||
            buffering) {
            if (hasPodcast())
                pausePlayback();
            else
                stopPlayback();
        } else {
            // buffering is set before the service starts, so a second tap while the stream opens
            // stops it instead of opening another.
            buffering = true;
            startPlayService();
            // With withUnmute a muted stream volume is raised before sound starts.
            if (withUnmute)
                unmuteVolume();
        }
    }

    /**
     * Handler di errore.
     */
    void showError(final String message) {
        // The log line adds the last BASS error code to the message; the dialog is posted to the
        // UI thread, so worker threads can call this.
        String errorString = String.format(getString(R.string.error_code_log_msg),
                message,
                BASS.BASS_ErrorGetCode());
        Log.e(TAG, errorString);
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity()).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * Riavvio del podcast o passaggio al precedente.
     */
    public void restartOrPrevious() {
        // A stopped podcast goes to the previous one. Otherwise at 2 s or more it rewinds to 0;
        // below 2 s it goes to the previous one. Example: 1.5 s skips back, 40 s restarts.
        if (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_STOPPED) {
            skip(-1);
        } else {
            long pos = BASS.BASS_ChannelGetPosition(channelHandle, BASS.BASS_POS_BYTE);
            double seconds = BASS.BASS_ChannelBytes2Seconds(channelHandle, pos);
            if (seconds >= 2) {
                podcastSeekBar.setProgress(0);
                BASS.BASS_ChannelSetPosition(channelHandle, 0, BASS.BASS_POS_BYTE);
            } else {
                skip(-1);
            }
        }
    }

    /**
     * Ripristino del volume se muto.
     */
    public void unmuteVolume() {
        // A muted stream is set to volume 2 and the activity's icons are refreshed; a non-zero
        // volume is left as it is.
        if (MainActivity.sCurVolume == 0) {
            MainActivity.sCurVolume = 2;
            MainActivity.sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.sCurVolume, 0);
            ((MainActivity)getActivity()).updateVolumeIcons();
        }
    }

    /**
     * Metodo di cancellazione del progresso.
     */
    public void cancelProgress() {
        // Only sets the flag; the progress loop sees it after its current 1 s sleep.
        seekCancelled = true;
    }

    /**
     * Monitoraggio della posizione del podcast.
     */
    public void startProgressMonitoring() {
        // Starts nothing for live streams. seekCancelled is cleared first so a new loop can run
        // after a stop.
        if (!hasPodcast())
            return;
        seekCancelled = false;
        Runnable progressTask = new Runnable() {
            @Override
            public void run() {
                // The lock holder reads the length once, then the position every second while the
                // channel plays and no stop is asked; a caller that finds the lock busy refreshes
                // only the length.
                if (progressLock.tryLock()) {
                    try {
                        updatePodcastLength();
                        do {
                            updatePodcastPosition();
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING &&
                                 !seekCancelled);
                    } finally {
                        progressLock.unlock();
                    }
                } else {
                    updatePodcastLength();
                }
            }
        };
        new Thread(progressTask).start();
    }

    /**
     * Start metadata monitoring.
     */
    public void startMetadataMonitoring() {
        // Only channels with a metadata URL are polled; an empty URL returns.
        String metadataProviderUrl = "";
        if (currentChannel != null)
            metadataProviderUrl = currentChannel.metadataUrl;
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + metadataProviderUrl);
        if (metadataProviderUrl.equals(""))
            return;
        Log.d(TAG, "startMetadataProviderMonitoring 2");
        Runnable metadataTask = new Runnable() {
            @Override
            public void run() {
                // One poll loop at a time: it fetches every 5 s while the channel plays and the
                // fragment is attached.
                if (metadataLock.tryLock()) {
                    try {
                        do {
                            fetchMetadataProvider();
                            try {
                                Thread.sleep(5000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING && isAdded());
                    } finally {
                        metadataLock.unlock();
                    }
                }
            }
        };
        new Thread(metadataTask).start();
    }

    /**
     * Refresh metadati.
     */
    void updateMetadata() {
        // Channels with a metadata URL return here because the poll of startMetadataMonitoring
        // supplies their titles.
        if (currentChannel != null && !currentChannel.metadataUrl.equals(""))
            return;
        Log.d(TAG, "dometa 2");
        // Update the metadata
        if (currentChannel != null)
            scheduleTitleRefresh();
        // Calls within 500 ms of a read are dropped; the timer at the end clears metaBusy.
        if (metaBusy)
            return;
        metaBusy = true;
        String meta = (String) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_META);
        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);
            String artist;
            String title;
            int songTitleStart = meta.indexOf("StreamTitle='");
            if (songTitleStart >= 0) {
                // 13 is the length of the StreamTitle=' prefix, so the index points at the first
                // character of the title text.
                songTitleStart += 13;
                try {
                    String[] splitMetadata = meta.substring(songTitleStart).split("~");
                    // With more than two "~" parts the first is the artist and the second the
                    // title. Example: Artist~Song~x'; gives Artist and Song.
                    if (splitMetadata.length > 2) {
                        artist = splitMetadata[0];
                        title = splitMetadata[1];
                        Log.d(TAG, "dometa 2b meta " + artist + " " + title);
                    } else {
                        // Otherwise the text is split at the first " - ". Example: StreamTitle='A
                        // - B'; gives artist A and title B.
                        artist = meta.substring(songTitleStart,
                                meta.indexOf(" - ", songTitleStart));
                        title = meta.substring(meta.indexOf(" - ", songTitleStart) + 3,
                                meta.indexOf("';", songTitleStart));
                        Log.d(TAG, "dometa 2c meta " + artist + " " + title);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // A title without these separators throws StringIndexOutOfBoundsException and
                    // falls back to the station name and default song.
                    artist = sStationName;
                    title = sDefaultSong;
                    Log.e(TAG, e.toString());
                }
                // HTML entities in the tags are decoded. Example: "&amp;" becomes "&".
                artist = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(artist);
                title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title);
            } else {
                artist = sStationName;
                title = sDefaultSong;
            }
            fetchSongInfo(artist, title);
        } else {
            // OGG comments are matched by prefix without regard to case; a missing artist or title
            // falls back to the station name or default song.
            String[] oggMeta = (String[]) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_OGG);
            if (oggMeta != null) {
                String artistSequence = null;
                String songSequence = null;
                for (String oggTag : oggMeta) {
                    if (oggTag.regionMatches(true, 0, "artist=", 0, 7))
                        artistSequence = oggTag.substring(7);
                    else if (oggTag.regionMatches(true, 0, "title=", 0, 6))
                        songSequence = oggTag.substring(6);
                }
                if (songSequence != null)
                    songSequence = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(songSequence);
                else
                    songSequence = sDefaultSong;
                if (artistSequence != null)
                    artistSequence = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(artistSequence);
                else
                    artistSequence = sStationName;
                fetchSongInfo(artistSequence, songSequence);
            } else {
                // For tag type 81920 the text after the first comma becomes the title and the
                // station name the artist. Example: x,Song gives Song. A comma at index 0 or no
                // comma changes nothing.
                String playbackMeta = (String) BASS.BASS_ChannelGetTags(channelHandle, 81920);
                if (playbackMeta != null) {
                    String title;
                    int position = playbackMeta.indexOf(',');
                    if (position > 0) {
                        title = playbackMeta.substring(position + 1);
                        title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title);
                        fetchSongInfo(sStationName, title);
                    }
                }
            }
        }
        // Clears metaBusy 500 ms later, ending the window in which new calls are dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaBusy = false;
            }
        }, 500);
    }

    /**
     * Verifica se il video è in riproduzione.
     */
    public Boolean isVideoPlaying() {
        // False when no VideoView has been created yet.
        return PlayVideoActivity.videoView != null && PlayVideoActivity.videoView.isPlaying();
    }

    /**
     * Click sul video.
     */
    public void onVideoTouch() {
        // A playing video stops. During loading (videoRetry set) the tap shows the paused view
        // and, 1.5 s later, clears videoRetry and stops the player; otherwise the video starts.
        if (mediaPlayer != null &&
                PlayVideoActivity.videoView != null &&
                PlayVideoActivity.videoView.isPlaying()) {
            stopVideo();
        } else {
            if (videoRetry) {
                showVideoPaused();
                // videoTapBusy keeps a single 1.5 s timer pending, however many taps arrive during
                // loading.
                if (!videoTapBusy) {
                    videoTapBusy = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                videoRetry = false;
                                stopVideo();
                            } finally {
                                videoTapBusy = false;
                            }
                        }
                    }, 1500);
                }
            } else {
                showVideo();
            }
        }
    }

    /**
     * Mostra video.
     */
    public void showVideo() {
        if (currentVideo != null) {
            // videoRetry marks a load in progress until onPrepared or the error listener clears
            // it.
            videoRetry = true;
            playChannel(currentVideo, true);
            showVideoBuffering();
        }
    }

    /**
     * Ferma il video.
     */
    public void stopVideo() {
        // Stops and releases the prepared player and takes the VideoView out of the layout, so the
        // next playChannel adds it again; the paused view is shown when no player was prepared.
        if (PlayVideoActivity.videoView != null) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                LinearLayout videoViewLayout = rootView.findViewById(R.id.play_video_view);
                videoViewLayout.removeAllViews();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The paused view also puts the default video image back.
            showVideoPaused();
        }
    }

    /**
     * Click su fullscreen.
     */
    public void openFullscreen() {
        // The inline player is stopped first; the fullscreen activity starts 250 ms later with the
        // current video under the "VideoLive" extra.
        if (currentVideo != null) {
            stopVideo();
            new Handler().postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     Intent openPlayerActivity = new Intent(getActivity(), PlayVideoActivity.class);
                     openPlayerActivity.putExtra("VideoLive", currentVideo);
                     startActivity(openPlayerActivity);
                 }
             }, 250);
        }
    }

    /**
     * Mostra video in riproduzione.
     */
    public void showVideoPlaying() {
        // Playing state: the video card is shown over the placeholder card with a pause icon and
        // no spinner.
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCardView.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Mostra video in pausa.
     */
    public void showVideoPaused() {
        // Paused state: the placeholder card with the default image and a play icon, with both
        // progress views hidden.
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCardView.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.INVISIBLE);
        setDefaultVideoImage();
    }

    /**
     * Mostra video in buffering.
     */
    public void showVideoBuffering() {
        // Buffering state: the placeholder card with a spinner and a pause icon, so a tap can stop
        // the loading video.
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCardView.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Click sul pulsante del volume del video.
     */
    public void toggleVideoVolume() {
        if (MainActivity.sCurVolume != 0) {
            // sVolumeBeforeMute holds the volume to restore when unmuting. The same field is used by
            // onMuteClick.
            MainActivity.sVolumeBeforeMute = MainActivity.sCurVolume;
            MainActivity.sCurVolume = 0;
        } else
            MainActivity.sCurVolume = MainActivity.sVolumeBeforeMute;
        MainActivity.sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                                  MainActivity.sCurVolume, 0);
        refreshVideoVolume();
    }

    /**
     * Refresh pulsante del volume del video.
     */
    public void refreshVideoVolume() {
        // The icon shows the muted image at volume 0 or below and the full-volume image otherwise.
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.sCurVolume);
        AppCompatImageButton volumeButton = rootView.findViewById(R.id.play_video_volume_button);
        volumeButton.setImageResource((MainActivity.sCurVolume <= 0) ?
                                             R.drawable.ic_volume_0_24dp :
                                             R.drawable.ic_volume_3_24dp);
    }

    /**
     * Scrolling del testo.
     */
    private void startTitleScroll() {
        // Every call stops the marquee; the flag keeps one marquee thread alive.
        artistTextView.setSelected(false);
        songTextView.setSelected(false);
        playbarArtistText.setSelected(false);
        playbarTitleText.setSelected(false);
        if (scrollingTitle)
            return;
        scrollingTitle = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 10 s, then in a loop turns the marquee on for 30 s and off again, as
                    // long as scrollingTitle stays set.
                    Thread.sleep(10000); // 10 seconds
                    while (scrollingTitle) {
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                artistTextView.setSelected(true);
                                songTextView.setSelected(true);
                                playbarArtistText.setSelected(true);
                                playbarTitleText.setSelected(true);
                            }
                        });
                        Thread.sleep(30000); // 30 seconds
                        try {
                            // If getActivity() returns null, requireNonNull throws. The loop then clears its
                            // flag and exits.
                            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistTextView.setSelected(false);
                                    songTextView.setSelected(false);
                                    playbarArtistText.setSelected(false);
                                    playbarTitleText.setSelected(false);
                                }
                            });
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                            scrollingTitle = false;
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                    scrollingTitle = false;
                }
            }
        }).start();
    }

    /**
     * Layout videocard.
     */
    private void layoutVideoCard() {
        // Phones keep the layout sizes; tablets get sizes for the orientation unless the
        // checkTabletVideoPlayerGraphic option is set.
        if (radioInterface.isTablet()) {
            if (radioInterface.hasOption("checkTabletVideoPlayerGraphic"))
                return;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int dimensionPixelSize = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoRadio.getLayoutParams().height = dimensionPixelSize;
                logoRadio.getLayoutParams().width = dimensionPixelSize;
                // In landscape the cards take 75% of the smallest screen width converted to px.
                // Example: 600 dp gives dpToPx(600) * 0.75.
                videoCardView.getLayoutParams().width = (int)(AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                videoProgressCard.getLayoutParams().width = (int)(AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int dimensionPixelSize = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoRadio.getLayoutParams().height = dimensionPixelSize;
                logoRadio.getLayoutParams().width = dimensionPixelSize;
                // In portrait the cards take the smallest screen width minus 32 dp. Example: 600
                // dp gives dpToPx(568).
                videoCardView.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
                videoProgressCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
            }
            // The height is 9/16 of the card's current measured width.
            videoProgressCard.getLayoutParams().height = (int)(videoProgressCard.getWidth()*0.5625);
        }
    }

    /**
     * Settatura immagine di default.
     */
    private void setDefaultVideoImage() {
        // Shows the configured video image in the placeholder card.
        Bitmap videoPlayerDefaultBitmap = RadioTelveniaApplication.getAppConfig().getVideoBitmap();
        AppCompatImageView videoDefaultImageView = rootView.findViewById(R.id.play_video_card_imageview);
        videoDefaultImageView.setImageBitmap(videoPlayerDefaultBitmap);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RadioTelveniaInterface; any other host throws RuntimeException.
        if (context instanceof RadioTelveniaInterface)
            radioInterface = (RadioTelveniaInterface) context;
        else
            throw new RuntimeException(context.toString()
            + " must implement RadioTelveniaInterface");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Ridimensionamento del logo in presenza del banner.
     */
    public void resizeLogo(Integer bannerHeight) {
        if (bannerHeight == null) {
            bannerHeight = MainActivity.sBannerHeight;
        }
        // The logo shrinks by the banner height when the option or a banner is present. Example: a
        // 300 px cover and a 50 px banner give 250 px. A null argument uses
        // MainActivity.sBannerHeight.
        if (radioInterface.hasOption("resizeLogoForBanner") || radioInterface.hasBanner()) {
            logoRadio.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen)
                    - bannerHeight.intValue();
            logoRadio.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen)
                    - bannerHeight.intValue();
        }
    }

    /**
     * Starts a logo change to bm from a new song or cover; null stands for the default logo, and
     * the call is not part of the rotation loop.
     */
    void rotateLogoTo(Bitmap bm) {
        rotateLogo(bm, false);
    }

    /**
     * Rotazione del logo sul thread principale.
     */
    void rotateLogo(final Bitmap bitmap, final Boolean fromRotation) {
        // Posted to the main looper so Picasso callbacks and the rotation thread can call it.
        // rotating is set only while rotateLogoAnimated runs, so a call made during that time
        // refreshes the titles instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                // The delayed refresh clears a buffering message left in the artist text after a
                // cover change.
                scheduleTitleRefresh();
                Log.d(TAG, "rotateLogo 1a");
                // Rotation-loop calls and the default logo leave sLogoBitmap unchanged, so the
                // loop can switch back to the stored cover.
                if (!fromRotation &&
                    bitmap != sDefaultLogo) {
                    sLogoBitmap = bitmap;
                }
                if (!rotating) {
                    Log.d(TAG, "rotateLogo b");
                    rotating = true;
                    try {
                        rotateLogoAnimated(bitmap, fromRotation);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        rotating = false;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    updateTitles();
                }
            }
        });
    }

    /**
     * Rotazione animata del logo con cambio immagine.
     */
    void rotateLogoAnimated(final Bitmap bitmap, final Boolean fromRotation) {
        // No animation when the default logo is asked for and already shown, or when a new cover
        // is the same bitmap as the one shown; the titles are still refreshed.
        if (bitmap == null) {
            if (logoRadio.getTag() != null && logoRadio.getTag().equals(LOGO_TAG)) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                updateTitles();
                return;
            }
        } else if (!fromRotation) {
            // A logo that is not a BitmapDrawable or has no bitmap is logged and the animation
            // goes ahead.
            try {
                Bitmap oldBitmap = ((BitmapDrawable) logoRadio.getDrawable()).getBitmap();
                if (oldBitmap.equals(bitmap)) {
                    Log.d(TAG, "rotateLogo 4 don't turn");
                    updateTitles();
                    return;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
        Log.d(TAG, "rotateLogo 5");
        // A visible play bar gets the new logo at once, without the animation.
        LinearLayout layoutPlayBar = (LinearLayout) getActivity().findViewById(R.id.play_bar_view);
        if (layoutPlayBar.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            updateTitles();
            if (playbarLogo != null) {
                if (bitmap != null) {
                    playbarLogo.setImageBitmap(bitmap);
                } else {
                    playbarLogo.setImageBitmap(sDefaultLogo);
                }
            }
        }
        // While the app is paused the logo is set without animation.
        if (radioInterface.isPaused()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            if (bitmap != null) {
                Log.d(TAG, "rotateLogo appIsInPause 2");
                logoRadio.setImageBitmap(bitmap);
            } else {
                Log.d(TAG, "rotateLogo appIsInPause 3");
                logoRadio.setImageBitmap(sDefaultLogo);
            }
            updateTitles();
            return;
        }
        // The image is swapped 0.70 of the way through the animation. Example: a 1000 ms animation
        // swaps at 700 ms; the titles are refreshed when it ends.
        final Animation rotateLogo = new LogoRotateAnimation();
        rotateLogo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The background is blurred again for a new cover or the default logo, but not for
                // rotation-loop swaps.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            logoRadio.setImageBitmap(bitmap);
                            // The tag records which image is showing. rotateLogoAnimated and onResume()
                            // rely on LOGO_TAG to mean the default logo.
                            logoRadio.setTag(bitmap);
                            playbarLogo.setImageBitmap(bitmap);
                            if (!fromRotation) {
                                try {
                                    jp.wasabeef.blurry.Blurry.with(getActivity())
                                            .radius(placeholderRadius)
                                            .sampling(downsampleFactor)
                                            .async()
                                            .from(bitmap)
                                            .into(logoBgImage);
                                } catch (Exception|OutOfMemoryError e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                            Log.d(TAG, "rotateLogo 6 bitmap not null");
                        } else {
                            logoRadio.setImageBitmap(sDefaultLogo);
                            logoRadio.setTag(LOGO_TAG);
                            playbarLogo.setImageBitmap(sDefaultLogo);
                            if (!fromRotation) {
                                try {
                                    jp.wasabeef.blurry.Blurry.with(getActivity())
                                            .radius(placeholderRadius)
                                            .sampling(downsampleFactor)
                                            .async()
                                            .from(defaultBitmap)
                                            .into(logoBgImage);
                                } catch (Exception|OutOfMemoryError e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                            Log.d(TAG, "rotateLogo 7 bitmap null");
                        }
                    }
                }, (long)(rotateLogo.getDuration() * 0.70)); // swap the image at 70% of the animation
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "rotateLogo 8a end");
                updateTitles();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing
            }
        });
        logoRadioCard.startAnimation(rotateLogo);
    }

    /**
     * Selezione canale.
     */
    public void showChannelPicker(View v) {
        // Lists the titles of all categories in config order, so the chosen index maps straight
        // back to the channel list.
        final ArrayList<Category> channels = RadioTelveniaApplication.getAppConfig().getCategories();
        List<String> channelNames = new ArrayList<String>();
        for (Category channel : channels) {
            channelNames.add(channel.title);
        }
        final String[] items = channelNames.toArray(new String[channelNames.size()]);
        String appName = RadioTelveniaApplication.getAppConfig().getAppName();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(appName)
               .setIcon(R.mipmap.ic_launcher)
               .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               })
               .setItems(items, new DialogInterface.OnClickListener() {
                   // The dialog is closed and the chosen channel goes through playItem.
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.cancel();
                       playItem(channels.get(which));
                   }
               });
        // The dialog is built first so its list can get dividers in the primary colour before it
        // is shown.
        final android.support.v7.app.AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.sPrimaryColor));
        listView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * Riproduzione oggetto.
     */
    public void playItem(Category category) {
        // Plays a category picked by the user: a null category is ignored, and a selected podcast
        // is cleared first with the default logo.
        if (category == null)
            return;
        if (hasPodcast()) {
            clearPodcast();
            rotateLogoTo(null);
        }
        Boolean autoPlay;
        // A new audio channel plays with the autoplay setting. A new video channel starts at once
        // with autoplay on or shows paused without it. The current channel again, or another type,
        // does nothing.
        if (category.type.equals("AudioLive") &&
            !category.equals(currentChannel)) {
            autoPlay = radioInterface.isAutoplayEnabled();
        } else if (category.type.equals("VideoLive") &&
                   !category.equals(currentVideo)) {
            if (radioInterface.isAutoplayEnabled()) {
                playVideoChannel(category);
                return;
            } else
                autoPlay = false;
        } else
            return;
        playChannel(category, autoPlay);
    }

    /**
     * Gestione preferiti.
     */
    public void toggleFavorite() {
        // Toggles the current song's favourite state and shows the snack.
        updateFavorite(true);
    }

    /**
     * Click pulsante di muto.
     */
    public void onMuteClick() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.sCurVolume);
        // Mutes by saving the volume in sVolumeBeforeMute and setting 0, or restores the saved
        // value. Example: volume 7 is saved and set to 0, the next click sets 7 again. The play
        // bar then shows its info instead of its volume controls.
        if (MainActivity.sCurVolume > 0) {
            MainActivity.sVolumeBeforeMute = MainActivity.sCurVolume;
            MainActivity.sCurVolume = 0;
        } else
            MainActivity.sCurVolume = MainActivity.sVolumeBeforeMute;
        ((LinearLayout) getActivity().findViewById(R.id.playbar_volume_layout)).setVisibility(View.GONE);
        ((LinearLayout) getActivity().findViewById(R.id.playbar_info_layout)).setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.sCurVolume, 0);
        ((MainActivity)getActivity()).updateVolumeIcons();
    }

    /**
     * Riproduzione video.
     */
    public void playVideoChannel(Category category) {
        // Only VideoLive categories are played; currentVideo is set first because showVideo plays
        // currentVideo.
        if (category.type.equals("VideoLive")) {
            currentVideo = category;
            showVideo();
        }
    }

    /**
     * Updater preferiti.
     */
    public void updateFavorite(Boolean snack) {
        // A false from addToFavorites leads to removeFromFavorites; the heart icon and snack
        // follow whichever call returned true. With no current song nothing happens.
        if (currentSong != null) {
            if (currentSong.addToFavorites(getContext(), null)) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (snack) {
                    showFavoriteSnack(true);
                }
            } else if (currentSong.removeFromFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (snack) {
                    showFavoriteSnack(false);
                }
            }
            radioInterface.updateNotification();
            radioInterface.refreshFavorites();
        }
    }

    /**
     * Opens or resumes the URL given at construction on the calling worker thread and starts
     * everything that follows a stream start.
     */
    public class StreamOpener {

        String url;

        StreamOpener(String url) {
            this.url = url;
        }

        /**
         * Takes a new request id, frees the current stream and shows buffering before opening the
         * URL; the id is passed to BASS as the user value.
         */
        public void open() {
            int requestId;
            synchronized (streamLock) {
                PlayFragment.this.streamRequestId++;
                requestId = PlayFragment.this.streamRequestId;
            }
            // Freeing first ends the old stream before the new one opens.
            BASS.BASS_StreamFree(channelHandle);
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 " + url);
            // Podcasts and live streams use different flag sets for BASS_StreamCreateURL.
            int flags;
            if (hasPodcast())
                flags = 8650752;
            else
                flags = 9699328;
            int c = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, requestId);
            // A newer open may have started while this one connected. Example: requests 5 and 6
            // run together and 5 finishes last; 5 differs from 6, so stream 5 is freed and
            // channelHandle keeps stream 6.
            synchronized (streamLock) {
                if (requestId != streamRequestId) {
                    // there is a newer request, discard this stream
                    if (c != 0)
                        BASS.BASS_StreamFree(c);
                    return;
                }
                channelHandle = c; // this is now the current stream
            }
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(channelHandle, info);
            // A handle of 0 means the open failed: the message adds an offline hint or a
            // station-offline hint, and the channel is shown stopped.
            if (channelHandle == 0) {
                String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n";
                errorMsg += (!AppUtils.isOnline(getContext())) ? getString(R.string.splash_dialog_check_connection_msg) : getString(R.string.radio_offline_msg);
                showError(errorMsg);
                stopPlayback();
            } else {
                // The state poll starts 100 ms later and then follows the new stream through
                // buffering to playing or stopped.
                handler.postDelayed(stallCheckRunnable, 100);
                // Title changes from ICY, OGG and one further sync type all run syncMeta; stall,
                // end and download events get their own callbacks.
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_META, 0, syncMeta, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, syncMeta, 0);
                BASS.BASS_ChannelSetSync(channelHandle, 66304, 0, syncMeta, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_STALL, 0, syncStall, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_END, 0, syncEnd, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_DOWNLOAD, 0, syncDownload, 0);
                // Once playback starts, audio focus is requested, the host is told, the three
                // background loops are started and PlayService is asked to go foreground.
                BASS.BASS_ChannelPlay(channelHandle, false);
                rotating = false;
                requestAudioFocus();
                radioInterface.onPlaybackStarted();
                startProgressMonitoring();
                startMetadataMonitoring();
                startRotationLoop();
                android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                        new Intent("it.mitology.mobile.playservice").setAction("it.mitology.mobile.startforeground"));
            }
        }

        /**
         * Resumes the paused handle without opening a new stream or setting the syncs again; the
         * rest follows open().
         */
        public void openPaused() {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 " + url);
            // A handle of 0 here means no stream is open, so the error path runs as in open().
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(channelHandle, info);
            if (channelHandle == 0) {
                String errorMsg = getString(R.string.cant_play_error_msg) + "\n\n";
                errorMsg += (!AppUtils.isOnline(getContext())) ? getString(R.string.splash_dialog_check_connection_msg) : getString(R.string.radio_offline_msg);
                showError(errorMsg);
                stopPlayback();
            } else {
                handler.postDelayed(stallCheckRunnable, 100);
                BASS.BASS_ChannelPlay(channelHandle, false);
                rotating = false;
                requestAudioFocus();
                radioInterface.onPlaybackStarted();
                startProgressMonitoring();
                startMetadataMonitoring();
                startRotationLoop();
                android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    new Intent("it.mitology.mobile.playservice").setAction("it.mitology.mobile.startforeground"));
            }
        }

    }

    /**
     * Runnable vuoto con oggetto associato.
     */
    class EmptyRunnable implements Runnable {
        Object payload;

        EmptyRunnable(Object payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Alternanza periodica tra logo della radio e copertina.
     */
    public void startRotationLoop() {
        // Runs only when the rotationLoop setting is 1; rotationLock keeps one loop at a time.
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        if (config.getSettings().rotationLoop.intValue() == 1) {
            Log.d(TAG, "startRotationLoop");
            /* The runnable that is used to execute the thread. */
            Runnable rotateLoopRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        if (rotationLock.tryLock()) {
                            try {
                                try {
                                    // The first switch comes 20 s after start; then the default
                                    // logo shows for 3 s and the cover for 20 s, while the channel
                                    // plays.
                                    Thread.sleep(20000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                do {
                                    rotateLogo(sDefaultLogo, true);
                                    try {
                                        Thread.sleep(3000L);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                    // With no stored cover this asks for the default logo, which
                                    // is already shown, so no animation runs.
                                    rotateLogo(sLogoBitmap, true);
                                    try {
                                        Thread.sleep(20000L);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                } while (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING);
                            } finally {
                                rotationLock.unlock();
                            }
                        }
                    }
            };
            new Thread(rotateLoopRunnable).start();
        }
    }
}
