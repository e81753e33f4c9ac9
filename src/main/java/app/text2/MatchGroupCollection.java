/*
 * Collection of a match's groups, each also reachable by its index.
 */
package app.text2;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.text.MatchGroup;

public interface MatchGroupCollection extends Collection, KMappedMarker {

    public abstract MatchGroup get(int i);
}
