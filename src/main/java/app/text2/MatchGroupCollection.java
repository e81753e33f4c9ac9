package app.text2;

import app.markers.MappedMarker;

import java.util.Collection;

/**
 * Groups of a match, with indexed access alongside the Collection view.
 */
public interface MatchGroupCollection extends Collection, MappedMarker {

    public abstract MatchGroup get(int i);
}
