package app.meta.reflect;

import app.enums.EntryList;
import app.enums.EntryLists;

public enum ReflectVisibility {

    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;
    /**
     * Built once at class load from values(), which follows declaration order.
     */
    private static final EntryList entries = EntryLists.of(values());
}
