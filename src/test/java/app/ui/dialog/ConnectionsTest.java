package app.ui.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import testsupport.CloudScreens;
import testsupport.FtpTestServer;
import testsupport.Robo;
import testsupport.Tap;

/** Adding (J24), editing, duplicating, deleting (J25) and discovering (J26) connections from Home. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer ftp;

    @Before
    public void freshDatabase() throws Exception {
        CloudScreens.freshDatabase();
    }

    @After
    public void stop() {
        if (ftp != null) ftp.stop();
    }

    private static List<String> homeTitles(MainActivity a) {
        List<String> titles = new ArrayList<>();
        for (View row : Robo.homeRows(a)) titles.add(Robo.rowTitle(row));
        return titles;
    }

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
        form(a).findViewById(ViewIds.saveButton).performClick();
        Robo.idle();
    }

    /** The add button on Home, then a kind in the grid. */
    private static void add(MainActivity a, String kind) {
        a.findViewById(ViewIds.addConnectionButton).performClick();
        Robo.idle();
        Tap.text(a, kind);
    }

    /** The popup of a saved connection's row on Home, then one of its items. */
    private static void popup(MainActivity a, String title, int item) {
        for (View row : Robo.homeRows(a)) {
            if (title.equals(Robo.rowTitle(row))) row.findViewById(ViewIds.itemMoreButton).performClick();
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Robo.idle();
    }

    @Test
    public void j24_addedConnectionsShowOnHomeAndAThirdNeedsTheUpgrade() {
        MainActivity a = Robo.startHome();
        add(a, "FTP");
        fillAndSave(a, "Office FTP", ViewIds.serverHost, "127.0.0.1");
        add(a, "SFTP");
        fillAndSave(a, "Office SFTP", ViewIds.serverHost, "127.0.0.1");
        add(a, "Windows");
        assertEquals(a.getString(StringIds.upgradeTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ConnectionSettingsFragment"));
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NewConnectionFragment")).dismiss();
        // behind the gate: the SMB and WebDAV forms as the grid opens them
        for (ProtocolType type : new ProtocolType[] {ProtocolType.ProtocolTypeSamba, ProtocolType.ProtocolTypeWebdav}) {
            ServerEditDialog dialog = new ServerEditDialog();
            dialog.serverInfo = new ServerConnection();
            dialog.serverInfo.setUuid(UUID.randomUUID().toString());
            dialog.serverInfo.setProtocolType(type);
            dialog.osType = ServerConnection.OsType.Windows;
            dialog.show(a.getSupportFragmentManager(), "ConnectionSettingsFragment");
            Robo.idle();
            if (type == ProtocolType.ProtocolTypeSamba) {
                fillAndSave(a, "Office SMB", ViewIds.serverHost, "127.0.0.1");
            } else {
                fillAndSave(a, "Office DAV", ViewIds.serverUrl, "http://127.0.0.1:8080/dav");
            }
        }
        assertTrue(homeTitles(a).containsAll(List.of("Office FTP", "Office SFTP", "Office SMB", "Office DAV")));
        assertEquals(4, ServerStore.loadServers().size());
    }

    @Test
    public void j25_editDuplicateAndDeleteFromTheHomePopup() {
        MainActivity a = Robo.startHome();
        ServerConnection c = new ServerConnection();
        c.setUuid(UUID.randomUUID().toString());
        c.setName("Office FTP");
        c.setProtocolType(ProtocolType.ProtocolTypeFTP);
        c.getOptions().put("HOST", "127.0.0.1");
        c.getOptions().put("SMB_SERVER_PORT", "2121");
        ServerStore.saveServer(c);
        a.refreshConnections();
        popup(a, "Office FTP", ViewIds.menuEditConnection);
        assertEquals("2121", field(a, ViewIds.serverPort));
        ((TextView) form(a).findViewById(ViewIds.serverPort)).setText("2222");
        fillAndSave(a, "Renamed FTP", ViewIds.serverHost, "localhost");
        popup(a, "Renamed FTP", ViewIds.menuEditConnection);
        assertEquals("2222", field(a, ViewIds.serverPort));
        assertEquals("localhost", field(a, ViewIds.serverHost));
        form(a).findViewById(ViewIds.cancelButton).performClick();
        popup(a, "Renamed FTP", ViewIds.menuDuplicateConnection);
        assertTrue(homeTitles(a).containsAll(List.of("Renamed FTP", "Renamed FTP Copy")));
        popup(a, "Renamed FTP", ViewIds.menuDeleteConnection);
        Tap.ok();
        assertFalse(homeTitles(a).contains("Renamed FTP"));
        assertTrue(homeTitles(a).contains("Renamed FTP Copy"));
        assertEquals(1, ServerStore.loadServers().size());
    }

    /** The scan probes fixed ports (21, 990 for FTP), so the server listens on port 21 (needs root, as CI runs). */
    @Test
    public void j26_discoveryListsAnFtpServerAndAFoundRowFillsHostAndPort() throws Exception {
        ftp = new FtpTestServer(tmp.newFolder("ftp"), 21, null);
        MainActivity a = Robo.startHome();
        add(a, "FTP");
        Tap.text(a, "127.0.0.1:21");
        Tap.text(a, "Save");
        assertTrue(homeTitles(a).contains("127.0.0.1"));
        popup(a, "127.0.0.1", ViewIds.menuEditConnection);
        assertEquals("127.0.0.1", field(a, ViewIds.serverHost));
        assertEquals("21", field(a, ViewIds.serverPort));
    }
}
