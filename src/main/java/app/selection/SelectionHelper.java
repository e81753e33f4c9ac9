package app.selection;

/**
 * Turns the ranges reported by SelectionTouchHelper during a drag into selection updates on the
 * list. Positions are adapter positions, and the range ends are inclusive.
 */
public class SelectionHelper {

    /**
     * Simple: the item where the drag starts and every item the drag covers are selected; items
     * the range shrinks away from are deselected again.
     */
    public enum Mode {
        Simple
    }

    /**
     * Implemented by the list that owns the selection.
     */
    public interface Callback {
        /**
         * Selects or deselects the positions from start to end, both included. anchor is true only
         * for the call that starts a drag.
         */
        void updateSelection(int start, int end, boolean selected, boolean anchor);
    }

    private final Callback callback;

    public SelectionHelper(Callback callback) {
        this.callback = callback;
    }

    /** Simple is the only mode, so there is nothing to keep. */
    public SelectionHelper setMode(Mode mode) {
        return this;
    }

    /** The drag starts on position: it is selected. */
    void onSelectionStarted(int position) {
        callback.updateSelection(position, position, true, true);
    }

    /** The dragged range grew (selected true) or shrank (selected false) by start..end. */
    void onSelectionChanged(int start, int end, boolean selected) {
        callback.updateSelection(start, end, selected, false);
    }
}
