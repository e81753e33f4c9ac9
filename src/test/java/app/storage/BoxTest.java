package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.nio.file.Files;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import app.transfer.TransferManager;
import com.box.androidsdk.content.BoxConfig;
import standin.cloud.BoxStandInServer;
import testsupport.CloudScreens;
import testsupport.Robo;

/**
 * J34: Box, a paid feature. The free version's grid shows the upgrade dialog; behind that gate the
 * tests start at BoxProvider's login or at a saved Box connection, against the Box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BoxTest {
    private static final String USER = "boxer@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File drive;
    private BoxStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        drive = tmp.newFolder("box");
        Files.write(new File(drive, "a.txt").toPath(), "hello".getBytes());
        new File(drive, "Docs").mkdir();
        Files.write(new File(drive, "Docs/inner.txt").toPath(), "in".getBytes());
        server = new BoxStandInServer(drive, USER);
        System.setProperty(BoxConfig.BOX_URL_PROPERTY, server.url());
        // sessions of an earlier test belong to that test's server
        BoxProvider.sessionCache().clear();
        CloudScreens.freshDatabase();
        // the transfer queue is a singleton too: items of an earlier test's app never end
        TransferManager.getInstance().getItems().clear();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(BoxConfig.BOX_URL_PROPERTY);
    }

    /** Starts at Home with a saved Box connection of the given user and opens it. */
    private void open(String userId) {
        activity = Robo.startHome();
        ServerConnection box = new ServerConnection();
        box.setUuid("box-1");
        box.setProtocolType(ProtocolType.ProtocolTypeBox);
        box.setName(USER);
        box.getOptions().put("BOX_USER_ID_KEY", userId);
        ServerStore.saveServer(box);
        activity.refreshConnections();
        Robo.idle();
        CloudScreens.tap(activity.findViewById(ViewIds.homeRecyclerView), USER);
    }

    private void open() {
        open(server.userId);
        CloudScreens.waitShown(activity, "a.txt");
    }

    @Test
    public void j34_freeGridShowsUpgradeDialog() {
        activity = Robo.startHome();
        activity.findViewById(ViewIds.addConnectionButton).performClick();
        Robo.idle();
        CloudScreens.tap(CloudScreens.dialogView(activity, "NewConnectionFragment").findViewById(ViewIds.protocolGrid), "Box");
        assertEquals(activity.getString(StringIds.upgradeTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(ServerStore.loadServers().isEmpty());
    }

    @Test
    public void j34_signInSavesConnection() {
        activity = Robo.startHome();
        new BoxProvider().login();
        RecyclerView home = activity.findViewById(ViewIds.homeRecyclerView);
        CloudScreens.waitFor(() -> CloudScreens.has(home, USER));
        ServerConnection saved = (ServerConnection) ServerStore.loadServers().get(0);
        assertEquals(ProtocolType.ProtocolTypeBox, saved.getProtocolType());
        assertEquals(server.userId, saved.getOption("BOX_USER_ID_KEY"));
    }

    @Test
    public void j34_signInFailureDoesNotHang() {
        // a saved connection of a user the service refuses: the folder screen gives up at once
        open("no-such-user");
        CloudScreens.waitFor(() -> ShadowToast.showedToast(activity.getString(StringIds.loadFailed)));
        assertTrue(CloudScreens.shown(activity).isEmpty());
    }

    @Test
    public void j34_list() {
        open();
        assertTrue(CloudScreens.shown(activity).containsAll(java.util.Arrays.asList("Docs", "a.txt")));
    }

    @Test
    public void j34_openFolder() {
        open();
        CloudScreens.tap(CloudScreens.list(activity), "Docs");
        CloudScreens.waitShown(activity, "inner.txt");
    }

    @Test
    public void j34_newFolder() {
        open();
        shadowOf(activity).clickMenuItem(ViewIds.menuNewFolder);
        CloudScreens.answer("Made");
        CloudScreens.waitShown(activity, "Made");
        assertTrue(new File(drive, "Made").isDirectory());
    }

    @Test
    public void j34_rename() {
        open();
        CloudScreens.itemAction(activity, "a.txt", activity.getString(StringIds.rename));
        CloudScreens.answer("b");
        CloudScreens.waitShown(activity, "b.txt");
        assertTrue(new File(drive, "b.txt").isFile() && !new File(drive, "a.txt").exists());
    }

    @Test
    public void j34_move() {
        open();
        CloudScreens.itemAction(activity, "a.txt", activity.getString(StringIds.move));
        CloudScreens.pickFolder(activity, USER, "Docs");
        CloudScreens.waitFor(() -> new File(drive, "Docs/a.txt").isFile());
        assertFalse(new File(drive, "a.txt").exists());
    }

    @Test
    public void j34_delete() {
        open();
        CloudScreens.itemAction(activity, "Docs", activity.getString(StringIds.delete));
        CloudScreens.answer(null);
        CloudScreens.waitFor(() -> !new File(drive, "Docs").exists() && !CloudScreens.shown(activity).contains("Docs"));
    }

    @Test
    public void j34_uploadFromDevice() throws Exception {
        open();
        File local = new File(Environment.getExternalStorageDirectory(), "up.txt");
        Files.write(local.toPath(), "uploaded".getBytes());
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.idle();
        CloudScreens.tap(activity.findViewById(ViewIds.homeRecyclerView), activity.getString(StringIds.internalStorage));
        CloudScreens.waitShown(activity, "up.txt");
        CloudScreens.itemAction(activity, "up.txt", activity.getString(StringIds.copyTo));
        CloudScreens.pickFolder(activity, USER, "Docs");
        File uploaded = new File(drive, "Docs/up.txt");
        CloudScreens.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertEquals("uploaded", new String(Files.readAllBytes(uploaded.toPath())));
    }

    @Test
    public void j34_downloadToDevice() {
        open();
        CloudScreens.itemAction(activity, "a.txt", activity.getString(StringIds.saveToDevice));
        File saved = new File(StorageLocations.getDownloadPath(), "a.txt");
        CloudScreens.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertEquals(5, saved.length());
    }

    @Test
    public void j34_openTextFile() {
        open();
        CloudScreens.tap(CloudScreens.list(activity), "a.txt");
        CloudScreens.waitFor(() -> {
            EditText text = CloudScreens.dialogView(activity, "TextReaderFragment").findViewById(ViewIds.textEditor);
            return text.getText().toString().trim().equals("hello");
        });
    }

    @Test
    public void j34_search() {
        open();
        shadowOf(activity).clickMenuItem(ViewIds.menuSearch);
        Robo.idle();
        android.view.View search = CloudScreens.dialogView(activity, "SearchFragment");
        ((RadioButton) search.findViewById(ViewIds.SCOPE_ALL_FOLDERS)).setChecked(true);
        ((SearchView) search.findViewById(ViewIds.SEARCH_VIEW)).setQuery("inner", true);
        RecyclerView results = search.findViewById(ViewIds.FILE_LIST);
        CloudScreens.waitFor(() -> CloudScreens.has(results, "inner.txt"));
    }
}
