package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ui.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.files.StorageLocations;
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
    private MainActivity a;
    private FtpTestServer ftp;

    @After
    public void tearDown() {
        if (ftp != null) {
            ftp.stop();
        }
    }

    /** J13: copy a file and a folder, move a file, save a remote file, answer name clashes. */
    @Test
    public void j13_copyMoveSaveToDeviceAndConflicts() throws Exception {
        a = Robo.startHome();
        File root = Environment.getExternalStorageDirectory();
        File docs = new File(root, "docs"), dst = new File(root, "dst");
        write(new File(docs, "a.txt"), "A");
        write(new File(docs, "dir/b.txt"), "B");
        write(new File(docs, "m.txt"), "M");
        dst.mkdirs();
        Folder.openInternal(a, "docs");
        Folder.enter(a, "docs", "a.txt");
        // copy a file and a folder through the selection bar: the sources stay
        copySelection();
        waitDone();
        assertEquals("A", read(new File(dst, "a.txt")));
        assertEquals("B", read(new File(dst, "dir/b.txt")));
        assertTrue(new File(docs, "a.txt").exists() && new File(docs, "dir/b.txt").exists());
        // move through the item menu: the source goes, the screen shows the target
        Folder.itemAction(a, "m.txt", a.getString(StringIds.move));
        pick("dst");
        Robo.waitFor(() -> new File(dst, "m.txt").exists() && !new File(docs, "m.txt").exists());
        assertEquals("M", read(new File(dst, "m.txt")));
        a.getSupportFragmentManager().popBackStackImmediate();
        // name clashes: Replace for one file, then Skip applied to all
        write(new File(docs, "a.txt"), "A2");
        write(new File(docs, "dir/b.txt"), "B2");
        Folder.itemAction(a, "a.txt", a.getString(StringIds.copyTo));
        pick("dst");
        answerConflict(DialogInterface.BUTTON_POSITIVE, false);
        waitDone();
        assertEquals("A2", read(new File(dst, "a.txt")));
        write(new File(docs, "a.txt"), "A3");
        copySelection();
        answerConflict(DialogInterface.BUTTON_NEGATIVE, true);
        waitDone();
        assertEquals("A2", read(new File(dst, "a.txt")));
        assertEquals("B", read(new File(dst, "dir/b.txt")));
        // save a file of an FTP connection to the device (Download folder); it stays on the server
        ftp = new FtpTestServer(tmp.newFolder("ftp"));
        write(new File(ftp.home, "r.txt"), "remote");
        ServerStore.saveServer(ftp.connection("Save FTP"));
        a.refreshConnections();
        a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.idle();
        Robo.clickHomeRow(a, "Save FTP");
        Robo.waitFor(() -> Folder.row(a, "r.txt") != null);
        Folder.itemAction(a, "r.txt", a.getString(StringIds.saveToDevice));
        waitDone();
        assertEquals("remote", read(new File(StorageLocations.getDownloadPath(), "r.txt")));
        assertTrue(new File(ftp.home, "r.txt").exists());
    }

    /** J14: Tools "file transfer" lists the finished transfers with their progress. */
    @Test
    public void j14_transferListShowsFinishedItems() throws Exception {
        a = Robo.startHome();
        File root = Environment.getExternalStorageDirectory();
        File f = write(new File(root, "t/x.txt"), "12345");
        new File(root, "u").mkdirs();
        List<FileEntry> items = new ArrayList<>();
        items.add(FileEntry.createLocal(f.getPath(), false));
        items.get(0).setSize(5);
        ServerConnection internal = ServerStore.getServer("Local~InternalStorage");
        TransferTask task = new TransferTask(a, internal, items, internal, FileEntry.createLocal(new File(root, "u").getPath(), true));
        TransferManager.getInstance().setProgressDialog(null);
        TransferManager.getInstance().addItem(task);
        TransferManager.getInstance().resumeQueue();
        waitDone();
        Robo.clickHomeRow(a, a.getString(StringIds.fileTransfer));
        TransferDialogFragment list = (TransferDialogFragment) a.getSupportFragmentManager().findFragmentByTag("FileTransferFragment");
        ListView lv = list.getView().findViewById(ViewIds.transferList);
        View row = lv.getAdapter().getView(TransferManager.getInstance().getItems().indexOf(task), null, lv);
        assertEquals("x.txt", text(row, ViewIds.fileName));
        assertEquals(a.getString(StringIds.internalStorage), text(row, ViewIds.targetName));
        assertEquals(a.getString(StringIds.stateFinished), text(row, ViewIds.statusText));
        assertEquals(10, task.getInfo().totalSize);
        assertEquals(10, task.getInfo().transferredSize);
        assertEquals(1, task.getInfo().fileCount);
        assertEquals("12345", read(new File(root, "u/x.txt")));
    }

    private void copySelection() {
        Folder.row(a, "a.txt").performLongClick();
        Folder.tap(a, "dir");
        Folder.top(a).getView().findViewById(ViewIds.copyButton).performClick();
        pick("dst");
    }

    /** In the location picker: internal storage, then the folder, then "use this folder". */
    private void pick(String folder) {
        Tap.text(a, a.getString(StringIds.internalStorage));
        Tap.text(a, folder);
        Tap.text(a, a.getString(R.string.picker_use_folder));
    }

    private static void answerConflict(int button, boolean applyToAll) {
        Robo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) d.findViewById(ViewIds.conflictMessageText)).getText().toString().startsWith("\"a.txt\""));
        ((CheckBox) d.findViewById(ViewIds.applyToAllCheckBox)).setChecked(applyToAll);
        d.getButton(button).performClick();
        Robo.idle();
    }

    private static void waitDone() {
        Robo.waitFor(() -> !TransferManager.getInstance().hasActive());
    }

    private static File write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
