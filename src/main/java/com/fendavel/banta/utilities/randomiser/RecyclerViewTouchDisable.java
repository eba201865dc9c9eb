/*
 * Answers false to both touch hooks, while the scroll methods still work when code calls them.
 */
package com.fendavel.banta.utilities.randomiser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView the user can't scroll: it takes no touches, so only code moves it (the randomiser
 * spin) and touches go on to the views around it.
 */
public class RecyclerViewTouchDisable extends RecyclerView {

    public RecyclerViewTouchDisable(Context context) {
        super(context);
    }

    public RecyclerViewTouchDisable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Never takes a gesture away from the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false on ACTION_DOWN means this view gets none of the gesture's later events,
        // so the parent can handle them.
        return false;
    }
}
