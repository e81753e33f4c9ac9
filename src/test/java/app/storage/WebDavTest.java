package app.storage;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.files.StorageLocations;
import app.model2.ProtocolType;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import testsupport.Folder;
import testsupport.Robo;
import testsupport.Tap;
import testsupport.WebDavTestServer;

@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private WebDavTestServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private void rowShown(MainActivity a, String name) {
        Robo.waitFor(() -> Folder.row(a, name) != null);
    }

    @Test
    public void j30_webDavBrowseAndFileOperations() throws Exception {
        server = new WebDavTestServer(tmp.newFolder("dav"), "/");
        File docs = new File(server.home, "Docs");
        docs.mkdirs();
        Files.write(new File(docs, "my notes.txt").toPath(), "hello dav".getBytes());
        MainActivity a = Robo.startHome();
        ServerStore.saveServer(server.connection(ProtocolType.ProtocolTypeWebdav, "My DAV",
                "http://127.0.0.1:" + server.port + "/", "test"));
        a.onServerAdded();
        Robo.clickHomeRow(a, "My DAV");
        rowShown(a, "Docs");
        Folder.tap(a, "Docs");
        rowShown(a, "my notes.txt");

        Tap.menu(a, ViewIds.menuNewFolder);
        Tap.typeAndOk(ViewIds.folderNameEdit, "Sub");
        rowShown(a, "Sub");
        assertTrue(new File(docs, "Sub").isDirectory());

        Tap.itemMenu(a, "my notes.txt");
        Tap.text(a, a.getString(StringIds.rename));
        Tap.typeAndOk(ViewIds.nameEdit, "memo");
        rowShown(a, "memo.txt");
        assertTrue(new File(docs, "memo.txt").exists());

        // upload: duplicate downloads the file and uploads the copy
        Tap.itemMenu(a, "memo.txt");
        Tap.text(a, a.getString(StringIds.duplicate));
        rowShown(a, "memo_1.txt");
        assertEquals("hello dav", new String(Files.readAllBytes(new File(docs, "memo_1.txt").toPath())));

        Tap.itemMenu(a, "memo_1.txt");
        Tap.text(a, a.getString(StringIds.move));
        Tap.text(a, "My DAV");
        Tap.text(a, "Docs");
        Tap.text(a, "Sub");
        Tap.text(a, a.getString(R.string.picker_use_folder));
        Robo.waitFor(() -> new File(docs, "Sub/memo_1.txt").exists());
        // the screen of the destination folder opens on top
        rowShown(a, "memo_1.txt");
        a.onBackPressed();
        Robo.idle();

        Tap.itemMenu(a, "Sub");
        Tap.text(a, a.getString(StringIds.delete));
        Tap.ok();
        Robo.waitFor(() -> !new File(docs, "Sub").exists());
        // the list reloads half a second after the delete
        Robo.waitFor(() -> Tap.later(100) && Folder.row(a, "Sub") == null);

        Tap.itemMenu(a, "memo.txt");
        Tap.text(a, a.getString(StringIds.saveToDevice));
        File downloaded = new File(StorageLocations.getDownloadPath(), "memo.txt");
        Robo.waitFor(downloaded::exists);

        Folder.tap(a, "memo.txt");
        Robo.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment") != null);
        EditText text = a.getSupportFragmentManager().findFragmentByTag("TextReaderFragment")
                .getView().findViewById(ViewIds.textEditor);
        Robo.waitFor(() -> text.getText().toString().equals("hello dav\n"));
    }

    @Test
    public void j30_ownCloudWrongPasswordShowsLoginThenLists() throws Exception {
        server = new WebDavTestServer(tmp.newFolder("cloud"), "/remote.php/webdav");
        new File(server.home, "Photos/2024").mkdirs();
        MainActivity a = Robo.startHome();
        ServerStore.saveServer(server.connection(ProtocolType.ProtocolTypeOwnCloud, "My Cloud",
                "http://127.0.0.1:" + server.port, "wrong"));
        a.onServerAdded();
        Robo.clickHomeRow(a, "My Cloud");
        Robo.waitFor(() -> Tap.dialogShows(a.getString(StringIds.loginTitle)));
        Tap.typeAndOk(ViewIds.passwordEdit, "test");
        rowShown(a, "Photos");
        Folder.tap(a, "Photos");
        rowShown(a, "2024");
    }
}
