// Stand-in for Flubber (com.appolica:flubber) com.appolica.flubber.animation.providers.BaseProvider: a subclass
// builds the animator; this applies the curve, duration and delay from the AnimationBody.
package com.appolica.flubber.animation.providers;

import android.animation.Animator;
import android.view.View;

import com.appolica.flubber.AnimationBody;
import com.appolica.flubber.Flubber;

public abstract class BaseProvider implements Flubber.AnimationProvider {
    private final Flubber.InterpolatorProvider interpolatorProvider;

    public BaseProvider(Flubber.InterpolatorProvider interpolatorProvider) {
        this.interpolatorProvider = interpolatorProvider;
    }

    @Override
    public Animator createAnimationFor(AnimationBody animationBody, View view) {
        Animator animator = getAnimationFor(animationBody, view);
        animator.setInterpolator(interpolatorProvider.createInterpolatorFor(animationBody));
        animator.setDuration(animationBody.getDuration());
        animator.setStartDelay(animationBody.getDelay());
        return animator;
    }

    public abstract Animator getAnimationFor(AnimationBody animationBody, View view);
}
