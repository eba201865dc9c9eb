// Stand-in for Flubber (com.appolica:flubber) com.appolica.flubber.AnimationBody: the settings an animation
// provider reads, and the builder behind Flubber.with().
package com.appolica.flubber;

import android.animation.Animator;
import android.view.View;

public class AnimationBody {
    private Flubber.AnimationProvider animation;
    private float force = 1f, damping = 0.7f, velocity = 0.7f;
    private long duration = 700, delay;

    public float getForce() {
        return force;
    }

    public float getDamping() {
        return damping;
    }

    public float getVelocity() {
        return velocity;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    public static class Builder {
        private final AnimationBody body = new AnimationBody();

        public Builder animation(Flubber.AnimationProvider animation) {
            body.animation = animation;
            return this;
        }

        public Builder force(float force) {
            body.force = force;
            return this;
        }

        public Builder duration(long duration) {
            body.duration = duration;
            return this;
        }

        public Builder delay(long delay) {
            body.delay = delay;
            return this;
        }

        /** The animator for the view, not yet started. */
        public Animator createFor(View view) {
            return body.animation.createAnimationFor(body, view);
        }
    }
}
