/*
 * Pages a fixed list of four tutorial layouts in a ViewPager with a line indicator, using the host
 * for inflation, view lookup and dismissal. showTutorial attaches the adapter and the indicator.
 * The pager then calls instantiateItem and destroyItem as pages come and go.
 */
package com.quavoto.sleepbot.views;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.quavoto.sleepbot.R;
import com.viewpagerindicator.LinePageIndicator;

public class TutorialPagerAdapter extends PagerAdapter {
	public interface HasTutorialActivity {
		LayoutInflater getLayoutInflater();

		View findViewById(int id);

		void hideTutorial();
	}

	private HasTutorialActivity activity;

	public TutorialPagerAdapter(HasTutorialActivity frag) {
		activity = frag;
	}

	private int[] res = new int[] { R.layout.tutorial_1, R.layout.tutorial_2, R.layout.tutorial_3, R.layout.tutorial_4 };

	public static void showTutorial(HasTutorialActivity frame) {
		ViewPager pager = (ViewPager) frame.findViewById(R.id.tutorial);
		pager.setAdapter(new TutorialPagerAdapter(frame));
		LinePageIndicator indicator = (LinePageIndicator) frame.findViewById(R.id.tutorial_indicator);
		indicator.setViewPager(pager);
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// The page view itself is returned as the page key, which is why isViewFromObject compares
		// by identity and destroyItem removes the key as a View.
		View layout = activity.getLayoutInflater().inflate(res[position], null);
		View finish = layout.findViewById(R.id.tutorial_finish);
		// Only layouts that contain a finish control get a click handler, which asks the host to
		// hide the tutorial.
		if (finish != null) {
			finish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.hideTutorial();
				}
			});
		}
		((ViewPager) collection).addView(layout);
		return layout;
	}

	@Override
	public int getCount() {
		return res.length;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
