/*
 * Scales each child evenly by its distance from the centre, whichever side it is on: 1.5 item
 * widths away gives 1 - 0.3 = 0.7, and 2 or more gives 0.6.
 */
package com.fendavel.banta.utilities.randomiser;

import android.view.View;

/**
 * Shrinks carousel items by their distance from the centre: full size at the centre, 20% smaller
 * per item width away, down to 60%.
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff) {
        float scale = Math.max(0.6f, 1f - 0.2f * Math.abs(itemPositionToCenterDiff));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
