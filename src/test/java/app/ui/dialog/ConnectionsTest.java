/*
 * Robolectric tests for managing connections from Home. Three private helpers find the form
 * through the fragment tag "ConnectionSettingsFragment", read a text field, and type a title plus
 * one other field before tapping Save. The first test adds two connections, sees that a third add
 * shows the upgrade dialog, then opens the SMB and WebDAV forms directly. The others edit,
 * duplicate and delete a saved FTP connection, and pick an FTP server that discovery found on port
 * 21. Each test checks its result against the Home titles or the store's count.
 */
package app.ui.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import testsupport.FtpTestServer;
import testsupport.Robo;
import testsupport.Tap;

/** Adding (J24), editing, duplicating, deleting (J25) and discovering (J26) connections from Home. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The lookup throws if no form fragment is showing, because findFragmentByTag then returns
     * null.
     */
    private static View form(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("ConnectionSettingsFragment").getView();
    }

    private static String field(MainActivity a, int id) {
        return ((TextView) form(a).findViewById(id)).getText().toString();
    }

    /** Types the title and one more field into the connection form on top and taps Save. */
    private static void fillAndSave(MainActivity a, String title, int id, String value) {
        ((TextView) form(a).findViewById(ViewIds.serverTitle)).setText(title);
        ((TextView) form(a).findViewById(id)).setText(value);
        // Idle lets the save and the Home refresh finish before the next lookup.
        form(a).findViewById(ViewIds.saveButton).performClick();
        Robo.idle();
    }

    @Test
    public void j24_addedConnectionsShowOnHomeAndAThirdNeedsTheUpgrade() {
        MainActivity a = Robo.startHome();
        Robo.addConnection(a, "FTP");
        fillAndSave(a, "Office FTP", ViewIds.serverHost, "127.0.0.1");
        Robo.addConnection(a, "SFTP");
        // key logon with no key picked yet labels the field that picks one
        form(a).findViewById(ViewIds.logonKeyRadio).performClick();
        assertEquals(a.getString(StringIds.selectKeyFile), field(a, ViewIds.sftpKeyPath));
        form(a).findViewById(ViewIds.logonNormalRadio).performClick();
        fillAndSave(a, "Office SFTP", ViewIds.serverHost, "127.0.0.1");
        Robo.addConnection(a, "Windows");
        assertEquals(a.getString(StringIds.upgradeTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ConnectionSettingsFragment"));
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NewConnectionFragment")).dismiss();
        // behind the gate: the SMB and WebDAV forms as the grid opens them
        for (ProtocolType type : new ProtocolType[] {ProtocolType.ProtocolTypeSamba, ProtocolType.ProtocolTypeWebdav}) {
            ServerEditDialog dialog = new ServerEditDialog();
            // The connection starts with a null name, so the form's title comes only from
            // fillAndSave.
            dialog.serverInfo = Robo.connection(type, null);
            dialog.osType = ServerConnection.OsType.Windows;
            // Showing the dialog under the form's usual tag lets form() and fillAndSave find it.
            dialog.show(a.getSupportFragmentManager(), "ConnectionSettingsFragment");
            Robo.idle();
            // The SMB form takes a host, while the WebDAV form takes a URL.
            if (type == ProtocolType.ProtocolTypeSamba) {
                fillAndSave(a, "Office SMB", ViewIds.serverHost, "127.0.0.1");
            } else {
                fillAndSave(a, "Office DAV", ViewIds.serverUrl, "http://127.0.0.1:8080/dav");
            }
        }
        assertTrue(Robo.homeTitles(a).containsAll(List.of("Office FTP", "Office SFTP", "Office SMB", "Office DAV")));
        // Two forms through the grid and two direct ones give four stored connections.
        assertEquals(4, ServerStore.loadServers().size());
    }

    @Test
    public void j25_editDuplicateAndDeleteFromTheHomePopup() {
        MainActivity a = Robo.startHome();
        ServerConnection c = Robo.connection(ProtocolType.ProtocolTypeFTP, "Office FTP");
        c.getOptions().put("HOST", "127.0.0.1");
        c.getOptions().put("SMB_SERVER_PORT", "2121");
        Robo.saveConnection(a, c);
        Robo.connectionMenu(a, "Office FTP", ViewIds.menuEditConnection);
        assertEquals("2121", field(a, ViewIds.serverPort));
        ((TextView) form(a).findViewById(ViewIds.serverPort)).setText("2222");
        fillAndSave(a, "Renamed FTP", ViewIds.serverHost, "localhost");
        Robo.connectionMenu(a, "Renamed FTP", ViewIds.menuEditConnection);
        assertEquals("2222", field(a, ViewIds.serverPort));
        assertEquals("localhost", field(a, ViewIds.serverHost));
        // Cancel closes the form, so the duplicate is made from the saved values.
        form(a).findViewById(ViewIds.cancelButton).performClick();
        Robo.connectionMenu(a, "Renamed FTP", ViewIds.menuDuplicateConnection);
        // The duplicate gets the original title with " Copy" appended.
        assertTrue(Robo.homeTitles(a).containsAll(List.of("Renamed FTP", "Renamed FTP Copy")));
        Robo.connectionMenu(a, "Renamed FTP", ViewIds.menuDeleteConnection);
        // The delete waits for OK in a confirmation before it removes anything.
        Tap.ok();
        assertFalse(Robo.homeTitles(a).contains("Renamed FTP"));
        assertTrue(Robo.homeTitles(a).contains("Renamed FTP Copy"));
        // Only the copy is left in the store after the delete.
        assertEquals(1, ServerStore.loadServers().size());
    }

    /** The scan probes fixed ports (21, 990 for FTP), so the server listens on port 21 (needs root, as CI runs). */
    @Test
    public void j26_discoveryListsAnFtpServerAndAFoundRowFillsHostAndPort() throws Exception {
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"), 21, null)) {
            MainActivity a = Robo.startHome();
            Robo.addConnection(a, "FTP");
            // Tapping the discovered row labelled host:port fills the form before Save.
            Tap.text(a, "127.0.0.1:21");
            Tap.text(a, "Save");
            // The saved connection takes the host as its Home title.
            assertTrue(Robo.homeTitles(a).contains("127.0.0.1"));
            Robo.connectionMenu(a, "127.0.0.1", ViewIds.menuEditConnection);
            assertEquals("127.0.0.1", field(a, ViewIds.serverHost));
            assertEquals("21", field(a, ViewIds.serverPort));
        }
    }
}
