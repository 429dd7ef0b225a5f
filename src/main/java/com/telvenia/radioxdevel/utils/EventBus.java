package com.telvenia.radioxdevel.utils;

import android.util.Log;
import android.view.OrientationEventListener;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

/**
 * Delivers the device's orientation changes (0, 90, 180 or 270 degrees) to the registered
 * listeners. The orientation sensor is read from the first register until the last unregister,
 * also while the activity is locked to portrait.
 */
public class EventBus {

    public static final String TAG = "EventBus";

    public interface EventListener {
        void onOrientationChange(int degrees);
    }

    private static EventBus instance;

    private final ArrayList<EventListener> listeners = new ArrayList<>();
    private OrientationEventListener orientationListener;
    private int lastDegrees = -1;

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void register(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(RadioTelveniaApplication.getInstance()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // The sensor angle is rounded to the nearest quarter turn; only a new quarter
                    // turn is delivered. Example: 80 gives 90, 320 gives 0.
                    int degrees = ((orientation + 45) / 90 % 4) * 90;
                    if (degrees != lastDegrees) {
                        lastDegrees = degrees;
                        post(degrees);
                    }
                }
            };
        }
        orientationListener.enable();
    }

    public void unregister(EventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && orientationListener != null) {
            orientationListener.disable();
        }
    }

    private void post(int degrees) {
        Log.d(TAG, "onOrientationChange " + degrees);
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onOrientationChange(degrees);
        }
    }
}
