/*
 * Acts only on the idle state, so a drag or fling in progress is never cut short.
 */
package com.fendavel.banta.utilities.randomiser;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * When a CarouselLayoutManager's scroll comes to rest, slides the centre item exactly onto the
 * centre.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(recyclerView.getLayoutManager() instanceof CarouselLayoutManager)) {
            return;
        }
        CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
        View centerView = layoutManager.findViewByPosition(layoutManager.getCenterItemPosition());
        if (centerView != null) {
            // Positive when the item sits right of the centre; an item centred at 560 in a 1000 px
            // wide view gives 60.
            int dx = (layoutManager.getDecoratedLeft(centerView) + layoutManager.getDecoratedRight(centerView)) / 2 - recyclerView.getWidth() / 2;
            // The smooth scroll ends in another idle event, where dx is then 0, so this check ends
            // the chain.
            if (dx != 0) {
                recyclerView.smoothScrollBy(dx, 0);
            }
        }
    }
}
