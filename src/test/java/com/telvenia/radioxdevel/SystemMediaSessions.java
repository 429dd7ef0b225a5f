package com.telvenia.radioxdevel;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the system's media session service, which Robolectric leaves out (a controller's
 * transport controls go nowhere there): a controller's play, pause, next, previous and
 * playFromMediaId reach the session whose token it holds, through that session's binder stub
 * (ISessionCallback), the way the system delivers them. Use with
 * {@code @Config(shadows = {SystemMediaSessions.Sessions.class, SystemMediaSessions.Controls.class})}.
 */
public class SystemMediaSessions {

    static final List<MediaSession> SESSIONS = new ArrayList<>();

    /** The metadata that the session with this token published last, as a controller sees it. */
    static MediaMetadata metadata(Object token) {
        for (MediaSession session : SESSIONS) {
            if (session.getSessionToken() == token)
                return ((Sessions) Shadow.extract(session)).metadata;
        }
        return null;
    }

    /** Keeps every session the app creates, and what it publishes. */
    @Implements(MediaSession.class)
    public static class Sessions extends ShadowMediaSession {
        @RealObject
        MediaSession session;
        MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.add(session);
        }
    }

    /** Hands a controller's commands to its session's callback stub. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        Object controls;

        private ISessionCallback session() {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            for (MediaSession session : SESSIONS) {
                if (session.getSessionToken() == controller.getSessionToken())
                    return ReflectionHelpers.getField(session, "mCbStub");
            }
            throw new IllegalStateException("no session for this controller");
        }

        private static String caller() {
            return android.app.ActivityThread.currentPackageName();
        }

        @Implementation
        protected void play() throws RemoteException {
            session().onPlay(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void pause() throws RemoteException {
            session().onPause(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void skipToNext() throws RemoteException {
            session().onNext(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void skipToPrevious() throws RemoteException {
            session().onPrevious(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) throws RemoteException {
            session().onPlayFromMediaId(caller(), Process.myPid(), Process.myUid(), mediaId, extras);
        }
    }
}
