/*
 * Drives the Google Drive connection end to end against a local HTTP server that serves two
 * temporary folders from disk: my-drive as My Drive and shared-drives as the shared drives. setUp
 * starts a fresh server for each test and points DriveProvider at it through a system property,
 * and tearDown closes it and clears the property. Every test calls connect before touching the
 * screen. connect puts the account on the device, saves a Drive connection and opens My Drive. The
 * test then works on the folder screen and checks the outcome on disk under root.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import standin.cloud.DriveStandInServer;
import testsupport.CloudScreens;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Search;
import testsupport.Tap;

/**
 * J33: Google Drive through the Drive API and Google sign-in stand-ins, with a connection the test
 * saves (no screen makes one), driven from Home and the folder screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GoogleDriveTest {
    /**
     * One name serves three roles: the Google account added to AccountManager, the saved
     * connection's name and the Home row that connect clicks.
     */
    private static final String USER = "drive@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder served as My Drive. The assertions below expect CloudScreens.files to have filled
     * it with Docs (holding inner.txt), Notes.txt containing hello, and Photo.png.
     */
    private File root;
    private DriveStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        root = CloudScreens.files(tmp.newFolder("my-drive"));
        File shared = tmp.newFolder("shared-drives");
        Robo.write(new File(shared, "Team/plan.txt"), "plan");
        // The second folder backs Shared drives. j33_list reaches Team/plan.txt through Shared
        // drives, then Team.
        server = new DriveStandInServer(root, shared, USER);
        // a small page, so that listings go on through their page tokens
        server.pageSize = 1;
        // The property is set before any activity starts, so the provider sends its requests to
        // this server's URL. tearDown removes it again so later tests don't inherit it.
        System.setProperty(DriveProvider.DRIVE_URL_PROPERTY, server.rootUrl());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(DriveProvider.DRIVE_URL_PROPERTY);
    }

    /**
     * The account is on the device and its connection saved; Home lists it, the user opens it and
     * then My Drive.
     */
    private void connect() {
        // The account type com.google marks USER as a Google account on the shadowed device, the
        // same id that GDRIVE_USER_ID_KEY gives the connection below.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(USER, "com.google"));
        ServerConnection connection = Robo.connection(ProtocolType.ProtocolTypeGoogleDrive, USER);
        // The options are filled in before saveConnection, so the stored connection already
        // carries the user id.
        connection.getOptions().put("GDRIVE_USER_ID_KEY", USER);
        activity = Robo.startHome();
        Robo.saveConnection(activity, connection);
        Robo.clickHomeRow(activity, USER);
        Folder.waitShown(activity, activity.getString(StringIds.myDrive));
        // Folder.enter waits until Notes.txt shows, so every test begins inside My Drive with its
        // first listing loaded.
        Folder.enter(activity, activity.getString(StringIds.myDrive), "Notes.txt");
    }

    /** Whether the cache holds the picture's thumbnail (it lies in a folder named by the file's id). */
    private static boolean thumbnailMade() {
        // try-with-resources closes the Files.walk stream, which keeps directory handles open
        // while it is in use.
        try (Stream<Path> files = Files.walk(new File(StorageLocations.getCachePath()).toPath())) {
            // An empty file does not count, so the wait goes on until the thumbnail has content.
            return files.anyMatch(f -> f.endsWith("Photo.png_thumb.png") && f.toFile().length() > 0);
        } catch (IOException e) {
            // If the cache folder cannot be walked yet, the method answers false and Robo.waitFor
            // polls again instead of failing.
            return false;
        }
    }

    @Test
    public void j33_list() {
        connect();
        Folder.waitShown(activity, "Docs");
        // With pageSize 1, these three entries arrive as three pages. Seeing all of them shows
        // that every page token was followed.
        assertEquals(Arrays.asList("Docs", "Notes.txt", "Photo.png"), Folder.names(activity));
        // the picture's row gets the thumbnail Drive makes
        Robo.waitFor(GoogleDriveTest::thumbnailMade);
        // Popping the My Drive screen returns to the account's own screen, which lists the Drive
        // sections rather than files.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Robo.idle();
        assertTrue(Folder.names(activity).containsAll(Arrays.asList(activity.getString(StringIds.starred),
                activity.getString(StringIds.sharedWithMe), activity.getString(StringIds.sharedDrives))));
        Folder.enter(activity, activity.getString(StringIds.sharedDrives), "Team");
        Folder.enter(activity, "Team", "plan.txt");
    }

    @Test
    public void j33_openFolder() {
        connect();
        Folder.enter(activity, "Docs", "inner.txt");
    }

    @Test
    public void j33_newFolder() {
        connect();
        Folder.newFolder(activity, "Made");
        assertTrue(new File(root, "Made").isDirectory());
    }

    @Test
    public void j33_newTextFile() {
        connect();
        Tap.menu(activity, ViewIds.menuNewTextFile);
        Tap.typeAndOk(ViewIds.nameEdit, "todo");
        Folder.waitShown(activity, "todo.txt");
        assertTrue(new File(root, "todo.txt").isFile());
    }

    @Test
    public void j33_rename() {
        connect();
        Folder.rename(activity, "Notes.txt", "Renamed");
        // Renamed becomes Renamed.txt because the rename keeps the old extension. The old name
        // must be gone, not copied.
        assertTrue(new File(root, "Renamed.txt").isFile() && !new File(root, "Notes.txt").exists());
    }

    @Test
    public void j33_move() {
        connect();
        Folder.itemAction(activity, "Notes.txt", activity.getString(StringIds.move));
        // The picker path starts at the account row, then My Drive, then Docs.
        Tap.pick(activity, USER, activity.getString(StringIds.myDrive), "Docs");
        Robo.waitFor(() -> new File(root, "Docs/Notes.txt").isFile());
        assertFalse(new File(root, "Notes.txt").exists());
    }

    @Test
    public void j33_delete() {
        connect();
        Folder.delete(activity, "Docs", new File(root, "Docs"));
        assertEquals(Arrays.asList("Notes.txt", "Photo.png"), Folder.names(activity));
    }

    @Test
    public void j33_upload() throws Exception {
        connect();
        // 600000 bytes go into Up/big.bin next to Up/small.txt. The returned array is big.bin's
        // content, compared byte for byte below.
        byte[] big = CloudScreens.uploadFolder(activity, 600000, USER, activity.getString(StringIds.myDrive));
        assertArrayEquals(big, Files.readAllBytes(new File(root, "Up/big.bin").toPath()));
        assertEquals("small", Robo.read(new File(root, "Up/small.txt")));
    }

    @Test
    public void j33_download() throws Exception {
        connect();
        assertEquals("hello", Robo.read(Folder.saveToDevice(activity, "Notes.txt")));
    }

    @Test
    public void j33_openTextFile() {
        connect();
        assertEquals("hello", Folder.openText(activity, "Notes.txt").getText().toString().trim());
    }

    @Test
    public void j33_search() throws Exception {
        // The file is written before connect and sits inside Docs, so the search must look below
        // the open folder. Notes.txt matching notes also shows that the match ignores case.
        Robo.write(new File(root, "Docs/more notes.txt"), "x");
        connect();
        Search.all(activity, "notes");
        Robo.waitFor(() -> Search.names(activity).equals(Arrays.asList("Notes.txt", "more notes.txt")));
    }
}
