/*
 * Runs on the main thread after an image load and puts the result into the page view. GIF files go
 * to the GifImageView from the given path, and other files go to the PhotoView from the given
 * bitmap, which falls back to an empty placeholder and a short toast when the bitmap is null.
 * Nothing happens when the page view is gone or its file has been flagged invalid, which the pager
 * does when it destroys the page. Otherwise the page's progress indicator is hidden at the end.
 */
package com.alrinex.fileexplorer.filereaders.photo;

import core.shared.files.R;
import core.shared.files.util.MainThread;
import core.shared.util.CommonUtils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;

class ImageLoadCallback implements MainThread.Task {
    final ImageLoadTask task;
    final String path;
    final Bitmap bitmap;

    ImageLoadCallback(ImageLoadTask task, String path, Bitmap bitmap) {
        this.task = task;
        this.path = path;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // The invalid flag drops results for pages the pager has already destroyed, so a late load
        // never writes into a removed view.
        if (task.view != null && !task.file.isInvalid()) {
            PhotoView photoView = task.view.findViewById(R.id.photo_page_pv);
            GifImageView gifImageView = task.view.findViewById(R.id.photo_page_gifview);

            if (CommonUtils.isGif(task.file.getName())) {
                photoView.setVisibility(View.GONE);
                gifImageView.setVisibility(View.VISIBLE);
                try {
                    // A null path means no GIF file was available; the GIF view is left empty, but
                    // the spinner is still hidden below.
                    if (path != null) {
                        gifImageView.setImageDrawable(new GifDrawable(path));
                    }
                } catch (IOException ex) {
                    CommonUtils.logException(ex);
                }
            } else {
                photoView.setVisibility(View.VISIBLE);
                gifImageView.setVisibility(View.GONE);

                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                } else {
                    // set the empty image
                    photoView.setImageResource(R.drawable.empty);

                    // The fragment may already be detached when this runs, so the toast is skipped
                    // when there is no activity.
                    if (task.fragment.getActivity() != null) {
                        String message = task.fragment.getActivity().getString(R.string.image_load_failure);
                        Toast.makeText(task.fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            ProgressBar loadingIndicator = task.view.findViewById(R.id.photo_page_progress);
            loadingIndicator.setVisibility(View.GONE);
        }
    }
}
