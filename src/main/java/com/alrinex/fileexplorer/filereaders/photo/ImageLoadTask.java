package com.alrinex.fileexplorer.filereaders.photo;

import core.shared.files.FileMetadata;
import core.shared.files.ProtocolType;
import core.shared.files.provider.OperationResult;
import core.shared.files.provider.ProviderFactory;
import core.shared.files.provider.StorageProvider;
import core.shared.files.util.BitmapUtils;
import core.shared.files.util.MainThread;
import core.shared.util.BitmapDecoder;
import core.shared.util.CommonUtils;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

// Load the image in a background thread to decode it, then send the results back to the main UI thread.
// A decoded image is saved to the local file system as a ..._screen.[ext] file
class ImageLoadTask implements Runnable {
    final PhotoGalleryFragment fragment;
    final FileMetadata file;
    final View view;

    ImageLoadTask(PhotoGalleryFragment fragment, FileMetadata file, View view) {
        this.fragment = fragment;
        this.file = file;
        this.view = view;
    }

    @Override
    public void run() {
        String gifPath = null;
        Bitmap bitmap = null;
        // The page was destroyed before this task ran, so nothing is loaded or posted.
        if (file.isInvalid()) {
            return;
        } else {
            FileMetadata localFile = ProviderFactory.getLocalFile(file, fragment.getServerInfo());

            // The screen file is the downscaled cached copy. When it exists, it is loaded directly
            // with no download or decode.
            String screenPath = fragment.getScreenPath(localFile);

            File screenFile = new File(screenPath);

            // Check if the screen version of the image already exists
            if (!screenFile.exists()) {
                // Remote protocols are fetched into the local cache. Local and MediaStore files
                // are decoded straight from file.getPath().
                if (!ProtocolType.ProtocolTypeLocal.equals(fragment.getServerInfo().getProtocolType()) &&
                        !ProtocolType.ProtocolTypeMediaStore.equals(fragment.getServerInfo().getProtocolType())) {
                    // Get the file from remote server if it isn't local.
                    StorageProvider fileProvider =
                            ProviderFactory.createProvider(fragment.getActivity(), fragment.getServerInfo(), null);

                    boolean needsDownload = fileProvider.needsDownload(file, localFile);
                    OperationResult result = null;

                    // Download the file if needed
                    if (needsDownload) {
                        result = fileProvider.download(file, localFile, null);
                    }

                    // result is only read when a download was actually made.
                    if (!needsDownload || result.success) {
                        // GIFs are neither decoded nor cached. The callback plays them from the
                        // path.
                        if (CommonUtils.isGif(file.getName())) {
                            gifPath = localFile.getPath();
                        } else {
                            // Don't decode if it doesn't exist locally
                            File f = new File(localFile.getPath());
                            if (f.exists()) {
                                // Decode the image and save to the screen file
                                BitmapDecoder imageDecoder =
                                        new BitmapDecoder(localFile.getPath(), fragment.maxDimension, fragment.maxDimension, 0);
                                bitmap = imageDecoder.decode();
                                if (bitmap != null) {
                                    // Saved only after a successful decode, so a failed image is
                                    // attempted again on the next load.
                                    imageDecoder.save(screenPath);
                                }
                            }
                        }
                    }
                } else {
                    if (CommonUtils.isGif(file.getName())) {
                        gifPath = file.getPath();
                    } else {
                        BitmapDecoder imageDecoder =
                                new BitmapDecoder(file.getPath(), fragment.maxDimension, fragment.maxDimension, 0);

                        bitmap = imageDecoder.decode();

                        if (bitmap != null) {
                            imageDecoder.save(screenPath);
                        }
                    }
                }
            } else {
                bitmap = BitmapUtils.loadBitmap(screenPath);
            }
            // Posted even when both values are null. The callback then shows the empty image.
            MainThread.post(new ImageLoadCallback(this, gifPath, bitmap));
        }
    }
}
