/*
 * Mutable holder for a track's title, artist, album, duration and art, read by
 * MediaHelper.buildMetadata. Fields start as null or zero. buildMetadata drops an empty album or
 * artist and null art, but always writes title and duration.
 */
package app.media;

import android.graphics.Bitmap;

public class TrackInfo {
	private String album;
	private Bitmap albumArt;

	private String artist;
	private long duration;
	private String title;

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public Bitmap getAlbumArt() {
		return albumArt;
	}

	public long getDuration() {
		return duration;
	}

	public String getTitle() {
		return title;
	}

	public void setAlbum(final String album) {
		this.album = album;
	}

	public void setArtist(final String artist) {
		this.artist = artist;
	}

	public void setAlbumArt(final Bitmap albumArt) {
		this.albumArt = albumArt;
	}

	public void setDuration(final long duration) {
		this.duration = duration;
	}

	public void setTitle(final String title) {
		this.title = title;
	}
}
