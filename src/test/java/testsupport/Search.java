package testsupport;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.ViewIds;

/** The search screen as the user runs it from the folder screen's search button. */
public final class Search {
    private Search() {
    }

    /** Searches all folders for query, from the search button of the folder screen on top. */
    public static void all(FragmentActivity activity, String query) {
        Tap.menu(activity, ViewIds.menuSearch);
        View screen = activity.getSupportFragmentManager().findFragmentByTag("SearchFragment").getView();
        ((SearchView) screen.findViewById(ViewIds.SEARCH_VIEW)).setQuery(query, false);
        screen.findViewById(ViewIds.SCOPE_ALL_FOLDERS).performClick();
    }

    /** The names of the results shown, sorted. */
    public static List<String> names(FragmentActivity activity) {
        View screen = activity.getSupportFragmentManager().findFragmentByTag("SearchFragment").getView();
        RecyclerView list = screen.findViewById(ViewIds.FILE_LIST);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(ViewIds.gridName)).getText().toString());
        }
        names.sort(null);
        return names;
    }
}
