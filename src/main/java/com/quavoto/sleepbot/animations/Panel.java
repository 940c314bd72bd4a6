/*
 * A vertical LinearLayout whose first child acts as the handle and whose second child is hidden
 * content. onFinishInflate hides the content and puts a click listener on the handle that flips
 * the content's visibility. Only opening is animated: the content slides down from one full height
 * above its place over 500 ms. Closing just hides it. The listener, if set, is told after the
 * visibility changes.
 */
package com.quavoto.sleepbot.animations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A sliding panel: its first child is the handle and its second the content, which starts closed.
 * A tap on the handle slides the content open or closed and tells the listener.
 */
public class Panel extends LinearLayout {

	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);
	}

	private OnPanelListener listener;
	private Interpolator interpolator;
	private View content;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnPanelListener(OnPanelListener listener) {
		this.listener = listener;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Needs at least two children. With fewer, the content is null and the next call fails.
		content = getChildAt(1);
		content.setVisibility(GONE);
		getChildAt(0).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Any state other than VISIBLE, including INVISIBLE, counts as closed, so the tap
				// opens the content.
				boolean open = content.getVisibility() != VISIBLE;
				content.setVisibility(open ? VISIBLE : GONE);
				if (open) {
					// Y moves from -1 times the content's own height to 0, so it slides down into
					// place.
					Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
					slide.setDuration(500);
					// Without an interpolator the animation keeps its default easing.
					if (interpolator != null)
						slide.setInterpolator(interpolator);
					content.startAnimation(slide);
				}
				if (listener != null) {
					if (open)
						listener.onPanelOpened(Panel.this);
					else
						listener.onPanelClosed(Panel.this);
				}
			}
		});
	}
}
