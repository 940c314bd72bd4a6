/*
 * Shows or hides a view by setting it visible or gone, so hidden views take no layout space.
 */
package com.quavoto.sleepbot.utils;

import android.view.View;

public class ViewUtils {
	public static void expand(View v) {
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Gone, unlike invisible, also frees the space the view held in its parent's layout.
	 */
	public static void collapse(View v) {
		v.setVisibility(View.GONE);
	}
}
