package com.lenovo.feedback.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.lenovo.feedback.network.feedback.FeedbackInfo;
import com.lenovo.feedback.network.feedback.FeedbackShowInfo;
import com.lenovo.feedback.setting.UserModel;
import com.lenovo.feedback.util.DateUtil;
import com.lenovo.powercenter.R;

/** Texts built from a feedback topic, and the screens' status bar colour. */
public class FeedbackUtil {

	public static void setStatusBarTint(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(color);
		}
	}

	/** "Version:x" of the topic, or "" when it has none. */
	private static String versionText(Context context, FeedbackInfo info) {
		String version = !TextUtils.isEmpty(info.versionName) ? info.versionName : info.fVersionName;
		return TextUtils.isEmpty(version) ? "" : context.getString(R.string.version_name) + ":" + version;
	}

	/** Head of a conversation: text, app name, time and version. */
	public static FeedbackShowInfo generateFeedbackShowInfo(Context context, FeedbackInfo info) {
		FeedbackShowInfo show = new FeedbackShowInfo();
		show.fmsg = info.fmsg;
		show.appName = info.appName;
		show.ftime = DateUtil.getDateString(info.ftime);
		show.versionName = versionText(context, info);
		return show;
	}

	/** Plain text of a topic for sharing. */
	public static String generateFeedbackInfo(Context context, FeedbackInfo info) {
		StringBuilder sb = new StringBuilder();
		sb.append(info.fmsg == null ? "" : info.fmsg);
		if (!TextUtils.isEmpty(info.appName)) {
			sb.append("\n").append(info.appName);
		}
		String version = versionText(context, info);
		if (!TextUtils.isEmpty(version)) {
			sb.append("\n").append(version);
		}
		sb.append("\n").append(DateUtil.getDateString(info.ftime));
		return sb.toString();
	}

	/**
	 * Name shown on an incoming reply: the official name for a reply marked "[Avatar]" (staff),
	 * else the sender's name, else the sender's id.
	 */
	public static String getName(Context context, String rname, String ruserid, String rusertype) {
		if ((rname != null && rname.contains(UserModel.STR_AT_OFFICAL))
				|| UserModel.STR_AT_OFFICAL.equals(rusertype)) {
			return context.getString(R.string.fb_official);
		}
		if (!TextUtils.isEmpty(rname)) {
			return rname;
		}
		return ruserid == null ? "" : ruserid;
	}
}
