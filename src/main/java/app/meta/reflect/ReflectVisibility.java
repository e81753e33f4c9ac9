/*
 * Four visibility levels; the private entries field wraps values() as a Kotlin EnumEntries list.
 */
package app.meta.reflect;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReflectVisibility {

    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
