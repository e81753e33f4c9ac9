/*
 * Turns media-button broadcasts and the app's own notification actions into start or stop requests
 * to MusicService. While MusicPlayerActivity.playback is inactive, it cancels the service
 * notification and ignores the broadcast. Play/pause, next and previous keys map directly to
 * service actions when the key is released. The headset hook key is debounced through the static
 * fields: one press toggles play/pause, and two presses within a second skip to next. The close
 * action stops the service, resets playback and starts MusicPlayerActivity with a close flag.
 */
package com.alrinex.fileexplorer.filereaders.music;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * 0 means no dispatch is scheduled, 1 means play/pause and 2 means next. It is static so every
     * instance of this receiver shares it.
     */
    private static int pendingKeyAction;

    /**
     * Event time of the hook press before the latest one, compared against lastMediaKeyTime to
     * detect a double press.
     */
    private static long previousMediaKeyTime;

    private static long lastMediaKeyTime;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        // With no active playback, any broadcast only removes the leftover notification.
        if (!MusicPlayerActivity.playback.active) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(MusicService.NOTIFICATION_ID);
            return;
        }

        if ("android.intent.action.MEDIA_BUTTON".equals(action)) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key releases act, so each physical press fires once rather than on both down
            // and up.
            if (KeyEvent.ACTION_UP == event.getAction()) {
                if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
                    Intent nextIntent = new Intent(context, MusicService.class);
                    nextIntent.putExtra("INTENT_EXTRA_ACTION", "com.alrinex.fileexplorer.ACTION_PLAY_PAUSE");
                    context.startService(nextIntent);
                } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
                    Intent nextIntent = new Intent(context, MusicService.class);
                    nextIntent.putExtra("INTENT_EXTRA_ACTION", "com.alrinex.fileexplorer.ACTION_NEXT");
                    context.startService(nextIntent);
                } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
                    Intent nextIntent = new Intent(context, MusicService.class);
                    nextIntent.putExtra("INTENT_EXTRA_ACTION", "com.alrinex.fileexplorer.ACTION_PREVIOUS");
                    context.startService(nextIntent);
                } else if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {

                    // Read before pendingKeyAction is overwritten, this tells whether a runnable
                    // from an earlier press is already waiting.
                    boolean dispatchPending = pendingKeyAction != 0;
                    previousMediaKeyTime = lastMediaKeyTime;
                    lastMediaKeyTime = event.getEventTime();

                    // On the first press, lastMediaKeyTime starts at 0, so the gap equals the
                    // event time, which is normally over 1000 and gives a single click.
                    if (lastMediaKeyTime - previousMediaKeyTime < 1000) {
                        // double click for next
                        pendingKeyAction = 2;
                    } else {
                        // single click for play/pause
                        pendingKeyAction = 1;
                    }

                    // Only a press with no dispatch pending posts a runnable on the main looper. With
                    // presses at 0 and 600 ms, the runnable fires at 1000, reads 2 and sends next;
                    // the second press only updates the pending action.
                    if (!dispatchPending) new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent nextIntent = new Intent(context, MusicService.class);
                            if (pendingKeyAction == 2) {
                                nextIntent.putExtra("INTENT_EXTRA_ACTION", "com.alrinex.fileexplorer.ACTION_NEXT");
                            } else if (pendingKeyAction == 1) {
                                nextIntent.putExtra("INTENT_EXTRA_ACTION", "com.alrinex.fileexplorer.ACTION_PLAY_PAUSE");
                            }
                            context.startService(nextIntent);
                            // Clearing the pending action after sending lets the next press post a
                            // fresh runnable.
                            pendingKeyAction = 0;
                        }
                    }, 1000);
                }
            }
        } else if ("com.alrinex.fileexplorer.ACTION_PLAY_PAUSE".equals(action)) {
            Intent nextIntent = new Intent(context, MusicService.class);
            nextIntent.putExtra("INTENT_EXTRA_ACTION", "com.alrinex.fileexplorer.ACTION_PLAY_PAUSE");
            context.startService(nextIntent);
        } else if ("com.alrinex.fileexplorer.ACTION_NEXT".equals(action)) {
            Intent nextIntent = new Intent(context, MusicService.class);
            nextIntent.putExtra("INTENT_EXTRA_ACTION", "com.alrinex.fileexplorer.ACTION_NEXT");
            context.startService(nextIntent);
        } else if ("com.alrinex.fileexplorer.ACTION_CLOSE".equals(action)) {
            // The service is stopped and the shared playback state is reset before the activity is
            // told to close.
            Intent serviceIntent = new Intent(context, MusicService.class);
            context.stopService(serviceIntent);
            MusicPlayerActivity.playback.reset();

            Intent nextIntent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context such as this receiver's.
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            nextIntent.putExtra("INTENT_EXTRA_CLOSE_ACTIVITY", true);
            nextIntent.setClass(context, MusicPlayerActivity.class);
            context.startActivity(nextIntent);
        }
    }
}
