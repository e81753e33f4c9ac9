/*
 * Shows a dialog with no title bar that holds a three-column grid of actions, one cell per
 * GridItem. Callers add items with addItem. onCreateView then builds a GridAdapter over that same
 * list and keeps it in adapter, so later additions or GridItem edits appear only after refresh. A
 * tap on a cell looks up its GridItem by position and runs that item's listener with the tapped
 * cell view.
 */
package app.fileactions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.model2.LayoutIds2;
import app.model2.ViewIds;

public class ActionGridDialog extends DialogFragment {

    /**
     * One grid entry: a title, an int that GridAdapter passes to setImageResource as the icon, and
     * the click listener. setup must run before the cell is tapped, since performClick calls the
     * listener without a null check.
     */
    public static class GridItem {

        private View.OnClickListener listener;
        private int count;
        private String title;

        public void setup(String title, int count, View.OnClickListener listener) {
            this.title = title;
            this.count = count;
            this.listener = listener;
        }

        public String getTitle() {
            return title;
        }

        public int getCount() {
            return count;
        }

        public void performClick(View view) {
            listener.onClick(view);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCount(int count) {
            this.count = count;
        }

    }

    /**
     * One cell per GridItem: the icon from getCount (a drawable id) above the title.
     */
    static class GridAdapter extends BaseAdapter {

        private final Context context;
        private final List items;

        GridAdapter(Context context, List items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when GridView supplies one and inflates a new one only
            // otherwise. Either way the icon and title are rebound, because a reused cell still
            // shows its previous item.
            View cell = convertView;
            if (cell == null) {
                cell = LayoutInflater.from(context).inflate(LayoutIds2.actionGridItem, parent, false);
            }
            GridItem item = (GridItem) items.get(position);
            ImageView icon = (ImageView) cell.findViewById(ViewIds.itemIcon);
            TextView title = (TextView) cell.findViewById(ViewIds.itemTitle);
            icon.setImageResource(item.getCount());
            title.setText(item.getTitle());
            return cell;
        }
    }

    /**
     * Shared by reference with GridAdapter, so addItem after the view exists changes the grid's
     * data directly.
     */
    private List items = new ArrayList();
    GridAdapter adapter;

    public void addItem(GridItem item) {
        items.add(item);
    }

    /**
     * adapter is assigned only in onCreateView, so this must run after the view is created. It
     * redraws the cells from the current list and item fields.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Dialog dialog = super.onCreateDialog(state);
        if (dialog.getWindow() != null) {
            // Window features must be requested before content is set, so this happens here and
            // not in onCreateView. The transparent background removes the default window frame, so
            // only the inflated layout is drawn.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View rootView = inflater.inflate(LayoutIds2.layoutLowerK0, container, false);
        GridView gridView = (GridView) rootView.findViewById(ViewIds.viewLowerE4);
        gridView.setNumColumns(3);
        GridAdapter gridAdapter = new GridAdapter(getActivity(), items);
        adapter = gridAdapter;
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GridItem item = (GridItem) gridAdapter.getItem(position);
                item.performClick(v);
            }
        });
        return rootView;
    }
}
