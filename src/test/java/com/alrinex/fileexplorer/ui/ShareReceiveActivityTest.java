package com.alrinex.fileexplorer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.filereaders.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import testsupport.Robo;
import testsupport.Tap;

/** Files shared by another app (J42), copied through the transfer queue under the background notification (J46). */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiveActivityTest {

    @Test
    public void j42_j46_sharedFilesReachThePickedFolderWhileTheNotificationShows() throws Exception {
        Robo.grantStorage();
        Application app = RuntimeEnvironment.getApplication();
        File inbox = new File(Environment.getExternalStorageDirectory(), "Inbox");
        inbox.mkdirs();
        Robo.write(new File(inbox, "photo.txt"), "older photo");
        File otherApp = Files.createTempDirectory("otherapp").toFile();
        File photo = new File(otherApp, "photo.txt");
        Robo.write(photo, "photo from another app");
        Uri note = Uri.parse("content://org.example.notes/files/note.txt");
        shadowOf(app.getContentResolver()).registerInputStream(note, new ByteArrayInputStream("a note".getBytes()));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(photo), note)));

        ShareReceiveActivity activity = Robolectric.buildActivity(ShareReceiveActivity.class, share).setup().get();
        Robo.idle();
        Tap.pick(activity, "Internal storage", "Inbox");

        // photo.txt is already there: the transfer waits for an answer, under the notification
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && activity.getString(R.string.conflict_title).equals(shadowOf((Dialog) ShadowDialog.getLatestDialog()).getTitle()));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        BackgroundService notifying = Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1).get();
        Notification notification = shadowOf(notifying).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.notification_transfers), notification.extras.getString(Notification.EXTRA_TEXT));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.transfer_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals("photo from another app", Robo.read(new File(inbox, "photo.txt")));
        assertEquals("a note", Robo.read(new File(inbox, "note.txt")));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Nothing readable shared: no picker, a message, the share cancelled; a copy that fails cancels it too. */
    @Test
    public void j42_nothingReadableOrAFailedCopyCancelsTheShare() throws Exception {
        Robo.grantStorage();
        File otherApp = Files.createTempDirectory("otherapp").toFile();
        ShareReceiveActivity none = share(Uri.fromFile(new File(otherApp, "gone.txt")));
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertEquals(none.getString(R.string.no_files_received), ShadowToast.getTextOfLatestToast());

        File photo = Robo.write(new File(otherApp, "photo.txt"), "photo");
        ShareReceiveActivity failing = share(Uri.fromFile(photo));
        assertTrue(photo.delete());
        Tap.pick(failing, "Internal storage");
        Robo.waitFor(failing::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
    }

    private static ShareReceiveActivity share(Uri file) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file);
        ShareReceiveActivity activity = Robolectric.buildActivity(ShareReceiveActivity.class, share).setup().get();
        Robo.idle();
        return activity;
    }
}
