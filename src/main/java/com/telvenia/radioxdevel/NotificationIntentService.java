package com.telvenia.radioxdevel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;

/**
 * Handles the buttons of the playback notification (favourite, play/pause, mute, previous, next)
 * on the play page, then rebuilds the notification.
 */
public class NotificationIntentService extends Service {

    public static final String TAG = "NotificationIntentService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand " + action);
        MainActivity activity = MainActivity.getInstance();
        // A notification left over from a finished process finds no player, and does nothing
        PlayFragment fragment = activity != null ?
                (PlayFragment) activity.findPagerFragment(MainActivity.playTab) : null;
        if (fragment != null) {
            switch (action) {
                case "it.mitology.mobile.favorite":
                    fragment.updateFavorite(false);
                    break;
                case "it.mitology.mobile.play":
                    fragment.togglePlayPause(true);
                    break;
                case "it.mitology.mobile.volume":
                    fragment.onMuteClick();
                    break;
                case "it.mitology.mobile.prev":
                    // Within a podcast: restart or previous episode; otherwise the previous channel
                    if (PlayFragment.hasPodcast()) {
                        fragment.restartOrPrevious();
                    } else {
                        fragment.changeAudioChannel(-1);
                    }
                    break;
                case "it.mitology.mobile.next":
                    if (PlayFragment.hasPodcast()) {
                        fragment.skip(1);
                    } else {
                        fragment.changeAudioChannel(1);
                    }
                    break;
            }
            activity.updateNotification();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
