package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the playback and schedule reminder notifications: brings the app to the front on its
 * play tab and closes at once.
 */
public class NotificationPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().selectTab(MainActivity.playTab);
        }
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }
}
