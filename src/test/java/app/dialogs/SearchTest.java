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

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.files.StorageLocations;
import app.model2.ViewIds;
import app.storage2.ServerStore;
import testsupport.Folder;
import testsupport.FtpTestServer;
import testsupport.MediaRows;
import testsupport.Robo;
import testsupport.Tap;

/** J18: the search screen of a folder, its three scopes and the actions on a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    private View searchView() {
        return activity.getSupportFragmentManager().findFragmentByTag("SearchFragment").getView();
    }

    /** Submits query (when not null), else taps the scope scopeId; returns the results' names. */
    private List<String> search(int scopeId, String query) {
        View v = searchView();
        if (query != null) {
            ((SearchView) v.findViewById(ViewIds.SEARCH_VIEW)).setQuery(query, true);
        } else {
            v.findViewById(scopeId).performClick();
        }
        Robo.waitFor(() -> v.findViewById(ViewIds.SEARCH_PROGRESS).getVisibility() != View.VISIBLE);
        RecyclerView list = v.findViewById(ViewIds.FILE_LIST);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(ViewIds.gridName)).getText().toString());
        }
        names.sort(null);
        return names;
    }

    private View result(String name) {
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

    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        return Files.writeString(f.toPath(), text).toFile();
    }

    @Test
    public void j18_searchScopesAndResultActions() throws Exception {
        activity = Robo.startHome();
        File root = Environment.getExternalStorageDirectory();
        MediaRows.install();
        for (String p : new String[]{"Proj/report.txt", "Proj/Deep/report2.txt", "Other/report3.txt"}) {
            MediaRows.add(write(new File(root, p), p), FileColumns.MEDIA_TYPE_NONE, "text/plain");
        }
        Folder.openInternal(activity, "Proj");
        Folder.enter(activity, "Proj", "report.txt");
        Tap.menu(activity, ViewIds.menuSearch);
        assertEquals(List.of("report.txt"), search(0, "report"));
        assertEquals(List.of("report.txt", "report2.txt"), search(ViewIds.SCOPE_SUBFOLDERS, null));
        assertEquals(List.of("report.txt", "report2.txt", "report3.txt"), search(ViewIds.SCOPE_ALL_FOLDERS, null));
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
        assertEquals(path, shadowOf(activity).getNextStartedActivity().getData().getPath());
        resultAction("report3.txt", "Share");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(path, ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath());
        resultAction("report3.txt", "Copy to");
        Tap.text(activity, "Internal storage");
        Tap.text(activity, activity.getString(R.string.picker_use_folder));
        Robo.waitFor(() -> new File(root, "report3.txt").exists());
        resultAction("report2.txt", "Open folder");
        Robo.waitFor(() -> Folder.row(activity, "report2.txt") != null);
        assertEquals(new File(root, "Proj/Deep").getPath() + "/", Folder.top(activity).currentFolder.getNormalizedPath());
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(activity, "Favorites");
        RecyclerView favorites = activity.findViewById(ViewIds.fileList);
        Robo.waitFor(() -> {
            favorites.measure(0, 0);
            favorites.layout(0, 0, 1080, 20000);
            return Tap.shows(favorites, "report3.txt");
        });
    }

    /** The remote branch of the result actions: download, share and open with fetch the file first. */
    @Test
    public void j18_remoteResultDownloadShareOpenWith() throws Exception {
        activity = Robo.startHome();
        FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"));
        try {
            write(new File(ftp.home, "docs/far.txt"), "remote text");
            ServerStore.saveServer(ftp.connection("My FTP"));
            activity.refreshConnections();
            Robo.clickHomeRow(activity, "My FTP");
            Robo.waitFor(() -> Folder.row(activity, "docs") != null);
            Tap.menu(activity, ViewIds.menuSearch);
            search(0, "far");
            assertEquals(List.of("far.txt"), search(ViewIds.SCOPE_ALL_FOLDERS, null));
            resultAction("far.txt", "Download");
            File saved = new File(StorageLocations.getDownloadPath(), "far.txt");
            Robo.waitFor(() -> saved.exists() && saved.length() == 11);
            resultAction("far.txt", "Share");
            Robo.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            String shared = ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath();
            assertEquals("remote text", Files.readString(new File(shared).toPath()));
            resultAction("far.txt", "Open with");
            Robo.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(shared, shadowOf(activity).getNextStartedActivity().getData().getPath());
        } finally {
            ftp.stop();
        }
    }
}
