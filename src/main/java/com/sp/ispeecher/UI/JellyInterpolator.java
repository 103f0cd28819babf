/*
 * Elastic easing: 0 at the start (sin(-π/2) cancels the +1), then a wobble that fades by 2^(-10t)
 * around 1, with period 0.15.
 */
package com.sp.ispeecher.UI;

import android.view.animation.LinearInterpolator;

public class JellyInterpolator extends LinearInterpolator {

    private float factor;

    public JellyInterpolator() {
        factor = 0.15f;
    }

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.pow(2, -10 * input) * Math.sin((input - factor / 4) * (2 * Math.PI) / factor) + 1);
    }

}
