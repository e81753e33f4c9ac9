package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import app.backup.BackupRecord;
import app.backup.BackupRecordDao;
import app.backup.BackupTransferTask;
import app.files.AppPreferences;
import app.filesystem.FileSystemFactory;
import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.storage2.ServerStore;
import app.transfer.TransferItem;
import app.transfer.TransferManager;
import app.util.FileHelper;
import testsupport.Folder;
import testsupport.FtpTestServer;
import testsupport.Robo;
import testsupport.SftpTestServer;
import testsupport.Tap;

@RunWith(RobolectricTestRunner.class)
public class SyncAndBackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity a;

    /** J44: two-way sync of an FTP folder (paid: the free menu item shows the upgrade dialog). */
    @Test
    public void j44_folderSyncBothWays() throws Exception {
        a = Robo.startHome();
        assertFalse(AppPreferences.isShowHiddenFiles());
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"))) {
            File remote = new File(ftp.home, "proj");
            Robo.write(new File(remote, "r.txt"), "r");
            Robo.write(new File(remote, ".hidden"), "h");
            Robo.write(new File(remote, "rsub/rin.txt"), "rin");
            Robo.saveConnection(a, ftp.connection("Sync FTP"));
            Robo.clickHomeRow(a, "Sync FTP");
            Folder.waitShown(a, "proj");
            Folder.itemAction(a, "proj", a.getString(StringIds.syncFolder));
            assertUpgradeDialog();
            // behind the gate: the record the menu item builds for a new sync, run as it runs it
            Folder.enter(a, "proj", "r.txt");
            // the local folder takes the first free name: proj and proj-1 are taken
            new File(SyncUtils.getSyncFolderPath(), "proj-1").mkdirs();
            new File(SyncUtils.getSyncFolderPath(), "proj").mkdirs();
            File local = FileHelper.uniqueFile(new File(SyncUtils.getSyncFolderPath()), "proj");
            assertEquals("proj-2", local.getName());
            SyncInfo info = newSync(Folder.top(a).serverInfo, Folder.top(a).currentFolder, local);
            Robo.write(new File(local, "l.txt"), "l");
            Robo.write(new File(local, "lsub/lin.txt"), "lin");
            sync(info);
            assertEquals("l", Robo.read(new File(remote, "l.txt")));
            assertEquals("lin", Robo.read(new File(remote, "lsub/lin.txt")));
            assertEquals("r", Robo.read(new File(local, "r.txt")));
            assertEquals("rin", Robo.read(new File(local, "rsub/rin.txt")));
            // a second run changes nothing; the remote dot-file stays
            Map<String, String> before = snapshot(local, remote);
            sync(info);
            assertEquals(before, snapshot(local, remote));
            assertEquals("h", Robo.read(new File(remote, ".hidden")));
            // both sides changed: the later remote copy wins
            Robo.write(new File(local, "r.txt"), "local edit").setLastModified(System.currentTimeMillis() - 60000);
            Robo.write(new File(remote, "r.txt"), "remote edit").setLastModified(System.currentTimeMillis() + 60000);
            sync(info);
            assertEquals("remote edit", Robo.read(new File(local, "r.txt")));
            // deletes carry over both ways
            assertTrue(new File(local, "r.txt").delete());
            assertTrue(new File(remote, "l.txt").delete());
            sync(info);
            assertFalse(new File(remote, "r.txt").exists());
            assertFalse(new File(local, "l.txt").exists());
            assertTrue(new File(remote, ".hidden").exists());
        }
    }

    /**
     * Sync lists both sides with hidden files shown: a remote dot-file fetched by the first run
     * must not look deleted locally to the second run while "show hidden" is off. (The FTP test
     * server hides dot-files from its MLSD listings, so this runs against SFTP.)
     */
    @Test
    public void syncKeepsRemoteDotFileWithHiddenFilesOff() throws Exception {
        a = Robo.startHome();
        try (SftpTestServer sftp = new SftpTestServer(tmp.newFolder("sftp"), tmp.newFolder("keys"))) {
            Robo.write(new File(sftp.home, ".hidden"), "h");
            ServerConnection server = sftp.connection("Test SFTP");
            server.putOption("TRUSTED_SERVER", "true");
            ServerStore.saveServer(server);
            FileEntry remoteRoot = (FileEntry) FileSystemFactory.createProvider(a, server).getRoot().data;
            File local = new File(SyncUtils.getSyncFolderPath(), "s");
            SyncInfo info = newSync(server, remoteRoot, local);
            sync(info);
            assertEquals("h", Robo.read(new File(local, ".hidden")));
            sync(info);
            assertEquals("h", Robo.read(new File(sftp.home, ".hidden")));
            assertEquals("h", Robo.read(new File(local, ".hidden")));
        }
    }

    /** J45: camera-roll backup to FTP uploads the folder's files once (paid, as above). */
    @Test
    public void j45_cameraRollBackupUploadsOnceThenSkips() throws Exception {
        a = Robo.startHome();
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"))) {
            File remote = new File(ftp.home, "backup");
            remote.mkdirs();
            Robo.saveConnection(a, ftp.connection("Backup FTP"));
            File cam = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holiday");
            Robo.write(new File(cam, "p1.jpg"), "p1");
            Robo.write(new File(cam, "p2.jpg"), "p2");
            Robo.write(new File(cam, "sub/s.jpg"), "s");
            Robo.clickHomeRow(a, a.getString(StringIds.cameraRoll));
            Folder.waitShown(a, "Holiday");
            // the backup settings pick the remote folder
            Folder.itemAction(a, "Holiday", a.getString(StringIds.backupSettings));
            // a second pick in the same dialog changes the location the first one set
            new File(ftp.home, "other").mkdirs();
            Tap.text(a, a.getString(StringIds.setBackupLocation));
            Tap.pick(a, "Backup FTP", "other");
            Tap.text(a, a.getString(StringIds.setBackupLocation));
            Tap.pick(a, "Backup FTP", "backup");
            Folder.itemAction(a, "Holiday", a.getString(StringIds.backup));
            assertUpgradeDialog();
            // behind the gate: the record as the folder menu fills it, run as its start item runs it
            FileEntry camera = FileEntry.createLocal(cam.getPath(), Boolean.TRUE);
            backup(camera);
            assertEquals("p1", Robo.read(new File(remote, "p1.jpg")));
            assertEquals("p2", Robo.read(new File(remote, "p2.jpg")));
            assertFalse(new File(remote, "sub").exists());
            assertEquals(BackupRecord.BackupStatus.Success, BackupRecordDao.getInstance().findRecord(camera).status);
            // next run: the uploaded files are skipped (a re-upload would undo these server-side edits)
            for (String name : new String[] {"p1.jpg", "p2.jpg"}) {
                File f = new File(remote, name);
                long time = f.lastModified();
                Robo.write(f, "kept");
                f.setLastModified(time);
            }
            Robo.write(new File(cam, "p3.jpg"), "p3");
            backup(camera);
            assertEquals("kept", Robo.read(new File(remote, "p1.jpg")));
            assertEquals("kept", Robo.read(new File(remote, "p2.jpg")));
            assertEquals("p3", Robo.read(new File(remote, "p3.jpg")));
        }
    }

    /** The folder menu reads a backup record on the UI thread while a backup writes its row. */
    @Test
    public void backupRecordReadsWhileABackupWrites() throws Exception {
        a = Robo.startHome();
        BackupRecord record = new BackupRecord();
        record.server = ServerStore.getServer("Local~InternalStorage");
        record.remoteFolder = FileEntry.createLocal("/r", true);
        record.localFolder = FileEntry.createLocal("/l", true);
        record.status = BackupRecord.BackupStatus.Running;
        BackupRecordDao.getInstance().insertRecord(record);
        Thread worker = new Thread(() -> {
            for (int i = 0; i < 1000; i++) {
                BackupRecordDao.getInstance().updateUploadingFileName("f" + i, record);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            assertEquals(BackupRecord.BackupStatus.Running, BackupRecordDao.getInstance().findRecord(record.localFolder).status);
        }
    }

    private void backup(FileEntry camera) {
        BackupRecord record = BackupRecordDao.getInstance().findRecord(camera);
        record.serverEntry = ServerStore.getServer("Local~CameraRoll");
        record.localFolder = camera;
        run(new BackupTransferTask(a, record));
    }

    /** A sync record as the folder menu's sync item builds and stores it. */
    private static SyncInfo newSync(ServerConnection server, FileEntry remoteFolder, File local) {
        SyncInfo info = new SyncInfo();
        info.status = SyncInfo.Status.Initialized;
        info.remoteFolder = remoteFolder;
        info.remoteServer = server;
        info.localFolder = FileEntry.createLocal(local.getPath(), Boolean.TRUE);
        info.localServer = ServerStore.getServer("Local~InternalStorage");
        info.syncId = UUID.randomUUID().toString();
        local.mkdirs();
        SyncInfoStore.getInstance().insert(info);
        return info;
    }

    private void sync(SyncInfo info) {
        run(new SyncTask(a, info));
    }

    private static void run(TransferItem task) {
        TransferManager.getInstance().addItem(task);
        TransferManager.getInstance().resumeQueue();
        Robo.waitFor(() -> task.getState() != TransferItem.TransferState.Transferring && task.getState() != TransferItem.TransferState.Waiting);
        assertEquals(task.getErrorMessage(), TransferItem.TransferState.Finished, task.getState());
    }

    private void assertUpgradeDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(StringIds.upgradeTitle), shadowOf(d).getTitle().toString());
        d.dismiss();
        Robo.idle();
    }

    /** Path (relative, with the side) to content and time of every file on both sides. */
    private static Map<String, String> snapshot(File local, File remote) throws Exception {
        Map<String, String> m = new TreeMap<>();
        for (File side : new File[] {local, remote}) {
            for (File f : FileUtils.listFilesAndDirs(side, org.apache.commons.io.filefilter.TrueFileFilter.TRUE, org.apache.commons.io.filefilter.TrueFileFilter.TRUE)) {
                m.put(side.getName() + ":" + side.toPath().relativize(f.toPath()), f.isFile() ? Robo.read(f) + "@" + f.lastModified() : "dir");
            }
        }
        return m;
    }

}
