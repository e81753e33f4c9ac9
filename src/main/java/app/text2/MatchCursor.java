/*
 * A match: its index range, its groups, and the following match.
 */
package app.text2;

import kotlin.ranges.IntRange;

public interface MatchCursor {

    public abstract IntRange range();

    public abstract MatchGroupCollection groups();

    public abstract MatchCursor next();
}
