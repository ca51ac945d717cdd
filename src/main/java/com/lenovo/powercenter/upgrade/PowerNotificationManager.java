/*
 * Keeps one shared instance, built at class load from the application context, that posts the
 * app's status-bar notifications. A refresh builds a RemoteViews panel from the battery state, the
 * current power mode and the eye-keeper preference, then posts it as the ongoing notification with
 * id 2004. Below API 16 that goes through a legacy Notification; from 16 on it goes through a
 * reused compat builder. Separate one-off notices use id 2003 while charging, 2002 when charging
 * completes, and 0 for general tips. Static helpers map the charging flags to a prompt case (0, 1
 * or 2), which picks both the status label and the tip text.
 */
package com.lenovo.powercenter.upgrade;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.ui.SplashActivity;
import com.lenovo.powercenter.ui.phone.newer.NotificationCancelActivity;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

@SuppressLint("CommitPrefEdits")
public class PowerNotificationManager extends DataSet
{

	/**
	 * Created in the static block, so the application instance must already exist when this class
	 * first loads; a null context makes the constructor throw and class initialization fails.
	 */
	private static final PowerNotificationManager instance;

	static
	{
		instance = new PowerNotificationManager(PowerCenterApplication.getInstance());
	}

	/**
	 * Created only below API 16 and used there by refreshNotification; on newer releases it just
	 * holds the last notification built by the builder.
	 */
	private Notification legacyNotification = null;
	/**
	 * Created only on API 16 and up and reused across refreshes, so each refresh sets again every
	 * field it depends on.
	 */
	private android.support.v4.app.NotificationCompat.Builder builder = null;
	private BatteryInfo batteryInfo = null;
	private Context context = null;
	private NotificationManager notificationManager = null;
	private NotificationManager tipNotificationManager = null;
	private Bitmap appIcon;
	/**
	 * Both eye-keeper bitmaps are converted once in the constructor because the panel takes
	 * bitmaps, and fillRemoteViews picks one of them on each refresh.
	 */
	private final Bitmap eyesOffIcon;
	private final Bitmap eyesOnIcon;
	
	public final static class RequestCodes
	{
		/**
		 * The cast keeps the low 32 bits of the current time, so the value differs between process
		 * starts and may be negative; half becomes the request code of the launch PendingIntent,
		 * e.g. a seed of 1000 gives 500.
		 */
		public final static int seed = (int) System.currentTimeMillis();
		public final static int half = RequestCodes.seed / 2;
	}

	private PowerNotificationManager(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		this.context = context;
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.tipNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.batteryInfo = BatteryInfo.getInstance();

		// Same SDK test as in refreshNotification, which relies on legacyNotification existing
		// below 16 and builder existing from 16 on.
		if (Build.VERSION.SDK_INT < 16)
		{
			legacyNotification = new Notification();
		}
		else
		{
			builder = new android.support.v4.app.NotificationCompat.Builder(context);
		}
		
		//eye keeper icon load
		Drawable eyeOffView = this.context.getResources().getDrawable(R.drawable.menuicon_eyes_off);
		Drawable eyeOnView = this.context.getResources().getDrawable(R.drawable.menuicon_eyes_on);
		
		eyesOffIcon = ComUtils.drawableToBitmap(eyeOffView);
		eyesOnIcon = ComUtils.drawableToBitmap(eyeOnView);
		
	}

	public static PowerNotificationManager getInstance()
	{
		return instance;
	}

	/**
	 * Returns a notification whose only content is a tap action opening the splash screen marked
	 * as coming from a notification; no icon or views are set here, and both auto-cancel and
	 * ongoing flags are on.
	 */
	public static Notification buildLaunchNotification(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		Notification notification = new Notification();
		Intent i = new Intent(context, SplashActivity.class);
		i.putExtra("fromNotification", true);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.contentIntent = PendingIntent.getActivity(context.getApplicationContext(), RequestCodes.half, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags = (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT);
		return notification;
	}

	public static String getTipText(Context context, int tipCase)
	{
		String str;

		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		// The remaining time is fetched even for case 2, which does not use it.
		int[] batteryLifeTime =  RemainTimeHelper.getRemainTimeValues(context);

		// Cases 0 and 1 and any unknown case all show the formatted remaining time; only case 2
		// shows the fixed text.
		switch (tipCase)
		{
		case 0:
		case 1:
			str = Utility.formatDuration(context, batteryLifeTime);
			break;
		case 2:
			str = context.getString(R.string.notificaition_cut_power);
			break;
		default:
			str = Utility.formatDuration(context, batteryLifeTime);
		}

		return str;
	}

	public static String getChargeStatusText(Context context, int tipCase)
	{
		String str;

		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		// 0 gives the charging-estimate label, 2 the charging-completed label, and 1 or any other
		// value the battery-life label.
		switch (tipCase)
		{
		case 0:
			str = context.getString(R.string.notification_charging_estimate);
			break;
		case 1:
			str = context.getString(R.string.battery_life);
			break;
		case 2:
			str = context.getString(R.string.notificaition_charging_completed_new);
			break;
		default:
			str = context.getString(R.string.battery_life);
		}

		return str;
	}

	/**
	 * The full check runs last so it wins: charging and full gives 2, charging only gives 0,
	 * neither gives 1, and full while not charging also gives 2.
	 */
	public static int getPromptCase(boolean isCharging, boolean isChargingFull)
	{
		int promptCase = 1;

		if (isCharging == true)
		{
			promptCase = 0;
		}

		if (isChargingFull == true)
		{
			promptCase = 2;
		}

		return promptCase;
	}

	@SuppressWarnings("deprecation")
	public void showChargingNotification(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		CharSequence contentTitle = context.getString(R.string.notificaition_new);
		String chargeString = context.getString(R.string.notificaition_oncharging);
		int[] batteryLifeTime =  RemainTimeHelper.getRemainTimeValues(context);
		// Index 0 is followed by the hour unit and index 1 by the minute unit, so {2, 30} fills
		// the format placeholder with 2, the hour text, 30 and the minute text.
		CharSequence contentText = String.format(chargeString,
				batteryLifeTime[0]+context.getString(R.string.hour) + batteryLifeTime[1] + context.getString(R.string.minute)).toString();
		android.support.v4.app.NotificationCompat.Builder build;

			build = new android.support.v4.app.NotificationCompat.Builder(this.context)
					.setSmallIcon(R.drawable.notifiction_icon)
					.setContentTitle(contentTitle).setContentText(contentText)
					.setTicker(context.getString(R.string.notificaition_new));
		
		Intent notificationIntent = new Intent(context, NotificationCancelActivity.class);  
		// The action carries the notification id as text; it also keeps this PendingIntent apart
		// from the one for 2002, since both use request code 0 and intents with different actions
		// are not merged.
		notificationIntent.setAction(String.valueOf(2003));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		build.setContentIntent(contentIntent);
		
		notificationManager.notify(2003, build.build());
	}

	@SuppressWarnings("deprecation")
	public void showChargingCompletedNotification(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		// Removes the in-progress charging notice so only the completed one remains.
		notificationManager.cancel(2003);

		CharSequence contentTitle = context.getString(R.string.notificaition_title);
		CharSequence contentText = context.getString(R.string.notificaition_charging_completed_new);
		android.support.v4.app.NotificationCompat.Builder build;

			 // The sound points at a raw resource of this package through an android.resource URI,
			 // and auto-cancel removes the notice once it is tapped.
			 build = new android.support.v4.app.NotificationCompat.Builder(this.context)
					.setSmallIcon(R.drawable.notifiction_full_icon)
					.setContentTitle(contentTitle).setContentText(contentText)
					.setTicker(context.getString(R.string.notificaition_charging_completed_new)).setAutoCancel(true)
					.setSound(Uri.parse("android.resource://" + this.context.getPackageName() + "/" + R.raw.charging_complete));
		
		Intent notificationIntent = new Intent(context, NotificationCancelActivity.class);  
		notificationIntent.setAction(String.valueOf(2002));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		build.setContentIntent(contentIntent);
		
		notificationManager.notify(2002, build.build());
	}

	public void cancelNotification(int ID)
	{
		this.notificationManager.cancel(ID);
	}

	/**
	 * Turning on posts asynchronously through refreshNotification; turning off removes the ongoing
	 * notification 2004 at once.
	 */
	public void setNotificationEnabled(boolean isOn)
	{
		PowerLog.logIfEnabled("notification ", "switchNotification :isOn:" + isOn);

		if (isOn == true)
		{
			this.refreshNotification();
		}
		else
		{
			this.notificationManager.cancel(2004);
		}
	}

	/**
	 * Refreshes only while the notification setting is on; fromId appears only in the log line.
	 */
	public void updateIfNeeded(int fromId)
	{
		ModeSettingsHelper setting = new ModeSettingsHelper(context);
		if (setting.isNotificationOn() == true)
		{
			PowerLog.logIfEnabled("notification ", "updateIfNeeded---ID=" + fromId);
			this.refreshNotification();
		}
	}

	private RemoteViews createRemoteViews(String packageName)
	{
		return new RemoteViews(packageName, R.layout.notification);
	}

	private PendingIntent createContentIntent(boolean fromNoti)
	{
		Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getApplicationContext(),SplashActivity.class));
		intent.putExtra("fromNotification", fromNoti);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 with FLAG_UPDATE_CURRENT makes each call update the extras of the same
		// pending intent rather than add another.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	/**
	 * Builds and posts on a new thread on every call. The refreshes run one at a time.
	 */
	private void refreshNotification()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (PowerNotificationManager.this)
				{
				PowerLog.logIfEnabled("Eye protection ", "******************refresh notification***************************!");
				Log.i("PowerNotificationManager", "Status level " + batteryInfo.getLevel());
				// A fresh RemoteViews is built on every refresh, so nothing from the previous
				// panel carries over.
				RemoteViews remoteViews = createRemoteViews(context.getPackageName());
				
				Intent conEyesKeeperIntent = new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_NOTICLICK");
				// Tapping the eye-keeper area sends a broadcast, under request code 11, instead of
				// opening the app.
				remoteViews.setOnClickPendingIntent(R.id.eyesKeeperClickLy, PendingIntent.getBroadcast(context, 11, conEyesKeeperIntent, PendingIntent.FLAG_UPDATE_CURRENT));

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					legacyNotification.flags = (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
					legacyNotification.contentIntent = createContentIntent(true);
					legacyNotification.contentView = fillRemoteViews(remoteViews);
					// The small icon is looked up by name from the battery level, so level 57
					// resolves to drawable stat_battery_57; getIdentifier yields 0 when no such
					// drawable exists.
					legacyNotification.icon = context.getResources().getIdentifier(
							"stat_battery_" + batteryInfo.getLevel(), "drawable", context.getPackageName());
					notificationManager.notify(2004, legacyNotification);
				}
				else
				{
					Bitmap largeicon = getAppIcon();
					// The shared builder keeps values from earlier refreshes; each call sets the
					// content intent, ongoing flag, content view and both icons again before
					// building.
					legacyNotification = builder.setContentIntent(createContentIntent(true)).setOngoing(true).setContent(fillRemoteViews(remoteViews)).setLargeIcon(largeicon)
							.setSmallIcon(context.getResources().getIdentifier("stat_battery_" + batteryInfo.getLevel(),
									"drawable", context.getPackageName())).build();
					notificationManager.notify(2004, legacyNotification);
				}
				}
			}
		});
		thread.start();
	}

	private RemoteViews fillRemoteViews(RemoteViews remoteViews)
	{
		boolean isCharging = batteryInfo.isStatusCharging();
		// Full counts only while a charger is connected, so a full battery off the charger falls
		// back to prompt case 1.
		boolean isChargingFull = batteryInfo.isStatusFull() && batteryInfo.isConnected();
		int promptCase = getPromptCase(isCharging, isChargingFull);

		// The fast-charge icon needs both a charging status and an AC charger; every other state
		// shows the app icon.
		if (isCharging && batteryInfo.getChargerState()==BatteryManager.BATTERY_PLUGGED_AC)
		{
			remoteViews.setImageViewResource(R.id.noti_left_icon, R.drawable.noti_left_icon_fast);
		}
		else
		{
			remoteViews.setImageViewBitmap(R.id.noti_left_icon, getAppIcon());
		}
		// Level 15 and below gets the low colour: 15 is low, 16 is normal.
		if (batteryInfo.getLevel() <= 15)
		{
			remoteViews.setTextColor(R.id.notify_battery_level, context.getResources().getColor(R.color.main_circle_low));
		}
		else
		{
			remoteViews.setTextColor(R.id.notify_battery_level, context.getResources().getColor(R.color.main_circle));
		}
		
		remoteViews.setTextViewText(R.id.notify_battery_tip, getChargeStatusText(context, promptCase));

		// In the completed case the level text is hidden and only the charging-completed label
		// shows.
		if (promptCase == 2)
		{
			remoteViews.setViewVisibility(R.id.notify_battery_level, View.GONE);
		}
		else
		{
			remoteViews.setViewVisibility(R.id.notify_battery_level, View.VISIBLE);
			remoteViews.setTextViewText(R.id.notify_battery_level, getTipText(context, promptCase));
		}

		ModeSettingsHelper sh = new ModeSettingsHelper(context);
		boolean isTimerModeActivited =  sh.isTargetModeActivated();
		// An active timer mode shows the prefix text plus the result of setScreenOffTimeout for
		// the current mode; otherwise the mode name is shown, and for an unknown mode id the text
		// already in the layout is left alone.
		if (isTimerModeActivited)
		{
			remoteViews.setTextViewText(R.id.txtNotiModeInfo,
					context.getString(R.string.noti_mode_info)+sh.setScreenOffTimeout(sh.getCurrentMode()));
		}
		else
		{
			if (getModeName() != null)
			{
				remoteViews.setTextViewText(R.id.txtNotiModeInfo, getModeName());
			}
		}
		
		
		//eye keeper icon change
		int status = (Integer) ComUtils.getPref(context, "other_eyelight", 0);
		// Preference values other than 0 and 1 leave the icon as the layout defines it.
		if (status == 0)
		{
			remoteViews.setImageViewBitmap(R.id.imgEyesKeeperIcon, eyesOffIcon);
		} else if (status == 1){
			remoteViews.setImageViewBitmap(R.id.imgEyesKeeperIcon, eyesOnIcon);
		}
		
		return remoteViews;
	}

	/**
	 * When appIcon is null it renders the package icon into a new bitmap of the drawable's
	 * intrinsic size; failures are printed and whatever res holds is returned, which can be null.
	 */
	public Bitmap getAppIcon()
	{
		Bitmap res = appIcon;
		if (res == null)
		{
			PackageManager pm = context.getPackageManager();
			try
			{
				ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				Drawable drawable = pm.getApplicationIcon(appInfo);
				res = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
						drawable.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(res);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				drawable.draw(canvas);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Maps mode ids 1, 2 and 3 to their names; any other id gives null, which fillRemoteViews
	 * checks before use.
	 */
	private String getModeName()
	{
		String curModeName = null;
		ModeSettingsHelper sh = new ModeSettingsHelper(context);
		int mode_id = sh.getCurrentMode();
		if (mode_id == 2)
		{
			curModeName = context.getString(R.string.main_guide_smart);
		}
		else if (mode_id == 3)
		{
			curModeName = context.getString(R.string.main_guide_super);
		}
		else if (mode_id == 1)
		{
			curModeName = context.getString(R.string.main_guide_normal);
		}

		return curModeName;
	}
	
	/**
	 * Both values are written through the same editor before the broadcast, so listeners hear of
	 * the change only after both writes have been requested.
	 */
	public void saveEyeProtection(int status, int progressvalue)
	{
		SharedPreferences prefs = context.getSharedPreferences("lenovopower_share", Context.MODE_APPEND);
		SharedPreferences.Editor edit = prefs.edit();
		
		ComUtils.putIntSyncEyelight(context, edit, "other_eyelight", status);
		
		ComUtils.putIntSyncEyelight(context, edit, "other_eyelight_value", progressvalue);
		

		broadcastEyeProtectionChange(status, progressvalue);
	}
	
	private void broadcastEyeProtectionChange(int status, int progressvalue)
	{
		Intent eyesChange = new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
		// Status is reduced to 1 or 0: 1 stays 1, and any other value, such as 2, becomes 0.
		eyesChange.putExtra("intent_eyekeeper_status", status==1?1:0);
		eyesChange.putExtra("intent_eyekeeper_value", progressvalue);
		context.sendBroadcast(eyesChange);
	}

	/**
	 * 显示右上角统一提示的消息
	 * @param notificationStr
	 */
	public void showNotification(String notificationStr)
	{
		android.support.v4.app.NotificationCompat.Builder build;
		int icon = R.drawable.noti_left_icon_small;
		CharSequence tickerText = notificationStr;
		String contentTitle = context.getResources().getString(R.string.app_name);
		CharSequence contentText = notificationStr;

		build = new android.support.v4.app.NotificationCompat.Builder(this.context)
				.setSmallIcon(icon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setTicker(tickerText);
		
		Intent notificationIntent = new Intent(context, SplashActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		build.setContentIntent(contentIntent);
		
		// Tips share id 0, so a new tip replaces the previous one and cancelTipNotification
		// removes it.
		tipNotificationManager.notify(0, build.build());
		
	}
	
	public void cancelTipNotification(){
		tipNotificationManager.cancel(0);
	}
}
