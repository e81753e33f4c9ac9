package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Environment;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import app.transfer.TransferManager;
import standin.cloud.DriveStandInServer;
import testsupport.CloudScreens;
import testsupport.Robo;
import testsupport.Search;

/**
 * J33: Google Drive through the Drive API and Google sign-in stand-ins, with a connection the test
 * saves (no screen makes one), driven from Home and the folder screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GoogleDriveTest {
    private static final String USER = "drive@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private DriveStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("my-drive");
        Files.write(new File(root, "Notes.txt").toPath(), "hello".getBytes());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Photo.png"));
        new File(root, "Docs").mkdir();
        Files.write(new File(root, "Docs/inner.txt").toPath(), "in".getBytes());
        File shared = tmp.newFolder("shared-drives");
        new File(shared, "Team").mkdir();
        Files.write(new File(shared, "Team/plan.txt").toPath(), "plan".getBytes());
        server = new DriveStandInServer(root, shared, USER);
        // a small page, so that listings go on through their page tokens
        server.pageSize = 1;
        System.setProperty(DriveProvider.DRIVE_URL_PROPERTY, server.rootUrl());
        CloudScreens.freshDatabase();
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
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(USER, "com.google"));
        ServerConnection connection = new ServerConnection();
        connection.setUuid(UUID.randomUUID().toString());
        connection.setName(USER);
        connection.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
        connection.getOptions().put("GDRIVE_USER_ID_KEY", USER);
        activity = Robo.startHome();
        ServerStore.saveServer(connection);
        activity.refreshConnections();
        Robo.clickHomeRow(activity, USER);
        CloudScreens.waitShown(activity, activity.getString(StringIds.myDrive));
        CloudScreens.tap(CloudScreens.list(activity), activity.getString(StringIds.myDrive));
        CloudScreens.waitShown(activity, "Notes.txt");
    }

    /** In the location picker of a move or copy: the connection, then folders, then "use this folder". */
    private void pick(String... folders) {
        Fragment source = activity.getSupportFragmentManager().findFragmentByTag("LocationPickerFragment");
        CloudScreens.tap(source.getView().findViewById(ViewIds.viewLowerV2), USER);
        for (String folder : folders) {
            Robo.waitFor(() -> CloudScreens.has(pickerLevel(source).findViewById(ViewIds.folderPickerListview), folder));
            CloudScreens.tap(pickerLevel(source).findViewById(ViewIds.folderPickerListview), folder);
        }
        pickerLevel(source).findViewById(ViewIds.folderPickerSaveButton).performClick();
        Robo.idle();
    }

    private static android.view.View pickerLevel(Fragment source) {
        List<Fragment> levels = source.getChildFragmentManager().getFragments();
        return levels.get(levels.size() - 1).getView();
    }

    /** Whether the cache holds the picture's thumbnail (it lies in a folder named by the file's id). */
    private static boolean thumbnailMade() {
        try (Stream<Path> files = Files.walk(new File(StorageLocations.getCachePath()).toPath())) {
            return files.anyMatch(f -> f.endsWith("Photo.png_thumb.png") && f.toFile().length() > 0);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void j33_list() {
        connect();
        CloudScreens.waitShown(activity, "Docs");
        assertEquals(Arrays.asList("Docs", "Notes.txt", "Photo.png"), CloudScreens.shown(activity));
        // the picture's row gets the thumbnail Drive makes
        Robo.waitFor(GoogleDriveTest::thumbnailMade);
        activity.getSupportFragmentManager().popBackStackImmediate();
        Robo.idle();
        assertTrue(CloudScreens.shown(activity).containsAll(Arrays.asList(activity.getString(StringIds.starred),
                activity.getString(StringIds.sharedWithMe), activity.getString(StringIds.sharedDrives))));
        CloudScreens.tap(CloudScreens.list(activity), activity.getString(StringIds.sharedDrives));
        CloudScreens.waitShown(activity, "Team");
        CloudScreens.tap(CloudScreens.list(activity), "Team");
        CloudScreens.waitShown(activity, "plan.txt");
    }

    @Test
    public void j33_openFolder() {
        connect();
        CloudScreens.tap(CloudScreens.list(activity), "Docs");
        CloudScreens.waitShown(activity, "inner.txt");
    }

    @Test
    public void j33_newFolder() {
        connect();
        shadowOf(activity).clickMenuItem(ViewIds.menuNewFolder);
        CloudScreens.answer("Made");
        CloudScreens.waitShown(activity, "Made");
        assertTrue(new File(root, "Made").isDirectory());
    }

    @Test
    public void j33_newTextFile() {
        connect();
        shadowOf(activity).clickMenuItem(ViewIds.menuNewTextFile);
        CloudScreens.answer("todo");
        CloudScreens.waitShown(activity, "todo.txt");
        assertTrue(new File(root, "todo.txt").isFile());
    }

    @Test
    public void j33_rename() {
        connect();
        CloudScreens.itemAction(activity, "Notes.txt", activity.getString(StringIds.rename));
        CloudScreens.answer("Renamed");
        CloudScreens.waitShown(activity, "Renamed.txt");
        assertTrue(new File(root, "Renamed.txt").isFile() && !new File(root, "Notes.txt").exists());
    }

    @Test
    public void j33_move() {
        connect();
        CloudScreens.itemAction(activity, "Notes.txt", activity.getString(StringIds.move));
        pick(activity.getString(StringIds.myDrive), "Docs");
        Robo.waitFor(() -> new File(root, "Docs/Notes.txt").isFile());
        assertFalse(new File(root, "Notes.txt").exists());
    }

    @Test
    public void j33_delete() {
        connect();
        CloudScreens.itemAction(activity, "Docs", activity.getString(StringIds.delete));
        CloudScreens.answer(null);
        Robo.waitFor(() -> {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            return !new File(root, "Docs").exists() && CloudScreens.shown(activity).equals(Arrays.asList("Notes.txt", "Photo.png"));
        });
    }

    @Test
    public void j33_upload() throws Exception {
        connect();
        // a folder on the device with a small file and one of more than one upload chunk (256 KiB)
        File up = new File(Environment.getExternalStorageDirectory(), "Up");
        up.mkdirs();
        byte[] big = new byte[600000];
        new Random(1).nextBytes(big);
        Files.write(new File(up, "big.bin").toPath(), big);
        Files.write(new File(up, "small.txt").toPath(), "small".getBytes());
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(activity, activity.getString(StringIds.internalStorage));
        CloudScreens.waitShown(activity, "Up");
        CloudScreens.itemAction(activity, "Up", activity.getString(StringIds.copyTo));
        pick(activity.getString(StringIds.myDrive));
        Robo.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertArrayEquals(big, Files.readAllBytes(new File(root, "Up/big.bin").toPath()));
        assertEquals("small", new String(Files.readAllBytes(new File(root, "Up/small.txt").toPath())));
    }

    @Test
    public void j33_download() throws Exception {
        connect();
        CloudScreens.itemAction(activity, "Notes.txt", activity.getString(StringIds.saveToDevice));
        File saved = new File(StorageLocations.getDownloadPath(), "Notes.txt");
        Robo.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void j33_openTextFile() {
        connect();
        CloudScreens.tap(CloudScreens.list(activity), "Notes.txt");
        Robo.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment") != null);
        EditText text = CloudScreens.dialogView(activity, "TextReaderFragment").findViewById(ViewIds.textEditor);
        Robo.waitFor(() -> text.getText().toString().trim().equals("hello"));
    }

    @Test
    public void j33_search() throws Exception {
        Files.write(new File(root, "Docs/more notes.txt").toPath(), "x".getBytes());
        connect();
        Search.all(activity, "notes");
        Robo.waitFor(() -> Search.names(activity).equals(Arrays.asList("Notes.txt", "more notes.txt")));
    }
}
