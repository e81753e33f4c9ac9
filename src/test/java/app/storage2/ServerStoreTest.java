/*
 * Robolectric tests for the saved-connection store. The first saves an SFTP connection that has a
 * password option, then reads the raw rows with SQL: the stored value must differ from the plain
 * text, yet ServerStore.getServer must hand the original back. The second fetches the built-in
 * internal-storage connection and lists a folder through the provider that FileSystemFactory picks
 * for it. Each test calls Robo.startHome before it touches the store.
 */
package app.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.storage.LocalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import testsupport.Robo;

@RunWith(RobolectricTestRunner.class)
public class ServerStoreTest {

    @Test
    public void savedConnectionKeepsProtocolAndAnEncryptedPassword() {
        Robo.startHome();
        ServerConnection saved = new ServerConnection();
        saved.setUuid("store-test");
        saved.setName("Store test");
        saved.setProtocolType(ProtocolType.ProtocolTypeSFTP);
        saved.getOptions().put("SMB_PASSWORD_KEY", "s3cret");
        ServerStore.saveServer(saved);

        // The join on server_uuid returns the stored option value and the connection's protocol
        // column in one row.
        Cursor c = FileExplorerDatabase.getInstance().getReadableDatabase().rawQuery(
                "select p.value, s.protocol_type from server_props p join server_info s on s.server_uuid = p.server_uuid"
                        + " where p.server_uuid = ? and p.key = ?", new String[]{"store-test", "SMB_PASSWORD_KEY"});
        c.moveToFirst();
        assertNotEquals("s3cret", c.getString(0));
        // The protocol is stored as the enum constant's name text.
        assertEquals("ProtocolTypeSFTP", c.getString(1));
        c.close();

        ServerConnection read = ServerStore.getServer("store-test");
        assertEquals(ProtocolType.ProtocolTypeSFTP, read.getProtocolType());
        assertEquals("s3cret", read.getOption("SMB_PASSWORD_KEY"));
    }

    @Test
    public void localConnectionListsAFolderThroughLocalStorageProvider() throws Exception {
        Robo.startHome();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "listed");
        new File(dir, "sub").mkdirs();
        new File(dir, "a.txt").createNewFile();
        // No connection is saved under this id first; the test expects getServer to supply it
        // anyway.
        ServerConnection local = ServerStore.getServer("Local~InternalStorage");

        FileSystem fs = FileSystemFactory.createProvider(RuntimeEnvironment.getApplication(), local, null);
        assertEquals(LocalStorageProvider.class, fs.getClass());
        List<String> names = new ArrayList<>();
        // getInfo's result carries the listing in its untyped data field, so each element is cast
        // to FileEntry.
        for (Object e : (List) fs.getInfo(FileEntry.createLocal(dir.getPath(), true)).data) {
            names.add(((FileEntry) e).getName());
        }
        // Sorting with a null comparator uses natural String order, so the check does not depend
        // on the order the provider lists entries.
        names.sort(null);
        assertEquals(List.of("a.txt", "sub"), names);
    }
}
