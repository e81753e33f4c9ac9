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

import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ServerConnection;
import app.model2.ViewIds;

/**
 * Rows of the folder picker (ServerListDialog): one folder icon and name per sub-folder. The
 * picker hands over the same list it indexes on a click, so positions stay aligned.
 */
public class FolderAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<FileEntry> items = new ArrayList<>();

    /** The rows show only names, so the picker's connection is not kept. */
    public FolderAdapter(Context context, ServerConnection connection) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<FileEntry> items) {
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
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds2.serverListItem, parent, false);
        }

        FileEntry folder = items.get(position);
        TextView nameTextView = (TextView) convertView.findViewById(ViewIds.fileName);
        nameTextView.setText(folder.getName());

        ImageView iconImageView = (ImageView) convertView.findViewById(ViewIds.fileIcon);
        iconImageView.setImageResource(DrawableIds.folderIcon);

        return convertView;
    }
}
