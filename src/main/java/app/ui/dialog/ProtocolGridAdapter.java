/*
 * Supplies the thirteen fixed cells of the connection-type grid, each an icon with a label, in a
 * position order that AddConnectionDialog depends on. Both getItem and getItemId return the
 * position itself. So the item id passed to the click listener is the same number that the switch
 * in getView uses to pick the cell's icon and text.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.DrawableIds;
import app.model2.LayoutIds2;
import app.model2.ViewIds;

/**
 * Adapter for the protocol options grid.
 */
public class ProtocolGridAdapter extends BaseAdapter {

    /**
     * Used only to obtain a LayoutInflater when a new cell has to be created.
     */
    private Context context;

    public ProtocolGridAdapter(Context C) {
        context = C;
    }

    @Override
    public int getCount() {
        // Matches the thirteen cases in getView; adding a cell means changing this count, the
        // switch and the id dispatch in AddConnectionDialog together.
        return 13;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Finds the icon and label views inside the given cell and overwrites both, so a recycled cell
     * never keeps the previous entry's content.
     */
    private void bindItem(View view, int iconResource, String label) {
        ImageView protocolIcon = (ImageView) view.findViewById(ViewIds.protocolIcon);
        protocolIcon.setImageResource(iconResource);
        TextView protocolDescription = (TextView) view.findViewById(ViewIds.protocolLabel);
        protocolDescription.setText(label);
    }
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Inflates only when the grid has no view to recycle; otherwise the view passed in is
        // rebound below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
            convertView = inflater.inflate(LayoutIds2.protocolGridItem, null);
        }
        // Position maps straight to the entry: for example, position 7 draws SFTP, which the
        // dialog also handles as id 7.
        switch (i) {
            case 0:
                bindItem(convertView, DrawableIds.iconWindows, "Windows");
                break;
            case 1:
                bindItem(convertView, DrawableIds.iconMac, "macOS");
                break;
            case 2:
                bindItem(convertView, DrawableIds.iconLinux, "Linux");
                break;
            case 3:
                bindItem(convertView, DrawableIds.iconNas, "NAS");
                break;
            case 4:
                bindItem(convertView, DrawableIds.iconRedfish, "Redfish");
                break;
            case 5:
                bindItem(convertView, DrawableIds.iconExternalStorage, "External Storage");
                break;
            case 6:
                bindItem(convertView, DrawableIds.iconFtp, "FTP");
                break;
            case 7:
                bindItem(convertView, DrawableIds.iconSftp, "SFTP");
                break;
            case 8:
                bindItem(convertView, DrawableIds.iconWebdav, "WebDAV");
                break;
            case 9:
                bindItem(convertView, DrawableIds.iconOwncloud, "ownCloud");
                break;
            case 10:
                bindItem(convertView, DrawableIds.iconDropbox, "Dropbox");
                break;
            case 11:
                bindItem(convertView, DrawableIds.iconOnedrive, "OneDrive");
                break;
            case 12:
                bindItem(convertView, DrawableIds.iconBox, "Box");
                break;
        }
        return convertView;
    }
}
