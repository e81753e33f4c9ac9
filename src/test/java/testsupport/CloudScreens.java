package testsupport;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.dialogs.FolderListFragment;
import app.model2.ViewIds;
import app.storage2.FileExplorerDatabase;

/** Steps of the cloud connection tests: taps on Home, the folder screen, its menus and pickers. */
public final class CloudScreens {
    private CloudScreens() {
    }

    /**
     * Empties the saved connections: the database helper is a singleton that would outlive the
     * app of an earlier test in the same sandbox.
     */
    public static void freshDatabase() throws ReflectiveOperationException {
        Field instance = FileExplorerDatabase.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The folder screen on top, or null. */
    public static FolderListFragment folder(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        return f instanceof FolderListFragment && f.getView() != null ? (FolderListFragment) f : null;
    }

    /** Names the folder screen on top shows; empty while there is none. */
    public static List<String> shown(FragmentActivity activity) {
        List<String> names = new ArrayList<>();
        FolderListFragment f = folder(activity);
        if (f != null) {
            RecyclerView list = f.getView().findViewById(ViewIds.fileList);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(ViewIds.listName);
                if (name == null) {
                    name = list.getChildAt(i).findViewById(ViewIds.gridName);
                }
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    /** The file list of the folder screen on top. */
    public static RecyclerView list(FragmentActivity activity) {
        return folder(activity).getView().findViewById(ViewIds.fileList);
    }

    /** Waits until the folder screen on top shows the name. */
    public static void waitShown(FragmentActivity activity, String name) {
        waitFor(() -> shown(activity).contains(name));
    }

    /** Robo.waitFor that also lets the main looper's clock run, for delayed steps (reloads). */
    public static void waitFor(BooleanSupplier condition) {
        Robo.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Taps the row (in a RecyclerView, list or grid) that shows the text. */
    public static void tap(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            if (has(row, text)) {
                if (list instanceof AbsListView) {
                    AbsListView l = (AbsListView) list;
                    int pos = l.getFirstVisiblePosition() + i;
                    l.performItemClick(row, pos, l.getAdapter().getItemId(pos));
                } else {
                    row.performClick();
                }
                Robo.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens the item menu of a row of the folder screen and taps an action in it. */
    public static void itemAction(FragmentActivity activity, String name, String action) {
        RecyclerView list = folder(activity).getView().findViewById(ViewIds.fileList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), name)) {
                View button = list.getChildAt(i).findViewById(ViewIds.listMenuButton);
                (button != null ? button : list.getChildAt(i).findViewById(ViewIds.gridMenuButton)).performClick();
                Robo.idle();
                tap(dialogView(activity, "PopupMenuFragment").findViewById(ViewIds.viewLowerE4), action);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the "more" button of a saved connection on Home. */
    public static void connectionMenu(FragmentActivity activity, String name) {
        RecyclerView home = activity.findViewById(ViewIds.homeRecyclerView);
        for (int i = 0; i < home.getChildCount(); i++) {
            if (has(home.getChildAt(i), name)) {
                home.getChildAt(i).findViewById(ViewIds.itemMoreButton).performClick();
                Robo.idle();
                return;
            }
        }
        throw new AssertionError("no connection " + name);
    }

    /**
     * In the location picker a move or copy opens: taps the connection, then the folder (none: the
     * connection's root), then "use this folder".
     */
    public static void pickFolder(FragmentActivity activity, String connection, String folder) {
        Fragment source = activity.getSupportFragmentManager().findFragmentByTag("LocationPickerFragment");
        tap(source.getView().findViewById(ViewIds.viewLowerV2), connection);
        if (folder != null) {
            waitFor(() -> has(pickerLevel(source).getView().findViewById(ViewIds.folderPickerListview), folder));
            tap(pickerLevel(source).getView().findViewById(ViewIds.folderPickerListview), folder);
        }
        pickerLevel(source).getView().findViewById(ViewIds.folderPickerSaveButton).performClick();
        Robo.idle();
    }

    private static Fragment pickerLevel(Fragment source) {
        List<Fragment> levels = source.getChildFragmentManager().getFragments();
        return levels.get(levels.size() - 1);
    }

    /** The view of a dialog fragment shown by tag (also nested in another dialog). */
    public static View dialogView(FragmentActivity activity, String tag) {
        Fragment f = find(activity.getSupportFragmentManager(), tag);
        if (f == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return f.getView();
    }

    private static Fragment find(FragmentManager fm, String tag) {
        if (fm.findFragmentByTag(tag) != null) {
            return fm.findFragmentByTag(tag);
        }
        for (Fragment f : fm.getFragments()) {
            Fragment inner = f instanceof DialogFragment || f.isAdded() ? find(f.getChildFragmentManager(), tag) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Types into the first text field of the dialog shown last and presses its OK button. */
    public static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) {
            firstField(d.getWindow().getDecorView()).setText(text);
        }
        ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
    }

    private static EditText firstField(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstField(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Whether the view or one inside it shows the text. */
    public static boolean has(View v, String text) {
        if (v instanceof TextView) {
            return text.equals(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
