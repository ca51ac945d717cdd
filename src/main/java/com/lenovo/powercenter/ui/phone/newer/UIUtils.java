/*
 * Static helpers for the main screen that build a foreground notification opening SplashActivity,
 * add a launcher shortcut to EyeKeeperActivity, and open the light settings screen when it can be
 * resolved. They also show a one-time guide overlay. The shortcut and guide helpers record their
 * state in the private "lenovopower_share" preferences.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.FeatureFlags;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;
import com.lenovo.powercenter.upgrade.SettingUtils;
import com.lenovo.powercenter.ui.SplashActivity;

public final class UIUtils implements FeatureFlags, Constants {
	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static methods.
	 */
	private UIUtils() {

	}


	/**
	 * 生成前台Notification信息
	 */
	public static Notification getForegroundNotification(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		Notification notification = new Notification();

		Intent intent = new Intent(context,SplashActivity.class);
		// The extra marks the launch as coming from the notification.
		intent.putExtra("fromNotification", true);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With FLAG_UPDATE_CURRENT, an existing PendingIntent for this request code has its extras
		// replaced rather than a new one being created.
		notification.contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                PowerNotificationManager.RequestCodes.half, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The notification is marked ongoing and also set to auto-cancel, so tapping it dismisses
		// it.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	public static void setEyeKeepLauncherIcon(Context context) {
		String title = context.getResources().getString(R.string.settings_eye_keeper);
		// The install broadcast is sent only when no shortcut with this title is found.
		boolean iscreated = ComUtils.isShortcutInstalled(context, title);
        if (!iscreated) {
			Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.menuicon);

			// The "duplicate" extra set to false asks the launcher not to add a second copy.
			addIntent.putExtra("duplicate", false);
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
			shortcutIntent.setClass(context, EyeKeeperActivity.class);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);// 获取shortcut的icon

            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			context.sendBroadcast(addIntent);

            SharedPreferences mSharedPreferences = context.getSharedPreferences(
                    "lenovopower_share", Context.MODE_PRIVATE);
            // Inside this branch iscreated is false, so the stored flag is always true.
            ComUtils.putBooleanPref(mSharedPreferences.edit(),
                    "key_share_eyeicon_created", !iscreated);
        }
    }

	/**
	 * 跳到智能灯设置界面
	 */
	public static void goToSmartLed(MainActivity context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		try {
			Intent temp = new Intent();
			// Starts the activity only when it resolves, so nothing happens if the component is
			// absent. The catch covers a failed start.
			if (SettingUtils.canResolveActivity(context, "com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings")) {
				temp.setClassName("com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings");
				context.startActivity(temp);
			} 
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 显示新手引导界面
	 */
	public static boolean showGuideViewIfNeeded(MainActivity mainActivity,FrameLayout view) {
		boolean needShow = false;
		try {
			SharedPreferences preferences = mainActivity.getSharedPreferences("lenovopower_share",
					Context.MODE_PRIVATE);
			// The flag defaults to true, so the guide is shown on the first call and never again
			// once it has been cleared.
			needShow = preferences.getBoolean("key_main_guide", true);

			if (needShow) {
				showMainViewGuide(view);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("key_main_guide", false);
				// The flag is cleared only after the overlay is shown. If an exception is thrown,
				// the method returns false.
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			needShow = false;
		}

		return needShow;
	}

	private static void showMainViewGuide(FrameLayout view) {
		
		view.setVisibility(View.VISIBLE);
		// The first touch hides the overlay, and returning true consumes the event so it does not
		// reach the views beneath.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setVisibility(View.GONE);
				return true;
			}
		});
	}
}
