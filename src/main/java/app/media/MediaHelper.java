/*
 * Turns file entries and track details into the media-session types a media browser and player
 * use, keyed by each entry's normalized path.
 */
package app.media;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import app.model2.FileEntry;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaHelper {

	/**
	 * Every element must be a FileEntry, or the cast throws ClassCastException. Each becomes a
	 * playable item whose media ID is the normalized path and whose title is the file name, in
	 * input order.
	 */
	public static List toMediaItems(final List originData) {
		final List result = new ArrayList();

		for (final Object o : originData) {
			final FileEntry fileEntry = (FileEntry) o;

			final MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
					.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, fileEntry.getNormalizedPath())
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, fileEntry.getName())
					.build();

			final MediaDescriptionCompat description = metadata.getDescription();
			result.add(new MediaBrowserCompat.MediaItem(description,
					MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		return result;
	}

	/**
	 * The media ID comes from the entry and the rest from trackInfo. Title and duration are always
	 * set, album and artist only when non-empty, and album art only when non-null.
	 */
	public static MediaMetadataCompat buildMetadata(final FileEntry fileEntry, final TrackInfo trackInfo) {

		final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

		metadataBuilder
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, fileEntry.getNormalizedPath());

		metadataBuilder
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.getTitle());

		metadataBuilder
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trackInfo.getDuration());

		if (!TextUtils.isEmpty(trackInfo.getAlbum())) {
			metadataBuilder
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackInfo.getAlbum());
		}

		if (!TextUtils.isEmpty(trackInfo.getArtist())) {
			metadataBuilder
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getArtist());
		}

		if (trackInfo.getAlbumArt() != null) {
			metadataBuilder
					.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, trackInfo.getAlbumArt());
		}
		return metadataBuilder.build();
	}
}
