/*
 * Replacement for GraphView 3.x's compatible.ScaleGestureDetector (that version is not served by
 * any registry). It hands each call on to the platform's android.view.ScaleGestureDetector.
 */
package com.jjoe64.graphview.compatible;

import android.content.Context;
import android.view.MotionEvent;

public class ScaleGestureDetector {
	public interface SimpleOnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector);
	}

	private final android.view.ScaleGestureDetector real;

	public ScaleGestureDetector(Context context, final SimpleOnScaleGestureListener listener) {
		real = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(android.view.ScaleGestureDetector detector) {
						return listener.onScale(ScaleGestureDetector.this);
					}
				});
	}

	public double getScaleFactor() {
		return real.getScaleFactor();
	}

	public boolean isInProgress() {
		return real.isInProgress();
	}

	public void onTouchEvent(MotionEvent event) {
		real.onTouchEvent(event);
	}
}
