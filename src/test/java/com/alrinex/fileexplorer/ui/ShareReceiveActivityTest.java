package com.alrinex.fileexplorer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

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

import app.model2.FileEntry;
import app.model2.ServerConnection;
import testsupport.Robo;

/** Files shared by another app (J42), copied through the transfer queue under the background notification (J46). */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiveActivityTest {

    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (name.equals(item instanceof FileEntry ? ((FileEntry) item).getName() : ((ServerConnection) item).getName())) {
                list.performItemClick(null, i, i);
                Robo.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void j42_j46_sharedFilesReachThePickedFolderWhileTheNotificationShows() throws Exception {
        Robo.grantStorage();
        Application app = RuntimeEnvironment.getApplication();
        File inbox = new File(Environment.getExternalStorageDirectory(), "Inbox");
        inbox.mkdirs();
        Files.write(new File(inbox, "photo.txt").toPath(), "older photo".getBytes());
        File otherApp = Files.createTempDirectory("otherapp").toFile();
        File photo = new File(otherApp, "photo.txt");
        Files.write(photo.toPath(), "photo from another app".getBytes());
        Uri note = Uri.parse("content://org.example.notes/files/note.txt");
        shadowOf(app.getContentResolver()).registerInputStream(note, new ByteArrayInputStream("a note".getBytes()));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(photo), note)));

        ShareReceiveActivity activity = Robolectric.buildActivity(ShareReceiveActivity.class, share).setup().get();
        Robo.idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LocationPickerFragment");
        click(picker.getView().findViewById(R.id.view_lower_v2), "Internal storage");
        FragmentManager levels = picker.getChildFragmentManager();
        click(levels.findFragmentById(R.id.view_lower_s2).getView().findViewById(R.id.folder_picker_listview), "Inbox");
        levels.findFragmentById(R.id.folder_picker).getView().findViewById(R.id.folder_picker_save_button).performClick();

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
        assertEquals("photo from another app", new String(Files.readAllBytes(new File(inbox, "photo.txt").toPath())));
        assertEquals("a note", new String(Files.readAllBytes(new File(inbox, "note.txt").toPath())));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
