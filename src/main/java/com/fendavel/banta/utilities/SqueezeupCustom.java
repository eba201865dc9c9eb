/*
 * Animation provider for the Flubber library. On a spring curve, it slides a view up from 250 dp
 * below its place while its vertical scale settles from a stretched value back to 1.
 */
package com.fendavel.banta.utilities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.appolica.flubber.AnimationBody;
import com.appolica.flubber.Flubber;
import com.appolica.flubber.animation.providers.BaseProvider;
import com.appolica.flubber.utils.DimensionUtils;

class SqueezeupCustom extends BaseProvider {
    public SqueezeupCustom() {
        super(Flubber.Curve.SPRING);
    }

    @Override
    public Animator getAnimationFor(AnimationBody animationBody, View view) {
        float startY = DimensionUtils.dp2px(250);
        PropertyValuesHolder translationPVH = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startY, 0);

        // The starting scale is three times the body's force, so a force of 0.5 starts at 1.5 and
        // a force of 1 starts at 3.
        float startScaleY = animationBody.getForce() * 3f;
        PropertyValuesHolder scalePVH = PropertyValuesHolder.ofFloat(View.SCALE_Y, startScaleY, 1);

        return ObjectAnimator.ofPropertyValuesHolder(
                view, translationPVH, scalePVH
        );
    }
}
