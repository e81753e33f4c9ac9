/*
 * Tests Dropbox storage against a local server that serves a temporary folder, reached by setting
 * DropboxProvider's URL property. signIn plays the browser's part of the SDK's sign-in: it runs
 * AuthActivity, fetches the sign-in page from the local server and hands the page's redirect back,
 * then resumes the app until Home lists the account. connect signs in and opens the new
 * connection, and each test acts through the folder screen and checks the served folder or the
 * screen. The server's page size is set to 2, so listings and searches of three or more entries
 * need more than one page.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import standin.cloud.DropboxStandInServer;
import testsupport.CloudScreens;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Search;
import testsupport.Tap;

/** J31: Dropbox through its API and sign-in stand-in, driven from Home and the folder screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DropboxTest {
    /**
     * The account name; Home lists the saved connection under it and the move picker finds it by
     * it.
     */
    private static final String USER = "dbx@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder the server serves; tests read it directly to check each operation.
     */
    private File root;
    private DropboxStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        root = CloudScreens.files(tmp.newFolder("dropbox"));
        server = new DropboxStandInServer(root, USER);
        // a small page, so that listings and searches go on through their cursors
        server.pageSize = 2;
        // Set before the app makes any Dropbox call, so all requests go to this test's server.
        System.setProperty(DropboxProvider.DROPBOX_URL_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.close();
        // Clearing the property keeps the next test from reaching a closed server.
        System.clearProperty(DropboxProvider.DROPBOX_URL_PROPERTY);
    }

    /**
     * Taps Dropbox in the add-connection grid and plays the browser: it opens the sign-in page the
     * SDK's AuthActivity asks for (at the stand-in, as DNS would send it there) and hands the page's
     * redirect back to AuthActivity; then the app comes to the front again.
     */
    private void signIn() throws Exception {
        activity = Robo.startHome();
        Robo.addConnection(activity, "Dropbox");
        Application app = RuntimeEnvironment.getApplication();
        // The first started activity is the SDK's AuthActivity; building it with this intent makes
        // it start the browser intent read next.
        Intent auth = shadowOf(app).getNextStartedActivity();
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        Robo.idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        URL page = new URL(browser.getDataString().replaceFirst("^https://[^/]+", server.url()));
        HttpURLConnection c = (HttpURLConnection) page.openConnection();
        // Redirects are not followed, so the Location header, which carries the sign-in result,
        // can be read and handed to AuthActivity.
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        // AuthActivity takes the result as a new VIEW intent on the redirect URI, as when the
        // browser returns to it.
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        Robo.idle();
        // The app must be resumed before the account appears on Home, as the wait after this
        // requires.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Robo.waitFor(() -> Robo.homeTitles(activity).contains(USER));
    }

    /** Signs in, then opens the new connection from Home. */
    private void connect() throws Exception {
        signIn();
        Robo.clickHomeRow(activity, USER);
        Folder.waitShown(activity, "Notes.txt");
    }

    @Test
    public void j31_signInFromGridShowsConnectionOnHome() throws Exception {
        signIn();
        ServerConnection saved = (ServerConnection) ServerStore.loadServers().get(0);
        assertEquals(ProtocolType.ProtocolTypeDropbox, saved.getProtocolType());
        // The saved connection is named after the account the server signed in.
        assertEquals(USER, saved.getName());
        // the free version's limit of two connections also holds for Dropbox
        ServerStore.saveServer(Robo.connection(ProtocolType.ProtocolTypeFTP, "FTP"));
        Robo.addConnection(activity, "Dropbox");
        assertEquals(activity.getString(StringIds.upgradeTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void j31_list() throws Exception {
        connect();
        Folder.waitShown(activity, "Docs");
        // With a page size of 2 these three entries span two pages, so this also checks that the
        // listing follows the cursor.
        assertEquals(Arrays.asList("Docs", "Notes.txt", "Photo.png"), Folder.names(activity));
        // the picture's row gets the thumbnail Dropbox makes
        String uuid = ((ServerConnection) ServerStore.loadServers().get(0)).getUuid();
        // The thumbnail is cached under the cache path, then the connection's uuid, then the file
        // name plus "_thumb.png"; waiting for a size above 0 waits until it is written.
        Robo.waitFor(() -> new File(StorageLocations.getCachePath() + "/" + uuid + "/Photo.png_thumb.png").length() > 0);
    }

    @Test
    public void j31_openFolder() throws Exception {
        connect();
        Folder.enter(activity, "Docs", "inner.txt");
    }

    @Test
    public void j31_newFolder() throws Exception {
        connect();
        Folder.newFolder(activity, "Made");
        assertTrue(new File(root, "Made").isDirectory());
        // a name in use: Dropbox's conflict error reaches the failure dialog
        Tap.menu(activity, ViewIds.menuNewFolder);
        // Asking for the same name a second time makes the server answer with a conflict.
        Tap.typeAndOk(ViewIds.folderNameEdit, "Made");
        Robo.waitFor(() -> Tap.dialogShows(activity.getString(StringIds.error)));
        String message = ((TextView) Tap.topDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("conflict"));
    }

    @Test
    public void j31_rename() throws Exception {
        connect();
        // The new name "Renamed" keeps the extension, so the file on disk becomes Renamed.txt.
        Folder.rename(activity, "Notes.txt", "Renamed");
        assertTrue(new File(root, "Renamed.txt").isFile() && !new File(root, "Notes.txt").exists());
    }

    @Test
    public void j31_move() throws Exception {
        connect();
        Folder.itemAction(activity, "Notes.txt", activity.getString(StringIds.move));
        Tap.pick(activity, USER, "Docs");
        Robo.waitFor(() -> new File(root, "Docs/Notes.txt").isFile());
        assertFalse(new File(root, "Notes.txt").exists());
    }

    @Test
    public void j31_deleteTwoItems() throws Exception {
        connect();
        // The long click starts a selection with Notes.txt and the tap adds Docs; one delete and
        // OK must remove both, leaving only Photo.png.
        Folder.row(activity, "Notes.txt").performLongClick();
        Folder.tap(activity, "Docs");
        Folder.top(activity).getView().findViewById(ViewIds.deleteButton).performClick();
        Tap.ok();
        Robo.waitFor(() -> !new File(root, "Notes.txt").exists() && !new File(root, "Docs").exists());
        Robo.waitFor(() -> Folder.names(activity).equals(Arrays.asList("Photo.png")));
    }

    @Test
    public void j31_upload() throws Exception {
        connect();
        // Returns the bytes it wrote for big.bin, which are compared byte for byte with the file
        // that reached the server.
        byte[] big = CloudScreens.uploadFolder(activity, 600000, USER);
        assertArrayEquals(big, Files.readAllBytes(new File(root, "Up/big.bin").toPath()));
        assertEquals("small", Robo.read(new File(root, "Up/small.txt")));
    }

    @Test
    public void j31_download() throws Exception {
        connect();
        assertEquals("hello", Robo.read(Folder.saveToDevice(activity, "Notes.txt")));
    }

    @Test
    public void j31_openTextFile() throws Exception {
        connect();
        // the copy in the cache is found by the path of a name with capitals
        assertEquals("hello", Folder.openText(activity, "Notes.txt").getText().toString().trim());
    }

    /** A download made with no progress listener, as the gallery makes one. */
    @Test
    public void j31_openPicture() throws Exception {
        connect();
        Folder.tap(activity, "Photo.png");
        ViewPager pager = activity.getSupportFragmentManager().findFragmentByTag("PhotoGalleryFragment").getView()
                .findViewById(ViewIds.galleryPager);
        Robo.waitFor(() -> {
            // The pager may have no child before its first layout, so the first polls get null;
            // the test passes once the shown bitmap is 40 pixels wide, the width the test expects
            // for the served Photo.png.
            ImageView photo = pager.getChildCount() == 0 ? null : pager.getChildAt(0).findViewById(ViewIds.galleryPhoto);
            return photo != null && photo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40;
        });
    }

    @Test
    public void j31_search() throws Exception {
        // The two extra files give three matches for "notes", more than the page size of 2, so the
        // search must follow its cursor; Notes.txt matching shows the match ignores case.
        Robo.write(new File(root, "Docs/more notes.txt"), "x");
        Robo.write(new File(root, "Docs/notes2.txt"), "x");
        connect();
        Search.all(activity, "notes");
        Robo.waitFor(() -> Search.names(activity).equals(Arrays.asList("Notes.txt", "more notes.txt", "notes2.txt")));
    }
}
