package com.alrinex.ndklibs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import app.util.MediaTypes;

/**
 * Grabs one frame of a video, from a local path or an http URL, and writes it as a JPEG file.
 */
public class ThumbnailGenerator {

	/**
	 * Writes a frame of src (about one second in, else the first one) to dst. Returns the rotation
	 * in degrees the caller still has to apply to the written picture: the frames given by
	 * MediaMetadataRetriever are already turned upright, so this is 0. When no frame can be read,
	 * dst is not written.
	 */
	public static int generate(String src, String dst) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (src.startsWith("http://") || src.startsWith("https://")) {
				retriever.setDataSource(src, new HashMap<String, String>());
			} else {
				retriever.setDataSource(src);
			}
			Bitmap frame = retriever.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			if (frame == null) {
				frame = retriever.getFrameAtTime();
			}
			if (frame == null) {
				return 0;
			}
			File out = new File(dst);
			if (out.getParentFile() != null) {
				out.getParentFile().mkdirs();
			}
			try (OutputStream os = new FileOutputStream(out)) {
				frame.compress(Bitmap.CompressFormat.JPEG, 90, os);
			}
			frame.recycle();
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// ignore
			}
		}
		return 0;
	}
}
