/*
 * Stand-in for the sectioned RecyclerView adapter library (io.github.luizgrp
 * sectionedrecyclerviewadapter), which no reachable registry serves: only the members this
 * project calls, written from its callers (ui.home.HomeFragment and the *Section classes).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView adapter made of sections laid out one after another. Every section gets its own
 * view types when it is added, so rows of different sections never share recycled holders.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** What getSectionItemViewType answers for a header row. */
    public static final int VIEW_TYPE_HEADER = 0;
    /** What getSectionItemViewType answers for an item row. */
    public static final int VIEW_TYPE_ITEM = 1;

    private static final int VIEW_TYPE_QTY = 2;

    private final List<Section> sections = new ArrayList<>();
    private final Map<Section, Integer> viewTypeBases = new HashMap<>();
    private final Map<Integer, Section> sectionsByBase = new HashMap<>();
    private int nextViewTypeBase = 0;

    public void addSection(Section section) {
        addSection(sections.size(), section);
    }

    public void addSection(int index, Section section) {
        sections.add(index, section);
        Integer base = viewTypeBases.get(section);
        if (base == null) {
            base = nextViewTypeBase;
            nextViewTypeBase += VIEW_TYPE_QTY;
            viewTypeBases.put(section, base);
            sectionsByBase.put(base, section);
        }
    }

    public void removeSection(Section section) {
        sections.remove(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                int base = viewTypeBases.get(section);
                if (section.hasHeader() && position == start) {
                    return base + VIEW_TYPE_HEADER;
                }
                return base + VIEW_TYPE_ITEM;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * VIEW_TYPE_HEADER (0) for a header row, VIEW_TYPE_ITEM for an item row.
     */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_QTY;
    }

    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                return section;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Position of an item row counted from the first item row of its section. */
    public int getPositionInSection(int position) {
        int start = 0;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                return position - start - (section.hasHeader() ? 1 : 0);
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int kind = viewType % VIEW_TYPE_QTY;
        Section section = sectionsByBase.get(viewType - kind);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (kind == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        if (getSectionItemViewType(position) == VIEW_TYPE_HEADER) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, getPositionInSection(position));
        }
    }
}
