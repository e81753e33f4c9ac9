/*
 * Robolectric tests of the folder screens reached from the Home screen, run against the emulated
 * external storage. Each test calls start first, which sets the shared activity and root that
 * file, home and the other helpers read. The test then builds files on disk, goes from a Home row
 * into a folder and drives views, menus and dialogs there. Checks compare the listed names with
 * exact lists, and often with the files on disk as well, so storage has to start empty.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model2.StringIds;
import app.model2.ViewIds;
import testsupport.Folder;
import testsupport.MediaRows;
import testsupport.Robo;
import testsupport.Tap;

@RunWith(RobolectricTestRunner.class)
public class FolderScreenTest {
    /**
     * Set by start and null until then, so every test calls start before any helper that reads
     * activity or root.
     */
    private MainActivity activity;
    private File root;

    private void start() throws Exception {
        activity = Robo.startHome();
        root = Environment.getExternalStorageDirectory();
        // Empties the storage root so that files left by another test cannot show up in the exact
        // name lists asserted below.
        org.apache.commons.io.FileUtils.cleanDirectory(root);
    }

    /** Taps the nth Home row titled title and waits for the folder screen to show name. */
    private void home(String title, int nth, String name) {
        // With flags 0 the back stack is popped down to the entry named Home, which itself stays,
        // so each call starts from the Home screen however deep the last navigation went.
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        Robo.clickHomeRow(activity, title, nth);
        // Callers pass null when they wait for a condition of their own, as the Favorites steps
        // do.
        if (name != null) {
            Folder.waitShown(activity, name);
        }
    }

    private File file(String path) throws Exception {
        File f = new File(root, path);
        // Parents are made first; createNewFile only returns false for an existing file and leaves
        // it as it is, so asking for the same path twice does not fail.
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void j05_browseOpenBreadcrumbRefresh() throws Exception {
        start();
        // Two levels under Docs give a path to walk down and a breadcrumb trail to climb back;
        // a.txt sits beside Docs in the root listing.
        file("Docs/Inner/x.txt");
        file("a.txt");
        home("Internal storage", 0, "Docs");
        FolderListFragment rootScreen = Folder.top(activity);
        Folder.enter(activity, "Docs", "Inner");
        assertEquals(List.of("Inner"), Folder.names(activity));
        ViewGroup crumbs = Folder.top(activity).getView().findViewById(ViewIds.breadcrumbContainer);
        // Crumb 2 has to show Docs; clicking the text of crumb 1, the one before it, has to bring
        // back the root listing.
        assertTrue(Tap.shows(crumbs.getChildAt(2), "Docs"));
        crumbs.getChildAt(1).findViewById(ViewIds.breadcrumbText).performClick();
        Robo.idle();
        // assertSame demands the very screen shown first, not a new screen opened on the same
        // folder.
        assertSame(rootScreen, Folder.top(activity));
        // b.txt is made after the root listing was read, so it can only appear through the refresh
        // below.
        file("b.txt");
        SwipeRefreshLayout swipe = rootScreen.getView().findViewById(ViewIds.swipeRefresh);
        // The pull-to-refresh listener is kept in the private field mListener; calling its
        // onRefresh runs what the swipe gesture would run.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        Folder.waitShown(activity, "b.txt");
        assertEquals(List.of("Docs", "a.txt", "b.txt"), Folder.names(activity));
    }

    /**
     * Each media source row on Home has to open onto the folder holding a file registered for it,
     * a PDF with MEDIA_TYPE_NONE included. There is no assertEquals: each home call waiting for
     * its name is the check.
     */
    @Test
    public void j06_mediaSourcesListTheirRows() throws Exception {
        start();
        MediaRows.install();
        MediaRows.add(file("Pictures/Trip/p.jpg"), FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg");
        MediaRows.add(file("Movies/m.mp4"), FileColumns.MEDIA_TYPE_VIDEO, "video/mp4");
        MediaRows.add(file("Music/s.mp3"), FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg");
        MediaRows.add(file("Docs/d.pdf"), FileColumns.MEDIA_TYPE_NONE, "application/pdf");
        // Camera and Downloads read the public DCIM and Downloads folders, so these entries are
        // made there rather than through file.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "g.zip").createNewFile();
        file("Synced/s.txt");
        home("Images", 0, "Trip");
        Folder.enter(activity, "Trip", "p.jpg");
        home("Videos", 0, "Movies");
        home("Audio", 0, "Music");
        home("Documents", 0, "Docs");
        Folder.enter(activity, "Docs", "d.pdf");
        home("Camera", 0, "Camera");
        home("Downloads", 0, "g.zip");
        // Index 1 picks the second Home row titled Internal storage; its listing is expected to
        // show s.txt, which exists only in Synced.
        home("Internal storage", 1, "s.txt");
    }

    /**
     * Clicks the view with this id in the topmost folder screen, then calls Robo.idle, so the
     * caller reads what the click led to.
     */
    private void press(int id) {
        Folder.top(activity).getView().findViewById(id).performClick();
        Robo.idle();
    }

    @Test
    public void j07_sortOrdersAndLayoutAreKept() throws Exception {
        start();
        // Each pair is size in bytes and modification time in seconds: a.txt 20 B at 1000 s, b.log
        // 30 B at 3000 s, c.dat 10 B at 2000 s, so name, type, date and size each give a different
        // order.
        long[][] sizeAndTime = {{20, 1000}, {30, 3000}, {10, 2000}};
        String[] names = {"a.txt", "b.log", "c.dat"};
        for (int i = 0; i < 3; i++) {
            File f = file("Sort/" + names[i]);
            org.apache.commons.io.FileUtils.writeByteArrayToFile(f, new byte[(int) sizeAndTime[i][0]]);
            // setLastModified takes milliseconds, hence the factor 1000.
            f.setLastModified(sizeAndTime[i][1] * 1000);
        }
        openFolder("Sort", "c.dat");
        assertEquals(List.of("a.txt", "b.log", "c.dat"), Folder.names(activity));
        int[] taps = {ViewIds.sortByName, ViewIds.sortByName, ViewIds.sortByType, ViewIds.sortByType,
                ViewIds.sortByDate, ViewIds.sortByDate, ViewIds.sortBySize, ViewIds.sortBySize};
        // Each key is tapped twice, and the second tap reverses the first. The first tap sorts
        // descending: by name c, b, a; by extension txt, log, dat, giving a, b, c; by date 3000,
        // 2000, 1000 s, giving b, c, a; by size 30, 20, 10 B, giving b, a, c.
        String[] orders = {"c.dat b.log a.txt", "a.txt b.log c.dat", "a.txt b.log c.dat", "c.dat b.log a.txt",
                "b.log c.dat a.txt", "a.txt c.dat b.log", "b.log a.txt c.dat", "c.dat a.txt b.log"};
        for (int i = 0; i < taps.length; i++) {
            press(taps[i]);
            assertEquals(orders[i], String.join(" ", Folder.names(activity)));
        }
        // Rows start out in the grid layout; the toggle has to switch them to list rows.
        assertTrue(Folder.row(activity, "a.txt").findViewById(ViewIds.gridName) != null);
        press(ViewIds.layoutToggle);
        assertTrue(Folder.row(activity, "a.txt").findViewById(ViewIds.listName) != null);
        // a new screen reads both back from the preferences
        openFolder("Sort", "c.dat");
        // Size order smallest first, 10, 20, 30 bytes, as the last of the eight taps left it.
        assertEquals(List.of("c.dat", "a.txt", "b.log"), Folder.names(activity));
        assertTrue(Folder.row(activity, "a.txt").findViewById(ViewIds.listName) != null);
        // After the size order was reversed, the size button's label ends in an up arrow.
        assertEquals("Size\u2191", ((TextView) Folder.top(activity).getView().findViewById(ViewIds.sortBySize)).getText().toString());
    }

    /** Opens internal storage, then the test's folder, until name is listed. */
    private void openFolder(String folder, String name) {
        home("Internal storage", 0, folder);
        Folder.enter(activity, folder, name);
    }

    @Test
    public void j08_newFolderAndNewTextFile() throws Exception {
        start();
        file("Work/a.txt");
        openFolder("Work", "a.txt");
        Folder.newFolder(activity, "Plans");
        assertTrue(new File(root, "Work/Plans").isDirectory());
        Tap.menu(activity, ViewIds.menuNewTextFile);
        // The typed " notes " is expected to become notes.txt, with the spaces dropped and .txt
        // added.
        Tap.typeAndOk(ViewIds.nameEdit, " notes ");
        Folder.waitShown(activity, "notes.txt");
        assertTrue(new File(root, "Work/notes.txt").isFile());
        // Plans comes first here because the listing is in name order.
        assertEquals(List.of("Plans", "a.txt", "notes.txt"), Folder.names(activity));
        // a name in use says so; an empty name is refused, not made into ".txt"
        Tap.menu(activity, ViewIds.menuNewTextFile);
        Tap.typeAndOk(ViewIds.nameEdit, "notes");
        // The report that the name is taken is waited for, while the empty-name dialog below is
        // asserted at once.
        Robo.waitFor(() -> Tap.dialogShows(activity.getString(StringIds.createFileFailed)));
        Tap.menu(activity, ViewIds.menuNewTextFile);
        Tap.typeAndOk(ViewIds.nameEdit, "");
        assertTrue(Tap.dialogShows(activity.getString(StringIds.invalidFileName)));
        assertFalse(new File(root, "Work/.txt").exists());
    }

    @Test
    public void j09_renameDeleteDuplicate() throws Exception {
        start();
        for (String n : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"}) {
            file("Ops/" + n);
        }
        openFolder("Ops", "d.txt");
        // Renaming a.txt to r yields r.txt, so the extension is kept.
        Folder.rename(activity, "a.txt", "r");
        Folder.itemAction(activity, "r.txt", "Duplicate");
        // Duplicating r.txt makes r_1.txt beside it.
        Folder.waitShown(activity, "r_1.txt");
        // an empty name leaves the file as it is
        Folder.itemAction(activity, "r_1.txt", "Rename");
        Tap.typeAndOk(ViewIds.nameEdit, "");
        Folder.delete(activity, "r.txt", new File(root, "Ops/r.txt"));
        // A long click starts the selection with b.txt; the tap adds c.txt, and the delete button
        // with its confirmation removes both.
        Folder.row(activity, "b.txt").performLongClick();
        Folder.tap(activity, "c.txt");
        Folder.top(activity).getView().findViewById(ViewIds.deleteButton).performClick();
        Tap.ok();
        Robo.waitFor(() -> Folder.row(activity, "b.txt") == null);
        assertEquals(List.of("d.txt", "r_1.txt"), Folder.names(activity));
        // File.list has no set order, so its names are sorted before they are compared with the
        // listing.
        assertEquals(List.of("d.txt", "r_1.txt"), List.of(new File(root, "Ops").list()).stream().sorted().toList());
    }

    /**
     * In selection mode the toolbar title carries the count, such as "3 selected".
     */
    private String title() {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(ViewIds.toolbar)).getTitle().toString();
    }

    private void drag(String name) {
        // Two ACTION_MOVE events are sent to the list at the centre of the row, using the row's
        // position inside its RecyclerView.
        View row = Folder.row(activity, name);
        RecyclerView list = (RecyclerView) row.getParent();
        for (int i = 0; i < 2; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE,
                    row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f, 0));
        }
        Robo.idle();
    }

    @Test
    public void j10_selectionMode() throws Exception {
        start();
        for (String n : new String[]{"a.txt", "b.txt", "c.txt", "d.txt", "e.txt"}) {
            file("Sel/" + n);
        }
        openFolder("Sel", "e.txt");
        Folder.row(activity, "b.txt").performLongClick();
        Robo.idle();
        assertEquals("1 selected", title());
        View bar = Folder.top(activity).getView().findViewById(ViewIds.selectionBarContainer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.findViewById(ViewIds.moreButton).isShown() && bar.findViewById(ViewIds.copyButton).isShown());
        drag("d.txt");
        // Dragging from the long-pressed b.txt to d.txt selects the range b, c, d.
        assertEquals("3 selected", title());
        drag("c.txt");
        // Moving back to c.txt shrinks the range to b and c.
        assertEquals("2 selected", title());
        Folder.tap(activity, "e.txt");
        // A plain tap while selecting adds e.txt to the two already chosen.
        assertEquals("3 selected", title());
        Tap.menu(activity, ViewIds.menuSelectAll);
        assertEquals("5 selected", title());
        // a.txt was never touched on its own, so its mark shows that select all reached every row.
        assertEquals(View.VISIBLE, Folder.row(activity, "a.txt").findViewById(ViewIds.gridSelectionMark).getVisibility());
    }

    @Test
    public void j11_favoritesAddListRemove() throws Exception {
        start();
        file("Fav/Keep/k.txt");
        file("Fav/f.txt");
        openFolder("Fav", "f.txt");
        Folder.itemAction(activity, "f.txt", "Add to favorites");
        // Each add leaves a dialog up for a while; the test waits until none is left before its
        // next step.
        Robo.waitFor(() -> Tap.topDialog() == null);
        Folder.itemAction(activity, "Keep", "Add to favorites");
        Robo.waitFor(() -> Tap.topDialog() == null);
        home("Favorites", 0, null);
        Robo.waitFor(() -> Folder.row(activity, "f.txt") != null && Folder.row(activity, "Keep") != null);
        Folder.itemAction(activity, "f.txt", "Remove from favorites");
        Robo.waitFor(() -> Folder.row(activity, "f.txt") == null);
        // Opening Keep from Favorites has to list k.txt, and going back has to leave Keep in the
        // Favorites list.
        Folder.row(activity, "Keep").performClick();
        Folder.waitShown(activity, "k.txt");
        activity.getSupportFragmentManager().popBackStackImmediate();
        Robo.idle();
        assertTrue(Folder.row(activity, "Keep") != null);
        openFolder("Fav", "Keep");
        Folder.itemAction(activity, "Keep", "Remove from favorites");
        Robo.waitFor(() -> Tap.topDialog() == null);
        home("Favorites", 0, null);
        // A filled footer summary shows the listing has finished loading, so the absence of Keep
        // checked below does not pass merely because the list is still empty.
        Robo.waitFor(() -> {
            Folder.row(activity, "Keep");
            TextView summary = activity.findViewById(ViewIds.footerSummary);
            return summary != null && summary.length() > 0;
        });
        assertTrue(Folder.row(activity, "Keep") == null);
    }

    @Test
    public void j12_infoDialog() throws Exception {
        start();
        File f = file("Info/r.txt");
        file("Info/Sub/x.txt");
        // 1024 bytes are written so that the size reads "1.00 KB (1024 B)".
        org.apache.commons.io.FileUtils.writeByteArrayToFile(f, new byte[1024]);
        openFolder("Info", "r.txt");
        Folder.itemAction(activity, "r.txt", "Info");
        android.app.Dialog info = Tap.topDialog();
        String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // On failure the whole dialog text is printed as the message.
        assertTrue(text, text.contains("Name: r.txt") && text.contains("Location: " + f.getPath())
                && text.contains("1.00 KB (1024 B)") && text.contains("Type: text/plain") && text.contains("Connection: Internal storage"));
        Tap.ok();
        Folder.itemAction(activity, "Sub", "Info");
        text = ((TextView) Tap.topDialog().findViewById(android.R.id.message)).getText().toString();
        // A directory is expected to report its type as Folder rather than a MIME type.
        assertTrue(text, text.contains("Type: Folder"));
    }
}
