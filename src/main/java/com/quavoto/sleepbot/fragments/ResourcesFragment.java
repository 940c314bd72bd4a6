/*
 * Builds a help screen of four sections, each a header image over a list of links, inside one
 * scroll view. Tapping a header expands its list and collapses any other open list, so at most one
 * list stays open; opening the last section also scrolls to the bottom. Once the first layout is
 * done, each header image is resized to a quarter of the scroll view's height. Tapping a list item
 * opens a bundled raw HTML page in RawHTMLActivity.
 */
package com.quavoto.sleepbot.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.activities.RawHTMLActivity;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.ViewUtils;

public class ResourcesFragment extends BaseFragment {

	private MainFragmentActivity mActivity;
	private ScrollView mView;
	private View sleepbotImageView, sleepImageView, wakeImageView, learnImageView;
	private View sleepbotList, sleepList, wakeList, learnList;
	/**
	 * The four lists in screen order; the header click listener walks this array to collapse the
	 * others, so it must be filled before any click arrives.
	 */
	private View[] lists;
	private TextView sleepbotTitleText, sleepTitleText, wakeTitleText, learnTitleText;
	

	/*
	 *
	 * Initializing fragment &  components
	 *
	 * 1. onCreateView: getting references to the objects
	 * 2. onActivityCreated: initializing & setting listeners to the objects
	 *
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout root must be a ScrollView because the fragment later reads its height and
		// calls fullScroll on it.
		mView = (ScrollView) inflater.inflate(R.layout.resources_new, null);

		//getting references to the objects on screen

		sleepbotImageView = mView.findViewById(R.id.sleepbot);
		sleepImageView = mView.findViewById(R.id.sleep);
		wakeImageView = mView.findViewById(R.id.wake);
		learnImageView = mView.findViewById(R.id.learn);

		sleepbotList = mView.findViewById(R.id.sleepbot_list);
		sleepList = mView.findViewById(R.id.sleep_list);
		wakeList = mView.findViewById(R.id.wake_list);
		learnList = mView.findViewById(R.id.learn_list);

		sleepbotTitleText = (TextView) mView.findViewById(R.id.sleepbot_title);
		sleepTitleText = (TextView) mView.findViewById(R.id.sleep_title);
		wakeTitleText = (TextView) mView.findViewById(R.id.wake_title);
		learnTitleText = (TextView) mView.findViewById(R.id.learn_title);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainFragmentActivity) getActivity();

		//initializing objects

		lists = new View[]{sleepbotList, sleepList, wakeList, learnList};

		//listeners for click events (expand & collapse the lists when sleepbot/sleep/wake/learn clicked)

		sleepbotImageView.setOnClickListener(new OnResourceImageClickListener(sleepbotList));
		sleepImageView.setOnClickListener(new OnResourceImageClickListener(sleepList));
		wakeImageView.setOnClickListener(new OnResourceImageClickListener(wakeList));
		learnImageView.setOnClickListener(new OnResourceImageClickListener(learnList));

		// setting typefaces

		sleepbotTitleText.setTypeface(Functions.fontRobotoRegular(mActivity));
		sleepTitleText.setTypeface(Functions.fontRobotoRegular(mActivity));
		wakeTitleText.setTypeface(Functions.fontRobotoRegular(mActivity));
		learnTitleText.setTypeface(Functions.fontRobotoRegular(mActivity));

		// setting equal height to all images (one quarter of the view height)

		final ViewTreeObserver vto = mView.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the sizing runs once; API 16
				// renamed the removal method, and older versions need the old name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int screenHeight = mView.getHeight();
				// Each image gets a quarter of the scroll view's height minus one density unit;
				// for a 1600 px view at density 2.0 that gives 400 - 2 = 398 px.
				int imageHeight = (screenHeight / 4) - (int) getResources().getDisplayMetrics().density;
				// The same params variable is reused for each image, and setLayoutParams is called
				// every time so the new height takes effect.
				ViewGroup.LayoutParams params = sleepbotImageView.getLayoutParams();
				params.height = imageHeight;
				sleepbotImageView.setLayoutParams(params);
				params = sleepImageView.getLayoutParams();
				params.height = imageHeight;
				sleepImageView.setLayoutParams(params);
				params = wakeImageView.getLayoutParams();
				params.height = imageHeight;
				wakeImageView.setLayoutParams(params);
				params = learnImageView.getLayoutParams();
				params.height = imageHeight;
				learnImageView.setLayoutParams(params);
			}
		});

		// setListeners: opens raw html pages when you click on an item from the lists

		sleepbotList.findViewById(R.id.instructions).setOnClickListener(new ItemClicker(R.raw.using_instructions));
		sleepbotList.findViewById(R.id.entries_and_graphs).setOnClickListener(new ItemClicker(R.raw.using_entries));
		sleepbotList.findViewById(R.id.support).setOnClickListener(new ItemClicker(R.raw.using_faq));

		sleepList.findViewById(R.id.eat_this).setOnClickListener(new ItemClicker(R.raw.eat_this));
		sleepList.findViewById(R.id.read_this).setOnClickListener(new ItemClicker(R.raw.read_this));
		sleepList.findViewById(R.id.sleep_quick_strategies).setOnClickListener(new ItemClicker(R.raw.sleep_quick_strategies));
		sleepList.findViewById(R.id.prepare_bedroom).setOnClickListener(new ItemClicker(R.raw.prep_bedroom));

		wakeList.findViewById(R.id.caffeine_chart).setOnClickListener(new ItemClicker(R.raw.caffeine_chart));
		wakeList.findViewById(R.id.awake_quick_strategies).setOnClickListener(new ItemClicker(R.raw.wake_quick_strategies));
		wakeList.findViewById(R.id.exercise_videos).setOnClickListener(new ItemClicker(R.raw.watch_this));
		wakeList.findViewById(R.id.what_to_eat).setOnClickListener(new ItemClicker(R.raw.what_to_eat));

		learnList.findViewById(R.id.sleep_debt).setOnClickListener(new ItemClicker(R.raw.sleep_debt));
		learnList.findViewById(R.id.health_risks).setOnClickListener(new ItemClicker(R.raw.health_risks));
		learnList.findViewById(R.id.sleep_disorders).setOnClickListener(new ItemClicker(R.raw.sleep_disorders));

	}


	/*
	 *
	 * Expands/collapses relevant list of resources
	 *
	 */

	private class OnResourceImageClickListener implements View.OnClickListener {

		/**
		 * The list that this header shows and hides; it is fixed at construction.
		 */
		private View view;

		public OnResourceImageClickListener(View v) {
			view = v;
		}

		public void onClick(View v) {
			// The visibility of the list before this tap decides the action: visible collapses it,
			// anything else expands it.
			boolean wasVisible = view.getVisibility() == View.VISIBLE;
			if (wasVisible) {
				ViewUtils.collapse(view);
			} else {
				ViewUtils.expand(view);
				// collapse all other
				for (View list : lists) {
					// Skipping the tapped list keeps the one just expanded open, and lists already
					// hidden are left alone.
					if (list != view && list.getVisibility() == View.VISIBLE)
						ViewUtils.collapse(list);
				}
				// Check if it was last button. If so scroll down.
				if (v == learnImageView) {
					// The scroll runs 300 ms later instead of here, so it takes place after this
					// click has been handled and the list has begun to expand.
					handler.postDelayed(new Runnable() {
						public void run() {
							mView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}, 300);
				}
			}
		}
	}

	/**
	 * Created when the fragment is built, so it binds to the constructing thread's looper and is
	 * ready before any header is tapped.
	 */
	private final Handler handler = new Handler();


	/*
	 *
	 *	When clicked on views from list, shows the relevant raw html page in RawHTMLActivity.
	 *
	 */

	public class ItemClicker implements View.OnClickListener {

		/**
		 * Raw resource id of the HTML page passed to RawHTMLActivity when the item is tapped.
		 */
		private int res;

		public ItemClicker(int res) {
			this.res = res;
		}

		@Override
		public void onClick(View v) {
			RawHTMLActivity.showWebPage(mActivity, res);
		}
	}
}
