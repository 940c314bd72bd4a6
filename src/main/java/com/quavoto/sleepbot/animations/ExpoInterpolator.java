package com.quavoto.sleepbot.animations;

import android.view.animation.Interpolator;

/**
 * Exponential easing: type 0 starts slowly and speeds up; any other type starts fast and settles
 * at the end, as the tip-jar panel uses it.
 */
public class ExpoInterpolator implements Interpolator {
	private final int type;

	public ExpoInterpolator(int type) {
		this.type = type;
	}

	/**
	 * Both ends are clamped because the formulas give 2^-10 (about 0.001) instead of 0 at t = 0,
	 * and 1 - 2^-10 instead of 1 at t = 1.
	 */
	public float getInterpolation(float t) {
		if (t <= 0f)
			return 0f;
		if (t >= 1f)
			return 1f;
		return type == 0 ? (float) Math.pow(2, 10 * (t - 1)) : 1f - (float) Math.pow(2, -10 * t);
	}
}
