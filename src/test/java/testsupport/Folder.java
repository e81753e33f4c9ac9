package testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.ui.MainActivity;

import app.dialogs.FolderListFragment;
import app.fileactions.ActionGridDialog;
import app.model2.ViewIds;

/** The folder screen as the user reaches it: Home, "Internal storage", then rows found by name. */
public final class Folder {
    private Folder() {
    }

    /** Taps "Internal storage" on Home and waits until the folder screen lists {@code name}. */
    public static FolderListFragment openInternal(MainActivity activity, String name) {
        RecyclerView home = activity.findViewById(ViewIds.homeRecyclerView);
        home.getChildAt(0).performClick();
        Robo.waitFor(() -> row(activity, name) != null);
        return top(activity);
    }

    public static FolderListFragment top(MainActivity activity) {
        FolderListFragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderListFragment && f.isVisible()) {
                found = (FolderListFragment) f;
            }
        }
        return found;
    }

    /** The list row showing {@code name}, or null. */
    public static View row(MainActivity activity, String name) {
        FolderListFragment f = top(activity);
        if (f == null || f.getView() == null) {
            return null;
        }
        RecyclerView list = f.getView().findViewById(ViewIds.fileList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean find(View v, String name) {
        if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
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
        Robo.waitFor(() -> row(activity, name) != null);
    }

    /** Taps the row of {@code name} on the folder screen shown on top. */
    public static void tap(MainActivity activity, String name) {
        row(activity, name).performClick();
        Robo.idle();
    }
}
