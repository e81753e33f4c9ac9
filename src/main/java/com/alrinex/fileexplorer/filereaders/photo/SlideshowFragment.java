/*
 * Runs a timed, full-screen photo slideshow over the reader's file list, starting at the opened
 * file and fading each image in. A Timer thread calls showNextImage at the user-chosen interval.
 * Each call loads a downscaled bitmap, saving it as a "_screen" copy next to the cached file, then
 * posts it to the UI thread and advances currentIndex. For remote servers, a background loop
 * downloads files ahead of that index. A second Timer hides the system bars while playing, and
 * playbackState, read by all three threads, pauses display or ends the preload loop. Opening
 * settings stops the slideshow, and closing the settings dialog restarts it.
 */
package com.alrinex.fileexplorer.filereaders.photo;

import core.shared.imaging.ScaledBitmapLoader;
import core.shared.explorer.FileItem;
import core.shared.explorer.ProtocolType;
import core.shared.explorer.R;
import core.shared.explorer.cache.CacheFactory;
import core.shared.explorer.cache.RemoteFileCache;
import core.shared.explorer.util.DeviceUtils;
import core.shared.explorer.util.TaskRunner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.filereaders.BaseReaderFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

public class SlideshowFragment extends BaseReaderFragment {

    /**
     * Playing lets ticks advance. Paused keeps both timers running, but each slideshow tick shows
     * the bars instead of an image. Stopped is set before the timer is cancelled, and it also ends
     * the preload loop.
     */
    private enum PlaybackState {
        Playing,
        Paused,
        Stopped
    }

    /**
     * Files in display order, rebuilt by each startSlideshow. currentIndex points at the next file
     * to show, not the one on screen.
     */
    private List<FileItem> playlist;
    private Timer hideTimer;
    private Timer slideshowTimer;
    private int currentIndex;
    /**
     * Set when a tap brings the bars back, so the next hide tick is swallowed and the bars stay up
     * for five to ten seconds instead of vanishing at once.
     */
    private boolean ignoreNextHide;
    /**
     * Longest edge in pixels for decoded bitmaps, set once in onViewCreated.
     */
    private int imageSize;
    /**
     * Bumped by each preloadImages call. A preload loop runs only while its captured value still
     * matches, so starting a new loop retires the old one. It is volatile so the background thread
     * sees the bump.
     */
    private volatile int preloadGeneration;

    private PlaybackState playbackState = PlaybackState.Playing;

    /**
     * Ticks every 5000 ms, starting at once. The navbarHidden check runs on the timer thread and
     * the hide on the UI thread, where hideSystemBars still refuses unless playing.
     */
    private void startHideTimer() {
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!navbarHidden) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ignoreNextHide) {
                                ignoreNextHide = false;
                            } else {
                                hideSystemBars();
                            }
                        }
                    });
                }
            }
        }, 0, 5000);
    }

    private void startSlideshowTimer() {
        // The interval is stored as a string of whole seconds. The default "3" gives a 3000 ms
        // period, and the first tick fires at once so an image appears without waiting.
        int delay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("slideshow_interval", "3"));
        slideshowTimer = new Timer();
        slideshowTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                showNextImage();
            }
        }, 0, delay * 1000);
    }

    private void stopHideTimer() {

        if (hideTimer != null) {
            // Nulling the field matters because a cancelled Timer cannot be scheduled again; the
            // next start creates a fresh one.
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    private void stopSlideshowTimer() {

        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Immersive layout flags let the image draw under the status and navigation bars.
        if (getDialog() != null && getDialog().getWindow() != null) {

            Window window = getDialog().getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.navigation_bar_color));
            window.setStatusBarColor(getResources().getColor(R.color.navigation_bar_color));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        return inflater.inflate(R.layout.slideshow_fragment, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Setting Stopped ends the preload loop, and cancelling the timer prevents further ticks.
        stopSlideshow();
        stopHideTimer();

        if (listener != null) {
            // currentIndex has already moved past the displayed file, so one is subtracted. For
            // example, after showing items 0, 1 and 2 it is 3, and item 2 is reported. After the
            // end-of-list wrap it is 0, and the clamp reports item 0.
            int itemIndex = currentIndex - 1;

            if (itemIndex < 0 || itemIndex >= playlist.size()) {
                itemIndex = 0;
            }

            FileItem item = playlist.get(itemIndex);
            listener.onFileChanged(item, false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must come before startSlideshow, whose first tick fires immediately and decodes at this
        // size.
        imageSize = computeImageSize();

        startSlideshow();
        startHideTimer();

        ((ImageButton) getView().findViewById(R.id.reader_navbar_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackState = PlaybackState.Stopped;
                dismiss();
            }
        });

        ImageButton settingsButton = (ImageButton) getView().findViewById(R.id.slideshow_setting_button);
        settingsButton.setColorFilter(getResources().getColor(android.R.color.white));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideshowSettingsFragment fragment = new SlideshowSettingsFragment();

                if (!DeviceUtils.isTablet()) {
                    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogFragmentTheme);
                }

                fragment.setCompletionListener(new SlideshowSettingsFragment.CompletionListener() {
                    @Override
                    public void onComplete() {
                        // Rebuilds the playlist with the new shuffle setting and starts a new
                        // timer and preload loop. currentIndex is left as it was, so playback
                        // continues at the same index in the rebuilt list.
                        startSlideshow();
                    }
                });

                fragment.show(getParentFragmentManager(), "SlideshowSettingsFragment");
                // Cancels the timer and sets Stopped, which also ends any preload loop, until
                // onComplete restarts everything.
                stopSlideshow();
            }
        });

        // Show/Hide Nav Bar on Screen Tap
        ImageView imageView = (ImageView) getView().findViewById(R.id.slideshow_imageview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navbarHidden) {
                    showSystemBars();
                    // Swallows the next auto-hide tick so the bars just shown are not hidden again
                    // within a few seconds.
                    ignoreNextHide = true;
                } else {
                    hideSystemBars();
                }
            }
        });

        // Play/Pause Button
        final ImageButton playPauseButton = (ImageButton) getView().findViewById(R.id.slideshow_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the state and icon change here; the slideshow timer keeps ticking. While
                // paused, each tick shows the bars, which also brings this button back.
                if (playbackState == PlaybackState.Playing) {
                    playbackState = PlaybackState.Paused;
                    playPauseButton.setImageResource(R.drawable.video_play);
                } else {
                    playbackState = PlaybackState.Playing;
                    playPauseButton.setImageResource(R.drawable.video_pause);
                    // hideSystemBars checks playbackState, so the state must already be Playing
                    // here.
                    hideSystemBars();
                }
            }
        });
    }

    /**
     * For example, "/cache/x/photo.png" gives "/cache/x/photo.png_screen.png". A name without an
     * extension gives a path ending in "_screen.".
     */
    private String getScreenshotPath(FileItem file) {
        String extension = FilenameUtils.getExtension(file.getName());
        String path = file.getPath() + "_screen." + extension;
        return path;
    }

    /**
     * Rotates the list so the opened file comes first: with five files and position 2, the order
     * is 2, 3, 4, 0, 1. Shuffling, when enabled, discards that order, including the starting file.
     */
    private List<FileItem> buildPlaylist() {

        List<FileItem> playlist = new ArrayList<>();

        for (int index = this.position; index < files.size(); index++) {
            playlist.add(files.get(index));
        }

        for (int index = 0; index < this.position; index++) {
            playlist.add(files.get(index));
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean shuffle = preferences.getBoolean("slideshow_shuffle", false);

        if (shuffle) {
            Collections.shuffle(playlist);
        }

        return playlist;
    }

    /**
     * Takes the longer screen side times 1.3, capped at 3500. A 1080 x 2400 display gives 3120; a
     * 2000 x 3000 display gives 3900, cut to 3500.
     */
    private int computeImageSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        double max = width > height ? width : height;
        int size = (int)(max * 1.3);

        if (size > 3500) {
            size = 3500;
        }

        return size;
    }

    /**
     * Runs on the slideshow timer thread, so view work is posted to the UI thread. getActivity is
     * checked because the fragment may already be detached.
     */
    private void showNextImage() {

        if (playbackState == PlaybackState.Paused || playbackState == PlaybackState.Stopped) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSystemBars();
                    }
                });
            }
            return;
        }

        // Reaching the end resets the index, and this tick shows nothing. With repeat off, the
        // state becomes Paused and the icon shows play, so the next press of play starts again
        // from item 0. With repeat on, the next tick shows item 0.
        if (currentIndex >= playlist.size()) {
            currentIndex = 0;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean repeat = preferences.getBoolean("slideshow_repeat", false);
            if (!repeat) {
                playbackState = PlaybackState.Paused;

                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageButton playPauseButton = (ImageButton) getView().findViewById(R.id.slideshow_play_pause_button);
                        playPauseButton.setImageResource(R.drawable.video_play);
                    }
                });
            }
            return;
        }

        final FileItem file = playlist.get(currentIndex);
        Bitmap bitmap = null;

        // Wait until the file is available; it is retried on the next tick
        if (!needsCaching(file)) {
            return;
        }

        // The screen copy's path always comes from the cached-file location. The decoded source
        // differs: the downloaded copy for remote servers, the file itself for local and
        // media-store ones.
        FileItem videoShotFile = CacheFactory.getCachedFile(file, serverInfo);
        String screenPath = getScreenshotPath(videoShotFile);

        // A saved screen copy is reused, skipping the scaled decode on later passes through the
        // playlist.
        if (new File(screenPath).exists()) {
            bitmap = DeviceUtils.decodeBitmap(screenPath);
        } else {

            if (serverInfo.getProtocolType() != ProtocolType.ProtocolTypeLocal && serverInfo.getProtocolType() != ProtocolType.ProtocolTypeMediaStore) {
                ScaledBitmapLoader loader = new ScaledBitmapLoader(videoShotFile.getPath(), imageSize, imageSize, 0);
                bitmap = loader.load();

                // Saved only when decoding succeeded. A null bitmap is still posted, which clears
                // the view.
                if (bitmap != null) {
                    loader.saveTo(screenPath);
                }
            } else {
                ScaledBitmapLoader loader = new ScaledBitmapLoader(file.getPath(), imageSize, imageSize, 0);
                bitmap = loader.load();

                if (bitmap != null) {
                    loader.saveTo(screenPath);
                }
            }
        }

        if (getActivity() == null) {
            return;
        }

        final Bitmap bitmapToShow = bitmap;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                final ImageView view = (ImageView) getView().findViewById(R.id.slideshow_imageview);
                if (view != null) {

                    // Fades out over 500 ms, swaps the bitmap when that ends, then fades in over
                    // 500 ms, so each change takes one second of the interval.
                    view.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setImageBitmap(bitmapToShow);
                            view.animate().alpha(1).setDuration(500);
                        }
                    });
                }
            }
        });

        // Incremented on the timer thread right after posting, before the fade runs. onDismiss and
        // the preload window both depend on this value.
        currentIndex++;
    }

    /**
     * Works through a window of ten files starting at the live currentIndex. For example, at
     * currentIndex 4 it downloads indices 4 to 13 one by one, then sleeps in one-second steps
     * until the index moves on.
     */
    private void preloadImages() {

        int count = 10;
        final int generation = ++preloadGeneration;

        TaskRunner.runInBackground(new TaskRunner.BackgroundTask() {
            @Override
            public void doInBackground() {

                // index only grows, so files behind it are never fetched by this loop. The
                // window's upper edge follows currentIndex as the slideshow advances.
                int index = currentIndex;
                while (playbackState != PlaybackState.Stopped && generation == preloadGeneration) {

                    if (index >= currentIndex + count || index >= playlist.size()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        FileItem file = playlist.get(index);

                        RemoteFileCache provider = CacheFactory.getCache(getActivity(), serverInfo);
                        FileItem videoShotFile = CacheFactory.getCachedFile(file, serverInfo);
                        // Files already in the cache cost only this check.
                        if (provider.needsDownload(file, videoShotFile)) {
                            provider.download(file, videoShotFile, null);
                        }

                        index++;
                    }
                }
            }
        });
    }

    @Override
    protected void hideSystemBars() {

        // Nothing happens when the bars are already hidden or the slideshow is not Playing, so a
        // paused slideshow keeps its bars and play/pause button visible.
        if (navbarHidden) {
            return;
        }

        if (playbackState != PlaybackState.Playing) {
            return;
        }

        super.hideSystemBars();

        View button = getView().findViewById(R.id.slideshow_play_pause_button);
        // The play/pause button hides along with the system bars and reappears in showSystemBars.
        button.setVisibility(View.GONE);
    }

    public void startSlideshow() {
        playbackState = PlaybackState.Playing;
        // The guard lets this run when no view exists.
        if (getView() != null) {
            ((ImageButton) getView().findViewById(R.id.slideshow_play_pause_button)).setImageResource(R.drawable.video_pause);
        }
        playlist = buildPlaylist();

        // Only remote protocols preload; local and media-store files are read in place.
        if (serverInfo.getProtocolType() != ProtocolType.ProtocolTypeLocal && serverInfo.getProtocolType() != ProtocolType.ProtocolTypeMediaStore) {
            preloadImages();
        }
        startSlideshowTimer();
    }

    public void stopSlideshow() {
        // Set before cancelling so the preload loop ends at its next check.
        playbackState = PlaybackState.Stopped;
        stopSlideshowTimer();
    }

    @Override
    protected void showSystemBars() {

        if (!navbarHidden) {
            return;
        }

        super.showSystemBars();

        View button = getView().findViewById(R.id.slideshow_play_pause_button);
        button.setVisibility(View.VISIBLE);
    }

    // Returns true when the file can be displayed: downloaded for remote servers, existing for local ones
    private boolean needsCaching(FileItem file) {

        // For remote protocols, availability means the cache reports no download is needed.
        // Otherwise, the file path itself must exist.
        if (serverInfo.getProtocolType() != ProtocolType.ProtocolTypeLocal && serverInfo.getProtocolType() != ProtocolType.ProtocolTypeMediaStore) {
            FileItem videoThumbnailFile = CacheFactory.getCachedFile(file, serverInfo);
            RemoteFileCache provider = CacheFactory.getCache(getActivity(), serverInfo);
            if (!provider.needsDownload(file, videoThumbnailFile)) {
                return true;
            } else {
                return false;
            }
        } else {
            File thumbFile = new File(file.getPath());
            return thumbFile.exists();
        }
    }
}
