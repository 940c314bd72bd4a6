/*
 * Wraps the ViewPager touch handling so an exception thrown by the superclass is logged through
 * CrashUtils instead of propagating.
 */
package com.quavoto.sleepbot.fragments;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quavoto.sleepbot.utils.CrashUtils;

public class ModernViewPager extends ViewPager {

	public ModernViewPager(Context context) {
		super(context);
	}

	public ModernViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// On an exception the default false stays, so the event is reported as neither intercepted
		// nor consumed.
		boolean result = false;

		try {
			result = super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			CrashUtils.logException("Intercept event failed", e);
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;

		try {
			result = super.onTouchEvent(ev);
		} catch (Exception e) {
			CrashUtils.logException("Touch event failed", e);
		}

		return result;
	}
}
