/*
 * Tests Box storage against a local Box server that serves a temporary folder, reached by setting
 * the BoxConfig URL system property to the server's address. setUp builds the folder and server
 * and clears BoxProvider's session cache, and tearDown closes the server and clears the property.
 * Most tests call open(), which saves a Box connection for a user id, opens it from Home and waits
 * for the listing; they then act through the folder screen and check the result in the served
 * folder. The other tests cover the free-version gate, sign-in and a refused user.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.storage2.ServerStore;
import com.box.androidsdk.content.BoxConfig;
import standin.cloud.BoxStandInServer;
import testsupport.CloudScreens;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Search;
import testsupport.Tap;

/**
 * J34: Box, a paid feature. The free version's grid shows the upgrade dialog; behind that gate the
 * tests start at BoxProvider's login or at a saved Box connection, against the Box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BoxTest {
    /**
     * The account name: sign-in names the connection after it, and the Home row is found by it.
     */
    private static final String USER = "boxer@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder the server serves; tests check each file operation by looking here directly.
     */
    private File drive;
    private BoxStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Filled by CloudScreens.files; the tests expect Notes.txt holding "hello", the folder
        // Docs and Docs/inner.txt.
        drive = CloudScreens.files(tmp.newFolder("box"));
        server = new BoxStandInServer(drive, USER);
        // The property is set before any Box call so that the SDK's requests go to this test's
        // server.
        System.setProperty(BoxConfig.BOX_URL_PROPERTY, server.url());
        // sessions of an earlier test belong to that test's server
        BoxProvider.sessionCache().clear();
    }

    @After
    public void tearDown() {
        server.close();
        // Clearing the property keeps the next test from reaching a closed server.
        System.clearProperty(BoxConfig.BOX_URL_PROPERTY);
    }

    /** Starts at Home with a saved Box connection of the given user and opens it. */
    private void open(String userId) {
        activity = Robo.startHome();
        ServerConnection box = Robo.connection(ProtocolType.ProtocolTypeBox, USER);
        // The user id is the only field that ties the connection to an account on the server;
        // j34_signInFailureDoesNotHang passes one the server does not know.
        box.getOptions().put("BOX_USER_ID_KEY", userId);
        Robo.saveConnection(activity, box);
        Robo.clickHomeRow(activity, USER);
    }

    private void open() {
        open(server.userId);
        Folder.waitShown(activity, "Notes.txt");
    }

    @Test
    public void j34_freeGridShowsUpgradeDialog() {
        activity = Robo.startHome();
        // Adding Box from the grid must show the upgrade dialog and save no connection.
        Robo.addConnection(activity, "Box");
        assertEquals(activity.getString(StringIds.upgradeTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(ServerStore.loadServers().isEmpty());
    }

    @Test
    public void j34_signInSavesConnection() {
        activity = Robo.startHome();
        // Calling login directly on a new provider goes past the grid's gate; it saves a
        // connection that then appears on Home under the account name.
        new BoxProvider().login();
        Robo.waitFor(() -> Robo.homeTitles(activity).contains(USER));
        ServerConnection saved = (ServerConnection) ServerStore.loadServers().get(0);
        assertEquals(ProtocolType.ProtocolTypeBox, saved.getProtocolType());
        assertEquals(server.userId, saved.getOption("BOX_USER_ID_KEY"));
    }

    @Test
    public void j34_signInFailureDoesNotHang() {
        // a saved connection of a user the service refuses: the folder screen gives up at once
        open("no-such-user");
        // The refused user ends in a load-failed toast and an empty list rather than a wait that
        // never ends.
        Robo.waitFor(() -> ShadowToast.showedToast(activity.getString(StringIds.loadFailed)));
        assertTrue(Folder.names(activity).isEmpty());
    }

    @Test
    public void j34_list() {
        open();
        assertTrue(Folder.names(activity).containsAll(Arrays.asList("Docs", "Notes.txt")));
    }

    @Test
    public void j34_openFolder() {
        open();
        Folder.enter(activity, "Docs", "inner.txt");
    }

    @Test
    public void j34_newFolder() {
        open();
        Folder.newFolder(activity, "Made");
        assertTrue(new File(drive, "Made").isDirectory());
    }

    @Test
    public void j34_rename() {
        open();
        // The new name "b" keeps the old extension, so the file on disk becomes b.txt.
        Folder.rename(activity, "Notes.txt", "b");
        assertTrue(new File(drive, "b.txt").isFile() && !new File(drive, "Notes.txt").exists());
    }

    @Test
    public void j34_move() {
        open();
        Folder.itemAction(activity, "Notes.txt", activity.getString(StringIds.move));
        // Picks the Box connection and its Docs folder as the target of the move.
        Tap.pick(activity, USER, "Docs");
        Robo.waitFor(() -> new File(drive, "Docs/Notes.txt").isFile());
        assertFalse(new File(drive, "Notes.txt").exists());
    }

    @Test
    public void j34_delete() {
        open();
        Folder.delete(activity, "Docs", new File(drive, "Docs"));
    }

    @Test
    public void j34_uploadFromDevice() throws Exception {
        open();
        Robo.write(new File(Environment.getExternalStorageDirectory(), "up.txt"), "uploaded");
        // The file is first written to device storage and then copied into Docs on the server.
        Folder.copyFromDevice(activity, "up.txt", USER, "Docs");
        assertEquals("uploaded", Robo.read(new File(drive, "Docs/up.txt")));
    }

    @Test
    public void j34_downloadToDevice() throws Exception {
        open();
        // Notes.txt on the server holds "hello", so the downloaded copy must match it.
        assertEquals("hello", Robo.read(Folder.saveToDevice(activity, "Notes.txt")));
    }

    @Test
    public void j34_openTextFile() {
        open();
        assertEquals("hello", Folder.openText(activity, "Notes.txt").getText().toString().trim());
    }

    @Test
    public void j34_search() {
        open();
        Search.all(activity, "inner");
        Robo.waitFor(() -> Search.names(activity).equals(Arrays.asList("inner.txt")));
    }
}
