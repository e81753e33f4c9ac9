/*
 * Lays out a row whose first child spans the row's inner width and whose other visible children
 * sit side by side past its right edge, off screen until the layout is scrolled.
 * onInterceptTouchEvent claims a mostly horizontal drag, and onTouchEvent turns finger movement
 * into a horizontal scroll clamped to 0..menuWidth. On release a Scroller animates to fully open
 * or closed, advanced by computeScroll on each redraw. menuWidth is recomputed on every measure
 * pass and bounds all scrolling.
 */
package com.alrinex.fileexplorer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row with a hidden menu. The first child fills the row; the other children form the menu,
 * laid out one after another to the right of it. Dragging the row to the left reveals the menu,
 * dragging it back or closeMenu hides it.
 */
public class SwipeMenuLayout extends ViewGroup {

    private final Scroller scroller;
    private final int touchSlop;
    private int menuWidth;
    private float downX, downY, lastX;
    private boolean dragging;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        menuWidth = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            height = content.getMeasuredHeight();
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                // With no width limit the row is as wide as its content plus horizontal padding;
                // otherwise it takes the offered size.
                width = content.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            }
        }
        // Menu children take their own width and the height of the content.
        int menuHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), menuHeightSpec);
            menuWidth += child.getMeasuredWidth();
        }
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Example: a 400-pixel row without padding and menu items 80 and 120 wide puts the
            // content at 0..400 and the items at 400..480 and 480..600; scrolling by menuWidth 200
            // shows 200..600, the content's right half and the whole menu.
            int childWidth = (i == 0) ? (r - l - getPaddingLeft() - getPaddingRight()) : child.getMeasuredWidth();
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            left += childWidth;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // measureChildWithMargins casts the first child's params to MarginLayoutParams, so every
        // child must get them from these overrides.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A mostly horizontal move past the touch slop becomes a drag of the row.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    // lastX restarts here so the row follows the finger from this point instead of
                    // jumping by the slop already travelled.
                    lastX = ev.getX();
                    if (getParent() != null) {
                        // Stops the parent list from taking the gesture back for a vertical scroll
                        // while the row is dragged.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent and the children receive a
        // cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Claiming the down event lets this view receive the rest of the gesture when no
                // child consumed it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left makes lastX - x positive and opens the menu: scrollX 50,
                // lastX 300 and x 280 give 70.
                int scrollX = getScrollX() + (int) (lastX - ev.getX());
                lastX = ev.getX();
                scrollTo(Math.max(0, Math.min(menuWidth, scrollX)), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The menu snaps open when more than half of it shows, and closed otherwise.
                if (getScrollX() > menuWidth / 2) {
                    smoothScrollTo(menuWidth);
                } else {
                    smoothScrollTo(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Asking for another frame keeps computeScroll running until the scroller reports it
            // has finished.
            postInvalidate();
        }
    }

    private void smoothScrollTo(int x) {
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
        postInvalidate();
    }

    /**
     * Hides the menu at once.
     */
    public void closeMenu() {
        // Stopping the scroller first keeps a running snap from moving the row again on the next
        // computeScroll.
        scroller.forceFinished(true);
        scrollTo(0, 0);
    }
}
