package app.selection;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag selection on a RecyclerView. After startSelection (called from a long press), the finger
 * that is still down takes over the list's touches: every item it moves over joins the range
 * from the start item, and moving back shrinks the range again. Near the top or bottom edge the
 * list scrolls by itself, faster the closer the finger is to the edge. Lifting the finger ends
 * the drag. The range changes go to the SelectionHelper set with setHelper.
 */
public class SelectionTouchHelper implements RecyclerView.OnItemTouchListener {

    private static final int EDGE_DP = 56;
    private static final int MAX_SCROLL_DP = 16;

    private SelectionHelper helper;
    private RecyclerView recyclerView;
    private boolean active;
    private int start = RecyclerView.NO_POSITION;
    private int end = RecyclerView.NO_POSITION;
    private int lastStart = RecyclerView.NO_POSITION;
    private int lastEnd = RecyclerView.NO_POSITION;
    private float lastX;
    private float lastY;
    private int scrollSpeed;
    private boolean scrolling;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scrolling || recyclerView == null) {
                return;
            }
            recyclerView.scrollBy(0, scrollSpeed);
            updateRange(lastX, lastY);
            ViewCompat.postOnAnimation(recyclerView, this);
        }
    };

    public SelectionTouchHelper setHelper(SelectionHelper helper) {
        this.helper = helper;
        return this;
    }

    /**
     * Starts a drag on the given adapter position.
     */
    public void startSelection(int position) {
        active = true;
        start = position;
        end = position;
        lastStart = position;
        lastEnd = position;
        if (helper != null) {
            helper.onSelectionStarted(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active || rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) {
            return false;
        }
        recyclerView = rv;
        int action = e.getActionMasked();
        // A new gesture means the finger of the long press was lifted already (the long press
        // did not come from a touch), so there is nothing to drag.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            reset();
            return false;
        }
        // The parents must not take the drag away (for example as a pull to refresh).
        if (rv.getParent() != null) {
            rv.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return;
        }
        recyclerView = rv;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastX = e.getX();
                lastY = e.getY();
                updateAutoScroll(rv, lastY);
                if (!scrolling) {
                    updateRange(lastX, lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                reset();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void updateAutoScroll(RecyclerView rv, float y) {
        float density = rv.getResources().getDisplayMetrics().density;
        int height = rv.getHeight();
        int edge = Math.min((int) (EDGE_DP * density), height / 4);
        int maxSpeed = Math.max(1, (int) (MAX_SCROLL_DP * density));
        if (edge <= 0) {
            stopAutoScroll();
            return;
        }
        if (y < edge) {
            scrollSpeed = -Math.max(1, (int) ((edge - Math.max(y, 0)) * maxSpeed / edge));
            startAutoScroll(rv);
        } else if (y > height - edge) {
            scrollSpeed = Math.max(1, (int) ((Math.min(y, height) - (height - edge)) * maxSpeed / edge));
            startAutoScroll(rv);
        } else {
            stopAutoScroll();
        }
    }

    private void startAutoScroll(RecyclerView rv) {
        if (!scrolling) {
            scrolling = true;
            rv.removeCallbacks(scrollRunnable);
            ViewCompat.postOnAnimation(rv, scrollRunnable);
        }
    }

    private void stopAutoScroll() {
        if (scrolling) {
            scrolling = false;
            if (recyclerView != null) {
                recyclerView.removeCallbacks(scrollRunnable);
            }
        }
    }

    private void updateRange(float x, float y) {
        if (recyclerView == null) {
            return;
        }
        View child = recyclerView.findChildViewUnder(x, y);
        if (child == null) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(child);
        if (position != RecyclerView.NO_POSITION && position != end) {
            end = position;
            notifyRangeChange();
        }
    }

    /**
     * Reports only the difference between the previous range and the new one.
     */
    private void notifyRangeChange() {
        if (helper == null || start == RecyclerView.NO_POSITION || end == RecyclerView.NO_POSITION) {
            return;
        }
        int newStart = Math.min(start, end);
        int newEnd = Math.max(start, end);
        if (newStart > lastStart) {
            helper.onSelectionChanged(lastStart, newStart - 1, false);
        } else if (newStart < lastStart) {
            helper.onSelectionChanged(newStart, lastStart - 1, true);
        }
        if (newEnd > lastEnd) {
            helper.onSelectionChanged(lastEnd + 1, newEnd, true);
        } else if (newEnd < lastEnd) {
            helper.onSelectionChanged(newEnd + 1, lastEnd, false);
        }
        lastStart = newStart;
        lastEnd = newEnd;
    }

    private void reset() {
        active = false;
        start = RecyclerView.NO_POSITION;
        end = RecyclerView.NO_POSITION;
        lastStart = RecyclerView.NO_POSITION;
        lastEnd = RecyclerView.NO_POSITION;
        stopAutoScroll();
    }
}
