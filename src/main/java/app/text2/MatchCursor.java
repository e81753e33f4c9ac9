package app.text2;

import app.ranges.IndexRange;

/**
 * One match: its overall range, its groups, and a step to a following match.
 */
public interface MatchCursor {

    public abstract IndexRange range();

    public abstract MatchGroupCollection groups();

    public abstract MatchCursor next();
}
