/*
 * Exercises SMB, FTP, FTPS and SFTP connections against local servers rooted in temporary folders.
 * It also covers the dialogs that appear when a password is wrong, a TLS server is not yet trusted
 * or a storage tree has no grant, and audio played from a remote share. The protocol tests share
 * exercise, which saves a connection and runs one fixed sequence of upload, listing and file
 * operations, checking each step in the server's folder on disk. The failure tests open a
 * connection with home and wait for the expected dialog by title with dialogShown. Each server is
 * opened in try-with-resources, so it closes even when an assertion fails.
 */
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

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import app.sync.RemoteSyncManager;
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

    /** Saves the connection, then uses it as the user does: upload from the device, list, new folder, rename, delete, save to device, open a folder and a text file. */
    private void exercise(ServerConnection c, File home) throws Exception {
        // The note is written before the connection is opened, so docs is already there on the
        // first listing.
        Robo.write(new File(home, "docs/note.txt"), "hello remote");
        MainActivity a = Robo.startHome();
        // The source file lives in the device's external storage. The connection must be saved
        // before copyFromDevice, which picks it by name as the destination.
        Robo.write(new File(Environment.getExternalStorageDirectory(), "up.txt"), "from device");
        Robo.saveConnection(a, c);
        Folder.copyFromDevice(a, "up.txt", c.getName());
        // The upload is read back from the server's folder, not from the app's listing.
        assertEquals("from device", Robo.read(new File(home, "up.txt")));
        // Pops back to the Home entry so the connection's row can be clicked.
        a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(a, c.getName());
        // Both the uploaded file and the folder written before the test must be listed before the
        // screen is used.
        Robo.waitFor(() -> Folder.row(a, "up.txt") != null && Folder.row(a, "docs") != null);
        Folder.newFolder(a, "fresh");
        assertTrue(new File(home, "fresh").isDirectory());
        // The same folder is renamed and then deleted, and each step is checked on disk, so a
        // failure points at one operation.
        Folder.rename(a, "fresh", "renamed");
        assertTrue(new File(home, "renamed").isDirectory());
        Folder.delete(a, "renamed", new File(home, "renamed"));
        // saveToDevice returns the local file it downloaded, which must hold the content uploaded
        // earlier.
        assertEquals("from device", Robo.read(Folder.saveToDevice(a, "up.txt")));
        Folder.enter(a, "docs", "note.txt");
        // startsWith, not equals: the text view can hold more than the file's bytes, such as the
        // trailing newline the WebDAV test sees.
        assertTrue(Folder.openText(a, "note.txt").getText().toString().startsWith("hello remote"));
    }

    @Test
    public void j28_ftp() throws Exception {
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"))) {
            exercise(ftp.connection("My FTP"), ftp.home);
        }
    }

    @Test
    public void j28_ftpsExplicitTls() throws Exception {
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftps"), 0, "explicit")) {
            ServerConnection c = ftp.connection("My FTPS");
            // This connection must use explicit TLS.
            c.getOptions().put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS");
            // Marking the server trusted up front skips the trust prompt that
            // j37_untrustedServerAsksToTrustIt expects, so exercise can run without answering a
            // dialog.
            c.getOptions().put("TRUSTED_SERVER", "true");
            exercise(c, ftp.home);
        }
    }

    @Test
    public void j27_smb() throws Exception {
        try (SmbTestServer smb = new SmbTestServer(tmp.newFolder("smb"))) {
            // secret is the password the SMB server accepts. The j37 test passes wrong instead to
            // get the login prompt.
            exercise(smb.connection("My SMB", "secret"), smb.share);
        }
    }

    @Test
    public void j29_sftpPassword() throws Exception {
        try (SftpTestServer sftp = new SftpTestServer(tmp.newFolder("sftp"), tmp.newFolder("keys"))) {
            ServerConnection c = sftp.connection("My SFTP");
            c.getOptions().put("TRUSTED_SERVER", "true");
            exercise(c, sftp.home);
        }
    }

    @Test
    public void j29_sftpKeyFile() throws Exception {
        try (SftpTestServer sftp = new SftpTestServer(tmp.newFolder("sftp"), tmp.newFolder("keys"))) {
            ServerConnection c = sftp.connection("My SFTP key");
            c.getOptions().put("TRUSTED_SERVER", "true");
            c.getOptions().put("SMB_PASSWORD_KEY", "");
            // Key logon with the key file the test server created in the keys folder.
            c.getOptions().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_KEY");
            c.getOptions().put("SFTP_KEY_PATH", sftp.keyFile.getPath());
            exercise(c, sftp.home);
        }
    }

    /** The dialog on top shows title (a string id). */
    private static void dialogShown(int title) {
        // The instanceof test comes first, so the cast cannot fail while another kind of dialog,
        // or none, is on top. The titles are compared as text resolved from the string id.
        Robo.waitFor(() -> Tap.topDialog() instanceof AlertDialog
                && RuntimeEnvironment.getApplication().getString(title).contentEquals(shadowOf((AlertDialog) Tap.topDialog()).getTitle()));
    }

    /**
     * Saves and opens the connection without waiting for a listing, so each caller waits for its
     * own dialog or rows.
     */
    private MainActivity home(ServerConnection c) {
        MainActivity a = Robo.startHome();
        Robo.saveConnection(a, c);
        Robo.clickHomeRow(a, c.getName());
        return a;
    }

    @Test
    public void j37_wrongPasswordShowsTheLoginPromptAndTheRememberedPasswordWorks() throws Exception {
        try (SmbTestServer smb = new SmbTestServer(tmp.newFolder("smb"))) {
            Robo.write(new File(smb.share, "a.txt"), "a");
            // The saved password is wrong, so the first login fails and the login prompt opens.
            ServerConnection c = smb.connection("Old password", "wrong");
            MainActivity a = home(c);
            dialogShown(StringIds.loginTitle);
            AlertDialog login = (AlertDialog) Tap.topDialog();
            // The prompt is prefilled with the connection's user name, which is root here.
            assertEquals("root", ((EditText) login.findViewById(ViewIds.userNameEdit)).getText().toString());
            ((EditText) login.findViewById(ViewIds.passwordEdit)).setText("secret");
            ((CheckBox) login.findViewById(ViewIds.rememberPassword)).setChecked(true);
            Tap.ok();
            Folder.waitShown(a, "a.txt");
            // With Remember password ticked, the password typed in the prompt is written into the
            // saved connection under SMB_PASSWORD_KEY.
            assertEquals("secret", ServerStore.getServer(c.getUuid()).getOption("SMB_PASSWORD_KEY"));
            a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
            Robo.clickHomeRow(a, "Old password");
            Folder.waitShown(a, "a.txt");
            // The second open uses the remembered password, so no login dialog is showing.
            assertFalse(Tap.topDialog() instanceof AlertDialog && Tap.topDialog().isShowing());
        }
    }

    @Test
    public void j37_untrustedServerAsksToTrustIt() throws Exception {
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftps"), 0, "implicit")) {
            Robo.write(new File(ftp.home, "a.txt"), "a");
            ServerConnection c = ftp.connection("Implicit FTPS");
            // No TRUSTED_SERVER option is set, so reaching the implicit TLS server must first ask
            // the user.
            c.getOptions().put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
            MainActivity a = home(c);
            dialogShown(StringIds.trustServerTitle);
            Tap.ok();
            Folder.waitShown(a, "a.txt");
            // Accepting the prompt stores the trust on the saved connection, so later opens skip
            // it.
            assertEquals("true", ServerStore.getServer(c.getUuid()).getOption("TRUSTED_SERVER"));
        }
    }

    @Test
    @Config(shadows = DocumentsTestProvider.QueryShadow.class)
    public void j37_missingStorageGrantAsksForAccess() throws Exception {
        File storage = tmp.newFolder("device");
        Robo.write(new File(storage, "Card/song.txt"), "la la");
        Uri tree = DocumentsTestProvider.register(storage, "Card");
        // The connection names the tree by URI host and path, but no grant for that tree has been
        // received yet.
        ServerConnection c = Robo.connection(ProtocolType.ProtocolTypeExternalStorage, "Card");
        c.getOptions().put("STORAGE_DOCUMENT_URI_HOST_KEY", tree.getHost());
        c.getOptions().put("STORAGE_DOCUMENT_URI_PATH_KEY", tree.getPath());
        MainActivity a = home(c);
        dialogShown(StringIds.permissionRequired);
        Tap.ok();
        // OK on the dialog starts the tree picker. Returning the tree as its result grants access.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        a.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        // The connection is opened again after the grant, and this time it lists the card.
        Robo.clickHomeRow(a, "Card");
        Folder.waitShown(a, "song.txt");
    }

    @Test
    public void j38_remoteAudioPlaysThroughTheStreamUrl() throws Exception {
        try (SmbTestServer smb = new SmbTestServer(tmp.newFolder("smb"))) {
            // 300000 random bytes from a fixed seed give the same content on every run.
            byte[] song = new byte[300000];
            new Random(1).nextBytes(song);
            Files.write(new File(smb.share, "song.mp3").toPath(), song);
            MainActivity a = home(smb.connection("Music share", "secret"));
            Folder.waitShown(a, "song.mp3");
            Folder.itemAction(a, "song.mp3", a.getString(StringIds.play));
            // Play hands the file to another app through an ACTION_VIEW intent, typed audio/mpeg
            // for .mp3.
            Intent player = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, player.getAction());
            assertEquals("audio/mpeg", player.getType());
            URL url = new URL(player.getDataString());
            // The URL points at a server on the loopback address, run by the app.
            assertEquals("127.0.0.1", url.getHost());
            HttpURLConnection whole = (HttpURLConnection) url.openConnection();
            assertArrayEquals(song, whole.getInputStream().readAllBytes());
            HttpURLConnection part = (HttpURLConnection) url.openConnection();
            part.setRequestProperty("Range", "bytes=1000-1999");
            // The Range header asks for bytes 1000 through 1999 inclusive, 1000 bytes. The answer
            // must be 206 Partial Content and match copyOfRange(1000, 2000), whose end index is
            // exclusive.
            assertEquals(206, part.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(song, 1000, 2000), part.getInputStream().readAllBytes());
        } finally {
            // The app's stream server is stopped in finally, so it does not outlive the test when
            // an assertion fails.
            RemoteSyncManager.getInstance().stopServer();
        }
    }
}
