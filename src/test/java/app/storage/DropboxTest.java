package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.alrinex.fileexplorer.ui.MainActivity;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import app.transfer.TransferManager;
import standin.cloud.DropboxStandInServer;
import testsupport.CloudScreens;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Search;

/** J31: Dropbox through its API and sign-in stand-in, driven from Home and the folder screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DropboxTest {
    private static final String USER = "dbx@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private DropboxStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("dropbox");
        Files.write(new File(root, "Notes.txt").toPath(), "hello".getBytes());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Photo.png"));
        new File(root, "Docs").mkdir();
        Files.write(new File(root, "Docs/inner.txt").toPath(), "in".getBytes());
        server = new DropboxStandInServer(root, USER);
        // a small page, so that listings and searches go on through their cursors
        server.pageSize = 2;
        CloudScreens.freshDatabase();
        System.setProperty(DropboxProvider.DROPBOX_URL_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(DropboxProvider.DROPBOX_URL_PROPERTY);
    }

    /**
     * Taps Dropbox in the add-connection grid and plays the browser: it opens the sign-in page the
     * SDK's AuthActivity asks for (at the stand-in, as DNS would send it there) and hands the page's
     * redirect back to AuthActivity; then the app comes to the front again.
     */
    private void signIn() throws Exception {
        activity = Robo.startHome();
        activity.findViewById(ViewIds.addConnectionButton).performClick();
        Robo.idle();
        CloudScreens.tap(CloudScreens.dialogView(activity, "NewConnectionFragment").findViewById(ViewIds.protocolGrid), "Dropbox");
        Application app = RuntimeEnvironment.getApplication();
        Intent auth = shadowOf(app).getNextStartedActivity();
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        Robo.idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        URL page = new URL(browser.getDataString().replaceFirst("^https://[^/]+", server.url()));
        HttpURLConnection c = (HttpURLConnection) page.openConnection();
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        Robo.idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        RecyclerView home = activity.findViewById(ViewIds.homeRecyclerView);
        Robo.waitFor(() -> CloudScreens.has(home, USER));
    }

    /** Signs in, then opens the new connection from Home. */
    private void connect() throws Exception {
        signIn();
        Robo.clickHomeRow(activity, USER);
        CloudScreens.waitShown(activity, "Notes.txt");
    }

    @Test
    public void j31_signInFromGridShowsConnectionOnHome() throws Exception {
        signIn();
        ServerConnection saved = (ServerConnection) ServerStore.loadServers().get(0);
        assertEquals(ProtocolType.ProtocolTypeDropbox, saved.getProtocolType());
        assertEquals(USER, saved.getName());
        // the free version's limit of two connections also holds for Dropbox
        ServerConnection second = new ServerConnection();
        second.setUuid("second");
        second.setName("FTP");
        second.setProtocolType(ProtocolType.ProtocolTypeFTP);
        ServerStore.saveServer(second);
        activity.findViewById(ViewIds.addConnectionButton).performClick();
        Robo.idle();
        CloudScreens.tap(CloudScreens.dialogView(activity, "NewConnectionFragment").findViewById(ViewIds.protocolGrid), "Dropbox");
        assertEquals(activity.getString(StringIds.upgradeTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void j31_list() throws Exception {
        connect();
        CloudScreens.waitShown(activity, "Docs");
        assertEquals(Arrays.asList("Docs", "Notes.txt", "Photo.png"), CloudScreens.shown(activity));
        // the picture's row gets the thumbnail Dropbox makes
        String uuid = ((ServerConnection) ServerStore.loadServers().get(0)).getUuid();
        Robo.waitFor(() -> new File(StorageLocations.getCachePath() + "/" + uuid + "/Photo.png_thumb.png").length() > 0);
    }

    @Test
    public void j31_openFolder() throws Exception {
        connect();
        CloudScreens.tap(CloudScreens.list(activity), "Docs");
        CloudScreens.waitShown(activity, "inner.txt");
    }

    @Test
    public void j31_newFolder() throws Exception {
        connect();
        shadowOf(activity).clickMenuItem(ViewIds.menuNewFolder);
        CloudScreens.answer("Made");
        CloudScreens.waitShown(activity, "Made");
        assertTrue(new File(root, "Made").isDirectory());
    }

    @Test
    public void j31_rename() throws Exception {
        connect();
        CloudScreens.itemAction(activity, "Notes.txt", activity.getString(StringIds.rename));
        CloudScreens.answer("Renamed");
        CloudScreens.waitShown(activity, "Renamed.txt");
        assertTrue(new File(root, "Renamed.txt").isFile() && !new File(root, "Notes.txt").exists());
    }

    @Test
    public void j31_move() throws Exception {
        connect();
        CloudScreens.itemAction(activity, "Notes.txt", activity.getString(StringIds.move));
        CloudScreens.pickFolder(activity, USER, "Docs");
        Robo.waitFor(() -> new File(root, "Docs/Notes.txt").isFile());
        assertFalse(new File(root, "Notes.txt").exists());
    }

    @Test
    public void j31_deleteTwoItems() throws Exception {
        connect();
        Folder.row(activity, "Notes.txt").performLongClick();
        Folder.tap(activity, "Docs");
        CloudScreens.folder(activity).getView().findViewById(ViewIds.deleteButton).performClick();
        CloudScreens.answer(null);
        Robo.waitFor(() -> !new File(root, "Notes.txt").exists() && !new File(root, "Docs").exists());
        Robo.waitFor(() -> {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            return CloudScreens.shown(activity).equals(Arrays.asList("Photo.png"));
        });
    }

    @Test
    public void j31_upload() throws Exception {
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
        CloudScreens.pickFolder(activity, USER, null);
        Robo.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertArrayEquals(big, Files.readAllBytes(new File(root, "Up/big.bin").toPath()));
        assertEquals("small", new String(Files.readAllBytes(new File(root, "Up/small.txt").toPath())));
    }

    @Test
    public void j31_download() throws Exception {
        connect();
        CloudScreens.itemAction(activity, "Notes.txt", activity.getString(StringIds.saveToDevice));
        File saved = new File(StorageLocations.getDownloadPath(), "Notes.txt");
        Robo.waitFor(() -> !TransferManager.getInstance().hasActive());
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void j31_openTextFile() throws Exception {
        connect();
        // the copy in the cache is found by the path of a name with capitals
        CloudScreens.tap(CloudScreens.list(activity), "Notes.txt");
        Robo.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment") != null);
        EditText text = CloudScreens.dialogView(activity, "TextReaderFragment").findViewById(ViewIds.textEditor);
        Robo.waitFor(() -> text.getText().toString().trim().equals("hello"));
    }

    /** A download made with no progress listener, as the gallery makes one. */
    @Test
    public void j31_openPicture() throws Exception {
        connect();
        CloudScreens.tap(CloudScreens.list(activity), "Photo.png");
        ViewPager pager = CloudScreens.dialogView(activity, "PhotoGalleryFragment").findViewById(ViewIds.galleryPager);
        Robo.waitFor(() -> {
            ImageView photo = pager.getChildCount() == 0 ? null : pager.getChildAt(0).findViewById(ViewIds.galleryPhoto);
            return photo != null && photo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40;
        });
    }

    @Test
    public void j31_search() throws Exception {
        Files.write(new File(root, "Docs/more notes.txt").toPath(), "x".getBytes());
        Files.write(new File(root, "Docs/notes2.txt").toPath(), "x".getBytes());
        connect();
        Search.all(activity, "notes");
        Robo.waitFor(() -> Search.names(activity).equals(Arrays.asList("Notes.txt", "more notes.txt", "notes2.txt")));
    }
}
