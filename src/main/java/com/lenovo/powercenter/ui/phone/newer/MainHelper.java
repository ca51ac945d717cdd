/*
 * Runs the home screen of MainActivity. It binds the views and sets the left menu to 88% of the
 * screen width, hidden behind a negative left margin. Its touch listener turns horizontal drags
 * into menu movement, which MenuSlideTask then snaps open or shut. While charging, vertical swipes
 * swap the bottom-button layout and the charging layout using animations from createXmlAnim and
 * createJavaAnim. It also fills MainActivity's static group and child lists for the menu,
 * highlights the current mode button, and at startup restarts services, syncs holiday images and
 * may disable a blocked package once, tracked by a preference flag.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.SettingsHelper;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.settings.FeatureHelper;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.service.ServiceStarter;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.utils.holiday.HolidayImgSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainHelper extends DataSet {

	private static final int MSG_UPDATE_ALARM_REMAIN_TIME = 1;
	private static final int MSG_UPDATE_CURRENT_MODE_STATE = 5;
	private static final int MSG_UPDATE_CUSTOMIZED_REMAIN_TIME = 6;
	private static final int MSG_UPDATE_NET_REMAIN_TIME = 3;
	private static final int MSG_UPDATE_RADIO_REMAIN_TIME = 2;
	/**
	 * Horizontal speed limit in pixels per second, since getScrollVelocity measures over 1000 ms;
	 * a release faster than 200 snaps the menu whatever the drag distance.
	 */
	public static final int SNAP_VELOCITY = 200;
	/**
	 * Static so that the static list builders can reach it; initExpandableList needs a MainHelper
	 * to have been built first, because the constructor sets this, mSettingHelper and mAppAdapter.
	 */
	protected static Context mContext = null;
	protected static ModeSettingsHelper mSettingHelper;
	/**
	 * Built once by createJavaAnim: moves btnSavePower down by the vertical gap to btnBattery;
	 * buttonanimshow is its instant reverse.
	 */
	TranslateAnimation buttonanim;
	TranslateAnimation buttonanimshow;
	public Animation exitBottomBtnAnim;
	public Animation showBottomBtnAnim; // 进入动画
	public Animation showFromTopAnim;
	public Animation showExitTopAnim;

	public boolean isLeftMenu;
	public boolean isMenuVisible;

	private SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener = null;
	public View.OnTouchListener mOnTouchListener = null;
	private boolean mIsSettingHasNewFeature = true;

	private ModeSettingsHelper mSettingsHelper = null;
	private boolean mIsNewFeauresGone = false;
	private HolidayImgSync mSynchip = null;

	private VelocityTracker mVelocityTracker;

	/**
	 * Menu left margin when fully open; leftEdge, the negative menu width, is the fully hidden
	 * margin, and all drags and slides are clamped between the two.
	 */
	private int rightEdge = 0;
	/**
	 * Screen width the open menu leaves uncovered: with a 1080 px screen this is 129, so the menu
	 * is 951 px wide and leftEdge is -951.
	 */
	private int menuPadding = 0;
	private float xDown, xMove, xUp;
	private float yDown, yMove, yUp;
	private int xSpan, ySpan;
	/**
	 * Axis of the latest move in the gesture: -1 horizontal, 1 vertical, 0 when both deltas are
	 * equal; ACTION_UP reads it to tell a vertical swipe apart.
	 */
	private int VorH = 0;
	/**
	 * Becomes 1 as soon as any move in the gesture is mainly horizontal, so ACTION_UP treats the
	 * whole gesture as a menu drag; it is reset to -1 there.
	 */
	private int isLRMove = -1;

	protected Activity mActivity;

	protected final SettingsHelper mSystemSettingsHelper;

	private final SettingsManager mAppSingletonSaver;
	private static PowerSettings mAppAdapter;

	public View content;
	private View menu;
	public LinearLayout homePageBottomBtnsLayout;
	public LinearLayout chargingProBottomLayout;
	private CheckBox cbchargingFullRemind;
	public TextView txtChagringProTitle;
	public Button btnBattery;
	public Button btnSavePower;
	private LinearLayout layout_normal, layout_smart, layout_super;
	public RelativeLayout imgShowMenuLayout;
	public LinearLayout backToHomeAnimLayout;

	private boolean isHandCon = true;

	/**
	 * True while the normal bottom buttons are shown, false while the charging layout is shown;
	 * every path that swaps the layouts checks and flips it, so no swap runs twice.
	 */
	public boolean bottomBtnsIsShow = true;

	/**
	 * False while the charging layout is shown; it blocks menu dragging and toggling, and
	 * menuCanShow passes it on to the drawer.
	 */
	public boolean imgShowMenuCanUse = true;

	private boolean isShow = false;

	private int blackcolor = 0;
	private int blackgray = 0;

	public boolean isGuide = false;
	public boolean isGuideStart = false;
	public boolean isonPause = false;
	public boolean isCharging = false;
	/**
	 * Set when the user swipes back to the normal layout while charging, so setChargingView will
	 * not force the charging layout again until a downward swipe clears it.
	 */
	public boolean isHandBackToHome = false;
	public ImageView imgShowMenu;

	public PopupWindow myimgpopupwindow;
	public View myView;
	private int screenWidth;

	private LinearLayout.LayoutParams menuParams;
	private int leftEdge;

	public MainHelper(final MainActivity activity) {
		this.mActivity = activity;
		mContext = activity;// 静态指定变量提前
		mSettingHelper = new ModeSettingsHelper(mContext);
		mSystemSettingsHelper = new SettingsHelper(mContext);
		mAppSingletonSaver = SettingsManager.getInstance();
		mAppAdapter = mAppSingletonSaver.settings;
		content = mActivity.findViewById(R.id.HomePageContentLayout);
		menu = mActivity.findViewById(R.id.homePageMenuLayout);

		homePageBottomBtnsLayout = (LinearLayout) mActivity.findViewById(R.id.homePageBottomBtnsLayout);
		chargingProBottomLayout = (LinearLayout) mActivity.findViewById(R.id.chargingProBottomLayout);
		cbchargingFullRemind = (CheckBox) mActivity.findViewById(R.id.cbchargingFullRemind);
		txtChagringProTitle = (TextView) mActivity.findViewById(R.id.txtChagringProTitle);
		btnBattery = (Button) mActivity.findViewById(R.id.btnBattery);
		btnSavePower = (Button) mActivity.findViewById(R.id.btnSavePower);
		layout_normal = (LinearLayout) mActivity.findViewById(R.id.layout_normal);
		layout_smart = (LinearLayout) mActivity.findViewById(R.id.layout_smart);
		layout_super = (LinearLayout) mActivity.findViewById(R.id.layout_super);
		imgShowMenuLayout = (RelativeLayout) mActivity.findViewById(R.id.imgShowMenuLayout);
		backToHomeAnimLayout = (LinearLayout) mActivity.findViewById(R.id.backToHomeAnimLayout);
		layout_normal.setOnClickListener((View.OnClickListener) mActivity);
		layout_smart.setOnClickListener((View.OnClickListener) mActivity);
		layout_super.setOnClickListener((View.OnClickListener) mActivity);
		blackcolor = mContext.getResources().getColor(R.color.black);
		blackgray = mContext.getResources().getColor(R.color.black_gray);
		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		imgShowMenu = (ImageView) mActivity.findViewById(R.id.imgShowMenu);
		screenWidth = wm.getDefaultDisplay().getWidth();
		// Example: 1080 * 0.12 = 129.6, which is cut to 129.
		menuPadding = (int) (screenWidth * 0.12);
		menuParams = (LinearLayout.LayoutParams) menu.getLayoutParams();
		menuParams.width = screenWidth - menuPadding;
		leftEdge = -menuParams.width;
		menuParams.leftMargin = leftEdge;
		// Content keeps the full screen width whatever the menu margin is.
		content.getLayoutParams().width = screenWidth;
		mOnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Order matters: guide start swallows every touch, guide mode only watches for a
				// downward drag, an open popup is dismissed by the touch, and only then does
				// normal gesture handling run. Returning true always keeps the rest of the gesture
				// coming to this listener.
				if (isGuideStart) {
					return true;
				}
				if (isGuide) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Guide mode uses coordinates relative to the view, while the normal path
						// below uses raw screen coordinates.
						xSpan = (int) event.getX();
						ySpan = (int) event.getY();
						break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						// Any move below the down point calls BackBtnEvent unless the activity is
						// in its half state; this check runs on each MOVE event of the drag.
						if (!activity.ishalf && event.getY() > ySpan) {
							activity.BackBtnEvent();
						}
						break;
					}
				} else if (myimgpopupwindow != null && myimgpopupwindow.isShowing()) {
					myimgpopupwindow.dismiss();
					myimgpopupwindow = null;
					myView = null;
					isShow = false;
				} else {

					// Every event is fed to the velocity tracker; createJavaAnim builds its
					// animations only on the first call, so calling it here is cheap.
					createVelocityTracker(event);
					createJavaAnim();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						xDown = event.getRawX();
						yDown = event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:

						xMove = event.getRawX();
						yMove = event.getRawY();
						int mx = (int) Math.abs(xMove - xDown);
						int my = (int) Math.abs(yMove - yDown);
						// The larger delta from the down point picks the axis on every move.
						if (mx > my) {
							VorH = -1;
							isLRMove = 1;
							if (imgShowMenuCanUse) {
								int distanceX = (int) (xMove - xDown);

								// An open menu starts at margin 0, so the drag distance is the
								// margin. A closed one starts from leftEdge: dragging 300 px right
								// from -951 gives -651, then clamped to the range leftEdge to
								// rightEdge.
								if (isMenuVisible) {
									menuParams.leftMargin = distanceX;
								} else {
									menuParams.leftMargin = leftEdge + distanceX;
								}

								if (menuParams.leftMargin < leftEdge) {
									menuParams.leftMargin = leftEdge;
								} else if (menuParams.leftMargin > rightEdge) {
									menuParams.leftMargin = rightEdge;
								}

								menu.setLayoutParams(menuParams);
							}
						} else if (mx < my) {
							VorH = 1;
						} else {
							VorH = 0;
						}
						break;
					case MotionEvent.ACTION_UP:
						xUp = event.getRawX();
						yUp = event.getRawY();
						if (isLRMove == 1) {
							isLRMove = -1;
							if (imgShowMenuCanUse) {
								// Snaps after any rightward release or a leftward one of more than
								// 5 px; a leftward move of 0 to 5 px leaves the menu where the
								// drag put it.
								if ((xDown - xUp) > 5 || (xDown - xUp) < 0) {
									// With a 1080 px screen, opening needs more than 540 px to the
									// right or a fast fling; closing also counts menuPadding, so
									// 412 px to the left plus 129 is already over 540.
									if (wantToShowMenu()) {
										if (shouldScrollToMenu()) {
											scrollToMenu();
										} else {
											scrollToContent();
										}
									} else if (wantToShowContent()) {
										if (shouldScrollToContent()) {
											scrollToContent();
										} else {
											scrollToMenu();
										}
									}
									recycleVelocityTracker();
								}
							} else {
								// When menu dragging is disabled, any horizontal gesture sends the
								// menu back to the content.
								scrollToContent();
							}
						} else {
							// Swiping up while the charging layout is shown brings back the normal
							// buttons; swiping down while they are shown brings in the charging
							// layout. Both happen only while isCharging is set.
							if (yDown > yUp && VorH == 1 && !bottomBtnsIsShow) {
								if (isCharging) {
									isHandBackToHome = true;
									bottomBtnsIsShow = true;
									imgShowMenuCanUse = true;
									menuCanShow();
									homePageBottomBtnsLayout.startAnimation(showBottomBtnAnim);
									// In timed mode btnBattery is animated back; otherwise
									// btnSavePower is simply made visible again.
									if (SettingsManager.getInstance().settings.timedMode) {
										btnBattery.startAnimation(buttonanimshow);
									} else {
										btnSavePower.setVisibility(View.VISIBLE);
									}
									txtChagringProTitle.startAnimation(showExitTopAnim);
									activity.guideInvisible();
								}
							} else if (yDown < yUp && VorH == 1 && bottomBtnsIsShow) {
								if (isCharging) {
									isHandBackToHome = false;
									bottomBtnsIsShow = false;
									imgShowMenuCanUse = false;
									menuCanShow();
									homePageBottomBtnsLayout.startAnimation(exitBottomBtnAnim);
									btnSavePower.startAnimation(buttonanim);
									txtChagringProTitle.startAnimation(showFromTopAnim);
									activity.guidevisible();
								}
							}
						}
						break;
					}
				}
				return true;
			}
		};
	}

	/**
	 * 根据当前状态开启或关闭菜单滑动
	 */
	public void menuCanShow() {
		// Sends touch mode 0 to the drawer while dragging is disabled or the guide is active, and
		// touch mode 2 otherwise.
		if (!imgShowMenuCanUse || isGuide) {
			((MainActivity) mActivity).mMenuDrawer.setTouchMode(0);
		} else {
			((MainActivity) mActivity).mMenuDrawer.setTouchMode(2);
		}
	}

	/**
	 * 展现菜单
	 */
	public void showMenu() {
		if (imgShowMenuCanUse)
			((MainActivity) mActivity).mMenuDrawer.toggleMenu();
	}

	/**
	 * Swipe-up swap done from code: it does not check isCharging and leaves isHandBackToHome
	 * unchanged.
	 */
	public void setNormalView() {// 先确保动画已创建
		createJavaAnim();
		if (!bottomBtnsIsShow) {
			bottomBtnsIsShow = true;
			imgShowMenuCanUse = true;
			menuCanShow();
			homePageBottomBtnsLayout.startAnimation(showBottomBtnAnim);
			if (SettingsManager.getInstance().settings.timedMode) {
				btnBattery.startAnimation(buttonanimshow);
			} else {
				btnSavePower.setVisibility(View.VISIBLE);
			}
			txtChagringProTitle.startAnimation(showExitTopAnim);
			((MainActivity) mActivity).guideInvisible();
		}
	}

	// 不带动画地恢复普通界面
		public void setNormalViewWithOutAnim() {
			// Sets at once the final visibilities that the show animation's listener would set at
			// its start and end, and always hides btnBattery whatever timedMode is.
			if (!bottomBtnsIsShow) {
				bottomBtnsIsShow = true;
				imgShowMenuCanUse = true;
				menuCanShow();
				cbchargingFullRemind.setVisibility(View.GONE);
				txtChagringProTitle.setVisibility(View.GONE);
				homePageBottomBtnsLayout.setVisibility(View.VISIBLE);
				imgShowMenuLayout.setVisibility(View.VISIBLE);
				backToHomeAnimLayout.setVisibility(View.GONE);
				btnSavePower.setVisibility(View.VISIBLE);
				btnBattery.setVisibility(View.GONE);
				((MainActivity) mActivity).guideInvisible();
			}
		}

	public void setChargingView() {
		createJavaAnim();
		// Skipped when the user has swiped back to the normal layout by hand, so a charging update
		// does not undo that choice.
		if (bottomBtnsIsShow && !isHandBackToHome) {
			StatsReporter.getInstance().reportLaunchBatteryOverCharge();
			bottomBtnsIsShow = false;
			imgShowMenuCanUse = false;
			menuCanShow();
			homePageBottomBtnsLayout.startAnimation(exitBottomBtnAnim);
			btnSavePower.startAnimation(buttonanim);
			txtChagringProTitle.startAnimation(showFromTopAnim);
			((MainActivity) mActivity).guidevisible();
		}
	}

	private boolean wantToShowContent() {
		return xUp - xDown < 0 && isMenuVisible;
	}

	private boolean wantToShowMenu() {
		return xUp - xDown > 0 && !isMenuVisible;
	}

	private boolean shouldScrollToMenu() {
		// Opening: distance past half the screen, or horizontal speed above SNAP_VELOCITY.
		return xUp - xDown > screenWidth / 2.0f || getScrollVelocity() > SNAP_VELOCITY;
	}

	private boolean shouldScrollToContent() {
		// Closing adds menuPadding to the leftward distance, because the uncovered strip counts
		// toward the half-screen limit.
		return xDown - xUp + menuPadding > screenWidth / 2.0f || getScrollVelocity() > SNAP_VELOCITY;
	}

	public void scrollToMenu() {
		StatsReporter.getInstance().reportLaunchLeftMenu();
		isLeftMenu = true;
		// Positive steps of 30 px per frame open the menu; scrollToContent uses -30 to close it.
		new MenuSlideTask().execute(30);
	}

	public void scrollToContent() {
		isLeftMenu = false;
		new MenuSlideTask().execute(-30);
	}

	/**
	 * Steps the margin by the given speed every 10 ms on a worker thread and publishes each margin
	 * to the UI thread. It stops once a step passes an edge, clamps to that edge and sets
	 * isMenuVisible from the sign of the speed. Example: from -951 at +30, 31 frames are published
	 * (the last is -21), the 32nd step reaches 9 and is clamped to 0.
	 */
	class MenuSlideTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... speed) {
			// Starts from the current margin, so a slide continues from wherever the finger left
			// the menu.
			int leftMargin = menuParams.leftMargin;
			while (true) {
				leftMargin = leftMargin + speed[0];
				if (leftMargin > rightEdge) {
					leftMargin = rightEdge;
					break;
				}
				if (leftMargin < leftEdge) {
					leftMargin = leftEdge;
					break;
				}
				publishProgress(leftMargin);
				pauseFrame();
			}
			if (speed[0] > 0) {
				isMenuVisible = true;
			} else {
				isMenuVisible = false;
			}
			return leftMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			updateMenuPosition(leftMargin);
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			setMenuMargin(leftMargin);
		}

		/**
		 * onProgressUpdate and onPostExecute both land here on the UI thread; the final call makes
		 * sure the clamped edge value is applied.
		 */
		protected void updateMenuPosition(Integer... leftMargin) {
			menuParams.leftMargin = leftMargin[0];
			menu.setLayoutParams(menuParams);
		}

		protected void setMenuMargin(Integer leftMargin) {
			menuParams.leftMargin = leftMargin;
			menu.setLayoutParams(menuParams);
		}

		/**
		 * 为了让菜单滑动过程更加平缓，让线程在这里暂停10毫秒。
		 */
		private void pauseFrame() {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			// Obtained once per gesture; it is released only on the ACTION_UP path that snaps the
			// menu.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	private int getScrollVelocity() {
		// 1000 gives pixels per second; only the size of the horizontal speed is used, not its
		// direction.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		// Cleared so that the next event obtains a new tracker.
		mVelocityTracker = null;
	}

	/**
	 * 创建xml动画
	 */
	public void createXmlAnim() {
		// The listeners below make the layout coming in visible when its animation starts, and
		// hide the layout going out only when its animation ends, so neither area is blank while
		// animating.
		exitBottomBtnAnim = AnimationUtils.loadAnimation(mContext, R.anim.exit_bottom);
		showBottomBtnAnim = AnimationUtils.loadAnimation(mContext, R.anim.show_bottom);
		showFromTopAnim = AnimationUtils.loadAnimation(mContext, R.anim.show_from_top);
		showExitTopAnim = AnimationUtils.loadAnimation(mContext, R.anim.exit_from_top);

		exitBottomBtnAnim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation arg0) {
				// Charging widgets appear and the menu button hides as the bottom buttons start
				// leaving; the buttons themselves are hidden when the animation ends.
				cbchargingFullRemind.setVisibility(View.VISIBLE);
				txtChagringProTitle.setVisibility(View.VISIBLE);
				imgShowMenuLayout.setVisibility(View.GONE);
				backToHomeAnimLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				homePageBottomBtnsLayout.setVisibility(View.GONE);
			}
		});
		showBottomBtnAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
				cbchargingFullRemind.setVisibility(View.GONE);
				txtChagringProTitle.setVisibility(View.GONE);
				homePageBottomBtnsLayout.setVisibility(View.VISIBLE);
				imgShowMenuLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				backToHomeAnimLayout.setVisibility(View.GONE);
			}
		});
	}

	public void createJavaAnim() {
		// getY needs API level 11. The button gap is read only when the animations are first
		// built, so this must first run after both buttons have been laid out.
		if (Build.VERSION.SDK_INT >= 11) {
			int y = (int) btnBattery.getY();
			int spy = (int) btnSavePower.getY();
			int diffy = y - spy;
			if (buttonanim == null) {
				buttonanim = new TranslateAnimation(0f, 0f, 0f, diffy);
				// Lasts 300 ms; when it ends, btnBattery's visibility is set from timedMode, so
				// timed mode leaves the battery button in the slot btnSavePower left.
				buttonanim.setDuration(300);
				buttonanim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						if (SettingsManager.getInstance().settings.timedMode) {
							btnBattery.setVisibility(View.VISIBLE);
						} else {
							btnBattery.setVisibility(View.GONE);
						}
					}
				});
			}
			if (buttonanimshow == null) {
				buttonanimshow = new TranslateAnimation(0f, 0f, 0f, -diffy);
				// A duration of 0 makes the reverse move an instant swap: btnSavePower comes back
				// and btnBattery is hidden.
				buttonanimshow.setDuration(0);
				buttonanimshow.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation arg0) {
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationEnd(Animation arg0) {
						btnSavePower.setVisibility(View.VISIBLE);
						btnBattery.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	public void importOlderVersionFun() {
		// Startup work: the blocked-package check, restarting services if needed, holiday image
		// sync, and ShellUtils setup on its own thread.
		mSettingsHelper = new ModeSettingsHelper(mContext);
		disableBUVersionIfNeeded(mContext);

		ServiceStarter.restartServicesIfNeeded(mContext);
		getHolidayImg(mContext);

		new Thread(new Runnable() {
			public void run() {
				// The thread prepares a Looper without running it, sets up ShellUtils, waits 500
				// ms, and sets it up again if settings.enabled is false.
				Looper.prepare();
				ShellUtils.initialize(mContext);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!SettingsManager.getInstance().settings.enabled) {
					ShellUtils.initialize(mContext);
				}
			}
		}).start();
	}

	public void addDestopShortcutIfNeeded() {
		ComUtils.createEyeShortcut(mContext);
	}

	private void getHolidayImg(Context mainActivity) {
		// Holiday images are synced only when the "enable_network" feature value counts as
		// enabled.
		boolean enabled = FeatureHelper.FeaturePrefs.isEnabledValue(FeatureHelper.FeaturePrefs.getFeatureInt(mainActivity,
				"enable_network"));
		if (enabled) {
			mSynchip = new HolidayImgSync(mainActivity);
			mSynchip.sync();
		}
	}

	private void disableBUVersionIfNeeded(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
		// Flag values: MIN_VALUE means never checked, 0 means the disable attempt failed, 1 means
		// done, MAX_VALUE means no blocked package was found. Any value below 1 starts the task,
		// so a failed attempt is retried on a later start.
		int status = prefs.getInt("buVersionChecked", Integer.MIN_VALUE);
		if (status < 1) {
			new DisableBuVersionTask(context).execute();
		}
	}

	public void setLayoutStatus(int modeid, boolean isNewGUI) {
		// Mode 1 highlights the normal button and mode 2 the smart button, and only these two are
		// reported. Any other id dims all three and returns; the super button is never highlighted
		// here. Each layout holds its ImageView at child 0 and its TextView at child 1.
		if (modeid == 1 || modeid == 2) {
			StatsReporter.getInstance().reportCurrentMode(modeid);
		} else {
			setValue((TextView) layout_normal.getChildAt(1), (ImageView) layout_normal.getChildAt(0),
					R.drawable.normal_off, isNewGUI, false);
			setValue((TextView) layout_smart.getChildAt(1), (ImageView) layout_smart.getChildAt(0),
					R.drawable.smart_off, isNewGUI, false);
			setValue((TextView) layout_super.getChildAt(1), (ImageView) layout_super.getChildAt(0),
					R.drawable.super_off, isNewGUI, false);
			return;
		}
		if (modeid == 1) {
			LinearLayout mLayout = layout_normal;
			setValue((TextView) mLayout.getChildAt(1), (ImageView) mLayout.getChildAt(0), R.drawable.normal_on,
					isNewGUI, true);
			setValue((TextView) layout_smart.getChildAt(1), (ImageView) layout_smart.getChildAt(0),
					R.drawable.smart_off, isNewGUI, false);
			setValue((TextView) layout_super.getChildAt(1), (ImageView) layout_super.getChildAt(0),
					R.drawable.super_off, isNewGUI, false);

		} else {
			LinearLayout mLayout = layout_smart;
			setValue((TextView) mLayout.getChildAt(1), (ImageView) mLayout.getChildAt(0), R.drawable.smart_on,
					isNewGUI, true);
			setValue((TextView) layout_normal.getChildAt(1), (ImageView) layout_normal.getChildAt(0),
					R.drawable.normal_off, isNewGUI, false);
			setValue((TextView) layout_super.getChildAt(1), (ImageView) layout_super.getChildAt(0),
					R.drawable.super_off, isNewGUI, false);
		}

	}

	public void setValue(TextView txtView, ImageView imgView, int draw, boolean isNewGUI, boolean isClick) {
		// The new GUI changes only the text colour, from color resources; the old GUI uses the
		// cached black and gray colours and also swaps the icon background between pressed and
		// normal.
		if (isNewGUI) {
			if (isClick) {
				txtView.setTextColor(mContext.getResources().getColor(R.color.text_blue));
			} else {
				txtView.setTextColor(mContext.getResources().getColor(R.color.guide_list_title_color));
			}
		} else {
			if (isClick) {
				txtView.setTextColor(blackcolor);
			} else {
				txtView.setTextColor(blackgray);
			}
		}

		imgView.setImageResource(draw);
		if (!isNewGUI) {
			if (isClick)
				imgView.setBackgroundResource(R.drawable.main_menu_btn_pressbg);
			else
				imgView.setBackgroundResource(R.drawable.main_menu_btn_norbg);
		}
	}

	public static void initExpandableList(Context mContext) {
		ArrayList<Integer> allListNameItems = new ArrayList<Integer>();

		allListNameItems.add(R.string.settings_title);
		allListNameItems.add(R.string.settings_title_tools);
		allListNameItems.add(R.string.settings_title_set);

		// childs and groups are rebuilt in the same order (mode, tools, settings), so the group at
		// index i matches its child list at index i. Each group map holds a string resource id
		// under "title".
		MainActivity.childs.clear();
		// The child builders use the static mContext set by the constructor, not this method's
		// parameter.
		MainActivity.childs.add(getModeListItem());
		MainActivity.childs.add(getToolsListItem());
		MainActivity.childs.add(getSettingsListItem());

		MainActivity.groups.clear();
		for (Integer aGroupName : allListNameItems) {
			Map<String, Object> group = new HashMap<>();
			group.put("title", aGroupName); // List group title
			MainActivity.groups.add(group); // List of group titles
		}
	}

	private static List<Map<String, Object>> getModeListItem() {

		List<Map<String, Object>> modeTopItemms = new ArrayList<Map<String, Object>>();

		// Child maps hold a string id under "child_name", a drawable under "child_icon" and, where
		// present, status text under "title". This list has 0 to 3 entries: the screen item only
		// when cleanupControl or lowPowerMode is set, the app and disconnect items only when the
		// current mode id is not 1.
		int curid = mSettingHelper.getCurrentMode();

		ModeInfo info = mSettingHelper.openLocationSettings(curid);

		Map<String, Object> modeScreenItem = new HashMap<String, Object>();
		if (mAppAdapter.cleanupControl || mAppAdapter.lowPowerMode) {
			modeScreenItem.put("child_name", R.string.power_engine);
			modeScreenItem.put("child_icon", R.drawable.menuicon_screen);
			int status = info.configSettings.smartScreen.countEnabledFeatures();
			modeScreenItem.put("title", ComUtils.getStatusText(mContext, status));
			modeTopItemms.add(modeScreenItem);
		}

		if (curid != 1) {
			Map<String, Object> modeAppItem = new HashMap<String, Object>();
			modeAppItem.put("child_name", R.string.setttings_app);
			modeAppItem.put("child_icon", R.drawable.menuicon_app);
			// Shows an on status only when appclean is exactly 1.
			int modeSecondItem_status = info.configSettings.smartApp.appclean == 1 ? 1 : 0;
			modeAppItem.put("title", ComUtils.getStatusText(mContext, modeSecondItem_status));
			modeTopItemms.add(modeAppItem);

			Map<String, Object> modeDisConnItem = new HashMap<String, Object>();
			modeDisConnItem.put("child_name", R.string.settings_timeout_disconn);
			modeDisConnItem.put("child_icon", R.drawable.menuicon_timeout_disconn);
			int modeThirdItem_status = info.configSettings.smartCut.computeScore();
			modeDisConnItem.put("title", ComUtils.getStatusText(mContext, modeThirdItem_status));
			modeTopItemms.add(modeDisConnItem);
		}
		return modeTopItemms;
	}

	private static List<Map<String, Object>> getToolsListItem() {

		List<Map<String, Object>> toolTopItem = new ArrayList<Map<String, Object>>();

		int senseStatus = 0;
		int eyeKeeperstatus = 0;

		// Eye keeper reads as on only when the stored pref is 1; any other value shows the close
		// text.
		eyeKeeperstatus = (Integer) ComUtils.getPref(mContext, "other_eyelight", 0);
		senseStatus = mSettingHelper.isOtherNotiAlertOn(mContext) ? 1 : 0;
		Map<String, Object> consumeAlertItem = new HashMap<String, Object>();
		consumeAlertItem.put("child_name", R.string.settings_consume_alert);
		consumeAlertItem.put("child_icon", R.drawable.power_alter);
		consumeAlertItem.put("title", senseStatus == 1 ? mContext.getResources().getString(R.string.open)
				: mContext.getResources().getString(R.string.close));
		toolTopItem.add(consumeAlertItem);

		Map<String, Object> eyekeeperItem = new HashMap<String, Object>();
		eyekeeperItem.put("child_name", R.string.settings_eye_keeper);
		eyekeeperItem.put("child_icon", R.drawable.menuicon_eyes);
		eyekeeperItem.put("title", eyeKeeperstatus == 1 ? mContext.getResources().getString(R.string.open)
				: mContext.getResources().getString(R.string.close));
		toolTopItem.add(eyekeeperItem);

		// This list has 3 or 4 entries: the frozen-apps item, which has no status text, appears
		// only when backlightAuto is set.
		if (mAppAdapter.backlightAuto) {
			Map<String, Object> appFrozenItem = new HashMap<String, Object>();
			appFrozenItem.put("child_name", R.string.settings_frozen);
			appFrozenItem.put("child_icon", R.drawable.menuicon_applock);
			toolTopItem.add(appFrozenItem);
		}

		Map<String, Object> appconsumeItem = new HashMap<String, Object>();
		appconsumeItem.put("child_name", R.string.settings_consume);
		appconsumeItem.put("child_icon", R.drawable.menuicon_powerrankings);
		toolTopItem.add(appconsumeItem);
		return toolTopItem;
	}

	private static List<Map<String, Object>> getSettingsListItem() {

		List<Map<String, Object>> settingTopItem = new ArrayList<Map<String, Object>>();

		if (mSettingHelper.isHabitLearnOn()) {

		}
		// This list has 4 or 5 entries; the LED item appears only when chargingStandby is set.
		Map<String, Object> smartLearnItem = new HashMap<String, Object>();
		smartLearnItem.put("child_name", R.string.setttings_study);
		smartLearnItem.put("child_icon", R.drawable.menuicon_study);
		int smartLearn_status = mSettingHelper.isHabitLearnOn() ? 1 : 0;
		smartLearnItem.put("title", ComUtils.getStatusText(mContext, smartLearn_status));
		settingTopItem.add(smartLearnItem);

		Map<String, Object> notiItem = new HashMap<String, Object>();
		notiItem.put("child_name", R.string.settings_noti);
		notiItem.put("child_icon", R.drawable.menuicon_noti);
		int i = mSettingHelper.isNotificationOn() ? 1 : 0;
		notiItem.put("title", ComUtils.getStatusText(mContext, i));
		settingTopItem.add(notiItem);

		if (mAppAdapter.chargingStandby) {
			Map<String, Object> smartLEDItem = new HashMap<String, Object>();
			smartLEDItem.put("child_name", R.string.settings_led);
			smartLEDItem.put("child_icon", R.drawable.menuicon_led);
			settingTopItem.add(smartLEDItem);
		}

		Map<String, Object> createShortcut = new HashMap<String, Object>();
		createShortcut.put("child_name", R.string.settings_classicmode_shortcut);
		createShortcut.put("child_icon", R.drawable.desk_icon);
		settingTopItem.add(createShortcut);

		Map<String, Object> aboutItem = new HashMap<String, Object>();
		aboutItem.put("child_name", R.string.settings_about);
		aboutItem.put("child_icon", R.drawable.menuicon_about);
		settingTopItem.add(aboutItem);
		return settingTopItem;
	}

	private final class DisableBuVersionTask extends AsyncTask<Void, Void, Boolean> {
		private SharedPreferences prefs;
		private Context context = null;

		public DisableBuVersionTask(Context context) {
			this.context = context;
		}

		/**
		 * Walks the installed packages and returns the first one whose name is in blockedPackages
		 * and whose enabled setting is not DISABLED; it returns null when none matches or the list
		 * is empty.
		 */
		private String findBuPackage(Context context) {
			PackageManager mPkgManager = context.getPackageManager();

			List<PackageInfo> packageInfos = mPkgManager.getInstalledPackages(0);
			if ((packageInfos == null) || (packageInfos.size() < 1)) {
				return null;
			}
			for (PackageInfo packageInfo : packageInfos) {
				for (String s : blockedPackages) {
					if (s.equals(packageInfo.packageName) && isPackageEnabled(mPkgManager, s)) {
						return s;
					}
				}
			}
			return null;
		}

		private boolean isPackageEnabled(PackageManager pkgManager, String pname) {
			boolean enabled = false;
			try {
				// The default state counts as enabled; an unknown package throws
				// IllegalArgumentException and reads as not enabled.
				if (pkgManager.getApplicationEnabledSetting(pname) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					enabled = true;
				}
			} catch (IllegalArgumentException localIllegalArgumentException) {
			}
			return enabled;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Preferences are opened on the UI thread before doInBackground reads them.
			prefs = context.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The flag is read again here, so a task started twice finds 1 or more and returns
			// false.
			int status = prefs.getInt("buVersionChecked", Integer.MIN_VALUE);
			if (status >= 1) {
				return false;
			}
			String pkgName = findBuPackage(context);
			if (TextUtils.isEmpty(pkgName)) {
				// set prefs
				ComUtils.putIntPref(prefs.edit(), "buVersionChecked", Integer.MAX_VALUE);
				return false;
			}
			// Runs "pm disable" on the found package through ShellUtils; its boolean result
			// decides the flag and the dialog.
			boolean success = ShellUtils.execCommand(context, null, "pm disable " + pkgName);
			// The first attempt stores 1 or 0 by its result. A retry from any other value below 1
			// stores 1 whatever the result, so attempts stop after the second.
			if (status == Integer.MIN_VALUE) {
				ComUtils.putIntPref(prefs.edit(), "buVersionChecked", success ? 1 : 0);
			} else {
				ComUtils.putIntPref(prefs.edit(), "buVersionChecked", 1);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showDisabledDialog(result);
		}

		protected void showDisabledDialog(Boolean result) {
			if (result) {
				// Managed dialog 10 is shown only when the disable command succeeded.
				mActivity.showDialog(10);
			}
		}
	}

}
