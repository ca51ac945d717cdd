/*
 * Builds a layer of five round shortcut buttons (wifi, mobile data, brightness, screen timeout,
 * ringer) that fan out in an arc beside a given screen rectangle, each flying in with a staggered
 * animation. setRect picks an arc radius from the display width, then places the buttons by where
 * the rectangle sits: at the left or right edge, and near the top, near the bottom or along the
 * side. For each button it calls addDetailLayout, which reads the loop index from j. Clicks change
 * a setting and refresh that button's icon, and a broadcast receiver keeps the icons in step with
 * changes made elsewhere while the view is attached. A touch that reaches this layout itself
 * broadcasts the close-shortcut action, which FloatView handles.
 */
package com.lenovo.powercenter.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lenovo.jarsupport.data.DataConnStatesWrapper;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.ShorcutUtility;
import com.lenovo.powercenter.settings.Utility;

public class DetailsShortCutView extends RelativeLayout {

	private final Context mContext;
	private final ModeSettings mModeSetting;
	private AnimationSet mAnimationSet;
	/**
	 * Cycles brightness through ShorcutUtility, then reads the stored brightness back from
	 * ModeSettings to choose the icon for slot 2.
	 */
	private final View.OnClickListener brightnessListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShorcutUtility.updateBrightnessSetting(mContext);
			int newBrightnessCur = mModeSetting.getState("brightness");
			mImage[2].setImageResource(ShorcutUtility.getBubbleBrightnessDrawable(newBrightnessCur));
		}
	};
	private final View.OnClickListener dataListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A stored airplane state of 1 is treated as airplane mode on, and the click is
			// ignored.
			Integer airstate = mModeSetting.getState("airplane");
			// data can only be toggled while airplane mode is off
			if (1 != airstate) {
				DataConnStatesWrapper dataWrapper = new DataConnStatesWrapper(mContext);
				int size = dataWrapper.getDataSize();
				// If the wrapper reports no data entries, the click does nothing and the icon is
				// left as it is.
				if (size < 1) {
					return;
				}
				int dataCur = dataWrapper.getDataState();
				// The next state is derived from the current one by the wrapper. It is saved
				// through ModeSettings and then read back, so slot 1 shows the value that was
				// actually stored.
				int data = dataWrapper.getNextDataState(dataCur);
				mModeSetting.setState("data", data);
				int newDataCur = mModeSetting.getState("data");
				mImage[1].setImageResource(ShorcutUtility.getBubbleDataDrawable(newDataCur));
			}
		}
	};
	/**
	 * Index of the button that setRect is building. addDetailLayout takes its index from here, so
	 * this must be set before each call to it.
	 */
	private int j = 0;
	/**
	 * Slots by index: 0 wifi, 1 data, 2 brightness, 3 timeout, 4 ringer. mLayout, mRes, mAnimtion
	 * and mLayoutParams use the same indices.
	 */
	private final ImageView[] mImage = new ImageView[5];
	private final LinearLayout[] mLayout = new LinearLayout[5];
	/**
	 * Each action refreshes one icon. The three UPDATE_*_STATE actions read no extras; the state
	 * is read again from ModeSettings instead.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}

			String action = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// Only the fully enabled and fully disabled states change the icon. Transitional
				// states, and the default of 0 for a missing extra, fall through the switch in
				// updateWifiStatusIfNeeded unless they equal one of those two constants.
				int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				updateWifiStatusIfNeeded(status);
			} else if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
				int data = mModeSetting.getState("data");
				mImage[1].setImageResource(ShorcutUtility.getBubbleDataDrawable(data));
			} else if ("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)) {
				int brightness = mModeSetting.getState("brightness");
				mImage[2].setImageResource(ShorcutUtility.getBubbleBrightnessDrawable(brightness));
			} else if ("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action)) {
				int timeout = mModeSetting.getState("timeout");
				mImage[3].setImageResource(ShorcutUtility.getBubbleTimeoutDrawable(timeout));
			} else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
				int ringtone = mModeSetting.getAudioRingerMode();
				mImage[4].setImageResource(ShorcutUtility.getBubbleRingToneDrawable(ringtone));
			}
		}
	};
	/**
	 * Starting icons only; getShortcutDrawable overwrites every entry before a button is built.
	 */
	private int[] mRes = { R.drawable.bubble_wifi_off, R.drawable.bubble_6g_4g, R.drawable.bubble_auto_brightness,
			R.drawable.bubble_timeout_2m, R.drawable.bubble_mode_silent };
	private final View.OnClickListener timeoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShorcutUtility.updateTimeoutSetting(mContext);
			int newTimeoutCur = mModeSetting.getState("timeout");
			mImage[3].setImageResource(ShorcutUtility.getBubbleTimeoutDrawable(newTimeoutCur));
		}
	};
	private final View.OnClickListener volumnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShorcutUtility.updateRingToneSetting(mContext);
			int newRingerModeCur = mModeSetting.getAudioRingerMode();
			mImage[4].setImageResource(ShorcutUtility.getBubbleRingToneDrawable(newRingerModeCur));
		}
	};
	
	/**
	 * Unlike the other listeners, this one does not set an icon. Slot 0 changes later, when the
	 * receiver gets the system wifi state broadcast.
	 */
	private final View.OnClickListener wifiListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
			// The current state is encoded as 1 for enabled and 0 for disabled, then passed
			// through Utility.convertState. A nonzero result enables wifi.
			int wifiCur = 0;
			if (wifiManager.isWifiEnabled()) {
				wifiCur = 1;
			}
			int wifi = Utility.convertState(wifiCur);
			wifiManager.setWifiEnabled(wifi != 0);
		}
	};
	/**
	 * One translate animation and one set of layout params per button, filled in by setRect.
	 */
	TranslateAnimation[] mAnimtion = new TranslateAnimation[5];
	RelativeLayout.LayoutParams[] mLayoutParams = new RelativeLayout.LayoutParams[5];
	/**
	 * Tracks whether mReceiver is registered. The constructor registers it, onDetachedFromWindow
	 * clears it, and onAttachedToWindow registers again only when the flag is false, so attaching
	 * after construction does not register twice.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * All buttons are built, positioned and animated here. The rect is compared with display pixel
	 * sizes, so it must be given in display pixels.
	 */
	public DetailsShortCutView(Rect rect, Context context) {
		super(context);
		mContext = context;
		mModeSetting = new ModeSettings(context);
		setRect(rect);
		registerReceiver();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The button layouts are clickable and take their own taps. Touches anywhere else on this
		// view land here and ask FloatView's receiver to close the panel.
		mContext.sendBroadcast(new Intent("com.lenovo.powercenter.action.CLOSE_SHORTCUT_VIEW"));
		return super.onTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mReceiverRegistered) {
			registerReceiver();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// unregisterReceiver throws if the receiver is not registered; the flag keeps this to a
		// single call per registration.
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	public void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
		intentFilter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
		intentFilter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
		intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		mContext.registerReceiver(mReceiver, intentFilter);
		mReceiverRegistered = true;
	}

	/**
	 * The arc geometry comes from the display size and the rect. Example: a 720-pixel-wide display
	 * falls in the 600–1000 tier, which gives radius 300, type 1 and top offset 50.
	 */
	public void setRect(Rect rect) {
		int height = getResources().getDisplayMetrics().heightPixels;
		int width = getResources().getDisplayMetrics().widthPixels;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int radius = 0;
		int type = 0;
		int top = 0;

		// Four width tiers. type only selects the smaller radius used in the side branches, and
		// top only shifts the side arcs vertically.
		if (width > 1000) {
			PowerLog.d("hhh", "type 0");
			radius = 400;
			type = 0;
			top = 75;
		} else if (width <= 1000 && width > 600) {
			PowerLog.d("hhh", "type 1");
			radius = 300;
			type = 1;
			top = 50;
		} else if (width <= 600 && width > 350) {
			PowerLog.d("hhh", "type 2");
			type = 2;
			radius = 200;
			top = 45;
		} else if (width <= 350) {
			PowerLog.d("hhh", "type 3");
			type = 3;
			radius = 150;
			top = 40;
		}
	

		for (int i = 0; i < 5; i++) {

			// Publishes the index for addDetailLayout, which is called once per iteration from
			// whichever branch applies.
			j = i;

			mImage[i] = new ImageView(mContext);

			// All five current icons are recomputed on every pass, but only entry i is used.
			mRes = getShortcutDrawable();

			mImage[i].setBackgroundResource(R.drawable.bubble_bg_circle);
			mImage[i].setImageDrawable(getResources().getDrawable(mRes[i]));

			mLayout[i] = new LinearLayout(mContext);

			mLayout[i].addView(mImage[i], lp);

			mLayout[i].setClickable(true);
			mLayout[i].setFocusable(true);
			mLayout[i].setGravity(Gravity.CENTER);
			switch (i) {
			case 0:
				mLayout[i].setOnClickListener(wifiListener);
				break;
			case 1:
				mLayout[i].setOnClickListener(dataListener);
				break;
			case 2:
				mLayout[i].setOnClickListener(brightnessListener);
				break;
			case 3:
				mLayout[i].setOnClickListener(timeoutListener);
				break;
			case 4:
				mLayout[i].setOnClickListener(volumnListener);
				break;
			}
			mLayoutParams[i] = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A new set is made for each button, so each one keeps its own start offset.
			mAnimationSet = new AnimationSet(true);
			PowerLog.d("hhh",
					"rect.left = " + rect.left + " rect.width() = "
							+ rect.width());
			PowerLog.d("hhh", "rect.right = " + rect.right + " width = " + width
					+ " rect.width() = " + rect.width());
			PowerLog.d("hhh", "rect.bottom = " + rect.bottom + " rect.top = "
					+ rect.top + " height = " + height + " rect.height() = "
					+ rect.height());

			float mDensity = getResources().getDisplayMetrics().density;

			int m = 35;
			int rectHeight = rect.height();
			int rectWidth = rect.width();
			// At density 2 or more, sizes are scaled by density*2/3. At density 3 the factor is 2,
			// so m grows from 35 to 70 and the rect height and width double. Below density 2 the
			// raw values are used.
			if (mDensity >= 2) {
				m = (int) (m * (mDensity * 2 / 3));
				rectHeight = (int) (rectHeight * (mDensity * 2 / 3));
				rectWidth = (int) (rectWidth * (mDensity * 2 / 3));
				PowerLog.d("hhh", "m = " + m + " rectHeight = " + rectHeight
						+ " rectWidth = " + rectWidth);
			}

			// left
			if (rect.left < rect.width() + radius / 2) {
				// left up jiao
				if (rect.top < radius * 11 / 16 + rectHeight) {
					PowerLog.d("hhh", "left up jiao");
					int angle = 20;
					// Buttons lie on a quarter circle from 5° to 85° in 20° steps. With radius
					// 400, i=0 gives topMargin ≈ 34 and leftMargin ≈ 398; i=4 gives the reverse.
					// The animation starts at minus the margins, so every button flies out from
					// this layout's top-left corner.
					mLayoutParams[i].topMargin = (int) (radius * (Math
							.sin((angle * i + 5) * Math.PI / 180)));
					mLayoutParams[i].leftMargin = (int) (radius * (Math
							.sin((85 - angle * i) * Math.PI / 180)));
					mAnimtion[i] = new TranslateAnimation(-mLayoutParams[i].leftMargin, 0,
							-mLayoutParams[i].topMargin, 0);
					addDetailLayout();

					// left down jiao
				} else if (rect.bottom + rectHeight / 2 >= height - radius) {
					PowerLog.d("hhh", "left down jiao");
					int angle = 20;
					// Same arc, measured up from the bottom of the display and raised by 2.2
					// scaled rect heights. The vertical start is half the top margin lower than
					// the final spot.
					mLayoutParams[i].topMargin = (int) (height - radius
							* (Math.sin((85 - angle * i) * Math.PI / 180)))
							- (int) (rectHeight * 2.2);
					mLayoutParams[i].leftMargin = (int) (radius * (Math
							.sin((angle * i + 5) * Math.PI / 180)));
					mAnimtion[i] = new TranslateAnimation(-mLayoutParams[i].leftMargin, 0,
							mLayoutParams[i].topMargin / 2, 0);
					addDetailLayout();
					// left side
				} else {
					PowerLog.d("hhh", "lefe side");
					if (type == 0) {
						radius = 350;
					} else if (type == 1) {
						radius = 250;
					} else if (type == 2) {
						radius = 150;
					} else if (type == 3) {
						radius = 100;
					}

					// Half-circle geometry. With radius 350: i=0 gives h ≈ 303 and h1 = 175; i=2
					// gives h = 0 and h1 = 350; i=4 gives h ≈ −303 and h1 = 175. Buttons therefore
					// run from top to bottom, with the middle one farthest to the right.
					double h = radius * (Math.sin((60 - i * 30) * Math.PI
							/ 180));
					double h1 = radius
							* (Math.sin((i * 30 + 30) * Math.PI / 180));

					if ((60 - i * 30) > 90) {
						h = -h;
					}

					mLayoutParams[i].topMargin = (int) (rect.top + top
							- rectHeight / 2 - h)
							- m;
					mLayoutParams[i].leftMargin = (int) h1 - rectWidth / 2;
					// The start offsets cancel h and leftMargin. Every button therefore begins at
					// x = 0 and at the same height, rect.top − rectHeight/2 + rect.height()/2 − m,
					// and then spreads out.
					mAnimtion[i] = new TranslateAnimation(-mLayoutParams[i].leftMargin, 0,
							(float) (rect.height() / 2 + h - top), 0);
					addDetailLayout();
				}

			}

			else if (rect.right + radius / 2 > width - rect.width()) {
				// right up jiao
				if (rect.top < radius * 11 / 16 + rectHeight) {
					PowerLog.d("hhh", "right up jiao");
					int angle = 20;
					mLayoutParams[i].topMargin = (int) (radius * (Math
							.sin((angle * i + 5) * Math.PI / 180)));
					// Mirror of the top-left arc, placed to the left of rect.left and shifted by
					// half the scaled rect width.
					mLayoutParams[i].leftMargin = (int) (rect.left - radius
							* (Math.sin((85 - angle * i) * Math.PI / 180)))
							- rectWidth / 2;
					mAnimtion[i] = new TranslateAnimation((float) (radius * (Math
							.sin((angle * i + 5) * Math.PI / 180))), 0, -mLayoutParams[i].topMargin,
							0);
					addDetailLayout();

					// right down jiao
				} else if (rect.bottom + rectHeight / 2 >= height - radius) {
					PowerLog.d("hhh", "right down jiao");
					int angle = 20;
					mLayoutParams[i].topMargin = (int) (height - radius
							* (Math.sin((85 - angle * i) * Math.PI / 180)))
							- (int) (rectHeight * 2.2);
					mLayoutParams[i].leftMargin = (int) (rect.left - radius
							* (Math.sin((angle * i + 5) * Math.PI / 180)))
							- rectWidth / 2;
					PowerLog.d("nnn", "mLayoutParams[0].topMargin = "
							+ mLayoutParams[0].topMargin);
					mAnimtion[i] = new TranslateAnimation((float) (radius * (Math
							.sin((angle * i + 5) * Math.PI / 180))), 0,
							mLayoutParams[i].topMargin / 2, 0);
					addDetailLayout();
				} else {
					// right side
					PowerLog.d("hhh", "right side");
					if (type == 0) {
						radius = 350;
					} else if (type == 1) {
						radius = 250;
					} else if (type == 2) {
						radius = 150;
					} else if (type == 3) {
						radius = 100;
					}

					double h = radius * (Math.sin((60 - i * 30) * Math.PI
							/ 180));
					double h1 = radius
							* (Math.sin((i * 30 + 30) * Math.PI / 180));

					if ((60 - i * 30) > 90) {
						h = -h;
					}

					mLayoutParams[i].topMargin = (int) (rect.top - rectHeight
							/ 2 + top - h)
							- m;
					// Mirror of the left side arc. The start offsets cancel h1 and h, so all
					// buttons start at rect.left, at the same height as in the left side case.
					mLayoutParams[i].leftMargin = (int) (rect.left - h1);
					mAnimtion[i] = new TranslateAnimation((float) (h1), 0, (float) (rect.height() / 2 - top + h), 0);
					addDetailLayout();
				}
			}
		}
	}

	private void addDetailLayout() {

		// Stagger example over four intervals: j = 0…4 gives start offsets of 0, 50, 100, 150 and
		// 200 ms.
		long offset = j * 200 / (5 - 1);
		AlphaAnimation alph = new AlphaAnimation(0, 1);
		alph.setDuration(100);
		// A 100 ms fade-in runs together with a 300 ms slide, and the overshoot interpolator with
		// tension 2.0 carries the slide slightly past its end point.
		mAnimtion[j].setDuration(300);
		mAnimationSet.setStartOffset(offset);
		mAnimationSet.addAnimation(alph);
		mAnimationSet.addAnimation(mAnimtion[j]);
		SwitchAnimationListener li = new SwitchAnimationListener();
		mAnimationSet.setAnimationListener(li);
		mAnimationSet.setInterpolator(new OvershootInterpolator(2.0f));
		mLayout[j].startAnimation(mAnimationSet);
		// The animation is given to the layout before the layout is added to this view with its
		// computed margins.
		addView(mLayout[j], mLayoutParams[j]);
	}

	/**
	 * When any button's set starts, all five layouts are made visible.
	 */
	private class SwitchAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			for (int i = 0; i < 5; i++) {
				mLayout[i].setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Fills mRes with the icon for each setting's current state and returns mRes itself, not a
	 * copy.
	 */
	private int[] getShortcutDrawable() {
		// Wifi
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		boolean mWifiState = wifiManager.isWifiEnabled();
		mRes[0] = ShorcutUtility.getBubbleWifiDrawable(mWifiState);
		// Data
		int data_status = mModeSetting.getState("data");
		mRes[1] = ShorcutUtility.getBubbleDataDrawable(data_status);

		// Brightness
		int brightness = mModeSetting.getState("brightness");
		mRes[2] = ShorcutUtility.getBubbleBrightnessDrawable(brightness);

		// TimeOut
		int timeout = mModeSetting.getState("timeout");
		mRes[3] = ShorcutUtility.getBubbleTimeoutDrawable(timeout);

		// Ring Tone
		int ringerMode = mModeSetting.getAudioRingerMode();
		mRes[4] = ShorcutUtility.getBubbleRingToneDrawable(ringerMode);

		return mRes;
	}

	/**
	 * Only the disabled and enabled states map to icons; any other state leaves slot 0 unchanged.
	 */
	private void updateWifiStatusIfNeeded(int state) {
		switch (state) {
			case WifiManager.WIFI_STATE_DISABLED:
				mImage[0].setImageResource(R.drawable.bubble_wifi_off);
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				mImage[0].setImageResource(R.drawable.bubble_wifi_on);
				break;
		}
	}
}
