package testsupport;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.FileListFragment;
import app.dialogs.FolderListFragment;
import app.fileactions.ActionGridDialog;
import app.files.StorageLocations;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.transfer.TransferManager;

/**
 * The folder screen as the user reaches it (Home, "Internal storage", then rows found by name) and
 * uses it: item menu actions, new folder, rename, delete, transfers, the text editor.
 */
public final class Folder {
    private Folder() {
    }

    /** Taps "Internal storage" on Home and waits until the folder screen lists {@code name}. */
    public static void openInternal(MainActivity activity, String name) {
        Robo.clickHomeRow(activity, activity.getString(StringIds.internalStorage));
        waitShown(activity, name);
    }

    /** The folder screen on top, or null. */
    public static FolderListFragment top(MainActivity activity) {
        FolderListFragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderListFragment && f.isVisible()) {
                found = (FolderListFragment) f;
            }
        }
        return found;
    }

    /**
     * The file list of the screen on top (a folder screen, or a list screen such as Favorites),
     * laid out tall enough for every row; or null.
     */
    private static RecyclerView list(MainActivity activity) {
        View screen = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if ((f instanceof FolderListFragment || f instanceof FileListFragment) && f.isVisible()) {
                screen = f.getView();
            }
        }
        if (screen == null) {
            return null;
        }
        RecyclerView list = screen.findViewById(ViewIds.fileList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The list row showing {@code name}, or null. */
    public static View row(MainActivity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (Tap.shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The names the screen on top shows, in order (the app's own "-cache" folders left out). */
    public static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(ViewIds.listName);
            if (name == null) {
                name = list.getChildAt(i).findViewById(ViewIds.gridName);
            }
            if (name != null && !name.getText().toString().endsWith("-cache")) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Waits until the screen on top lists {@code name}. */
    public static void waitShown(MainActivity activity, String name) {
        Robo.waitFor(() -> row(activity, name) != null);
    }

    /** Opens the row's item menu (its "more" button) and taps the action titled {@code action}. */
    public static void itemAction(MainActivity activity, String name, String action) {
        View row = row(activity, name);
        View more = row.findViewById(ViewIds.listMenuButton);
        (more != null ? more : row.findViewById(ViewIds.gridMenuButton)).performClick();
        Robo.idle();
        ActionGridDialog menu = (ActionGridDialog) activity.getSupportFragmentManager().findFragmentByTag("PopupMenuFragment");
        GridView grid = menu.getView().findViewById(ViewIds.viewLowerE4);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (action.equals(((ActionGridDialog.GridItem) grid.getAdapter().getItem(i)).getTitle())) {
                grid.performItemClick(null, i, i);
                Robo.idle();
                return;
            }
        }
        throw new AssertionError("no item menu action " + action);
    }

    /** Taps the folder row {@code folder} and waits until the sub-folder's screen lists {@code name}. */
    public static void enter(MainActivity activity, String folder, String name) {
        tap(activity, folder);
        waitShown(activity, name);
    }

    /** Taps the row of {@code name} on the folder screen shown on top. */
    public static void tap(MainActivity activity, String name) {
        row(activity, name).performClick();
        Robo.idle();
    }

    /** Makes the folder {@code name} from the options menu and waits until the screen lists it. */
    public static void newFolder(MainActivity activity, String name) {
        Tap.menu(activity, ViewIds.menuNewFolder);
        Tap.typeAndOk(ViewIds.folderNameEdit, name);
        waitShown(activity, name);
    }

    /** Renames the row's item to {@code typed} and waits until the screen lists it (a file keeps its extension). */
    public static void rename(MainActivity activity, String name, String typed) {
        itemAction(activity, name, activity.getString(StringIds.rename));
        Tap.typeAndOk(ViewIds.nameEdit, typed);
        int dot = name.lastIndexOf('.');
        waitShown(activity, typed + (dot > 0 ? name.substring(dot) : ""));
    }

    /** Deletes the row's item through its item menu and waits until neither the screen nor {@code file} has it. */
    public static void delete(MainActivity activity, String name, File file) {
        itemAction(activity, name, activity.getString(StringIds.delete));
        Tap.ok();
        Robo.waitFor(() -> !file.exists() && row(activity, name) == null);
    }

    /** "Save to device" from the row's item menu; waits for the transfer and returns the copy in Download. */
    public static File saveToDevice(MainActivity activity, String name) {
        itemAction(activity, name, activity.getString(StringIds.saveToDevice));
        File saved = new File(StorageLocations.getDownloadPath(), name);
        Robo.waitFor(() -> saved.exists() && !TransferManager.getInstance().hasActive());
        return saved;
    }

    /**
     * Goes back to Home, opens internal storage, copies its item {@code name} to the place picked
     * in the location picker (see {@link Tap#pick}) and waits for the transfer.
     */
    public static void copyFromDevice(MainActivity activity, String name, String... pick) {
        activity.getSupportFragmentManager().popBackStackImmediate("Home", 0);
        openInternal(activity, name);
        itemAction(activity, name, activity.getString(StringIds.copyTo));
        Tap.pick(activity, pick);
        Robo.waitFor(() -> !TransferManager.getInstance().hasActive());
    }

    /** Taps the text file's row and waits until the editor shows its text; returns the editor's field. */
    public static EditText openText(MainActivity activity, String name) {
        tap(activity, name);
        EditText[] text = new EditText[1];
        Robo.waitFor(() -> {
            Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment");
            text[0] = editor == null || editor.getView() == null ? null : editor.getView().findViewById(ViewIds.textEditor);
            return text[0] != null && text[0].length() > 0;
        });
        return text[0];
    }
}
