/*
 * Shows the track, album art, playlist and repeat and shuffle state of the music service, and
 * sends the user's taps to it as transport-control calls. onStart connects the MediaBrowserCompat
 * built in onCreate. onConnected then builds the MediaControllerCompat, marks playback active,
 * paints the current state and subscribes to the browser root, whose children fill the playlist.
 * From then on the controller callback repaints the screen on each change. onStop drops the
 * callback, the subscription and the connection. The static playback flag is shared: it is cleared
 * when the session stops or is destroyed, when the connection is lost or fails, and on the stop
 * button.
 */
package com.alrinex.fileexplorer.filereaders.music;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.model2.DrawableIds;
import app.model2.LayoutIds2;
import app.model2.ViewIds;
import app.ui.SharedState;
import app.util.MediaTypes;

/**
 * The player screen. The playlist, its start position and the server come through SharedState;
 * MusicService reads them when it is created. This screen starts the service when none is
 * loaded, connects to it as a media browser and drives it through the session's transport
 * controls. The service keeps playing after the screen closes.
 */
public class MusicPlayerActivity extends AppCompatActivity {

    /**
     * Whether a queue is loaded in the service. RemoteControlReceiver reads it: while inactive
     * its broadcasts only cancel the notification.
     */
    public static class Playback {
        /**
         * Set true only in onConnected; reset() is the only way back to false.
         */
        public boolean active = false;

        public void reset() {
            active = false;
        }
    }

    /**
     * Static, so one flag is shared by every instance of this screen and keeps its value after the
     * screen is destroyed.
     */
    public static Playback playback = new Playback();

    private MediaBrowserCompat mediaBrowser;
    /**
     * Null until onConnected, and null again after onStop or a suspended connection; every click
     * handler that uses it checks for null first, as does showModes.
     */
    private MediaControllerCompat mediaController;
    /**
     * Replaced on each onChildrenLoaded. Its indices match the adapter rows, so a clicked row
     * position picks a media id and showMetadata can find the row of the playing track.
     */
    private List<MediaBrowserCompat.MediaItem> playlistItems = new ArrayList<>();
    private ArrayAdapter<String> playlistAdapter;

    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        // The session token is only available once connected, which is why the
                        // controller is built here and not in onCreate.
                        mediaController = new MediaControllerCompat(MusicPlayerActivity.this,
                                mediaBrowser.getSessionToken());
                        MediaControllerCompat.setMediaController(MusicPlayerActivity.this, mediaController);
                        mediaController.registerCallback(controllerCallback);
                        playback.active = true;
                        // The controller callback only reports changes, so the current metadata,
                        // state and modes are painted once by hand right after connecting.
                        showMetadata(mediaController.getMetadata());
                        showPlaybackState(mediaController.getPlaybackState());
                        showModes();
                        // Subscribing last means the playlist arrives after the controller exists,
                        // so onChildrenLoaded can mark the playing row.
                        mediaBrowser.subscribe(mediaBrowser.getRoot(), subscriptionCallback);
                    } catch (Exception ex) {
                        // A failure is only logged, and the steps after the failing call are
                        // skipped; for example, a throw while subscribing leaves the playlist
                        // empty.
                        MediaTypes.logException(ex);
                    }
                }

                @Override
                public void onConnectionSuspended() {
                    // Dropping the controller makes the click handlers do nothing until a new
                    // connection reaches onConnected.
                    playback.reset();
                    mediaController = null;
                }

                @Override
                public void onConnectionFailed() {
                    playback.reset();
                }
            };

    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    // The children are kept in the order they are added to the adapter, so row i
                    // belongs to playlistItems.get(i).
                    playlistItems = children;
                    playlistAdapter.clear();
                    for (MediaBrowserCompat.MediaItem item : children) {
                        // String.valueOf turns a null title into the text "null" rather than
                        // failing.
                        playlistAdapter.add(String.valueOf(item.getDescription().getTitle()));
                    }
                    if (mediaController != null) {
                        // The metadata may have arrived before the list, so it is painted again
                        // now that the row of the playing track can be found.
                        showMetadata(mediaController.getMetadata());
                    }
                }
            };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            showMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            showPlaybackState(state);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            // Both toggles are repainted from the controller on either change, since a change to
            // one mode can also change what the other toggle shows.
            showModes();
        }

        @Override
        public void onShuffleModeChanged(int shuffleMode) {
            showModes();
        }

        @Override
        public void onSessionDestroyed() {
            // The controller field stays set, but the flag goes false so other readers treat the
            // queue as gone.
            playback.reset();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent by RemoteControlReceiver after it stopped the service.
        if (getIntent().getBooleanExtra("INTENT_EXTRA_CLOSE_ACTIVITY", false)) {
            // Returning before setContentView leaves the views, the adapter and mediaBrowser
            // unset; onStart and onStop check mediaBrowser for null for this case.
            finish();
            return;
        }
        setContentView(LayoutIds2.musicPlayerActivity);

        playlistAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                new ArrayList<String>());
        ListView playlistView = findViewById(ViewIds.musicPlaylist);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bound check keeps a click from indexing past playlistItems; only the row's
                // media id is sent, and the service picks the track.
                if (mediaController != null && position < playlistItems.size()) {
                    mediaController.getTransportControls().playFromMediaId(
                            playlistItems.get(position).getMediaId(), null);
                }
            }
        });

        findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(ViewIds.musicPlayPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController == null) return;
                PlaybackStateCompat state = mediaController.getPlaybackState();
                // A null state counts as not playing, so a tap before any state is known sends
                // play.
                if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaController.getTransportControls().pause();
                } else {
                    mediaController.getTransportControls().play();
                }
            }
        });
        findViewById(ViewIds.musicNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) mediaController.getTransportControls().skipToNext();
            }
        });
        findViewById(ViewIds.musicPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) mediaController.getTransportControls().skipToPrevious();
            }
        });
        findViewById(ViewIds.musicStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping ends the service (MusicService.onStop), so the screen closes too.
                if (mediaController != null) mediaController.getTransportControls().stop();
                // The flag is cleared here without waiting for a state callback, because the
                // screen is finishing and onStop will unregister that callback.
                playback.reset();
                finish();
            }
        });
        findViewById(ViewIds.musicRepeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController == null) return;
                // Any mode other than REPEAT_MODE_ONE, including none, goes to ONE, and ONE goes
                // to ALL.
                int mode = (mediaController.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE)
                        ? PlaybackStateCompat.REPEAT_MODE_ALL : PlaybackStateCompat.REPEAT_MODE_ONE;
                mediaController.getTransportControls().setRepeatMode(mode);
            }
        });
        findViewById(ViewIds.musicShuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController == null) return;
                // The service knows three exclusive modes; leaving shuffle goes back to repeat all.
                if (mediaController.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    // With shuffle on, a tap sends only a repeat-mode change; the toggles are
                    // repainted when the controller callback reports the new modes.
                    mediaController.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
                } else {
                    mediaController.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
                }
            }
        });

        // The service reads its queue from SharedState in onCreate, so it is started only when
        // no queue is loaded; otherwise this screen attaches to the one that is playing.
        if (!SharedState.loaded && SharedState.currentContents != null) {
            // With no contents in SharedState no service is started here, though the browser below
            // still tries to connect.
            startService(new Intent(this, MusicService.class));
        }
        // Built here but connected in onStart, so each start of the screen opens a connection and
        // each stop ends it. The null argument passes no root hints to the service.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                connectionCallback, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A screen that is already running receives the close request here instead of in onCreate.
        if (intent.getBooleanExtra("INTENT_EXTRA_CLOSE_ACTIVITY", false)) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips connect when the browser is already connected; mediaBrowser is null when onCreate
        // returned early.
        if (mediaBrowser != null && !mediaBrowser.isConnected()) {
            mediaBrowser.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaController != null) {
            // The callback is removed before the controller is dropped, so no update reaches the
            // views of a stopped screen. The service keeps playing; only this screen's link to it
            // ends.
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        if (mediaBrowser != null) {
            if (mediaBrowser.isConnected()) {
                // Unsubscribing needs a live connection, because getRoot is only valid while
                // connected.
                mediaBrowser.unsubscribe(mediaBrowser.getRoot());
            }
            mediaBrowser.disconnect();
        }
    }

    private void showMetadata(MediaMetadataCompat metadata) {
        // Null metadata, as before the first track is set, leaves the views as they are.
        if (metadata == null) return;
        ((TextView) findViewById(ViewIds.musicTitle)).setText(
                metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        ((TextView) findViewById(ViewIds.musicArtist)).setText(
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        ((TextView) findViewById(ViewIds.musicAlbum)).setText(
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        ImageView artView = findViewById(ViewIds.musicAlbumArt);
        if (art != null) {
            artView.setImageBitmap(art);
        } else {
            // The default drawable replaces any art left from the previous track.
            artView.setImageResource(DrawableIds.defaultAlbumArt);
        }
        // Marks the playing entry in the list; media ids are the entries' normalized paths.
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        ListView playlistView = findViewById(ViewIds.musicPlaylist);
        // The first row with an equal media id is checked. A null id or a track missing from the
        // list checks no row, and the earlier check stays.
        for (int i = 0; i < playlistItems.size(); i++) {
            if (playlistItems.get(i).getMediaId() != null && playlistItems.get(i).getMediaId().equals(mediaId)) {
                playlistView.setItemChecked(i, true);
                break;
            }
        }
    }

    private void showPlaybackState(PlaybackStateCompat state) {
        ImageButton playPause = findViewById(ViewIds.musicPlayPause);
        // Buffering counts as playing, so the button shows pause while a track loads. Every other
        // state, or no state, shows play.
        boolean playing = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
        playPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (state != null && state.getState() == PlaybackStateCompat.STATE_STOPPED) {
            // A stop reported by the service clears the shared flag, whatever asked for the stop.
            playback.reset();
        }
    }

    private void showModes() {
        // Repeat lights only for REPEAT_MODE_ONE, so repeat-all shows the toggle off.
        if (mediaController == null) return;
        ((ToggleButton) findViewById(ViewIds.musicRepeat)).setChecked(
                mediaController.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE);
        ((ToggleButton) findViewById(ViewIds.musicShuffle)).setChecked(
                mediaController.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);
    }
}
