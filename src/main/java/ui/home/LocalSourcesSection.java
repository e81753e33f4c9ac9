/*
 * Home-screen list section showing eight fixed local sources. Each row is bound by position to an
 * icon, a title, a ServerConnection and a root FileEntry. Positions 0–3 build media-store
 * connections on the spot, and positions 4–7 look up stored servers by id. A row's click passes
 * the connection and entry to the SourceSelectionListener only when both were resolved.
 */
package ui.home;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.filesystem.FileSystemFactory;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import model.LayoutIds;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.storage2.ServerStore;
import app.store.SyncUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.io.File;

public class LocalSourcesSection extends Section {

    /**
     * Used for string lookups and for creating filesystem providers.
     */
    private Context context;
    private SourceSelectionListener listener;

    LocalSourcesSection(Context context, SourceSelectionListener listener) {
        super(SectionParameters.builder()
                .itemResourceId(LayoutIds.localSourceItem)
                .headerResourceId(LayoutIds.sectionHeader)
                .build());
        this.context = context;
        this.listener = listener;
    }

    /**
     * The four known media-store ids get localized names, and any other id is used as the name
     * itself; for example "MEDIA_STORE_VIDEOS" is named from StringIds.videos. The protocol is
     * media store in every case.
     */
    private ServerConnection createSource(String id) {
        ServerConnection conn = new ServerConnection();
        conn.setUuid(id);
        if (id.equals("MEDIA_STORE_IMAGES")) {
            conn.setName(context.getString(StringIds.images));
        } else if (id.equals("MEDIA_STORE_VIDEOS")) {
            conn.setName(context.getString(StringIds.videos));
        } else if (id.equals("MEDIA_STORE_AUDIOS")) {
            conn.setName(context.getString(StringIds.audios));
        } else if (id.equals("MEDIA_STORE_DOCUMENTS")) {
            conn.setName(context.getString(StringIds.documents));
        } else {
            conn.setName(id);
        }
        conn.setProtocolType(ProtocolType.ProtocolTypeMediaStore);
        return conn;
    }

    @Override
    public int getContentItemsTotal() {
        // Must match the positions 0–7 handled in onBindItemViewHolder; a position without a
        // branch would bind with no connection and get its click cleared.
        return 8;
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new TitleViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        TitleViewHolder titleHolder = (TitleViewHolder) holder;
        titleHolder.titleView.setText(context.getText(StringIds.localSourcesHeader));
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch sets the icon and title, then resolves a connection and its root entry; the
        // root's data is cast to FileEntry.
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        ServerConnection connItem = null;
        FileEntry entryItem = null;
        if (position == 0) {
            itemHolder.icon.setImageResource(DrawableIds.images);
            itemHolder.titleText.setText(StringIds.images);
            connItem = createSource("MEDIA_STORE_IMAGES");
            entryItem = (FileEntry) FileSystemFactory.createProvider(context, connItem, null).getRoot().data;
        } else if (position == 1) {
            itemHolder.icon.setImageResource(DrawableIds.videos);
            itemHolder.titleText.setText(StringIds.videos);
            connItem = createSource("MEDIA_STORE_VIDEOS");
            entryItem = (FileEntry) FileSystemFactory.createProvider(context, connItem, null).getRoot().data;
        } else if (position == 2) {
            itemHolder.icon.setImageResource(DrawableIds.audios);
            itemHolder.titleText.setText(StringIds.audios);
            connItem = createSource("MEDIA_STORE_AUDIOS");
            entryItem = (FileEntry) FileSystemFactory.createProvider(context, connItem, null).getRoot().data;
        } else if (position == 3) {
            itemHolder.icon.setImageResource(DrawableIds.documents);
            itemHolder.titleText.setText(StringIds.documents);
            connItem = createSource("MEDIA_STORE_DOCUMENTS");
            entryItem = (FileEntry) FileSystemFactory.createProvider(context, connItem, null).getRoot().data;
        } else if (position == 4) {
            itemHolder.icon.setImageResource(DrawableIds.cameraRoll);
            itemHolder.titleText.setText(StringIds.cameraRoll);
            // Positions 4–7 use stored servers looked up by fixed id instead of createSource.
            connItem = ServerStore.getServer("Local~CameraRoll");
            entryItem = (FileEntry) FileSystemFactory.createProvider(context, connItem, null).getRoot().data;
        } else if (position == 5) {
            itemHolder.icon.setImageResource(DrawableIds.internalStorage);
            itemHolder.titleText.setText(StringIds.internalStorage);
            connItem = ServerStore.getServer("Local~InternalStorage");
            // The provider is created but its root is not used; the entry points at the local sync
            // folder and takes the connection's uuid as its server id.
            FileSystemFactory.createProvider(context, connItem, null);
            entryItem = FileEntry.createLocal(SyncUtils.getSyncFolderPath(), Boolean.TRUE);
            entryItem.setServerId(connItem.getUuid());
        } else if (position == 6) {
            itemHolder.icon.setImageResource(DrawableIds.favorites);
            itemHolder.titleText.setText(StringIds.favorites);
            connItem = ServerStore.getServer("FAVORITE");
            entryItem = (FileEntry) FileSystemFactory.createProvider(context, connItem, null).getRoot().data;
        } else if (position == 7) {
            itemHolder.icon.setImageResource(DrawableIds.downloads);
            itemHolder.titleText.setText(StringIds.downloads);
            connItem = ServerStore.getServer("Local~Download");
            entryItem = (FileEntry) FileSystemFactory.createProvider(context, connItem, null).getRoot().data;
            // The downloads root is null-checked before its server id is set; the other branches
            // do not check here, and a null entry just leaves the row unclickable.
            if(entryItem != null) {
                entryItem.setServerId(connItem.getUuid());
            }
        }

        // Copied into a final local so the anonymous click listener can read it.
        final int p = position;

        // Click is enabled only when both values resolved.
        if(connItem != null && entryItem != null) {
            final ServerConnection conn = connItem;
            final FileEntry entry = entryItem;

            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The internal-storage entry points at the sync folder, so the folder is
                    // created on click if it does not exist yet.
                    if(p == 5){
                        File f = new File(SyncUtils.getSyncFolderPath());
                        if(f.exists() == false)
                            f.mkdirs();
                    }

                    listener.onSourceSelected(conn, entry);
                }
            });
        } else {
            // Clearing the listener keeps a recycled row from holding a click handler from an
            // earlier binding.
            itemHolder.rootView.setOnClickListener(null);
        }

    }

    /**
     * Receives the connection and its root entry when a local source row is tapped.
     */
    interface SourceSelectionListener {
        void onSourceSelected(ServerConnection item, FileEntry entry);
    }

    /**
     * Static accessor giving package code the listener passed to the constructor.
     */
    static SourceSelectionListener getListener(LocalSourcesSection section) {
        return section.listener;
    }
}
