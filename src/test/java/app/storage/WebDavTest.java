/*
 * Checks WebDAV and ownCloud connections against a local WebDAV server that serves a temporary
 * folder under the path given to its constructor. The first test opens a plain WebDAV connection
 * and takes it through listing, streaming a song, new folder, rename, duplicate, move, delete,
 * save to device and open. It checks each change in the server's folder. The second test starts
 * with a wrong password, answers the login prompt and lists a nested folder.
 */
package app.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model2.ProtocolType;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.sync.RemoteSyncManager;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Tap;
import testsupport.WebDavTestServer;

@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void j30_webDavBrowseAndFileOperations() throws Exception {
        // The server is mounted at the root path, matching the connection URL below, which ends in
        // a slash.
        try (WebDavTestServer server = new WebDavTestServer(tmp.newFolder("dav"), "/")) {
            File docs = new File(server.home, "Docs");
            Robo.write(new File(docs, "my notes.txt"), "hello dav");
            Robo.write(new File(docs, "song.mp3"), "la la la");
            MainActivity a = Robo.startHome();
            Robo.saveConnection(a, server.connection(ProtocolType.ProtocolTypeWebdav, "My DAV",
                    "http://127.0.0.1:" + server.port + "/", "test"));
            Robo.clickHomeRow(a, "My DAV");
            Folder.waitShown(a, "Docs");
            Folder.enter(a, "Docs", "my notes.txt");

            // J38: the player gets the song from the app's stream server
            Folder.itemAction(a, "song.mp3", a.getString(StringIds.play));
            // Play starts an activity whose data string is the stream URL. The song is read
            // through it rather than from disk.
            URL stream = new URL(shadowOf(a).getNextStartedActivity().getDataString());
            try (InputStream in = stream.openStream()) {
                assertEquals("la la la", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                // The stream server is stopped here because the remaining steps don't use it.
                RemoteSyncManager.getInstance().stopServer();
            }

            Folder.newFolder(a, "Sub");
            assertTrue(new File(docs, "Sub").isDirectory());

            Folder.rename(a, "my notes.txt", "memo");
            // memo becomes memo.txt: the rename keeps the old extension.
            assertTrue(new File(docs, "memo.txt").exists());

            // upload: duplicate downloads the file and uploads the copy
            Folder.itemAction(a, "memo.txt", a.getString(StringIds.duplicate));
            // The copy is named with _1 before the extension, next to the original in Docs.
            Folder.waitShown(a, "memo_1.txt");
            assertEquals("hello dav", Robo.read(new File(docs, "memo_1.txt")));

            Folder.itemAction(a, "memo_1.txt", a.getString(StringIds.move));
            // The picker path starts at the connection row, then Docs, then Sub.
            Tap.pick(a, "My DAV", "Docs", "Sub");
            Robo.waitFor(() -> new File(docs, "Sub/memo_1.txt").exists());
            // the screen of the destination folder opens on top
            Folder.waitShown(a, "memo_1.txt");
            // Back leaves the destination screen and returns to Docs, where Sub is listed for the
            // delete below.
            a.onBackPressed();
            Robo.idle();

            // the list reloads half a second after the delete
            Folder.delete(a, "Sub", new File(docs, "Sub"));

            assertEquals("hello dav", Robo.read(Folder.saveToDevice(a, "memo.txt")));

            // The file was written as hello dav without a newline, yet the text view shows one at
            // the end.
            assertEquals("hello dav\n", Folder.openText(a, "memo.txt").getText().toString());
        }
    }

    @Test
    public void j30_ownCloudWrongPasswordShowsLoginThenLists() throws Exception {
        // The server is mounted at this path while the connection's URL ends at the port, so the
        // listing below passes only if the ownCloud connection adds the path itself.
        try (WebDavTestServer server = new WebDavTestServer(tmp.newFolder("cloud"), "/remote.php/webdav")) {
            new File(server.home, "Photos/2024").mkdirs();
            MainActivity a = Robo.startHome();
            Robo.saveConnection(a, server.connection(ProtocolType.ProtocolTypeOwnCloud, "My Cloud",
                    "http://127.0.0.1:" + server.port, "wrong"));
            Robo.clickHomeRow(a, "My Cloud");
            // The saved password is wrong, so opening the connection brings up the login prompt.
            // Typing test into it answers it.
            Robo.waitFor(() -> Tap.dialogShows(a.getString(StringIds.loginTitle)));
            Tap.typeAndOk(ViewIds.passwordEdit, "test");
            Folder.waitShown(a, "Photos");
            // Entering Photos and finding 2024 shows that folders nested below the mount path list
            // too.
            Folder.enter(a, "Photos", "2024");
        }
    }
}
