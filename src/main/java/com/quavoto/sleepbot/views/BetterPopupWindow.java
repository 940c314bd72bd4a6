/*
 * Wraps one PopupWindow that the constructor sets up once, with wrap-content size and focus, and
 * shows it as a drop-down under the anchor view. Each show first calls the subclass's onCreate,
 * which sets the content through setContentView. Because of this, content is rebuilt on every
 * show, and it is always in place before the window appears.
 */
package com.quavoto.sleepbot.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup shown below its anchor; subclasses build the content in onCreate.
 */
public abstract class BetterPopupWindow {
	protected Activity context;
	protected View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(Activity context, View anchor) {
		this.context = context;
		this.anchor = anchor;
		window = new PopupWindow(context);
		// Touches outside the popup dismiss it.
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// A zero-colour, transparent background drawable is set so that the popup has a background
		// without drawing anything behind its content.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void showLikePopDownMenu() {
		// onCreate must run before showAsDropDown so that the content view it sets is there when
		// the window opens.
		onCreate();
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
