/*
 * Runs a full-screen slideshow over the listing inherited from the dialog base class, starting at
 * its scroll position. A repeating slideshow timer calls showNextImage on a background thread; it
 * decodes or reuses a screen-sized cached bitmap and posts a fade to the UI thread. For remote
 * servers, a preload loop copies upcoming items into the cache while the slideshow runs. A second
 * timer hides the overlay controls, and playbackState, which the timer threads, the preload loop
 * and the buttons all read and write, decides whether ticks advance, show controls or end the
 * preload loop.
 */
package app.gallery;

import app.ui.FileActionDialog;

import app.files.FileUtils2;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.BitmapLoader;

import app.model2.ColorIds;
import app.model2.DrawableIds;
import app.model2.ViewIds;
import app.model2.StyleIds;
import app.model2.LayoutIds2;
import app.model2.FileEntry;
import app.model2.ProtocolType;

import app.files.TaskRunner;

import org.apache.commons.io.FilenameUtils;

public class SlideshowFragment extends FileActionDialog {
    private int index;
    /**
     * Both timers are set to null after cancelling, because a cancelled Timer cannot be scheduled
     * again; each start method creates a fresh one.
     */
    private Timer slideshowTimer;
    private Timer controlsTimer;
    private List items;
    /**
     * Set when a tap reveals the controls, so the next control-timer tick clears this flag instead
     * of hiding them at once.
     */
    private boolean controlsPinned;
    private int thumbnailSize;
    private PlaybackState playbackState = PlaybackState.Playing;
    private final Object preloadLock = new Object();
    /**
     * Each preload loop captures the value current when it starts and exits once a newer loop has
     * incremented it.
     */
    private volatile int preloadGeneration;

    private enum PlaybackState {
        Playing,
        Paused,
        Stopped
    }

    private boolean isAccessible(FileEntry file) {
        // Local and media-store files are checked on disk; for remote servers an item counts as
        // ready when canMove reports false for its cache path, the same test the preload loop uses
        // to decide whether to copy.
        if (server.getProtocolType() == ProtocolType.ProtocolTypeLocal
                || server.getProtocolType() == ProtocolType.ProtocolTypeMediaStore) {
            return new File(file.getNormalizedPath()).exists();
        } else {
            FileSystem source = FileSystemFactory.createProvider(getActivity(), server);
            return !source.canMove(file, FileSystemFactory.toCachePath(file, server));
        }
    }

    private int computeThumbnailSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        // Longest screen side plus 30%, capped: 1080×2400 gives 3120, while 1440×3200 gives 4160
        // and is cut to 3500.
        int size = (int) (Math.max(w, h) * 1.3);
        if (size > 3500) size = 3500;
        return size;
    }

    private void showNextImage() {
        // Called on the slideshow timer's thread; while paused or stopped a tick does not advance
        // and only brings the controls back.
        if (playbackState == PlaybackState.Paused || playbackState == PlaybackState.Stopped) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showControls();
                    }
                });
            }
            return;
        }

        // Wrapping resets to the first item but shows nothing this tick, so with repeat on, item 0
        // appears one interval later; with repeat off, playback pauses and the button shows the
        // play icon.
        if (index >= items.size()) {
            index = 0;
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("slideshow_repeat", false)) {
                playbackState = PlaybackState.Paused;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageButton playButton = getView().findViewById(ViewIds.slideshowPlayButton);
                            playButton.setImageResource(DrawableIds.icPlay);
                        }
                    });
                }
            }
            return;
        }

        FileEntry file = (FileEntry) items.get(index);

        // Not available yet; the same item is tried again on the next tick
        if (!isAccessible(file)) {
            return;
        }

        FileEntry cachePath = FileSystemFactory.toCachePath(file, server);
        // A file named after the cache entry plus "_screen." and its extension, for example
        // photo.jpg becomes photo.jpg_screen.jpg, is reused on later passes instead of decoding
        // the full image again.
        String thumbnailFile = getScreenshotPath(cachePath);
        Bitmap bitmap;
        if (new File(thumbnailFile).exists()) {
            bitmap = FileUtils2.decodeBitmapFile(thumbnailFile);
        } else {
            // Local sources decode straight from the original path, remote ones from the cache
            // copy made by the preload loop; either is bounded by thumbnailSize in both
            // dimensions.
            if (server.getProtocolType() == ProtocolType.ProtocolTypeLocal
                    || server.getProtocolType() == ProtocolType.ProtocolTypeMediaStore) {
                BitmapLoader bitmapLoader = new BitmapLoader(file.getNormalizedPath(), thumbnailSize, thumbnailSize, 0);
                bitmap = bitmapLoader.decode();
                if (bitmap != null) bitmapLoader.saveToPng(thumbnailFile);
            } else {
                BitmapLoader bitmapLoader = new BitmapLoader(cachePath.getNormalizedPath(), thumbnailSize, thumbnailSize, 0);
                bitmap = bitmapLoader.decode();
                if (bitmap != null) bitmapLoader.saveToPng(thumbnailFile);
            }
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = getView().findViewById(ViewIds.slideshowImage);
                    if (imageView != null) {
                        imageView.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                imageView.setImageBitmap(bitmap);
                                // The animator keeps its listener: cleared so the fade-in does
                                // not end in this callback again, in an endless loop.
                                imageView.animate().alpha(1f).setDuration(500).setListener(null);
                            }
                        });
                    }
                }
            });
            // Advanced only when the frame was posted, so index always points one past the last
            // image handed to the view.
            index++;
        }
    }

    private void startPreloading() {
        // Incrementing first makes any earlier loop see a changed generation and stop, so
        // restarting the slideshow does not leave two loops copying.
        final int generation = ++preloadGeneration;
        TaskRunner.execute(new TaskRunner.Task() {
            @Override
            public void run() {
                // Runs until the state is Stopped or a newer preload loop starts. Pausing does not end the loop.
                int i = index;
                // Keeps up to ten items ahead of the current one in the cache
                while (playbackState != PlaybackState.Stopped && generation == preloadGeneration) {
                    // Example: with index 3, items 3 to 12 are copied in turn, then the loop
                    // sleeps one second at a time until index moves forward or the list ends.
                    if (i < index + 10 && i < items.size()) {
                        FileEntry file = (FileEntry) items.get(i);
                        FileSystem source = FileSystemFactory.createProvider(getActivity(), server);
                        FileEntry cachePath = FileSystemFactory.toCachePath(file, server);
                        // Serialises the check-then-copy so a finishing older loop and a new one
                        // do not copy the same entry at once.
                        synchronized (preloadLock) {
                            if (source.canMove(file, cachePath)) {
                                source.copyFile(file, cachePath, null);
                            }
                        }
                        i++;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        });
    }

    private void startControlsTimer() {
        controlsTimer = new Timer();
        // First check runs immediately, then every five seconds; a pinned tick only consumes the
        // pin, so revealed controls stay at least one full period.
        controlsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!controlsHidden) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (controlsPinned) {
                                controlsPinned = false;
                            } else {
                                hideControls();
                            }
                        }
                    });
                }
            }
        }, 0, 5000);
    }

    private void startSlideshowTimer() {
        // The interval is stored as a string of seconds, default "3"; it must parse as a whole
        // number, and Timer.schedule rejects a period of zero or less.
        String intervalString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("slideshow_interval", "3");
        int interval = Integer.valueOf(intervalString);
        slideshowTimer = new Timer();
        slideshowTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                showNextImage();
            }
        }, 0, interval * 1000);
    }

    private void cancelControlsTimer() {
        if (controlsTimer != null) {
            controlsTimer.cancel();
            controlsTimer = null;
        }
    }

    private void cancelSlideshowTimer() {
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    private List buildPlaylist() {
        List result = new ArrayList();
        // Rotates the listing to begin at the scroll position: [A, B, C, D] with position 2
        // becomes [C, D, A, B]; shuffling afterwards discards that order.
        for (int i = scrollPosition; i < contents.size(); i++) {
            result.add(contents.get(i));
        }
        for (int i = 0; i < scrollPosition; i++) {
            result.add(contents.get(i));
        }
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("slideshow_shuffle", false)) {
            Collections.shuffle(result);
        }
        return result;
    }

    private String getScreenshotPath(FileEntry file) {
        String extension = FilenameUtils.getExtension(file.getName());
        return file.getNormalizedPath() + "_screen." + extension;
    }

    public void startSlideshow() {
        // index is not reset, so restarting after the settings dialog continues at the same
        // position in the rebuilt list.
        playbackState = PlaybackState.Playing;
        items = buildPlaylist();
        // Local and media-store files are read in place, so only remote sources need the cache to
        // be filled ahead.
        if (server.getProtocolType() != ProtocolType.ProtocolTypeLocal
                && server.getProtocolType() != ProtocolType.ProtocolTypeMediaStore) {
            startPreloading();
        }
        startSlideshowTimer();
    }

    public void stopSlideshow() {
        // Stopped also ends the preload loop; the timer is cancelled, but a tick already running
        // sees the state and only shows controls.
        playbackState = PlaybackState.Stopped;
        cancelSlideshowTimer();
    }

    @Override
    protected void hideControls() {
        // Controls stay on screen while paused or stopped, so the play button remains reachable.
        if (!controlsHidden && playbackState == PlaybackState.Playing) {
            super.hideControls();
            View playButton = getView().findViewById(ViewIds.slideshowPlayButton);
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showControls() {
        if (controlsHidden) {
            super.showControls();
            View playButton = getView().findViewById(ViewIds.slideshowPlayButton);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), ColorIds.slideshowBackground));
            window.setStatusBarColor(getResources().getColor(ColorIds.slideshowBackground));
            // The window takes the slideshow background colour and lays out edge to edge in
            // immersive mode, behind the system bars.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        return inflater.inflate(LayoutIds2.slideshowFragment, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        stopSlideshow();
        cancelControlsTimer();

        if (listener != null) {
            // index is one past the last shown image; when it is 0, as after a wrap, the result is
            // clamped to the first item.
            int i = index - 1;
            if (i < 0 || i >= items.size()) i = 0;
            FileEntry file = (FileEntry) items.get(i);
            listener.onResult(file, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The size is set first: the slideshow timer decodes the first image at once.
        thumbnailSize = computeThumbnailSize();
        startSlideshow();
        startControlsTimer();

        ImageButton backButton = getView().findViewById(ViewIds.slideshowCloseButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismissing so any tick already in flight stops advancing and the
                // preload loop ends.
                playbackState = PlaybackState.Stopped;
                dismiss();
            }
        });

        ImageButton settingsButton = getView().findViewById(ViewIds.slideshowSettingsButton);
        settingsButton.setColorFilter(getResources().getColor(android.R.color.white));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideshowSettingsDialog dialog = new SlideshowSettingsDialog();
                if (!FileUtils2.isTablet(getContext())) {
                    dialog.setStyle(DialogFragment.STYLE_NORMAL, StyleIds.dialogTheme);
                }
                dialog.setCompleteListener(new SlideshowSettingsDialog.CompleteListener() {
                    @Override
                    public void onComplete() {
                        startSlideshow();
                    }
                });
                dialog.show(getParentFragmentManager(), "SlideshowSettingsFragment");
                // Playback is stopped while the dialog is open; its completion callback rebuilds
                // the playlist and restarts with the new interval, repeat and shuffle preferences.
                stopSlideshow();
            }
        });

        ImageView imageView = getView().findViewById(ViewIds.slideshowImage);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that reveals the controls pins them, so the next control-timer tick does
                // not hide them straight away.
                if (controlsHidden) {
                    showControls();
                    controlsPinned = true;
                } else {
                    hideControls();
                }
            }
        });

        ImageButton playButton = getView().findViewById(ViewIds.slideshowPlayButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackState == PlaybackState.Playing) {
                    playbackState = PlaybackState.Paused;
                    playButton.setImageResource(DrawableIds.icPlay);
                } else {
                    // Resuming hides the controls at once; hideControls only acts because the
                    // state has just become Playing.
                    playbackState = PlaybackState.Playing;
                    playButton.setImageResource(DrawableIds.icPause);
                    hideControls();
                }
            }
        });
    }
}
