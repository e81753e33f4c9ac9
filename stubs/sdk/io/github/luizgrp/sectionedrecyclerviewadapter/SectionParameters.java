/*
 * Stand-in for the sectioned RecyclerView adapter library (io.github.luizgrp
 * sectionedrecyclerviewadapter), which no reachable registry serves: only the members this
 * project calls, written from its callers (ui.home.*Section).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * The layouts of one section: the item layout (required) and an optional header layout.
 */
public final class SectionParameters {

    public final Integer itemResourceId;
    public final Integer headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer itemResourceId;
        private Integer headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == null) {
                throw new IllegalStateException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}
