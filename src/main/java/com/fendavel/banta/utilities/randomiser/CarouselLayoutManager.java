/*
 * Keeps one scroll offset and derives every child's position from it. A layout or a scroll first
 * clamps the offset to the row's two ends and then calls fill. fill rebuilds the visible children,
 * passes each one's distance from the centre to the post-layout listener, and works out which item
 * is now at the centre. The item size is measured once, from item 0, and reused for every item. A
 * smooth scroll uses the scroll vector for direction while its target is off screen, and the
 * overridden dx once the target is laid out.
 */
package com.fendavel.banta.utilities.randomiser;

import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The randomiser's carousel: equal-width items in one horizontal row, item 0 starting at the
 * centre, scrolled so that the centre item can change; the row does not wrap around. Listeners
 * hear each change of the centre item, and smoothScrollToPosition stops with that item at the
 * centre.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    /**
     * Called for each laid out child with its distance from the centre in item widths (negative
     * on the left).
     */
    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff);
    }

    private PostLayoutListener postLayoutListener;
    private final ArrayList<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();
    // How far item 0's centre has moved left of the centre, in pixels.
    private int scrollOffset = 0;
    /**
     * Set from item 0 on the first layout that has items and not measured again, so every later
     * item is laid out at this size. It is at least 1, so the divisions in fill can never divide
     * by zero.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * NO_POSITION until the first fill and again once the adapter is empty; otherwise it is the
     * item whose centre is nearest the view's centre.
     */
    private int centerItemPosition = RecyclerView.NO_POSITION;

    /**
     * The arguments name the form the app uses (LinearLayoutManager.HORIZONTAL, false), which is
     * the only form laid out.
     */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public int getCenterItemPosition() {
        return centerItemPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            centerItemPosition = RecyclerView.NO_POSITION;
            return;
        }
        if (itemWidth == 0) {
            // Every item takes the size of the first.
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            itemWidth = Math.max(1, getDecoratedMeasuredWidth(first));
            itemHeight = getDecoratedMeasuredHeight(first);
            // Scrapped rather than kept, because fill detaches every view and adds back only the
            // visible ones.
            detachAndScrapView(first, recycler);
        }
        // Clamps the offset to 0 through (count - 1) * itemWidth, so after the adapter shrinks the
        // last item is the furthest one that can sit at the centre; for example, 5 items of 200 px
        // allow 0 to 800.
        scrollOffset = Math.max(0, Math.min(scrollOffset, (state.getItemCount() - 1) * itemWidth));
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Before the first layout there is nothing to move, and returning 0 tells the RecyclerView
        // that no distance was used.
        if (getChildCount() == 0 || itemWidth == 0) {
            return 0;
        }
        int newOffset = Math.max(0, Math.min(scrollOffset + dx, (state.getItemCount() - 1) * itemWidth));
        // Returns only the part of dx that was used, so a fling stops at either end: at offset 780
        // of 800, a dx of 50 uses 20.
        int consumed = newOffset - scrollOffset;
        scrollOffset = newOffset;
        fill(recycler, state);
        return consumed;
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every child is detached and laid out again on each call, so no old position carries
        // over.
        detachAndScrapAttachedViews(recycler);
        int center = getWidth() / 2;
        // Centres the row vertically inside the padding.
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
        // Covers the visible range plus one spare item on each side. With a width of 1000 (centre
        // 500), an itemWidth of 200 and an offset of 600, first is max(0, 100/200 - 1) = 0 and
        // last is 1100/200 + 1 = 6, capped at count - 1.
        int first = Math.max(0, (scrollOffset - center) / itemWidth - 1);
        int last = Math.min(state.getItemCount() - 1, (scrollOffset + center) / itemWidth + 1);
        for (int i = first; i <= last; i++) {
            // Item i sits i item widths right of item 0, which sits scrollOffset left of the
            // centre; with the numbers above, item 3 is centred at 500 + 600 - 600 = 500.
            int childCenter = center + i * itemWidth - scrollOffset;
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int left = childCenter - itemWidth / 2;
            layoutDecoratedWithMargins(child, left, top, left + itemWidth, top + itemHeight);
            if (postLayoutListener != null) {
                // The distance is signed and fractional: an item 100 px right of the centre with
                // 200 px items gives 0.5.
                postLayoutListener.transformChild(child, (childCenter - center) / (float) itemWidth);
            }
        }
        // Views scrolled out of sight go back to the pool.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }

        // Rounds to the nearest item: offset 650 with 200 px items is 3.25, so item 3. Listeners
        // hear only a change of item, not every scroll step.
        int newCenter = Math.round(scrollOffset / (float) itemWidth);
        if (newCenter != centerItemPosition) {
            centerItemPosition = newCenter;
            // Walks a copy, so a listener may add another listener while it is being called.
            for (OnCenterItemSelectionListener listener : new ArrayList<>(selectionListeners)) {
                listener.onCenterItemChanged(newCenter);
            }
        }
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // Only the sign matters: +1 when the target lies right of the current centre, -1 when it
        // lies left, 0 when it is already centred. LinearSmoothScroller uses this to head towards
        // a target that is not laid out yet.
        return new PointF(Math.signum(targetPosition * itemWidth - scrollOffset), 0);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is made on each call, so every smooth scroll has its own target; its dx
        // override ignores snapPreference.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                // Moves the target's centre onto the centre.
                return getWidth() / 2 - (getDecoratedLeft(view) + getDecoratedRight(view)) / 2;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
