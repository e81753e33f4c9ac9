/*
 * Turns a list of items into list rows that each show a name and an icon, taken from the getName
 * and getIcon hooks, which subclasses override to show other item types. Rows handed back by the
 * list view are reused instead of inflated again.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model2.LayoutIds2;
import app.model2.ServerConnection;
import app.model2.ViewIds;

/**
 * Rows of the storage source list (StorageSourceFragment): each ServerConnection with its
 * protocol icon and display name.
 */
public class ServerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount returns 0 before setItems is called; the raw type lets subclasses
     * hold other entry types.
     */
    private List items = new ArrayList();

    public ServerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List items) {
        // Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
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
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with false applies its layout params without attaching; the list
            // view attaches the row.
            convertView = inflater.inflate(LayoutIds2.serverListItem, parent, false);
        }

        Object item = items.get(position);
        TextView nameTextView = (TextView) convertView.findViewById(ViewIds.fileName);
        // A reused row gets both its name and its icon set again here, so no value from its old
        // item remains.
        nameTextView.setText(getName(item));

        ImageView iconImageView = (ImageView) convertView.findViewById(ViewIds.fileIcon);
        iconImageView.setImageResource(getIcon(item));

        return convertView;
    }

    protected String getName(Object item) {
        return ((ServerConnection) item).getName();
    }

    protected int getIcon(Object item) {
        return ((ServerConnection) item).getIconRes();
    }
}
