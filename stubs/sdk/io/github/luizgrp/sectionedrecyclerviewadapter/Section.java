/*
 * Stand-in for the sectioned RecyclerView adapter library (io.github.luizgrp
 * sectionedrecyclerviewadapter), which no reachable registry serves: only the members this
 * project calls, written from its callers (ui.home.*Section).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One block of rows in a SectionedRecyclerViewAdapter: an optional header row followed by
 * getContentItemsTotal() item rows.
 */
public abstract class Section {

    private final Integer itemResourceId;
    private final Integer headerResourceId;

    public Section(SectionParameters sectionParameters) {
        this.itemResourceId = sectionParameters.itemResourceId;
        this.headerResourceId = sectionParameters.headerResourceId;
    }

    /** Number of item rows, not counting the header. */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is relative to the first item row of this section. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** Sections that declare a header layout must override this. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("This section declares a header layout but does not create its view holder");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public final boolean hasHeader() {
        return headerResourceId != null;
    }

    public final Integer getItemResourceId() {
        return itemResourceId;
    }

    public final Integer getHeaderResourceId() {
        return headerResourceId;
    }

    /** All rows of this section: the header (if any) plus the items. */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }
}
