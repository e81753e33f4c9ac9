/*
 * Adapts java.util.regex matching to MatchCursor results and turns match start and end offsets
 * into IndexRange values through Ranges.until. The public methods only delegate to the private
 * ones. The search methods return null when nothing matches, and otherwise wrap the matcher and
 * input in a MatcherCursor.
 */
package app.text2;

import app.ranges.IndexRange;
import app.ranges.Ranges;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class RegexSupport {

    public static final MatchCursor findFrom(Matcher matcher, int offset, CharSequence input) {
        return findNext(matcher, offset, input);
    }

    public static final MatchCursor matchWhole(Matcher matcher, CharSequence input) {
        return matchEntire(matcher, input);
    }

    public static final IndexRange matchRange(MatchResult matchResult) {
        return rangeOf(matchResult);
    }

    public static final IndexRange groupRange(MatchResult matchResult, int i) {
        return rangeOfGroup(matchResult, i);
    }

    // Returns null when no further match exists from the offset
    private static final MatchCursor findNext(Matcher matcher, int offset, CharSequence input) {
        // find(offset) resets the matcher and searches from that index, so earlier matches on it
        // don't matter. An offset outside the input throws IndexOutOfBoundsException.
        if (!matcher.find(offset)) {
            return null;
        }
        return new MatcherCursor(matcher, input);
    }

    // Returns null unless the whole input matches
    private static final MatchCursor matchEntire(Matcher matcher, CharSequence input) {
        if (!matcher.matches()) {
            return null;
        }
        return new MatcherCursor(matcher, input);
    }

    private static final IndexRange rangeOf(MatchResult matchResult) {
        return Ranges.until(matchResult.start(), matchResult.end());
    }

    private static final IndexRange rangeOfGroup(MatchResult matchResult, int i) {
        return Ranges.until(matchResult.start(i), matchResult.end(i));
    }
}
