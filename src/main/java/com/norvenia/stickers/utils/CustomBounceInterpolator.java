/*
 * Maps animation time t to 1 - e^(-t/amplitude) * cos(frequency * t), which starts at 0 and swings
 * around 1 with shrinking swings.
 */
package com.norvenia.stickers.utils;

import android.view.animation.Interpolator;

/**
 * Overshoots the end value and settles on it in damped oscillations.
 */
public class CustomBounceInterpolator implements Interpolator {

    public final double amplitude;
    public final double frequency;

    public CustomBounceInterpolator() {
        this(0.2, 20);
    }

    public CustomBounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // With the defaults (0.2, 20), t=1 gives 1 - e^-5 * cos(20), about 1 - 0.0067 * 0.408, so
        // the end value is close to but not exactly 1.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
