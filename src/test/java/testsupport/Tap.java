package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alrinex.fileexplorer.R;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Taps what the user sees by its text: in the dialog on top first, then on the screen. */
public final class Tap {
    private Tap() {
    }

    /** The shown dialog on top (the last one shown that is still showing), or null. */
    public static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Whether a showing dialog shows text. */
    public static boolean dialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the dialog on top (else the screen) shows text, then taps it: the last view,
     * list row or grid cell showing it, which is the one drawn on top.
     */
    public static void text(Activity activity, String text) {
        Runnable[] tap = new Runnable[1];
        Robo.waitFor(() -> {
            Dialog dialog = topDialog();
            View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            tap[0] = find(root, text);
            return tap[0] != null;
        });
        tap[0].run();
        Robo.idle();
    }

    /** Types into the edit field id of the dialog on top, then taps its OK button. */
    public static void typeAndOk(int editId, String value) {
        AlertDialog dialog = (AlertDialog) topDialog();
        EditText edit = dialog.findViewById(editId);
        edit.setText(value);
        ok();
    }

    /** Taps the OK (positive) button of the alert on top. */
    public static void ok() {
        ((AlertDialog) topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
    }

    /**
     * In the location picker on top: taps each name in turn (a connection, then folders), then
     * "use this folder".
     */
    public static void pick(Activity activity, String... names) {
        for (String name : names) {
            text(activity, name);
        }
        text(activity, activity.getString(R.string.picker_use_folder));
    }

    /** Taps the button, then the item itemId of the popup menu it opens. */
    public static void popup(View button, int itemId) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Robo.idle();
    }

    /** Chooses the options menu item id of the screen on top. */
    public static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        Robo.idle();
    }

    private static Runnable find(View v, String text) {
        Runnable found = null;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount() && v.isShown(); i++) {
                View item = adapter.getView(i, null, list);
                if (shows(item, text)) {
                    int position = i;
                    return () -> list.performItemClick(item, position, adapter.getItemId(position));
                }
            }
        } else if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            View clicked = target;
            found = () -> clicked.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Runnable inner = find(((ViewGroup) v).getChildAt(i), text);
                if (inner != null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    /** Whether the view or one inside it shows text. */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
