/*
 * Runs a four-page swipeable introduction and then leaves it. Onboarding ends in any of three
 * ways: the start button on the third page, the Back key, or reaching the last page. Each of these
 * calls saveFirstInRecord and then startUsing. startUsing opens PowerTabActivity unless the intent
 * says the guide came from settings, and in every case it finishes this activity with RESULT_OK.
 * On small screens the activity is held in portrait.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.Preferences;

import java.util.ArrayList;
import java.util.List;

public class GuidanceActivity extends Activity implements OnClickListener {
	
	/**
	 * Limits for the screen's short side (750) and long side (1200) in initOrientation, whichever
	 * way the device is held.
	 */
	private static final float NORMAL_HEIGHT = 750;
	private static final float NORMAL_WIDTH = 1200;

	public static final int GUIDE_NOT_SHOW = 0;
	public static final int GUIDE_IS_SHOWING = 1;
	public static final int GUIDE_HAS_SHOW = 2;

	private ViewPager mGuidePager = null;
	private GuidePagerAdapter mPagerAdapter = null;
	private List<View> mPagerViews = null;
	private Button mStartUse = null;

	/**
	 * Back does not step through pages; it ends the guide exactly as the start button does.
	 */
	@Override
	public void onBackPressed() {
		saveFirstInRecord();
		startUsing();
	}

	@Override
	public void onClick(View arg0) {
		saveFirstInRecord();
		startUsing();
	}
	
	/**
	 * Inflates the layout and pages again, so after the change the pager starts over on the first
	 * page.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_guidance);
		init();
	}
	
	private void init() {
		LayoutInflater mInflater = (LayoutInflater) super
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The order of the adds sets the page order, so the fourth layout is index 3, the last
		// page.
		mPagerViews = new ArrayList<View>(4);
		View guide01 = mInflater.inflate(R.layout.welcome_guide_01, null);
		mPagerViews.add(guide01);
		View guide02 = mInflater.inflate(R.layout.welcome_guide_02, null);
		mPagerViews.add(guide02);
		View guide03 = mInflater.inflate(R.layout.welcome_guide_03, null);
		mPagerViews.add(guide03);
		View guide04 = mInflater.inflate(R.layout.welcome_guide_04, null);
		mPagerViews.add(guide04);
	
		mGuidePager = (ViewPager) super.findViewById(R.id.guide_pager);
		mPagerAdapter = new GuidePagerAdapter();
		mGuidePager.setAdapter(mPagerAdapter);

		// The start button comes from the third page's layout, so it can end the guide one page
		// before the last.
		mStartUse = (Button) guide03.findViewById(R.id.start_use);
		mStartUse.setOnClickListener(this);

		mGuidePager.setCurrentItem(0);

		mGuidePager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// With four pages, selecting index 3 ends the guide at once, so the last page is
				// only seen mid-swipe.
				if (arg0 == mPagerViews.size() - 1) {
					Log.d("kkk", "arg0 = " + arg0);
					saveFirstInRecord();
					startUsing();
				}
			}
		});
	}

	/**
	 * Examples: 800x480 landscape and 480x800 portrait both fit 1200 by 750 and are locked to
	 * portrait. 1280x720 has its long side above 1200 and keeps its free orientation.
	 */
	private void initOrientation() {
		DisplayMetrics dm = new DisplayMetrics();
		super.getWindowManager().getDefaultDisplay().getMetrics(dm);
		final float width = dm.widthPixels;
		final float height = dm.heightPixels;
		// width > height means that screen is landscape orientation.
		if (width > height) {
			if (width <= NORMAL_WIDTH && height <= NORMAL_HEIGHT) {
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (height <= NORMAL_WIDTH && width <= NORMAL_HEIGHT) {
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Marks the intro as learned by passing the editor from the private "smartPrefs" file to
	 * Preferences.saveBoolean.
	 */
	private void saveFirstInRecord() {
		SharedPreferences prefs = super.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Preferences.saveBoolean(editor, "isCompletelyLearnedIntro", true);
	}

	private void startUsing() {
		// A missing "launchFromSettings" extra reads as false, which takes the path that opens the
		// main screen.
		final boolean isLaunchFromAboutIntroduction = super.getIntent().getBooleanExtra("launchFromSettings",
				false);
		super.setResult(RESULT_OK);
		if (!isLaunchFromAboutIntroduction) {
			super.finish();
			Intent homeIntent = new Intent(super.getApplicationContext(), PowerTabActivity.class);
			super.startActivity(homeIntent);
		}
		super.finish();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidance);
		init();
		initOrientation();
	}

	@Override
	protected void onDestroy() {
		// RESULT_OK is reported to a caller that started the guide for a result by startUsing,
		// before it finishes.
		super.setResult(RESULT_OK);
		super.onDestroy();
	}

	private class GuidePagerAdapter extends PagerAdapter {

		/**
		 * Removes the same retained view that instantiateItem added, so it can be added again when
		 * the page returns.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mPagerViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mPagerViews.size();
		}

		/**
		 * Returns the page view itself as the key, which is why isViewFromObject compares
		 * identity.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mPagerViews.get(arg1), 0);
			return mPagerViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * Returning null means the adapter has no page state of its own to restore.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
