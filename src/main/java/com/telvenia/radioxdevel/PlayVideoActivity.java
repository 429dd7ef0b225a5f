package com.telvenia.radioxdevel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.telvenia.radioxdevel.model.Category;

import it.mitology.mobile.R;

/**
 * Full-screen video of a VideoLive channel (Intent extra "VideoLive"). It shows the same static
 * VideoView as the play page. Back returns to the play page, which goes on playing inline when the
 * video was playing here.
 */
public class PlayVideoActivity extends AppCompatActivity {

    public static final String TAG = "PlayVideoActivity";

    /**
     * The one VideoView of the app, shared by the play page and this screen.
     */
    public static VideoView videoView;

    /**
     * Whether the play page restarts its video when it resumes: null follows the autoplay
     * setting, true or false is obeyed once.
     */
    private static Boolean resumeVideo;

    private Category videoLive;
    private FrameLayout videoLayout;

    /**
     * Records whether the video is playing, which is what the play page resumes to.
     */
    public static void setPlaying(boolean playing) {
        resumeVideo = playing;
    }

    public static Boolean getResumeVideo() {
        return resumeVideo;
    }

    public static void setResumeVideo(Boolean value) {
        resumeVideo = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        videoLayout = findViewById(R.id.play_video_layout);
        videoLive = (Category) getIntent().getSerializableExtra("VideoLive");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView == null) {
            videoView = new VideoView(this);
        }
        // The view leaves the play page's layout before it joins this one
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        videoLayout.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnInfoListener(null);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError " + what + " " + extra);
                finish();
                return true;
            }
        });
        Log.d(TAG, "play " + videoLive.url);
        videoView.setVideoURI(Uri.parse(videoLive.url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This screen pauses before the play page resumes, so the view is free for it again
        setPlaying(videoView.isPlaying());
        videoView.stopPlayback();
        videoLayout.removeView(videoView);
    }
}
