/*
 * Robolectric tests for file transfers. One drives copy, move and save-to-device through the
 * folder screens and answers name-clash dialogs. One checks that a failed task does not block the
 * next task in the queue, and one checks the transfer list row and counters after a finished copy.
 * The helpers share the field a and the TransferManager singleton: copyTask builds a task
 * directly, copySelection and answerConflict drive the UI, and waitDone polls until the manager
 * reports no active transfer.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alrinex.fileexplorer.filereaders.BackgroundService;
import com.alrinex.fileexplorer.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import testsupport.Folder;
import testsupport.FtpTestServer;
import testsupport.Robo;
import testsupport.Tap;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each test sets this from Robo.startHome before it calls the helpers that read it.
     */
    private MainActivity a;

    /** J13: copy a file and a folder, move a file, save a remote file, answer name clashes. */
    @Test
    public void j13_copyMoveSaveToDeviceAndConflicts() throws Exception {
        a = Robo.startHome();
        File root = Environment.getExternalStorageDirectory();
        // docs holds the sources and dst receives the copies; the dst folder has to exist before
        // the picker can select it.
        File docs = new File(root, "docs"), dst = new File(root, "dst");
        Robo.write(new File(docs, "a.txt"), "A");
        Robo.write(new File(docs, "dir/b.txt"), "B");
        Robo.write(new File(docs, "m.txt"), "M");
        dst.mkdirs();
        Folder.openInternal(a, "docs");
        Folder.enter(a, "docs", "a.txt");
        // copy a file and a folder through the selection bar: the sources stay
        copySelection();
        // Copies run in the background, so the file checks below are valid only after the manager
        // has gone idle.
        waitDone();
        assertEquals("A", Robo.read(new File(dst, "a.txt")));
        assertEquals("B", Robo.read(new File(dst, "dir/b.txt")));
        assertTrue(new File(docs, "a.txt").exists() && new File(docs, "dir/b.txt").exists());
        // move through the item menu: the source goes, the screen shows the target
        Folder.itemAction(a, "m.txt", a.getString(StringIds.move));
        Tap.pick(a, a.getString(StringIds.internalStorage), "dst");
        // The move is confirmed by polling both sides until the target file exists and the source
        // file has gone.
        Robo.waitFor(() -> new File(dst, "m.txt").exists() && !new File(docs, "m.txt").exists());
        assertEquals("M", Robo.read(new File(dst, "m.txt")));
        // This pops the target folder that the move pushed, so docs is on top again for the item
        // actions below.
        a.getSupportFragmentManager().popBackStackImmediate();
        // a folder copied or moved into itself is refused with the subfolder message
        for (int action : new int[] {StringIds.copyTo, StringIds.move}) {
            Folder.itemAction(a, "dir", a.getString(action));
            Tap.pick(a, a.getString(StringIds.internalStorage), "docs", "dir");
            // The expected refusal text follows the action: copyTo expects the copy message, move
            // expects the move message.
            String refused = a.getString(action == StringIds.copyTo ? StringIds.cannotCopyIntoSubfolder : StringIds.cannotMoveIntoSubfolder);
            Robo.waitFor(() -> Tap.dialogShows(refused));
            Tap.topDialog().dismiss();
        }
        // After both refusals nothing may have been created inside dir itself.
        assertFalse(new File(docs, "dir/dir").exists());
        // name clashes: Replace for one file, then Skip applied to all
        Robo.write(new File(docs, "a.txt"), "A2");
        Robo.write(new File(docs, "dir/b.txt"), "B2");
        Folder.itemAction(a, "a.txt", a.getString(StringIds.copyTo));
        Tap.pick(a, a.getString(StringIds.internalStorage), "dst");
        answerConflict(DialogInterface.BUTTON_POSITIVE, false);
        waitDone();
        assertEquals("A2", Robo.read(new File(dst, "a.txt")));
        Robo.write(new File(docs, "a.txt"), "A3");
        copySelection();
        // The negative button with apply-to-all checked skips every clash, so dst keeps A2 and B
        // instead of A3 and B2.
        answerConflict(DialogInterface.BUTTON_NEGATIVE, true);
        waitDone();
        assertEquals("A2", Robo.read(new File(dst, "a.txt")));
        assertEquals("B", Robo.read(new File(dst, "dir/b.txt")));
        // save a file of an FTP connection to the device (Download folder); it stays on the server
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"))) {
            Robo.write(new File(ftp.home, "r.txt"), "remote");
            Robo.saveConnection(a, ftp.connection("Save FTP"));
            // Flag 0 pops back to the Home entry but keeps that entry, and idle lets Home redraw
            // before its row is clicked.
            a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
            Robo.idle();
            Robo.clickHomeRow(a, "Save FTP");
            Folder.waitShown(a, "r.txt");
            assertEquals("remote", Robo.read(Folder.saveToDevice(a, "r.txt")));
            // Saving copies the file: the server still has it.
            assertTrue(new File(ftp.home, "r.txt").exists());
        }
    }

    /** A transfer that fails ends as Failed, and the one queued after it still runs. */
    @Test
    public void j13_failedTransferLetsTheNextOneRun() throws Exception {
        a = Robo.startHome();
        File root = Environment.getExternalStorageDirectory();
        File out = new File(root, "out");
        out.mkdirs();
        // gone.txt is never written, so this copy has no source and is expected to end as Failed.
        TransferTask failing = copyTask(new File(root, "q/gone.txt"), out);
        // Robo.write returns the file it wrote, so this task copies an existing five-byte-free "x"
        // file.
        TransferTask next = copyTask(Robo.write(new File(root, "q/x.txt"), "x"), out);
        TransferManager.getInstance().setProgressDialog(null);
        TransferManager.getInstance().addItem(failing);
        TransferManager.getInstance().addItem(next);
        // Both tasks are queued before the queue resumes, so next runs after failing in the same
        // pass.
        TransferManager.getInstance().resumeQueue();
        waitDone();
        assertEquals(TransferItem.TransferState.Failed, failing.getState());
        // x.txt reaching out proves the queue went on after the failure.
        assertEquals("x", Robo.read(new File(out, "x.txt")));
    }

    /** J14: Tools "file transfer" lists the finished transfers with their progress. */
    @Test
    public void j14_transferListShowsFinishedItems() throws Exception {
        a = Robo.startHome();
        File root = Environment.getExternalStorageDirectory();
        File f = Robo.write(new File(root, "t/x.txt"), "12345");
        new File(root, "u").mkdirs();
        TransferTask task = copyTask(f, new File(root, "u"));
        TransferManager.getInstance().setProgressDialog(null);
        // J46: while an edit watch (a scan) runs, the finished transfer leaves the service running
        BackgroundService.scanning = true;
        TransferManager.getInstance().addItem(task);
        TransferManager.getInstance().resumeQueue();
        waitDone();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // The static flag is cleared again before the test moves on.
        BackgroundService.scanning = false;
        Robo.clickHomeRow(a, a.getString(StringIds.fileTransfer));
        TransferDialogFragment list = (TransferDialogFragment) a.getSupportFragmentManager().findFragmentByTag("FileTransferFragment");
        ListView lv = list.getView().findViewById(ViewIds.transferList);
        // The row position is the task's index in the manager's item list.
        View row = lv.getAdapter().getView(TransferManager.getInstance().getItems().indexOf(task), null, lv);
        assertEquals("x.txt", text(row, ViewIds.fileName));
        assertEquals(a.getString(StringIds.internalStorage), text(row, ViewIds.targetName));
        assertEquals(a.getString(StringIds.stateFinished), text(row, ViewIds.statusText));
        assertEquals(10, task.getInfo().totalSize);
        assertEquals(10, task.getInfo().transferredSize);
        assertEquals(1, task.getInfo().fileCount);
        assertEquals("12345", Robo.read(new File(root, "u/x.txt")));
    }

    /** A copy of a local file into a local folder, as the folder screen queues it. */
    private TransferTask copyTask(File file, File folder) {
        // Each entry's size is set from file.length(), which is 0 for a file that does not exist.
        List<FileEntry> items = new ArrayList<>();
        items.add(FileEntry.createLocal(file.getPath(), false));
        items.get(0).setSize(file.length());
        ServerConnection internal = ServerStore.getServer("Local~InternalStorage");
        // The internal-storage connection is both the source and the target server, so this is a
        // local-to-local copy.
        return new TransferTask(a, internal, items, internal, FileEntry.createLocal(folder.getPath(), true));
    }

    private void copySelection() {
        // A long click starts a selection with a.txt, and the tap on dir adds the folder to it.
        Folder.row(a, "a.txt").performLongClick();
        Folder.tap(a, "dir");
        Folder.top(a).getView().findViewById(ViewIds.copyButton).performClick();
        Tap.pick(a, a.getString(StringIds.internalStorage), "dst");
    }

    private static void answerConflict(int button, boolean applyToAll) {
        // The latest dialog can be null or stale before the clash appears, so the wait checks both
        // that it exists and that it is showing.
        Robo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message must start with the quoted name, so the first clash asked about is a.txt.
        assertTrue(((TextView) d.findViewById(ViewIds.conflictMessageText)).getText().toString().startsWith("\"a.txt\""));
        ((CheckBox) d.findViewById(ViewIds.applyToAllCheckBox)).setChecked(applyToAll);
        d.getButton(button).performClick();
        // Idle runs the main-thread work the click posted before the test goes on.
        Robo.idle();
    }

    private static void waitDone() {
        Robo.waitFor(() -> !TransferManager.getInstance().hasActive());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
