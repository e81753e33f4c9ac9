/*
 * Robolectric shadows that connect MediaController calls to the MediaSession callback in the same
 * process. A session's setCallback registers its shadow in a static map keyed by the session
 * token. Controller calls and transport controls look that session up by the controller's token
 * and post the matching callback method to the session's handler. getMetadata returns whatever
 * metadata the session last set. A session is reachable only after setCallback has run, and
 * nothing in this class removes an entry.
 */
package testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the system's media session service, which Robolectric lacks: a controller's
 * transport controls and media buttons reach the callback of the session with its token, and
 * the controller reads that session's metadata. Use with
 * {@code @Config(shadows = {MediaSessions.Session.class, MediaSessions.Controller.class, MediaSessions.Controls.class})}.
 */
public final class MediaSessions {
    /**
     * Keyed by session token, which controllers also expose, so a controller finds its session
     * without any system service; a second setCallback on the same session overwrites its entry.
     */
    private static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();

    private MediaSessions() {
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession real;
        private MediaSession.Callback callback;
        private Handler handler;
        private MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, real).setCallback(callback, handler);
            this.callback = callback;
            // With a null handler, callbacks are posted to the main looper, so tests see them only
            // after idling that looper.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            SESSIONS.put(real.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        /**
         * Does nothing when no session is registered under the token or its callback is null;
         * otherwise the callback runs later, when the handler's looper runs, not inside the
         * controller call.
         */
        static void send(MediaSession.Token token, Consumer<MediaSession.Callback> call) {
            Session session = SESSIONS.get(token);
            if (session != null && session.callback != null) {
                session.handler.post(() -> call.accept(session.callback));
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            Session session = SESSIONS.get(real.getSessionToken());
            // Null when no session with this token has set a callback; otherwise the last value
            // given to setMetadata, which may itself be null.
            return session == null ? null : session.metadata;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // The key event is wrapped in an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT, the
            // form onMediaButtonEvent receives.
            Session.send(real.getSessionToken(), c -> c.onMediaButtonEvent(
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            // Reports the event as handled even when no session received it.
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls real;

        private void send(Consumer<MediaSession.Callback> call) {
            // TransportControls is an inner class of MediaController; this reads its enclosing
            // controller to get the session token.
            MediaController owner = org.robolectric.util.ReflectionHelpers.getField(real, "this$0");
            Session.send(owner.getSessionToken(), call);
        }

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(c -> c.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send(c -> c.onCustomAction(action, args));
        }
    }
}
