/*
 * Plays a video file and then the other videos of its folder in order, on the platform VideoView
 * with a MediaController bar. onCreate filters the static playlist to video names and makes sure
 * the current file is in it. It then wires the bar's previous and next buttons and the prepared,
 * completion and error listeners, and calls play for the start position. play either sets a file
 * URI at once or, for other servers, gets a URL on a background task and sets it when that task
 * finishes. The prepared listener hides the spinner and starts playback.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.files.TaskRunner;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.sync.RemoteSyncManager;
import app.util.MediaTypes;

/**
 * The internal video player, on Android's own VideoView. The caller sets the file, the folder's
 * item list and the server in the static fields before starting it. Local and media-store files
 * play from their path; files on other servers play from the stream URL their provider gives.
 * Previous and next step through the videos of the list.
 */
public class MoviePlayerActivity extends AppCompatActivity {

    /**
     * Inputs set by the caller. play rewrites currentFile, so after a move it names the video now
     * playing.
     */
    public static FileEntry currentFile;
    /**
     * A raw list. Each element is cast to FileEntry, so any other element type throws
     * ClassCastException in onCreate.
     */
    public static List playlist;
    public static ServerConnection server;

    private List<FileEntry> videos = new ArrayList<>();
    /**
     * Index into videos of the video now playing; the previous, next and completion handlers move
     * it by one.
     */
    private int position;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.moviePlayerActivity);
        if (currentFile == null || server == null) {
            // The view is set but videoView stays null, so onPause and onDestroy skip it.
            finish();
            return;
        }

        if (playlist != null) {
            for (Object o : playlist) {
                FileEntry entry = (FileEntry) o;
                if (MediaTypes.isVideo(entry.getName())) {
                    videos.add(entry);
                }
            }
        }
        // contains and indexOf rely on FileEntry equality. A current file missing from the list is
        // appended; for example, three videos in the list put it at position 3 of four.
        if (!videos.contains(currentFile)) {
            videos.add(currentFile);
        }
        position = videos.indexOf(currentFile);

        videoView = findViewById(ViewIds.movieVideoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        // MediaController takes the next listener first and then the previous one; both stop at
        // the ends of the list without wrapping.
        controller.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position + 1 < videos.size()) {
                    play(position + 1);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) {
                    play(position - 1);
                }
            }
        });
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                findViewById(ViewIds.loadingProgress).setVisibility(View.GONE);
                // Playback starts only once the media is prepared; setting the URI alone does not
                // start it.
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The next video of the list follows; after the last one the player closes.
                if (position + 1 < videos.size()) {
                    play(position + 1);
                } else {
                    finish();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                findViewById(ViewIds.loadingProgress).setVisibility(View.GONE);
                MediaTypes.showAlertText(MoviePlayerActivity.this, getString(StringIds.error),
                        String.format(getString(StringIds.fileNotFound), currentFile.getName()));
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and does not call the completion listener.
                return true;
            }
        });

        play(position);
    }

    private void play(int index) {
        position = index;
        currentFile = videos.get(index);
        // The final local copy lets the background task later compare this entry with currentFile.
        final FileEntry entry = currentFile;
        ((TextView) findViewById(ViewIds.titleText)).setText(entry.getName());
        findViewById(ViewIds.loadingProgress).setVisibility(View.VISIBLE);

        if (ProtocolType.ProtocolTypeLocal.equals(server.getProtocolType())
                || ProtocolType.ProtocolTypeMediaStore.equals(server.getProtocolType())) {
            videoView.setVideoURI(Uri.fromFile(new File(entry.getNormalizedPath())));
            // These play straight from the device path, so no background task is needed.
            return;
        }
        // The stream URL points at the app's own HTTP server, which serves the file last
        // recorded for this server.
        TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
            private String url;

            @Override
            public void doWork() {
                RemoteSyncManager.getInstance().recordAccess(server, entry);
                OperationResult result = FileSystemFactory.createProvider(MoviePlayerActivity.this, server, null)
                        .deleteFile(entry);
                if (result.success) {
                    url = (String) result.data;
                }
            }

            @Override
            public void onComplete() {
                // A later play call replaces currentFile, so a URL that arrives for an older entry
                // is dropped; a finishing screen ignores it too.
                if (isFinishing() || entry != currentFile) {
                    return;
                }
                if (url != null) {
                    videoView.setVideoURI(Uri.parse(url));
                } else {
                    // With no URL the spinner is hidden and nothing else happens; no error is
                    // shown.
                    findViewById(ViewIds.loadingProgress).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            // onResume is not overridden, so the video stays paused on return until it is resumed
            // from the controls.
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // Releases the media player; videoView is null when onCreate returned early.
            videoView.stopPlayback();
        }
    }
}
