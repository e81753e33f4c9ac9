/*
 * Runs as a foreground service with an ongoing notification so that transfers and scans can go on
 * while the app is in the background, and holds a full Wi-Fi lock from creation to destruction.
 * Static flags form state shared with other code: running mirrors onCreate and onDestroy, while
 * transferring and scanning are set elsewhere. isActive combines those two flags with
 * TransferManager's own check. start may be called again while the service runs, and each call
 * reaches onStartCommand, which picks the notification text and posts it again under the same id.
 */
package com.alrinex.fileexplorer.filereaders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.alrinex.fileexplorer.ui.MainActivity;

import app.util.MediaTypes;

import app.model2.DrawableIds;
import app.model2.StringIds;

import app.transfer.TransferManager;

public class BackgroundService extends Service
{
	/**
	 * Static, so other code can check whether the service exists without binding to it.
	 */
	public static boolean running = false;
	/**
	 * Not changed anywhere in this class, so callers must set and clear these two flags
	 * themselves.
	 */
	public static boolean transferring = false;
	public static boolean scanning = false;
	
	/**
	 * Stays null when no WifiManager is available, which onDestroy checks before releasing.
	 */
	private WifiManager.WifiLock wifiLock = null;
  
	/** Idle means neither transfers nor scans run. */
	public static boolean isIdle()
	{
		return !isActive();
	}
	
	public static boolean isActive()
	{
		// Evaluated live on each call, so the result reflects the transfer queue and the flags at
		// that moment.
		return TransferManager.getInstance().hasActive() || transferring || scanning;
	}
	
	/**
	 * Starts the service, or refreshes its notification text while it runs. Called where
	 * transfers and scans begin; TransferManager stops it once everything is idle.
	 */
	public static void start(Context context)
	{
		// A null context is ignored silently.
		if (context == null)
		{
			return;
		}
		Intent intent = new Intent(context.getApplicationContext(), BackgroundService.class);
		try
		{
			// From API 26 the service must call startForeground soon after startForegroundService,
			// which onStartCommand does on every start.
			if (Build.VERSION.SDK_INT >= 26)
			{
				context.startForegroundService(intent);
			}
			else
			{
				context.startService(intent);
			}
		}
		catch (Exception e)
		{
			// Android 12 and later refuse foreground services started from the background.
			MediaTypes.logException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding isn't supported, so the service can only be started.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = true;
		
		WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (manager != null)
		{
			// WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off, so network
			// transfers don't stall.
			wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "FE_BG_WIFI_LOCK");
			// Acquired once per creation and balanced by the single release in onDestroy.
			wifiLock.acquire();
		}
		MediaTypes.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>> Starting Background Service >>>>>>>>>>>>>>>>>>");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		running = false;
		
		if (wifiLock != null)
		{
			wifiLock.release();
		}
		
		MediaTypes.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>> Stopped Background Service >>>>>>>>>>>>>>>>>>");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		String text;

		// Checked in priority order: with both transferring and scanning true and no active
		// transfer in TransferManager, the transferring text is shown.
		if (TransferManager.getInstance().hasActive())
		{
			text = getString(StringIds.notificationTransfers);
		}
		else if (transferring)
		{
			text = getString(StringIds.notificationTransferring);
		}
		else if (scanning)
		{
			text = getString(StringIds.notificationScanning);
		}
		else
		{
			text = getString(StringIds.notificationIdle);
		}
		
		// Creating a channel whose id already exists doesn't add a second channel, so repeating
		// this on every start adds nothing.
		String channelID = "FE Background Service Channel ID";
		
		if (Build.VERSION.SDK_INT >= 26)
		{
			// IMPORTANCE_NONE keeps the ongoing notification from making sound or popping up.
			NotificationChannel notificationChannel = new NotificationChannel(channelID, "FE Background Service Channel", NotificationManager.IMPORTANCE_NONE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			Object mgr = getSystemService(NOTIFICATION_SERVICE);
			if (mgr != null)
			{
				NotificationManager notificationManager = (NotificationManager) mgr;
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
		
		// The fixed id 1001 makes each refresh replace the same notification instead of adding a
		// new one. Below API 26 the builder is used without a channel.
		startForeground(1001, (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, channelID) : new Notification.Builder(this))
				.setOngoing(true).setSmallIcon(DrawableIds.notificationIcon)
				.setContentTitle(getString(StringIds.notificationTitle)).setContentText(text)
				.setContentIntent(pendingIntent).build());
		
		// After the system kills the service it restarts it with a null intent, which is harmless
		// here since the intent is never read.
		return START_STICKY;
	}
}
