package app.sorting;

/**
 * The sort field and order of the folder lists. The constant names are stored in the
 * "SORT_TYPE" and "SORT_ORDER" preferences and read back with valueOf, so they must not change.
 */
public abstract class SortOptions {

    public enum SortField {
        SortByName,
        SortByDate,
        SortBySize,
        SortByType
    }

    public enum SortOrder {
        SortOrderAscending,
        SortOrderDescending
    }
}
