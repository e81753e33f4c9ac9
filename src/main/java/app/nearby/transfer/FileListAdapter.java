/*
 * Feeds a ListView with the transfer items received so far, one row per item in arrival order.
 * Callers append through addItem and must call notifyDataSetChanged themselves. getItems hands out
 * the live backing list so a caller can find an item's position. Each row shows an icon chosen
 * from the item's name, the name without its directory, and a status derived from the item's
 * state.
 */
package app.nearby.transfer;

import app.files.FileTypeResolver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.ViewIds;

import org.apache.commons.io.FilenameUtils;

public class FileListAdapter extends BaseAdapter {
    private Context context;

    public void addItem(TransferItem item) {
        items.add(item);
    }

    /**
     * Returns the backing list itself, not a copy, so positions found in it match adapter
     * positions.
     */
    public List getItems() {
        return items;
    }

    private List items = new ArrayList();

    public FileListAdapter(Context context) {
        this.context = context;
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
        // Ids equal positions; items are only ever appended, so an id keeps pointing at the same
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; its icon, name, status text and progress
        // visibility are all rewritten below.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds2.receiveItem, parent, false);
        }

        TransferItem transferItem = (TransferItem) items.get(position);
        ImageView icon = (ImageView) view.findViewById(ViewIds.fileIcon);
        icon.setImageResource(FileTypeResolver.getFileTypeIcon(transferItem.getName()));

        TextView tvFileName = (TextView) view.findViewById(ViewIds.fileName);
        // Only the last path segment is shown, e.g. "photos/a.jpg" appears as "a.jpg", while the
        // icon above is chosen from the full name.
        tvFileName.setText(FilenameUtils.getName(transferItem.getName()));

        ProgressBar progress = (ProgressBar) view.findViewById(ViewIds.fileProgress);
        TextView tvStatus = (TextView) view.findViewById(ViewIds.fileStatus);

        if (transferItem.getState() == TransferItem.TransferState.Waiting) {
            progress.setVisibility(View.VISIBLE);
            tvStatus.setText(StringIds.statusWaiting);
        } else if (transferItem.getState() == TransferItem.TransferState.Complete) {
            progress.setVisibility(View.GONE);
            tvStatus.setText(StringIds.statusComplete);
        } else if (transferItem.getState() == TransferItem.TransferState.Failure) {
            progress.setVisibility(View.GONE);
            tvStatus.setText(StringIds.statusFailed);
        } else {
            progress.setVisibility(View.VISIBLE);
            tvStatus.setText("");
        }

        return view;
    }
}
