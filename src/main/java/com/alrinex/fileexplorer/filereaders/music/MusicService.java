/*
 * Plays a list of files as a looping queue in a bound and started media browser service, with lock
 * screen, notification and headset control. onCreate reads the server, file list and start
 * position from SharedState and builds a session, a controller bound to that same session, a
 * player and locks, then calls startQueue. Transport commands from notification intents, track
 * completion, player errors and headset unplugging go through the controller into SessionCallback.
 * SessionCallback picks a track with playNext, playPrevious or jumpToTrack, and playTrack prepares
 * it on a single worker thread and then posts the new state, metadata and notification.
 * queueIndex, shuffleIndex and playbackState are shared between these steps, and
 * updateNotification moves the service into and out of the foreground as the state changes.
 */
package com.alrinex.fileexplorer.filereaders.music;

import app.files.TaskRunner;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model2.AppConstants;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;

import app.ui.SharedState;

import org.apache.commons.io.FilenameUtils;

import app.media.MediaHelper;
import app.media.MediaNotificationBuilder;
import app.media.RepeatMode;
import app.media.TrackInfo;

import app.filesystem.FileSystemFactory;
import app.util.MediaTypes;
import app.sync.RemoteSyncManager;

/**
 * Owns one MediaPlayer and one session. Audio focus changes act on the player directly, while most
 * other commands reach it as transport controls handled by SessionCallback.
 */
public class MusicService extends MediaBrowserServiceCompat implements
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Used both as the session tag and as the browser root id.
     */
    private static final String TAG = "MusicService";
    /**
     * The same id is passed to notify and startForeground, so each update replaces the one
     * notification instead of posting a second one.
     */
    static final int NOTIFICATION_ID = 45881;

    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;
    private MediaNotificationBuilder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private NoisyReceiver noisyReceiver;
    private AudioManager audioManager;
    private WifiManager.WifiLock wifiLock;
    /**
     * Last state published to the session. The callbacks read it as a guard (onPlay acts only from
     * PAUSED, onPause only from PLAYING), so each replacement must also be passed to
     * mediaSession.setPlaybackState.
     */
    private PlaybackStateCompat playbackState;

    /**
     * Holds one of three exclusive modes, with shuffle kept as a repeat mode. It is loaded and
     * saved through RepeatMode so the choice outlives the service.
     */
    private RepeatMode repeatMode;
    /**
     * Set by startQueue. Its protocol type decides how a track's URI is built, how the data source
     * is set and whether access is recorded.
     */
    private ServerConnection storageConfig;
    /**
     * Entries in their given order. queueIndex indexes this list and is mirrored into
     * SharedState.currentPosition.
     */
    private List<FileEntry> playlist;
    /**
     * Copy of playlist in random order with the same size. shuffleIndex walks it in shuffle mode,
     * and playlist.indexOf maps each pick back to queueIndex.
     */
    private List<FileEntry> shuffledQueue;
    private int queueIndex;
    private int shuffleIndex;
    /**
     * Counts player errors since the last startQueue. The first three each trigger a skip, and
     * later ones leave the player idle, so a queue of unplayable files is not cycled through
     * without end.
     */
    private int errorCount;

    private AudioFocusRequest focusRequest;
    /**
     * One worker thread runs the blocking prepare off the main thread and runs track changes one
     * after another in submit order.
     */
    private ExecutorService executor;
    /**
     * Marks a pause caused by focus loss, so a later focus gain resumes only that pause and not
     * one the user chose.
     */
    private boolean pausedByFocus;

    /**
     * Tracks whether startForeground has run, so it is called once per playing stretch and
     * stopForeground only when needed.
     */
    private boolean foregroundStarted = false;

    // ═══════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════

    @Override
    public void onCreate() {
        // Must run first so the browser service base class is set up before the session token is
        // assigned.
        super.onCreate();

        // With no shared file list there is nothing to play. The service stops before any field is
        // set, which is why onDestroy and onStartCommand check each field for null.
        if (SharedState.currentContents == null) {
            stopSelf();
            return;
        }

        Context context = getBaseContext();
        executor = Executors.newSingleThreadExecutor();
        repeatMode = RepeatMode.loadRepeatMode(context);

        // Initial playback state
        playbackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f)
                .setActions(getActionsMask())
                .build();

        // Build session activity intent
        PendingIntent sessionActivityPendingIntent = PendingIntent.getActivity(
                context, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);

        // Create MediaSession
        mediaSession = new MediaSessionCompat(context, TAG);
        // Tapping the session (for example from the lock screen) opens the app's launch activity.
        mediaSession.setSessionActivity(sessionActivityPendingIntent);
        mediaSession.setPlaybackState(playbackState);
        mediaSession.setActive(true);
        // The callback must be set before startQueue, because the first track is started through
        // the controller and arrives in onPlayFromMediaId.
        mediaSession.setCallback(new SessionCallback());

        // Apply repeat/shuffle mode to session
        if (repeatMode.equals(RepeatMode.RepeatModeOne)) {
            // RepeatModeOne maps to repeat one with shuffle off, shuffle maps to shuffle all with
            // repeat off, and any other value maps to repeat all.
            mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
            mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        } else if (repeatMode.equals(RepeatMode.RepeatModeShuffle)) {
            mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
            mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        } else { // RepeatModeAll
            mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
            mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        }
        // Makes the session reachable by browser clients. It needs the session created above.
        setSessionToken(mediaSession.getSessionToken());
        // Controller
        mediaController = new MediaControllerCompat(context, mediaSession);

        // Notifications
        notificationBuilder = new MediaNotificationBuilder(context);
        // Used by updateNotification to post and refresh the notification under NOTIFICATION_ID.
        notificationManager = NotificationManagerCompat.from(context);

        // Noisy receiver
        noisyReceiver = new NoisyReceiver(context, mediaSession.getSessionToken());
        // Registered for the service's lifetime and unregistered in onDestroy.
        noisyReceiver.register();

        // MediaPlayer
        mediaPlayer = new MediaPlayer();
        // The end of a track becomes a skip through the controller, so repeat one, shuffle and
        // repeat all choose what follows in playNext.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaController.getTransportControls().skipToNext();
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. A skip happens only here, for the first three errors.
                errorCount++;
                if (errorCount <= 3) {
                    mediaController.getTransportControls().skipToNext();
                }
                return true;
            }
        });

        // The player holds a partial wake lock while it plays, so the CPU keeps decoding with the
        // screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // The Wi-Fi lock is held from creation until onDestroy, covering streamed tracks from
        // network sources.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "FE_WIFI_LOCK");
        wifiLock.acquire();

        // Set while the service is alive and cleared in onDestroy.
        SharedState.loaded = true;

        // The queue and start position come from the same SharedState fields checked above.
        startQueue(SharedState.currentServer, SharedState.currentContents, SharedState.currentPosition);
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            // Stops the worker first, so no queued playTrack touches the player after it is
            // released below.
            executor.shutdownNow();
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        if (mediaPlayer != null) {
            // Reset before release returns the player to idle. Setting it to null makes the
            // callbacks' null guards return early afterwards.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wifiLock != null) wifiLock.release();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (noisyReceiver != null) {
            noisyReceiver.unregister();
        }
        SharedState.loaded = false;
    }

    /**
     * Notification buttons and headset keys arrive through MediaButtonReceiver as MEDIA_BUTTON
     * intents; RemoteControlReceiver sends INTENT_EXTRA_ACTION. Both are handed to the session.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaSession != null) {
            // Turns a MEDIA_BUTTON intent into a session command. Intents of other actions pass
            // through unchanged to the extra-based checks below.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
            String action = (intent != null) ? intent.getStringExtra("INTENT_EXTRA_ACTION") : null;
            if ("com.alrinex.fileexplorer.ACTION_PLAY_PAUSE".equals(action)) {
                // Play and pause is a toggle decided by the last published state, not by the
                // player itself.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaController.getTransportControls().pause();
                } else {
                    mediaController.getTransportControls().play();
                }
            } else if ("com.alrinex.fileexplorer.ACTION_NEXT".equals(action)) {
                mediaController.getTransportControls().skipToNext();
            } else if ("com.alrinex.fileexplorer.ACTION_PREVIOUS".equals(action)) {
                mediaController.getTransportControls().skipToPrevious();
            }
        }
        // Returns the base class result, so the restart behaviour is the one
        // MediaBrowserServiceCompat chooses.
        return super.onStartCommand(intent, flags, startId);
    }

    // ═══════════════════════════════════════════════════════
    // MEDIABROWSERSERVICE OVERRIDES
    // ═══════════════════════════════════════════════════════

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        // Every client package and uid receives the same root, so any caller may browse.
        return new BrowserRoot(TAG, new Bundle());
    }

    @Override
    public void onLoadChildren(String parentMediaId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The result is detached and then sent at once with the current playlist as media items,
        // so children are the queue itself whatever parent id is asked for.
        result.detach();
        result.sendResult(MediaHelper.toMediaItems(playlist));
    }

    // ═══════════════════════════════════════════════════════
    // AUDIO FOCUS
    // ═══════════════════════════════════════════════════════

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus callbacks can arrive before startQueue sets audioManager or after onDestroy clears
        // the player.
        if (mediaPlayer == null || audioManager == null) return;

        // Loss values are zero or negative (loss, transient loss, may duck) and gains are
        // positive. Ducking also pauses here, in line with setWillPauseWhenDucked(true) in
        // startQueue.
        if (focusChange <= 0) {
            // Only a playing track is paused and marked, so a track the user paused is not resumed
            // on regain.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                mediaPlayer.pause();
                playbackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition(), 1.0f)
                        .setActions(getActionsMask())
                        .build();
                mediaSession.setPlaybackState(playbackState);
                updateNotification(playbackState);
                pausedByFocus = true;
            }
        } else {
            // Resumes only a pause this listener made. A skip or stop in between changes the state
            // and stops the resume.
            if (pausedByFocus
                    && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                mediaPlayer.start();
                playbackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 1.0f)
                        .setActions(getActionsMask())
                        .build();
                mediaSession.setPlaybackState(playbackState);
                updateNotification(playbackState);
            }
            // Cleared on any gain, whether or not playback resumed.
            pausedByFocus = false;
        }
    }

    // ═══════════════════════════════════════════════════════
    // SESSION CALLBACK
    // ═══════════════════════════════════════════════════════

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            // Returns early after onDestroy. The state guard means play only resumes a paused
            // track, and from STOPPED or NONE the player has no prepared source, so nothing
            // happens.
            if (mediaPlayer == null) return;
            if (playbackState.getState() != PlaybackStateCompat.STATE_PAUSED) return;

            if (audioManager != null) {
                // Focus is asked for again on each resume because it may have been lost while
                // paused.
                audioManager.requestAudioFocus(focusRequest);
            }
            mediaPlayer.start();
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 1.0f)
                    .setActions(getActionsMask())
                    .build();
            mediaSession.setPlaybackState(playbackState);
            updateNotification(playbackState);
        }

        @Override
        public void onPause() {
            if (mediaPlayer == null) return;
            // Pausing a track that is not playing would put MediaPlayer into its error state, so
            // the call is ignored.
            if (playbackState.getState() != PlaybackStateCompat.STATE_PLAYING) return;

            mediaPlayer.pause();
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition(), 1.0f)
                    .setActions(getActionsMask())
                    .build();
            mediaSession.setPlaybackState(playbackState);
            updateNotification(playbackState);
        }

        @Override
        public void onStop() {
            if (mediaPlayer == null) return;
            // stop then reset clears the data source. onPlay then refuses the STOPPED state, so
            // only a new track selection plays again.
            mediaPlayer.stop();
            mediaPlayer.reset();
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .setActions(getActionsMask())
                    .build();
            mediaSession.setPlaybackState(playbackState);
            // A STOPPED state makes updateNotification remove the notification and stop the
            // service.
            updateNotification(playbackState);

            // After 1500 ms the main activity, if any, rebuilds its options menu, so menu items
            // that depend on playback can refresh.
            TaskRunner.sleepThen(1500, new TaskRunner.Listener() {
                @Override
                public void onDone() {
                    if (AppConstants.mainActivity != null) {
                        AppConstants.mainActivity.invalidateOptionsMenu();
                    }
                }
            });
        }

        @Override
        public void onSkipToNext() {
            // The state is set to PAUSED at position 0 before the next track is chosen. If no
            // track results, the session shows paused, and the notification waits for playTrack to
            // post PLAYING.
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                    .setActions(getActionsMask())
                    .build();
            mediaSession.setPlaybackState(playbackState);
            playNextTrack();
        }

        @Override
        public void onSkipToPrevious() {
            // Same as skip to next: publish paused at 0, then let the repeat mode choose the
            // entry.
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                    .setActions(getActionsMask())
                    .build();
            mediaSession.setPlaybackState(playbackState);
            playPreviousTrack();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Media ids are normalized paths. The first entry with an equal path is played, and an
            // unknown id does nothing.
            for (FileEntry entry : playlist) {
                if (entry.getNormalizedPath().equals(mediaId)) {
                    jumpToTrack(entry);
                    return;
                }
            }
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            // Only SHUFFLE_MODE_ALL changes anything. Turning shuffle off happens when a repeat
            // mode is chosen in onSetRepeatMode.
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                repeatMode = RepeatMode.RepeatModeShuffle;
                mediaSession.setShuffleMode(shuffleMode);
                mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
                RepeatMode.saveRepeatMode(getBaseContext(), repeatMode);
            }
        }

        @Override
        public void onSetRepeatMode(int mode) {
            // REPEAT_MODE_NONE and REPEAT_MODE_GROUP match neither branch, so repeatMode keeps its
            // value. If that value is shuffle, the guard below neither clears shuffle nor saves.
            if (mode == PlaybackStateCompat.REPEAT_MODE_ALL) {
                repeatMode = RepeatMode.RepeatModeAll;
                mediaSession.setRepeatMode(mode);
            } else if (mode == PlaybackStateCompat.REPEAT_MODE_ONE) {
                repeatMode = RepeatMode.RepeatModeOne;
                mediaSession.setRepeatMode(mode);
            }
            // The three modes exclude each other, as in onCreate: a repeat mode ends shuffling.
            if (repeatMode != RepeatMode.RepeatModeShuffle) {
                mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                RepeatMode.saveRepeatMode(getBaseContext(), repeatMode);
            }
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
        }

        @Override
        public void onSeekTo(long pos) {
            if (mediaPlayer == null) return;
            // The position is cast to int milliseconds for MediaPlayer. The state keeps its
            // current value and only the position is republished, without a notification update.
            mediaPlayer.seekTo((int) pos);
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(playbackState.getState(), pos, 1.0f)
                    .setActions(getActionsMask())
                    .build();
            mediaSession.setPlaybackState(playbackState);
        }
    }

    // ═══════════════════════════════════════════════════════
    // PLAYBACK ENGINE
    // ═══════════════════════════════════════════════════════

    private void startQueue(ServerConnection server, List<FileEntry> queue, int startAt) {
        // Request audio focus
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A new focus request is built on each startQueue, and onPlay reuses the request stored
        // here.
        if (audioManager != null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Delayed gain lets the system grant focus later through onAudioFocusChange.
            // Pause-when-ducked sends ducking to the listener instead of lowering the volume
            // automatically.
            focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();

            audioManager.requestAudioFocus(focusRequest);
        }

        // Each new queue gets a fresh allowance of three error skips.
        errorCount = 0;
        storageConfig = server;
        playlist = queue;
        // The shuffled copy is taken once per queue with a fresh seed, so every startQueue gets a
        // new order. jumpToTrack aligns shuffleIndex with the track that plays.
        shuffledQueue = new ArrayList<>(queue);
        long seed = System.nanoTime();
        Collections.shuffle(shuffledQueue, new Random(seed));

        // An out-of-range start plays nothing. For example, three entries with startAt 3 skip this
        // block and leave the state at NONE.
        if (queue.size() > startAt) {
            String mediaId = queue.get(startAt).getNormalizedPath();
            // Starting through the controller sends the request to onPlayFromMediaId, and then to
            // jumpToTrack, which sets both indices.
            mediaController.getTransportControls().playFromMediaId(mediaId, null);
        }
    }

    /**
     * Returns whether a track was handed to playTrack. playNext gives null only when no playlist
     * is set.
     */
    private boolean playNextTrack() {
        final FileEntry entry = playNext();
        if (entry != null) {
            playTrack(entry);
            return true;
        }
        return false;
    }

    private boolean playPreviousTrack() {
        final FileEntry entry = playPrevious();
        playTrack(entry);
        return entry != null;
    }

    private boolean jumpToTrack(FileEntry entry) {
        // indexOf uses FileEntry equality, so with duplicate entries the first occurrence wins.
        int newIndex = playlist.indexOf(entry);
        if (newIndex < 0) return false;

        setQueueIndex(newIndex);
        // Aligning shuffleIndex with the chosen entry makes the next shuffle step continue from it
        // instead of from an older position.
        shuffleIndex = shuffledQueue.indexOf(entry);
        playTrack(entry);
        return true;
    }

    private void playTrack(final FileEntry entry) {
        // Access is recorded only for the listed remote and provider protocol types. Local
        // playback is not in the list, so it is not recorded.
        if (ProtocolType.ProtocolTypeSamba.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeWebdav.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeOwnCloud.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeExternalStorage.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeFTP.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeSFTP.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeMediaStore.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeGoogleDrive.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeBox.equals(storageConfig.getProtocolType())
                || ProtocolType.ProtocolTypeOneDrive.equals(storageConfig.getProtocolType())) {
            RemoteSyncManager.getInstance().recordAccess(storageConfig, entry);
        }


        final Uri uri = resolveUri(entry);
        // With no URI the call returns before any work is queued, and the player and published
        // state stay as they were.
        if (uri == null) return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stop and reset return the player to the idle state, the only state in which
                // setDataSource is accepted.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.reset();

                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                mediaPlayer.setAudioAttributes(attributes);

                try {
                    // Local files are opened through the context and a file URI. Other protocols
                    // pass the resolved URL string, which MediaPlayer opens itself.
                    if (ProtocolType.ProtocolTypeLocal.equals(storageConfig.getProtocolType())) {
                        mediaPlayer.setDataSource(getApplicationContext(), uri);
                    } else {
                        mediaPlayer.setDataSource(uri.toString());
                    }
                    // prepare blocks until the source is readable, which for a network stream can
                    // take long, so it runs on the worker thread.
                    mediaPlayer.prepare();

                    // Metadata is read after prepare. The duration then comes from the player,
                    // overriding whatever loadMetadata found.
                    final TrackInfo info = loadMetadata(uri, entry);
                    info.setDuration(mediaPlayer.getDuration());

                    mediaPlayer.start();
                    // The player has already started. The session state, metadata and notification
                    // are set in TaskRunner's onDone callback, with position 0 since the track has
                    // just begun.
                    TaskRunner.executeSimple(new TaskRunner.Listener() {
                        @Override
                        public void onDone() {
                            // Update playback state to playing
                            playbackState = new PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                                    .setActions(getActionsMask())
                                    .build();
                            mediaSession.setPlaybackState(playbackState);

                            // Update metadata
                            mediaSession.setMetadata(MediaHelper.buildMetadata(entry, info));

                            // Update notification
                            updateNotification(playbackState);
                        }
                    });
                } catch (IllegalStateException ex) {
                    // A failing data source or prepare is only logged. No skip follows, and the
                    // session keeps the state published before the call.
                    MediaTypes.logException(ex);
                } catch (Exception ex) {
                    MediaTypes.logException(ex);
                }
            }
        };
        executor.submit(runnable);
    }

    private FileEntry playNext() {
        if (playlist == null) return null;

        // In shuffle mode the walk wraps within the shuffled copy. For example, with four entries
        // and shuffleIndex 3, the index becomes 4, wraps to 0, and the entry found there sets
        // queueIndex.
        if (RepeatMode.RepeatModeShuffle.equals(repeatMode)) {
            shuffleIndex++;
            if (shuffleIndex >= playlist.size()) {
                shuffleIndex = 0;
            }
            FileEntry entry = shuffledQueue.get(shuffleIndex);
            setQueueIndex(playlist.indexOf(entry));
            return entry;
        } else if (RepeatMode.RepeatModeOne.equals(repeatMode)) {
            // Repeat one returns the current entry, so completion and skips replay the same track.
            return playlist.get(queueIndex);
        } else {
            // Repeat all wraps at the end. With five entries and queueIndex 4, nextIndex 5 becomes
            // 0.
            int nextIndex = queueIndex + 1;
            if (nextIndex >= playlist.size()) {
                nextIndex = 0;
            }
            setQueueIndex(nextIndex);
            return playlist.get(queueIndex);
        }
    }

    private FileEntry playPrevious() {
        if (RepeatMode.RepeatModeShuffle.equals(repeatMode)) {
            // Mirror of playNext: stepping back from shuffleIndex 0 wraps to the last shuffled
            // entry.
            shuffleIndex--;
            if (shuffleIndex < 0) {
                shuffleIndex = shuffledQueue.size() - 1;
            }
            FileEntry entry = shuffledQueue.get(shuffleIndex);
            setQueueIndex(playlist.indexOf(entry));
            return entry;
        } else if (RepeatMode.RepeatModeOne.equals(repeatMode)) {
            return playlist.get(queueIndex);
        } else {
            // With five entries and queueIndex 0, previousIndex -1 wraps to 4.
            int previousIndex = queueIndex - 1;
            if (previousIndex < 0) {
                previousIndex = playlist.size() - 1;
            }
            setQueueIndex(previousIndex);
            return playlist.get(queueIndex);
        }
    }

    private Uri resolveUri(FileEntry entry) {
        if (ProtocolType.ProtocolTypeLocal.equals(storageConfig.getProtocolType())) {
            // Local entries become file URIs built from their normalized path.
            return Uri.fromFile(new File(entry.getNormalizedPath()));
        }
        // Other protocols create a provider per call. The data field of what deleteFile returns is
        // read as the stream URL string, and a null value makes playTrack skip the track.
        Object streamUrl = FileSystemFactory.createProvider(this, storageConfig, null)
                .deleteFile(entry).data;
        if (streamUrl != null) {
            return Uri.parse((String) streamUrl);
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════
    // NOTIFICATION
    // ═══════════════════════════════════════════════════════

    private void updateNotification(PlaybackStateCompat state) {
        int updatedState = state.getState();

        // Skip building notification when there is no active media session
        Notification notification = null;
        // No notification is built for STATE_NONE. A failure in build2 is logged and leaves
        // notification null, so the steps below post nothing.
        if (updatedState != PlaybackStateCompat.STATE_NONE) {
            try {
                notification = notificationBuilder.build2(mediaSession.getSessionToken());
            } catch (Exception e) {
                MediaTypes.logException(e);
            }
        }

        if (updatedState == PlaybackStateCompat.STATE_PLAYING
                || updatedState == PlaybackStateCompat.STATE_BUFFERING) {
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
                // On the first playing state the service is also started by intent, so it keeps
                // running when browser clients unbind, and startForeground then promotes it with
                // this notification.
                if (!foregroundStarted) {
                    ContextCompat.startForegroundService(getApplicationContext(),
                            new Intent(getApplicationContext(), MusicService.class));
                    startForeground(NOTIFICATION_ID, notification);
                    foregroundStarted = true;
                }
            }
        } else {
            if (foregroundStarted) {
                // Leaving the foreground keeps the notification (false), so a paused track stays
                // visible and is re-posted below with its paused controls.
                stopForeground(false);
                foregroundStarted = false;
                // A stop removes the notification and ends the service, whether or not it was in
                // the foreground.
                if (updatedState == PlaybackStateCompat.STATE_STOPPED) {
                    stopForegroundNotification();
                    stopSelf();
                } else if (notification != null) {
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else if (updatedState == PlaybackStateCompat.STATE_STOPPED) {
                stopForegroundNotification();
                stopSelf();
            }
        }
    }

    private void stopForegroundNotification() {
        // Passing true removes the notification together with the foreground status.
        stopForeground(true);
    }

    // ═══════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════

    private long getActionsMask() {
        // The same mask is published with every state, so controllers offer play/pause, next,
        // previous and stop whatever the current state is.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_STOP;
        return actions;
    }

    private TrackInfo loadMetadata(Uri uri, FileEntry entry) {
        TrackInfo info = new TrackInfo();
        // Defaults are set first, so any failure below still yields a title, for example "song"
        // for "song.mp3", and "Unknown Artist".
        info.setTitle(FilenameUtils.getBaseName(entry.getName()));
        info.setArtist("Unknown Artist");

        MediaMetadataRetriever metadataRetriever = null;
        try {
            metadataRetriever = new MediaMetadataRetriever();

            if (ProtocolType.ProtocolTypeLocal.equals(storageConfig.getProtocolType())) {
                // A second reader opens the same URI: through the context for local files, or by
                // URL with empty headers for streams.
                metadataRetriever.setDataSource(MusicService.this, uri);
            } else {
                metadataRetriever.setDataSource(uri.toString(), new HashMap<String, String>());
            }

            // Embedded art is decoded when present, and otherwise the app's default album drawable
            // is used.
            byte[] data = metadataRetriever.getEmbeddedPicture();
            if (data != null) {
                Bitmap albumImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                info.setAlbumArt(albumImage);
            } else {
                info.setAlbumArt(BitmapFactory.decodeResource(
                        getResources(), DrawableIds.defaultAlbumArt));
            }

            String artists = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Falls back to the album artist when the track artist tag is missing. If both are
            // missing, the default artist stays.
            if (artists == null) {
                artists = metadataRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            if (artists != null) info.setArtist(artists);

            String album = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // A missing album becomes an empty string rather than null.
            if (album == null) album = "";
            info.setAlbum(album);

            String title = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null) {
                title = FilenameUtils.getBaseName(entry.getName());
            }
            info.setTitle(title);
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        } finally {
            // Released in finally whether reading succeeded or not. A failing release is only
            // logged, so the method still returns its result.
            if (metadataRetriever != null) {
                try {
                    metadataRetriever.release();
                } catch (Exception ex) {
                    MediaTypes.logException(ex);
                }
            }
        }

        return info;
    }

    private void setQueueIndex(int index) {
        // Mirroring the index into SharedState means a later onCreate restarts the queue at the
        // track last chosen.
        queueIndex = index;
        SharedState.currentPosition = index;
    }

    // ═══════════════════════════════════════════════════════
    // NOISY RECEIVER
    // ═══════════════════════════════════════════════════════

    private class NoisyReceiver extends BroadcastReceiver {
        /**
         * Matches the broadcast sent when audio output is about to move to the speaker, for
         * example when headphones are unplugged.
         */
        private IntentFilter noisyFilter =
                new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        private Context context;
        private MediaSessionCompat.Token sessionToken;
        private MediaControllerCompat controller;
        private boolean registered = false;

        public NoisyReceiver(Context context, MediaSessionCompat.Token sessionToken) {
            this.context = context;
            this.sessionToken = sessionToken;
            // A separate controller on the service's session token, so the receiver can send
            // commands without reaching into the service's fields.
            this.controller = new MediaControllerCompat(context, sessionToken);
        }

        public void register() {
            registerReceiver();
        }

        public void unregister() {
            unregisterReceiver();
        }

        private void registerReceiver() {
            // The flag makes register and unregister safe to repeat, since unregistering a
            // receiver that is not registered throws IllegalArgumentException.
            if (!registered) {
                context.registerReceiver(this, noisyFilter);
                registered = true;
            }
        }

        private void unregisterReceiver() {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A pause sent through the controller reaches SessionCallback.onPause, which acts only
            // while playing, so a paused or stopped track is left alone.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                TaskRunner.execute(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        if (controller != null) {
                            controller.getTransportControls().pause();
                        }
                    }
                });
            }
        }
    }
}
