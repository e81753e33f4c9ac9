/*
 * List section for saved server connections supplied through setItems. Each row shows the
 * connection's icon and name. Binding removes two temporary SMB login options from the connection,
 * then resolves its root FileEntry through a filesystem provider. Row clicks and more-button
 * clicks go to the ItemClickListener.
 */
package ui.home;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.filesystem.FileSystemFactory;
import app.model2.FileEntry;
import model.LayoutIds;
import app.model2.ServerConnection;
import app.model2.StringIds;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.List;

public class SavedSourcesSection extends Section {

    private Context context;
    private ItemClickListener listener;
    /**
     * Null until setItems is called, so setItems must come before the section is counted or bound.
     */
    private List items;

    SavedSourcesSection(Context context, ItemClickListener listener) {
        super(SectionParameters.builder()
                .itemResourceId(LayoutIds.savedSourceItem)
                .headerResourceId(LayoutIds.sectionHeader)
                .build());
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List items) {
        // The list is stored by reference and not copied.
        this.items = items;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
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
        titleHolder.titleView.setText(context.getText(StringIds.savedSourcesHeader));
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // Items are expected to be ServerConnection instances; the cast fails otherwise.
        final ServerConnection conn = (ServerConnection) items.get(position);
        itemHolder.icon.setImageResource(((ServerConnection) conn).getIconRes());
        itemHolder.titleText.setText(((ServerConnection) conn).getName());

        // Removing these options changes the stored connection itself, before the provider below
        // is created from it.
        conn.getOptions().remove("SMB_TEMP_LOGIN_NAME_KEY");
        conn.getOptions().remove("SMB_TEMP_LOGIN_PASSWD_KEY");

        // A provider is created on every bind to get the root entry captured by the row click.
        final FileEntry entry = (FileEntry) FileSystemFactory.createProvider(this.context, conn, null).getRoot().data;

        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(conn, entry);
            }
        });

        // The more button passes the tapped view as well, giving the listener a view to anchor its
        // follow-up UI.
        itemHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemMoreClick(v, conn);
            }
        });
    }

    static ItemClickListener getListener(SavedSourcesSection section) {
        return section.listener;
    }

    /**
     * Row taps deliver the connection with its root entry; more-button taps deliver the view and
     * the connection.
     */
    interface ItemClickListener {
        void onItemClick(ServerConnection item, FileEntry entry);
        void onItemMoreClick(View view, ServerConnection item);
    }
}
