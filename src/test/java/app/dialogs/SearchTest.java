/*
 * Robolectric tests of the search screen opened from a folder's menu. The search helper either
 * submits a query or taps a scope, then waits until the progress indicator is hidden and the
 * result names match. The result and resultAction helpers find a row in the result list and open
 * its item menu. The first test searches local storage backed by MediaStore rows; the second
 * searches an FTP server started in a temporary folder.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.files.StorageLocations;
import app.model2.ViewIds;
import testsupport.Folder;
import testsupport.FtpTestServer;
import testsupport.MediaRows;
import testsupport.Robo;
import testsupport.Search;
import testsupport.Tap;

/** J18: the search screen of a folder, its three scopes and the actions on a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Gives the FTP server a fresh root that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    private View searchView() {
        // The search screen is found by its fragment tag; if it is absent, getView on null throws.
        return activity.getSupportFragmentManager().findFragmentByTag("SearchFragment").getView();
    }

    /**
     * Submits query (when not null), else taps the scope scopeId; waits until the search has ended
     * showing the results expected (their names, sorted). Results and the spinner's end come on
     * separate tasks, in either order.
     */
    private void search(int scopeId, String query, String... expected) {
        View v = searchView();
        // The submit flag true makes setQuery run the search rather than only fill the field;
        // scopeId is not read on this branch, so callers pass 0.
        if (query != null) {
            ((SearchView) v.findViewById(ViewIds.SEARCH_VIEW)).setQuery(query, true);
        } else {
            v.findViewById(scopeId).performClick();
        }
        // List.of with no expected names makes this wait for an empty result, as the remote test's
        // first search does.
        Robo.waitFor(() -> v.findViewById(ViewIds.SEARCH_PROGRESS).getVisibility() != View.VISIBLE
                && Search.names(activity).equals(List.of(expected)));
    }

    private View result(String name) {
        // Only rows attached to the RecyclerView are scanned, so a result scrolled out of view
        // would not be found.
        RecyclerView list = searchView().findViewById(ViewIds.FILE_LIST);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Tap.shows(list.getChildAt(i), name)) return list.getChildAt(i);
        }
        throw new AssertionError("no result " + name);
    }

    private void resultAction(String name, String action) {
        result(name).findViewById(ViewIds.gridMenuButton).performClick();
        Robo.idle();
        Tap.text(activity, action);
    }

    @Test
    public void j18_searchScopesAndResultActions() throws Exception {
        activity = Robo.startHome();
        File root = Environment.getExternalStorageDirectory();
        MediaRows.install();
        // Two files lie under Proj, one of them in Deep, and one under Other. Each holds its own
        // path as text and is registered as a text/plain MediaStore row.
        for (String p : new String[]{"Proj/report.txt", "Proj/Deep/report2.txt", "Other/report3.txt"}) {
            MediaRows.add(Robo.write(new File(root, p), p), FileColumns.MEDIA_TYPE_NONE, "text/plain");
        }
        Folder.openInternal(activity, "Proj");
        Folder.enter(activity, "Proj", "report.txt");
        Tap.menu(activity, ViewIds.menuSearch);
        // The default scope covers only the current folder Proj, so report.txt alone matches.
        search(0, "report", "report.txt");
        // Subfolders adds Proj/Deep/report2.txt; all folders then adds Other/report3.txt.
        search(ViewIds.SCOPE_SUBFOLDERS, null, "report.txt", "report2.txt");
        search(ViewIds.SCOPE_ALL_FOLDERS, null, "report.txt", "report2.txt", "report3.txt");
        result("report2.txt").performClick();
        Robo.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment") != null);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // favorite on, off, on: the action reads the stored state each time
        resultAction("report3.txt", "Add to favorites");
        Tap.text(activity, "Remove from favorites");
        Tap.text(activity, "Add to favorites");
        Tap.topDialog().dismiss();
        resultAction("report3.txt", "Info");
        assertTrue(((TextView) Tap.topDialog().findViewById(android.R.id.message)).getText().toString().contains("Name: report3.txt"));
        Tap.ok();
        String path = new File(root, "Other/report3.txt").getPath();
        resultAction("report3.txt", "Open with");
        // Open with has to start a view intent whose data path is the file's own path.
        assertEquals(path, shadowOf(activity).getNextStartedActivity().getData().getPath());
        resultAction("report3.txt", "Share");
        // Share goes through a chooser: the ACTION_SEND intent is in EXTRA_INTENT, and its URIs
        // are in the EXTRA_STREAM list.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(path, ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath());
        resultAction("report3.txt", "Copy to");
        Tap.pick(activity, "Internal storage");
        // Copy to with Internal storage picked puts the copy in the storage root.
        Robo.waitFor(() -> new File(root, "report3.txt").exists());
        resultAction("report2.txt", "Open folder");
        Folder.waitShown(activity, "report2.txt");
        // The opened folder's normalized path ends with a slash.
        assertEquals(new File(root, "Proj/Deep").getPath() + "/", Folder.top(activity).currentFolder.getNormalizedPath());
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(activity, "Favorites");
        // The favorite left on by the three toggles has to show under Favorites.
        Folder.waitShown(activity, "report3.txt");
    }

    /** The remote branch of the result actions: download, share and open with fetch the file first. */
    @Test
    public void j18_remoteResultDownloadShareOpenWith() throws Exception {
        activity = Robo.startHome();
        // The server is closed when the try block ends, even when an assertion fails.
        try (FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"))) {
            Robo.write(new File(ftp.home, "docs/far.txt"), "remote text");
            Robo.saveConnection(activity, ftp.connection("My FTP"));
            Robo.clickHomeRow(activity, "My FTP");
            Folder.waitShown(activity, "docs");
            Tap.menu(activity, ViewIds.menuSearch);
            // The current folder is the connection root, which holds only docs, so this search
            // expects no results.
            search(0, "far");
            search(ViewIds.SCOPE_ALL_FOLDERS, null, "far.txt");
            resultAction("far.txt", "Download");
            File saved = new File(StorageLocations.getDownloadPath(), "far.txt");
            // 11 is the length of "remote text"; waiting on the length too avoids reading a
            // download that has not finished.
            Robo.waitFor(() -> saved.exists() && saved.length() == 11);
            resultAction("far.txt", "Share");
            Robo.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            String shared = ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath();
            // The shared URI points at a local file that holds the remote text.
            assertEquals("remote text", Robo.read(new File(shared)));
            resultAction("far.txt", "Open with");
            Robo.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            // Open with is expected to use the same local file as share.
            assertEquals(shared, shadowOf(activity).getNextStartedActivity().getData().getPath());
        }
    }
}
