package app.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import app.sync.RemoteSyncManager;
import testsupport.CloudScreens;
import testsupport.DocumentsTestProvider;
import testsupport.Folder;
import testsupport.FtpTestServer;
import testsupport.Robo;
import testsupport.SftpTestServer;
import testsupport.SmbTestServer;
import testsupport.Tap;

/** SMB, FTP, FTPS and SFTP connections on the folder screen (J27-J29), failure dialogs (J37), streaming (J38). */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer ftp;
    private SftpTestServer sftp;
    private SmbTestServer smb;

    @Before
    public void freshDatabase() throws Exception {
        CloudScreens.freshDatabase();
    }

    @After
    public void stop() throws Exception {
        if (ftp != null) ftp.stop();
        if (sftp != null) sftp.stop();
        if (smb != null) smb.stop();
    }

    /** Waits while the main looper runs and its clock moves on (reloads posted for later). */
    private static void until(BooleanSupplier condition) {
        Robo.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String editorText(MainActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment");
        return f == null || f.getView() == null ? "" : ((EditText) f.getView().findViewById(ViewIds.textEditor)).getText().toString();
    }

    /** Saves the connection, then uses it as the user does: upload from the device, list, new folder, rename, delete, save to device, open a folder and a text file. */
    private void exercise(ServerConnection c, File home) throws Exception {
        write(new File(home, "docs/note.txt"), "hello remote");
        MainActivity a = Robo.startHome();
        write(new File(Environment.getExternalStorageDirectory(), "up.txt"), "from device");
        ServerStore.saveServer(c);
        a.refreshConnections();
        Folder.openInternal(a, "up.txt");
        Folder.itemAction(a, "up.txt", a.getString(StringIds.copyTo));
        Tap.text(a, c.getName());
        Tap.text(a, a.getString(R.string.picker_use_folder));
        until(() -> "from device".equals(read(new File(home, "up.txt"))));
        a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(a, c.getName());
        until(() -> Folder.row(a, "up.txt") != null && Folder.row(a, "docs") != null);
        Tap.menu(a, ViewIds.menuNewFolder);
        Tap.typeAndOk(ViewIds.folderNameEdit, "fresh");
        until(() -> Folder.row(a, "fresh") != null && new File(home, "fresh").isDirectory());
        Folder.itemAction(a, "fresh", a.getString(StringIds.rename));
        Tap.typeAndOk(ViewIds.nameEdit, "renamed");
        until(() -> Folder.row(a, "renamed") != null && new File(home, "renamed").isDirectory());
        Folder.itemAction(a, "renamed", a.getString(StringIds.delete));
        Tap.ok();
        until(() -> Folder.row(a, "renamed") == null && !new File(home, "renamed").exists());
        Folder.itemAction(a, "up.txt", a.getString(StringIds.saveToDevice));
        until(() -> "from device".equals(read(new File(StorageLocations.getDownloadPath(), "up.txt"))));
        Folder.enter(a, "docs", "note.txt");
        Folder.tap(a, "note.txt");
        until(() -> editorText(a).startsWith("hello remote"));
    }

    @Test
    public void j28_ftp() throws Exception {
        ftp = new FtpTestServer(tmp.newFolder("ftp"));
        exercise(ftp.connection("My FTP"), ftp.home);
    }

    @Test
    public void j28_ftpsExplicitTls() throws Exception {
        ftp = new FtpTestServer(tmp.newFolder("ftps"), 0, "explicit");
        ServerConnection c = ftp.connection("My FTPS");
        c.getOptions().put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS");
        c.getOptions().put("TRUSTED_SERVER", "true");
        exercise(c, ftp.home);
    }

    @Test
    public void j27_smb() throws Exception {
        smb = new SmbTestServer(tmp.newFolder("smb"));
        exercise(smb.connection("My SMB", "secret"), smb.share);
    }

    @Test
    public void j29_sftpPassword() throws Exception {
        sftp = new SftpTestServer(tmp.newFolder("sftp"), tmp.newFolder("keys"));
        ServerConnection c = sftp.connection("My SFTP");
        c.getOptions().put("TRUSTED_SERVER", "true");
        exercise(c, sftp.home);
    }

    @Test
    public void j29_sftpKeyFile() throws Exception {
        sftp = new SftpTestServer(tmp.newFolder("sftp"), tmp.newFolder("keys"));
        ServerConnection c = sftp.connection("My SFTP key");
        c.getOptions().put("TRUSTED_SERVER", "true");
        c.getOptions().put("SMB_PASSWORD_KEY", "");
        c.getOptions().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_KEY");
        c.getOptions().put("SFTP_KEY_PATH", sftp.keyFile.getPath());
        exercise(c, sftp.home);
    }

    /** The dialog on top shows title (a string id). */
    private static void dialogShown(int title) {
        until(() -> Tap.topDialog() instanceof AlertDialog
                && RuntimeEnvironment.getApplication().getString(title).contentEquals(shadowOf((AlertDialog) Tap.topDialog()).getTitle()));
    }

    private MainActivity home(ServerConnection c) {
        MainActivity a = Robo.startHome();
        ServerStore.saveServer(c);
        a.refreshConnections();
        Robo.clickHomeRow(a, c.getName());
        return a;
    }

    @Test
    public void j37_wrongPasswordShowsTheLoginPromptAndTheRememberedPasswordWorks() throws Exception {
        smb = new SmbTestServer(tmp.newFolder("smb"));
        write(new File(smb.share, "a.txt"), "a");
        ServerConnection c = smb.connection("Old password", "wrong");
        MainActivity a = home(c);
        dialogShown(StringIds.loginTitle);
        AlertDialog login = (AlertDialog) Tap.topDialog();
        assertEquals("root", ((EditText) login.findViewById(ViewIds.userNameEdit)).getText().toString());
        ((EditText) login.findViewById(ViewIds.passwordEdit)).setText("secret");
        ((CheckBox) login.findViewById(ViewIds.rememberPassword)).setChecked(true);
        Tap.ok();
        until(() -> Folder.row(a, "a.txt") != null);
        assertEquals("secret", ServerStore.getServer(c.getUuid()).getOption("SMB_PASSWORD_KEY"));
        a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(a, "Old password");
        until(() -> Folder.row(a, "a.txt") != null);
        assertFalse(Tap.topDialog() instanceof AlertDialog && Tap.topDialog().isShowing());
    }

    @Test
    public void j37_untrustedServerAsksToTrustIt() throws Exception {
        ftp = new FtpTestServer(tmp.newFolder("ftps"), 0, "implicit");
        write(new File(ftp.home, "a.txt"), "a");
        ServerConnection c = ftp.connection("Implicit FTPS");
        c.getOptions().put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
        MainActivity a = home(c);
        dialogShown(StringIds.trustServerTitle);
        Tap.ok();
        until(() -> Folder.row(a, "a.txt") != null);
        assertEquals("true", ServerStore.getServer(c.getUuid()).getOption("TRUSTED_SERVER"));
    }

    @Test
    @Config(shadows = DocumentsTestProvider.QueryShadow.class)
    public void j37_missingStorageGrantAsksForAccess() throws Exception {
        File storage = tmp.newFolder("device");
        write(new File(storage, "Card/song.txt"), "la la");
        Uri tree = DocumentsTestProvider.register(storage, "Card");
        ServerConnection c = new ServerConnection();
        c.setUuid(UUID.randomUUID().toString());
        c.setName("Card");
        c.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
        c.getOptions().put("STORAGE_DOCUMENT_URI_HOST_KEY", tree.getHost());
        c.getOptions().put("STORAGE_DOCUMENT_URI_PATH_KEY", tree.getPath());
        MainActivity a = home(c);
        dialogShown(StringIds.permissionRequired);
        Tap.ok();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(a, "Card");
        until(() -> Folder.row(a, "song.txt") != null);
    }

    @Test
    public void j38_remoteAudioPlaysThroughTheStreamUrl() throws Exception {
        smb = new SmbTestServer(tmp.newFolder("smb"));
        byte[] song = new byte[300000];
        new Random(1).nextBytes(song);
        Files.write(new File(smb.share, "song.mp3").toPath(), song);
        MainActivity a = home(smb.connection("Music share", "secret"));
        until(() -> Folder.row(a, "song.mp3") != null);
        Folder.itemAction(a, "song.mp3", a.getString(StringIds.play));
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/mpeg", player.getType());
        URL url = new URL(player.getDataString());
        assertEquals("127.0.0.1", url.getHost());
        try {
            HttpURLConnection whole = (HttpURLConnection) url.openConnection();
            assertArrayEquals(song, whole.getInputStream().readAllBytes());
            HttpURLConnection part = (HttpURLConnection) url.openConnection();
            part.setRequestProperty("Range", "bytes=1000-1999");
            assertEquals(206, part.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(song, 1000, 2000), part.getInputStream().readAllBytes());
        } finally {
            RemoteSyncManager.getInstance().stopServer();
        }
    }
}
