package app.dialog;

import android.content.Context;

import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ServerConnection;

/**
 * Rows of the folder picker (ServerListDialog): one folder icon and name per sub-folder, in the
 * storage source list's row layout. The picker hands over the same list it indexes on a click, so
 * positions stay aligned.
 */
public class FolderAdapter extends ServerAdapter {

    /** The rows show only names, so the picker's connection is not kept. */
    public FolderAdapter(Context context, ServerConnection connection) {
        super(context);
    }

    @Override
    protected String getName(Object item) {
        return ((FileEntry) item).getName();
    }

    @Override
    protected int getIcon(Object item) {
        return DrawableIds.folderIcon;
    }
}
