package com.quavoto.sleepbot.animations;

import android.app.Activity;
import android.view.View;

/**
 * The popup of the older screens, opened from a view of an activity; views.BetterPopupWindow does
 * the work.
 */
public abstract class BetterPopupWindow extends com.quavoto.sleepbot.views.BetterPopupWindow {
	/**
	 * The anchor's context must be an Activity; otherwise the cast throws ClassCastException.
	 */
	public BetterPopupWindow(View anchor) {
		super((Activity) anchor.getContext(), anchor);
	}
}
