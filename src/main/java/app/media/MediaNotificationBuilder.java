/*
 * Builds the now-playing notification for a media session from the session's current metadata and
 * playback state, using custom compact and expanded layouts. The constructor prepares media-button
 * pending intents once, and both layouts wire them to their buttons so taps reach the session
 * through MediaButtonReceiver. build2 creates the low-importance channel when it is absent, opens
 * a controller for the given token and assembles the notification. It returns the Notification
 * without posting it, so the caller chooses the ID.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import app.model2.DrawableIds;
import app.model2.LayoutIds2;
import app.model2.ViewIds;

public class MediaNotificationBuilder {
	private NotificationManager notificationManager;
	/**
	 * Media-button intents built once per builder and shared by both layouts.
	 */
	private PendingIntent playPauseIntent;
	private PendingIntent nextIntent;
	private PendingIntent previousIntent;
	private PendingIntent stopIntent;
	private Context context;

	/**
	 * Channel ID that build2 creates when absent and that the notification is built for.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "com.example.app.media.NOW_PLAYING";
	private static final String NOTIFICATION_CHANNEL_NAME = "Now Playing Channel";

	public MediaNotificationBuilder(final Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context,
				PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
		playPauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context,
				PlaybackStateCompat.ACTION_PLAY_PAUSE);
		previousIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context,
				PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
		stopIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP);
	}

	private boolean channelExists() {
		// getNotificationChannel returns null for an ID never created, which leads build2 to call
		// createChannel.
		return (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null);
	}

	/**
	 * Compact layout shows title, artist and art with play/pause, next and stop; it has no
	 * previous button.
	 */
	private RemoteViews createCompactView(final MediaControllerCompat controller) {
		final MediaMetadataCompat mediaMetadata = controller.getMetadata();
		final PlaybackStateCompat playbackState = controller.getPlaybackState();

		final RemoteViews notificationRemoteViews = new RemoteViews(context.getPackageName(),
				LayoutIds2.notificationCompact);

		notificationRemoteViews.setTextViewText(ViewIds.notificationTitle,
				mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

		notificationRemoteViews.setTextViewText(ViewIds.notificationArtist,
				mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

		notificationRemoteViews.setImageViewBitmap(ViewIds.notificationAlbumArt,
				mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationPlayPause, playPauseIntent);
		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationNext, nextIntent);
		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationStop, stopIntent);

		// set pause or play icon based on state
		final int state = playbackState.getState();
		// Paused shows the play icon, and playing or buffering shows pause. Any other state leaves
		// the icon the layout defines.
		switch (state) {
			case PlaybackStateCompat.STATE_PAUSED:
				notificationRemoteViews.setImageViewResource(ViewIds.notificationPlayPause,
						DrawableIds.iconPlay);
				break;
			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_BUFFERING:
				notificationRemoteViews.setImageViewResource(ViewIds.notificationPlayPause,
						DrawableIds.iconPause);
				break;
		}

		// Tapping the body fires the session's activity intent.
		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationContent, controller.getSessionActivity());

		return notificationRemoteViews;
	}

	/**
	 * Same as the compact layout, plus the album line and a previous button.
	 */
	private RemoteViews createExpandedView(final MediaControllerCompat controller) {
		final MediaMetadataCompat mediaMetadata = controller.getMetadata();
		final PlaybackStateCompat playbackState = controller.getPlaybackState();

		final RemoteViews notificationRemoteViews = new RemoteViews(context.getPackageName(),
				LayoutIds2.notificationExpanded);

		notificationRemoteViews.setTextViewText(ViewIds.notificationTitle,
				mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

		notificationRemoteViews.setTextViewText(ViewIds.notificationAlbum,
				mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

		notificationRemoteViews.setTextViewText(ViewIds.notificationArtist,
				mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

		notificationRemoteViews.setImageViewBitmap(ViewIds.notificationAlbumArt,
				mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationPlayPause, playPauseIntent);
		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationPrevious, previousIntent);
		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationNext, nextIntent);
		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationStop, stopIntent);

		// set pause or play icon based on state
		final int state = playbackState.getState();
		switch (state) {
			case PlaybackStateCompat.STATE_PAUSED:
				notificationRemoteViews.setImageViewResource(ViewIds.notificationPlayPause,
						DrawableIds.iconPlay);
				break;
			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_BUFFERING:
				notificationRemoteViews.setImageViewResource(ViewIds.notificationPlayPause,
						DrawableIds.iconPause);
				break;
		}

		notificationRemoteViews.setOnClickPendingIntent(ViewIds.notificationContent, controller.getSessionActivity());

		return notificationRemoteViews;
	}

	private void createChannel() {
		final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
		// Public lockscreen visibility lets the controls show on a locked screen, and low
		// importance keeps the channel silent.
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	private boolean shouldCreateChannel() {
		return !channelExists();
	}

	public Notification build2(final MediaSessionCompat.Token sessionToken) {
		// The channel is created only when its ID is missing, so repeated builds reuse the
		// existing channel.
		if (shouldCreateChannel()) {
			createChannel();
		}

		// A new controller is made per build, and both layout builders read metadata and state
		// from it.
		final MediaControllerCompat controller = new MediaControllerCompat(context, sessionToken);

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
				NOTIFICATION_CHANNEL_ID);

		final RemoteViews compactView = createCompactView(controller);
		final RemoteViews expandedView = createExpandedView(controller);

		// setOnlyAlertOnce stops updates posted under the same ID from alerting again, so
		// play/pause refreshes stay quiet.
		return notificationBuilder
				.setCustomContentView(compactView)
				.setCustomBigContentView(expandedView)
				.setSmallIcon(DrawableIds.notificationSmallIcon)
				.setOnlyAlertOnce(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.build();

	}
}
