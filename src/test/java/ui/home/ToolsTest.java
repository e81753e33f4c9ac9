/*
 * Robolectric tests that drive the home screen of MainActivity through its settings, nearby send
 * and receive, and FTP server tools, then check the results in stored preferences, files on
 * emulated storage and real sockets. Each test starts the home screen with Robo.startHome and
 * writes any files it needs into external storage. It then clicks views and calls Robo.idle before
 * looking up the fragment or dialog that the click opened. The nearby test plays the network's
 * service discovery itself through ShadowNsdManager. The FTP test connects to the server's real
 * port with Apache Commons Net.
 */
package ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ui.MainActivity;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import app.dialog.ItemPickerDialog;
import app.files.AppPreferences;
import app.files.DeviceNames;
import app.files.StorageLocations;
import app.model2.FileEntry;
import testsupport.Robo;
import testsupport.Tap;

/** Home's settings and tools: settings (J03), nearby send and receive (J39, J40), FTP server (J41). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void j03_settingsChangeStoredValuesAndClearCache() throws Exception {
        MainActivity activity = Robo.startHome();
        // A 1000-byte file in the cache folder gives the clear-cache step at the end something to
        // delete, which assertFalse(cached.exists()) then checks.
        File cached = new File(StorageLocations.getCachePath(), "thumb.jpg");
        Files.write(cached.toPath(), new byte[1000]);
        // Inbox must exist before the folder picker opens, or Tap.pick has nothing to open.
        File inbox = new File(Environment.getExternalStorageDirectory(), "Inbox");
        inbox.mkdirs();

        Tap.menu(activity, R.id.menu_settings);
        // The settings screen and the dialogs it opens are children of SettingsFragment, so
        // lookups go through its child fragment manager, not the activity's.
        FragmentManager dialogs = activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment").getChildFragmentManager();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) dialogs.findFragmentById(R.id.settings_container);

        // text encoding through the item picker
        settings.findPreference("text_encoding").performClick();
        Robo.idle();
        ItemPickerDialog picker = (ItemPickerDialog) dialogs.findFragmentByTag("ItemPickerFragment");
        ListView items = picker.getView().findViewById(R.id.item_picker_listview);
        // Matching on the item's value rather than on a fixed position keeps the test independent
        // of the order of encodings in the list.
        for (int i = 0; i < items.getCount(); i++) {
            if ("UTF-16".equals(((ItemPickerDialog.Item) items.getItemAtPosition(i)).getValue())) {
                items.performItemClick(null, i, i);
            }
        }
        picker.getView().findViewById(R.id.item_picker_ok_button).performClick();
        Robo.idle();
        assertEquals("UTF-16", AppPreferences.getString2("TEXT_ENCODING"));

        // cache size through its list
        settings.findPreference("max_cache_size").performClick();
        Robo.idle();
        androidx.appcompat.app.AlertDialog sizes = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) dialogs.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        // The row at position 4 must be the one that stores "2048" and shows the summary "2 GB",
        // as the two assertions below require.
        sizes.getListView().performItemClick(null, 4, 4);
        Robo.idle();
        assertEquals("2048", PreferenceManager.getDefaultSharedPreferences(activity).getString("max_cache_size", null));
        assertEquals("2 GB", settings.findPreference("max_cache_size").getSummary());

        // nearby receive location through the folder picker: open Inbox, use it
        settings.findPreference("nearby_receive_location").performClick();
        Robo.idle();
        Tap.pick(activity, "Inbox");
        // The stored location is the folder path with a trailing "/".
        assertEquals(inbox.getPath() + "/", AppPreferences.getString2("NEARBY_RECEIVE_LOCATION"));

        // clear cache: confirm, the cache is gone
        settings.findPreference("clear_cache").performClick();
        Robo.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertFalse(cached.exists());
    }

    @Test
    public void j39_j40_nearbySendOfTwoFilesReachesReceiveDialog() throws Exception {
        MainActivity activity = Robo.startHome();
        File storage = Environment.getExternalStorageDirectory();
        Robo.write(new File(storage, "a.txt"), "first file");
        Robo.write(new File(storage, "b.txt"), "second file");

        // Receive is opened first so that its service is registered before the sender starts
        // discovery; the assertNotNull below checks that registration.
        Robo.clickHomeRow(activity, "Receive files");
        DialogFragment receive = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NearbyReceiveFragment");
        // The test plays the network's service discovery: it hands the registered service to the sender.
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(NsdManager.class));
        // The service is built with the receiver's name and type so that it matches the registered
        // service.
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(DeviceNames.getDeviceName());
        service.setServiceType("_nsdnearby._tcp.");
        assertNotNull(nsd.getRegistrationListener(service));

        Robo.clickHomeRow(activity, "Send files");
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LocalFilePickerFragment");
        ListView entries = picker.getView().findViewById(R.id.view_lower_p2);
        for (int i = 0; i < entries.getCount(); i++) {
            // This selects every .txt row, which here means a.txt and b.txt.
            if (((FileEntry) entries.getItemAtPosition(i)).getName().endsWith(".txt")) {
                entries.performItemClick(null, i, i);
            }
        }
        // Confirming the picker opens NearbySendFragment, which is looked up next.
        picker.getView().findViewById(R.id.view_lower_q2).performClick();
        Robo.idle();
        DialogFragment send = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NearbySendFragment");
        // Every discovery listener registered for the type is told the receiver was found, as a
        // real network scan would report it.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners("_nsdnearby._tcp.")) {
            listener.onServiceFound(service);
        }
        Robo.idle();
        ViewGroup radar = send.getView().findViewById(R.id.radar_container);
        // Clicking the radar's second child asks for the service to be resolved. Host and port are
        // filled in only after that click, and only the resolve listeners registered by then
        // receive them.
        radar.getChildAt(1).performClick();
        service.setHost(InetAddress.getLoopbackAddress());
        // The sender is pointed at loopback port 4713; the files can only arrive if the receiver
        // listens there.
        service.setPort(4713);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(service)) {
            listener.onServiceResolved(service);
        }

        // The assertions below expect the receiver to write into the public Downloads folder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ListView sent = send.getView().findViewById(R.id.transfer_list);
        // The wait lasts until the send list has two rows and the second row's status reads
        // transfer_complete.
        Robo.waitFor(() -> sent.getCount() == 2 && ((TextView) sent.getChildAt(1).findViewById(R.id.file_status)).getText().toString()
                .equals(activity.getString(R.string.transfer_complete)));
        assertEquals("first file", Robo.read(new File(downloads, "a.txt")));
        assertEquals("second file", Robo.read(new File(downloads, "b.txt")));
        ListView received = receive.getView().findViewById(R.id.file_list);
        // Two received files plus one further row.
        assertEquals(2 + 1, received.getCount());
        send.dismiss();
        receive.dismiss();
        Robo.idle();
    }

    @Test
    public void j41_ftpServerFromToolsServesStorageAndStops() throws Exception {
        MainActivity activity = Robo.startHome();
        Robo.write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "shared by ftp");

        Robo.clickHomeRow(activity, "FTP server");
        AlertDialog started = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message holds one item per line: the address first, then a line whose port
        // follows ": ". For example, "Port: 2121" gives indexOf(": ") + 2 at the "2", which parses
        // to 2121.
        String[] lines = shadowOf(started).getMessage().toString().split("\n");
        assertEquals("Address: 127.0.0.1", lines[0]);
        int port = Integer.parseInt(lines[1].substring(lines[1].indexOf(": ") + 2));

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("anonymous", "guest@example.org"));
        // In passive mode the client opens the data connections that listNames and retrieveFile
        // need.
        client.enterLocalPassiveMode();
        assertTrue(Arrays.asList(client.listNames()).contains("notes.txt"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("notes.txt", file));
        assertEquals("shared by ftp", file.toString());
        client.disconnect();

        // The positive button of the started dialog stops the server.
        started.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        // After the server stops, connecting to its port must fail with ConnectException within 2
        // seconds. A successful connect throws the AssertionError, which the catch does not
        // swallow.
        try (Socket closed = new Socket()) {
            closed.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            throw new AssertionError("the server still listens");
        } catch (ConnectException expected) {
        }
    }
}
