/*
 * A Dialog subclass whose onCreate sets the layout and has the generated binding assign the view
 * fields. It then starts every animation through start(), which records each one in animators. The
 * bubbles rise with Flubber's SqueezeupCustom for 600 ms, with delays of 0 and 300 ms, and eight
 * alpha pulses start after them. onStop cancels everything that was recorded.
 */
package com.fendavel.banta.utilities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.Space;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appolica.flubber.Flubber;
import com.fendavel.banta.R;

import java.util.ArrayList;

/**
 * Full-screen loading dialog: two chat bubbles squeeze up into place, then the dots in them pulse
 * one after another until the dialog is dismissed. The views are assigned by
 * BantaAnimationDialogFragment_ViewBinding.
 */
public class BantaAnimationDialogFragment extends Dialog {

    /**
     * These view fields are null until the binding in onCreate runs.
     */
    ImageView bubbleDark;
    ImageView circleA1;
    ImageView circleA2;
    ImageView circleA3;
    ImageView circleA4;
    LinearLayout linearLayout;
    Space marginSpacer;
    ImageView bubble2;
    ImageView circleB1;
    ImageView circleB2;
    ImageView circleB3;
    ImageView circleB4;
    LinearLayout linearLayout2;
    ConstraintLayout consLay;

    /**
     * Every started animator, kept so onStop can cancel the ones that repeat forever.
     */
    private ArrayList<Animator> animators = new ArrayList<>();

    public BantaAnimationDialogFragment(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banta_animation_dialog);
        // Binds after the layout is set, because the binding searches the window's decor view.
        new BantaAnimationDialogFragment_ViewBinding(this);

        // The first bubble and its dot row rise together, and the second pair rises 300 ms later.
        squeezeUp(0, bubbleDark, linearLayout);
        squeezeUp(300, bubble2, linearLayout2);

        ImageView[] circles = {circleA1, circleA2, circleA3, circleA4, circleB1, circleB2, circleB3, circleB4};
        // The delay is 600 + i*150 ms: A1 to A4 start at 600, 750, 900 and 1050 ms, and B1 to B4
        // at 1200 to 1650 ms, after the first bubble's 600 ms rise.
        for (int i = 0; i < circles.length; i++) {
            // Alpha goes from 0.2 to 1 and back, 400 ms each way, with no end.
            ObjectAnimator pulse = ObjectAnimator.ofFloat(circles[i], View.ALPHA, 0.2f, 1f);
            pulse.setDuration(400);
            // The second bubble's dots follow the first's.
            pulse.setStartDelay(600 + i * 150);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            start(pulse);
        }
    }

    /**
     * SqueezeupCustom through Flubber: each view rises from 250dp below its place while its height
     * settles from 1.5x back to normal.
     */
    private void squeezeUp(long delay, View... views) {
        for (View view : views) {
            // Every view passed in gets its own animator with the same delay and duration.
            start(Flubber.with().animation(new SqueezeupCustom()).force(0.5f).duration(600).delay(delay).createFor(view));
        }
    }

    private void start(Animator animator) {
        animators.add(animator);
        animator.start();
    }

    /**
     * Runs on dismiss; the repeating pulses would otherwise keep running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Cancel leaves each view at its current alpha; clearing the list leaves nothing for a
        // later onStop to cancel again.
        for (Animator animator : animators) {
            animator.cancel();
        }
        animators.clear();
    }
}
