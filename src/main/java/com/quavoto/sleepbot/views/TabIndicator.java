/*
 * Tab header layout whose first child is taken as the icon ImageView. It switches that icon
 * between the selected and empty drawable states and remembers whether the tab is active.
 */
package com.quavoto.sleepbot.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TabIndicator extends LinearLayout {

	private boolean active;
	private ImageView mIcon;

	public TabIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabIndicator(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mIcon = (ImageView) getChildAt(0);
	}

	public void setTabIcon(int iconRes) {
		if (mIcon != null) {
			// Positive ids show the icon, while zero or a negative id hides it. Nothing happens
			// before inflation.
			if (iconRes > 0) {
				mIcon.setImageResource(iconRes);
				mIcon.setVisibility(View.VISIBLE);
			} else {
				mIcon.setVisibility(View.GONE);
			}
		}
	}

	public void setActive(boolean act) {
		active = act;
		// mIcon must already be set by onFinishInflate, otherwise this throws. Passing merge false
		// replaces the image's state instead of adding to it.
		if (act) {
			mIcon.setImageState(new int[] { android.R.attr.state_selected }, false);
		} else {
			mIcon.setImageState(new int[] { android.R.attr.state_empty }, false);
		}
	}

	public boolean isActive() {
		return active;
	}

}
