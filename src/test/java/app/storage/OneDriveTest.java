/*
 * Runs the OneDrive connection against a local Graph server that serves the drive folder from
 * disk, with sign-in answering as the user named in the app.msal_user property. setUp starts the
 * server, points OneDriveStorage at it and clears the account app kept from an earlier test.
 * tearDown closes the server and removes both properties. Each test signs in through connect,
 * which adds the connection from the add-connection grid and opens it from Home. The test then
 * uses the folder screen and checks files under drive or the connections in ServerStore.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import standin.cloud.GraphStandInServer;
import testsupport.CloudScreens;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Search;
import testsupport.Tap;

/** J32: OneDrive through the Graph and MSAL stand-ins, driven from Home and the folder screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OneDriveTest {
    /**
     * Sign-in saves the connection under this name, so it is both the Home row title and the name
     * asserted on the saved connection.
     */
    private static final String USER = "tester@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder served as the drive root. The assertions expect it to hold Docs (with inner.txt)
     * and Notes.txt containing hello.
     */
    private File drive;
    private GraphStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        drive = CloudScreens.files(tmp.newFolder("drive"));
        server = new GraphStandInServer(drive);
        System.setProperty(OneDriveStorage.GRAPH_URL_PROPERTY, server.serviceRoot());
        // connect and the assertions expect a connection named after this user, which is the
        // account sign-in answers with.
        System.setProperty("app.msal_user", USER);
        // the client application of an earlier test belongs to that test's app
        OneDriveStorage.setAccountApp(null);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(OneDriveStorage.GRAPH_URL_PROPERTY);
        System.clearProperty("app.msal_user");
    }

    /** Signs in from the add-connection grid, then opens the new connection from Home. */
    private void connect() {
        activity = Robo.startHome();
        Robo.addConnection(activity, "OneDrive");
        // Sign-in finishes asynchronously, so Home is polled until the new row appears.
        Robo.waitFor(() -> Robo.homeTitles(activity).contains(USER));
        Robo.clickHomeRow(activity, USER);
        // Waiting for Notes.txt leaves every test inside the drive root with its first listing
        // loaded.
        Folder.waitShown(activity, "Notes.txt");
    }

    @Test
    public void j32_signInFromGridSavesConnectionAndLists() {
        connect();
        // Index 0 is the only saved server, because Robolectric gives each test fresh app data.
        ServerConnection saved = (ServerConnection) ServerStore.loadServers().get(0);
        assertEquals(ProtocolType.ProtocolTypeOneDrive, saved.getProtocolType());
        assertEquals(USER, saved.getName());
        // The drive root lists Shared with me alongside its own items.
        assertTrue(Folder.names(activity).containsAll(Arrays.asList(
                activity.getString(StringIds.sharedWithMe), "Docs", "Notes.txt")));
    }

    @Test
    public void j32_openFolder() {
        connect();
        Folder.enter(activity, "Docs", "inner.txt");
    }

    @Test
    public void j32_newFolder() {
        connect();
        Folder.newFolder(activity, "Made");
        assertTrue(new File(drive, "Made").isDirectory());
    }

    @Test
    public void j32_rename() {
        connect();
        Folder.rename(activity, "Notes.txt", "b");
        assertTrue(new File(drive, "b.txt").isFile() && !new File(drive, "Notes.txt").exists());
    }

    @Test
    public void j32_move() {
        connect();
        Folder.itemAction(activity, "Notes.txt", activity.getString(StringIds.move));
        // The picker goes from the account row straight to Docs, with no My Drive level as in the
        // Drive test.
        Tap.pick(activity, USER, "Docs");
        Robo.waitFor(() -> new File(drive, "Docs/Notes.txt").isFile());
        assertFalse(new File(drive, "Notes.txt").exists());
    }

    @Test
    public void j32_delete() {
        connect();
        Folder.delete(activity, "Notes.txt", new File(drive, "Notes.txt"));
    }

    @Test
    public void j32_uploadFromDevice() throws Exception {
        connect();
        // larger than one upload chunk (320 KiB)
        byte[] big = CloudScreens.uploadFolder(activity, 700000, USER);
        assertArrayEquals(big, Files.readAllBytes(new File(drive, "Up/big.bin").toPath()));
        assertEquals("small", Robo.read(new File(drive, "Up/small.txt")));
    }

    @Test
    public void j32_downloadToDevice() throws Exception {
        connect();
        assertEquals("hello", Robo.read(Folder.saveToDevice(activity, "Notes.txt")));
    }

    @Test
    public void j32_openTextFile() {
        connect();
        assertEquals("hello", Folder.openText(activity, "Notes.txt").getText().toString().trim());
    }

    @Test
    public void j32_search() throws Exception {
        Robo.write(new File(drive, "Docs/more notes.txt"), "x");
        Robo.write(new File(drive, "Docs/notes2.txt"), "x");
        // a small page, so that the results come in two pages
        server.pageSize = 2;
        connect();
        Search.all(activity, "notes");
        Robo.waitFor(() -> Search.names(activity).equals(Arrays.asList("Notes.txt", "more notes.txt", "notes2.txt")));
    }

    /** Signing in again for a saved connection, whose account MSAL no longer knows, keeps that connection. */
    @Test
    public void j32_signInAgainKeepsTheSavedConnection() {
        connect();
        // Clearing these preferences drops USER from the account store sign-in uses, so opening
        // the saved connection must sign in again.
        activity.getSharedPreferences("msal_standin", Context.MODE_PRIVATE).edit().clear().commit();
        // Pops back to the Home entry without removing it (flags 0), so Home's rows are clickable
        // again.
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(activity, USER);
        // The user is back in the account store once the repeated sign-in completes.
        Robo.waitFor(() -> activity.getSharedPreferences("msal_standin", Context.MODE_PRIVATE).contains(USER));
        Robo.idle();
        // One connection, not two: the repeated sign-in updated the saved connection rather than
        // adding another.
        assertEquals(1, ServerStore.loadServers().size());
    }

    @Test
    public void j32_deleteFromHomeSignsOut() {
        connect();
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.idle();
        // Deletes the connection through its Home row menu. Tap.ok confirms the delete.
        Robo.connectionMenu(activity, USER, ViewIds.menuDeleteConnection);
        Tap.ok();
        assertTrue(ServerStore.loadServers().isEmpty());
        // Deleting also removed the account from the sign-in store, which signs the user out.
        assertFalse(activity.getSharedPreferences("msal_standin", Context.MODE_PRIVATE).contains(USER));
    }
}
