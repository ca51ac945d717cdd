/*
 * Turns a submit broadcast into a feedback commit and reports the outcome by broadcast. onReceive
 * copies the intent extras into a request packet. When a log path is supplied, the packet is
 * committed at once; otherwise a logcat capture runs first, and its completion callback sets the
 * path and commits. onCommitedFeedback then broadcasts FEEDBACK_RESPONSE with "1" when ret is 0,
 * else "0".
 */
package com.lenovo.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.feedback.FeedbackModel;
import com.lenovo.feedback.network.feedback.BaseReplyPacket;
import com.lenovo.feedback.network.feedback.CommitFeedbackRequest;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.Logcat;

import java.io.File;
import java.util.ArrayList;

public class FeedbackBroadcastReceiver extends BroadcastReceiver implements CommitFeedbackRequest.CommitFeedbackListener{
	public static final String FEEDBACK_SUBMIT = "com.lenovo.feedback.notificationsubmit";
	public static final String FEEDBACK_RESPONSE = "com.lenovo.feedback.response";
	public static final String TAG = FeedbackBroadcastReceiver.class.getSimpleName();
	/**
	 * Kept from onReceive so that the later commit callback can reach the application context to
	 * send the response.
	 */
	Context mContext;
	String mlog = "";

	@Override
	public boolean isCancel() {
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mContext = context;

		if(FEEDBACK_SUBMIT.equals(action)) {
			DbHelper.init(context);
			final CommitFeedbackRequest.ReqCommitFeedback packet = new CommitFeedbackRequest.ReqCommitFeedback();

			Bundle extras = intent.getExtras();
			String message = null;
			String pkgName = null;
			String type = null;
			String appName = null;
			int versionCode;
			String versionName = null;
			ArrayList<String> image = null;

			// Any missing or mistyped extra aborts the submit: null extras, a wrong cast, or an
			// absent versionCode (unboxing null) all throw into the catch, which logs and returns
			// without sending a response broadcast.
			try {
				message = (String) extras.get("message");
				pkgName = (String) extras.get("pkgName");
				type = (String) extras.get("type");
				appName = (String) extras.get("appName");
				versionCode = (Integer) extras.get("versionCode");
				versionName = (String) extras.get("versionName");
				mlog = (String) extras.get("log");
				image = (ArrayList<String>) extras.getSerializable("image");

				packet.feedback = message;
				packet.pkgName = pkgName;
				packet.type = type;
				packet.appName = appName;
				packet.versionCode = versionCode;
				packet.versionName = versionName;
				packet.log = mlog;
				packet.image = image;

			}catch(Exception e){
				LogUtil.error(TAG, "数据类型转换异常，请检查调用广播传入参数！" + e.toString());
				return;
			}

			if(!TextUtils.isEmpty(mlog)) {	// log路径，不为空，直接提交
				FeedbackModel.getInstance(mContext).commitFeedback(packet, this);
			} else {	// 为空，进行截取，回调后再提交
				String logPath = generateLogPath();
				// With no usable log location, because storage is not mounted or there is no log
				// directory, nothing is committed and no response is broadcast.
				if(!TextUtils.isEmpty(logPath)) {
					Logcat ca = new Logcat(generateLogPath(), new Logcat.GetLogListener() {
						@Override
						public Handler getHandler() {
							return null;
						}
						@Override
						public void onGetLogComplete(String path) {
							packet.log = path;
							FeedbackModel.getInstance(mContext).commitFeedback(packet, FeedbackBroadcastReceiver.this);
						}
					});
					ca.getZipLog();
				}

			}

		} 

	}

	/**
	 * Returns "<log dir>/catchlog" after deleting any existing file at that path, or null when
	 * external storage is not mounted or the log directory is empty.
	 */
	private String generateLogPath() {
		String strLog = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			LogUtil.log(TAG, "SD card not found");
		} else {
			String sLogRoot = FileUtils.getLogDirectory();
			if (!TextUtils.isEmpty(sLogRoot)) {
				strLog = sLogRoot + "/" + "catchlog";
				File log = new File(strLog);
				if (log.exists()) {
					log.delete();
				}
			}
		}
		return strLog;
	}

	@Override
	public void onCommitedFeedback(BaseReplyPacket info) {
		Intent response = new Intent(FEEDBACK_RESPONSE);
		// A null reply counts as failure, as does any nonzero ret.
		if(info != null && info.ret == 0) {
			LogUtil.log(TAG, "反馈成功！");
			response.putExtra("response", "1");
		} else {
			LogUtil.log(TAG, "反馈失败！");
			response.putExtra("response", "0");
		}
		mContext.getApplicationContext().sendBroadcast(response);
	}
}
