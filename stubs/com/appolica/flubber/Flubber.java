// Stand-in for Flubber (com.appolica:flubber): entry point, provider interfaces and the spring curve used by
// utilities/SqueezeupCustom; the animations are real Android animators.
package com.appolica.flubber;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Interpolator;

public class Flubber {
    /** Starts describing an animation: Flubber.with().animation(provider)...createFor(view).start(). */
    public static AnimationBody.Builder with() {
        return new AnimationBody.Builder();
    }

    public interface AnimationProvider {
        Animator createAnimationFor(AnimationBody animationBody, View view);
    }

    public interface InterpolatorProvider {
        Interpolator createInterpolatorFor(AnimationBody animationBody);
    }

    public enum Curve implements InterpolatorProvider {
        /** Overshoots and settles on the end value; damping slows the swing, velocity speeds it up. */
        SPRING {
            @Override
            public Interpolator createInterpolatorFor(AnimationBody body) {
                final double decay = 10 * body.getDamping(), frequency = 4 * Math.PI * (0.5 + body.getVelocity());
                return t -> t >= 1 ? 1 : (float) (1 - Math.exp(-decay * t) * Math.cos(frequency * t));
            }
        }
    }
}
