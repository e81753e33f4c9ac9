package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.PopupMenu;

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
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import app.transfer.TransferManager;
import standin.cloud.GraphStandInServer;
import testsupport.CloudScreens;
import testsupport.Robo;

/** J32: OneDrive through the Graph and MSAL stand-ins, driven from Home and the folder screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OneDriveTest {
    private static final String USER = "tester@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File drive;
    private GraphStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        drive = tmp.newFolder("drive");
        Files.write(new File(drive, "a.txt").toPath(), "hello".getBytes());
        new File(drive, "Docs").mkdir();
        Files.write(new File(drive, "Docs/inner.txt").toPath(), "in".getBytes());
        server = new GraphStandInServer(drive);
        System.setProperty(OneDriveStorage.GRAPH_URL_PROPERTY, server.serviceRoot());
        System.setProperty("app.msal_user", USER);
        // the client application of an earlier test belongs to that test's app
        OneDriveStorage.setAccountApp(null);
        CloudScreens.freshDatabase();
        // the transfer queue is a singleton too: items of an earlier test's app never end
        TransferManager.getInstance().getItems().clear();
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
        activity.findViewById(ViewIds.addConnectionButton).performClick();
        Robo.idle();
        CloudScreens.tap(CloudScreens.dialogView(activity, "NewConnectionFragment").findViewById(ViewIds.protocolGrid), "OneDrive");
        RecyclerView home = activity.findViewById(ViewIds.homeRecyclerView);
        CloudScreens.waitFor(() -> CloudScreens.has(home, USER));
        CloudScreens.tap(home, USER);
        CloudScreens.waitShown(activity, "a.txt");
    }

    @Test
    public void j32_signInFromGridSavesConnectionAndLists() {
        connect();
        ServerConnection saved = (ServerConnection) ServerStore.loadServers().get(0);
        assertEquals(ProtocolType.ProtocolTypeOneDrive, saved.getProtocolType());
        assertEquals(USER, saved.getName());
        assertTrue(CloudScreens.shown(activity).containsAll(java.util.Arrays.asList(
                activity.getString(StringIds.sharedWithMe), "Docs", "a.txt")));
    }

    @Test
    public void j32_openFolder() {
        connect();
        CloudScreens.tap(CloudScreens.list(activity), "Docs");
        CloudScreens.waitShown(activity, "inner.txt");
    }

    @Test
    public void j32_newFolder() {
        connect();
        shadowOf(activity).clickMenuItem(ViewIds.menuNewFolder);
        CloudScreens.answer("Made");
        CloudScreens.waitShown(activity, "Made");
        assertTrue(new File(drive, "Made").isDirectory());
    }

    @Test
    public void j32_rename() {
        connect();
        CloudScreens.itemAction(activity, "a.txt", activity.getString(StringIds.rename));
        CloudScreens.answer("b");
        CloudScreens.waitShown(activity, "b.txt");
        assertTrue(new File(drive, "b.txt").isFile() && !new File(drive, "a.txt").exists());
    }

    @Test
    public void j32_move() {
        connect();
        CloudScreens.itemAction(activity, "a.txt", activity.getString(StringIds.move));
        CloudScreens.pickFolder(activity, USER, "Docs");
        CloudScreens.waitFor(() -> new File(drive, "Docs/a.txt").isFile());
        assertFalse(new File(drive, "a.txt").exists());
    }

    @Test
    public void j32_delete() {
        connect();
        CloudScreens.itemAction(activity, "a.txt", activity.getString(StringIds.delete));
        CloudScreens.answer(null);
        CloudScreens.waitFor(() -> !new File(drive, "a.txt").exists() && !CloudScreens.shown(activity).contains("a.txt"));
    }

    @Test
    public void j32_uploadFromDevice() throws Exception {
        connect();
        // a folder on the device with a small file and one larger than one upload chunk (320 KiB)
        File up = new File(Environment.getExternalStorageDirectory(), "Up");
        up.mkdirs();
        byte[] big = new byte[700000];
        new Random(1).nextBytes(big);
        Files.write(new File(up, "big.bin").toPath(), big);
        Files.write(new File(up, "small.txt").toPath(), "small".getBytes());
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.idle();
        CloudScreens.tap(activity.findViewById(ViewIds.homeRecyclerView), activity.getString(StringIds.internalStorage));
        CloudScreens.waitShown(activity, "Up");
        CloudScreens.itemAction(activity, "Up", activity.getString(StringIds.copyTo));
        CloudScreens.pickFolder(activity, USER, null);
        CloudScreens.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertArrayEquals(big, Files.readAllBytes(new File(drive, "Up/big.bin").toPath()));
        assertEquals("small", new String(Files.readAllBytes(new File(drive, "Up/small.txt").toPath())));
    }

    @Test
    public void j32_downloadToDevice() {
        connect();
        CloudScreens.itemAction(activity, "a.txt", activity.getString(StringIds.saveToDevice));
        File saved = new File(StorageLocations.getDownloadPath(), "a.txt");
        CloudScreens.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertEquals(5, saved.length());
    }

    @Test
    public void j32_openTextFile() {
        connect();
        CloudScreens.tap(CloudScreens.list(activity), "a.txt");
        CloudScreens.waitFor(() -> {
            EditText text = CloudScreens.dialogView(activity, "TextReaderFragment").findViewById(ViewIds.textEditor);
            return text.getText().toString().trim().equals("hello");
        });
    }

    @Test
    public void j32_deleteFromHomeSignsOut() {
        connect();
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.idle();
        CloudScreens.connectionMenu(activity, USER);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewIds.menuDeleteConnection));
        CloudScreens.answer(null);
        assertTrue(ServerStore.loadServers().isEmpty());
        assertFalse(activity.getSharedPreferences("msal_standin", Context.MODE_PRIVATE).contains(USER));
    }
}
