/*
 * Keeps a holiday image in step with a server: sync sends the stored image id and version as
 * request type 0, and the reply comes back through onSuccess. A map reply updates HolidayPrefs
 * and, when a URL is stored afterwards, starts request type 1. The resulting stream is written on
 * a new thread to holiday_img.jpg in the app's private files. A 304 status starts a download only
 * when the stored info is still valid but the file is missing, and errors are ignored.
 */
package com.lenovo.powercenter.utils.holiday;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.powercenter.syncholidayimg.HttpApiAsyncTask;
import com.lenovo.powercenter.util.PowerLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class HolidayImgSync implements HttpApiAsyncTask.ApiRequestListener {

	private final String tag = "SyncHolidayImgProxy";
	private Context context = null;
	private HolidayPrefs holidayPrefs = null;

	public HolidayImgSync(Context context) {
		this.context = context;
		holidayPrefs = new HolidayPrefs(this.context);
	}

	public void sync() {
		requestSync(this);
	}

	/**
	 * Runs with a null data map, so this request carries no id or version.
	 */
	public void download(HttpApiAsyncTask.ApiRequestListener listener) {
		HashMap<String, Object> dataMap = null;
		// request type 1: download the image
		HttpApiAsyncTask imgDownloadTask = new HttpApiAsyncTask(context,
				1, listener, dataMap);
		imgDownloadTask.execute();
	}

	public void requestSync(HttpApiAsyncTask.ApiRequestListener listener) {
		// Sends the stored id and version, so the reply either updates them or, as a 304 status,
		// leaves them unchanged.
		HashMap<String, Object> dataMap = new HashMap<String, Object>(2);
		dataMap.put("id", holidayPrefs.getImgId());
		dataMap.put("version", holidayPrefs.getImgVersion());
		// request type 0: sync the image info
		HttpApiAsyncTask task = new HttpApiAsyncTask(context,
				0, listener, dataMap);
		task.execute((Void) null);
	}

	/**
	 * Failures of either request are dropped, leaving the stored info and the image file as they
	 * were until the next sync.
	 */
	@Override
	public void onError(int api, int statusCode) {
	}

	@Override
	public void onSuccess(final int api, final Object obj) {
		// Request type 0 carries the sync reply and type 1 the image stream; any other code is
		// ignored.
		switch (api) {
		case 0:
			handleResult(obj);
			break;
		case 1:
			saveImage(obj);
			break;
		}
	}

	private void saveImage(final Object obj) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (obj != null) {
					InputStream result = (InputStream) obj;
					byte[] buffer = new byte[1024];
					int len = 0;
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					FileOutputStream fos = null;
					try {
						// The whole image is buffered in memory first, so holiday_img.jpg is
						// opened and overwritten only after the stream has been read to its end; a
						// read error leaves any earlier file untouched.
						while ((len = result.read(buffer)) != -1) {
							ostream.write(buffer, 0, len);
						}
						fos = context.openFileOutput(
								"holiday_img.jpg", Context.MODE_PRIVATE);
						fos.write(ostream.toByteArray());
					} catch (IOException e) {
						PowerLog.logErrorWithThrowable(tag,
								"exception = " + e.getMessage(), e);
					} finally {
						// fos is still null if the read failed, but closeStream skips nulls and
						// swallows IOException, so every close is still attempted.
						closeStream(fos);
						closeStream(result);
						closeStream(ostream);
					}
				}
			}
		}).start();
	}

	private void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			PowerLog.logErrorWithThrowable(tag,
					"exception = " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleResult(Object obj) {
		if (obj != null) {
			// An Integer reply is a bare status code, and only 304 is acted on; other codes change
			// nothing.
			if (obj instanceof Integer) {
				int statusCode = (Integer) obj;
				// 304: image info unchanged, fetch the image if it is still missing
				if (statusCode == 304) {
					if (shouldDownloadImage()) {
						download(this);
					}
					PowerLog.logDebug(tag, "handleHolidayImgSync onSuccess = "
							+ statusCode + "...");
				}
			} else {
				// Any other reply is taken to be a string map of image fields, where each key
				// present overwrites its stored value and absent keys keep the old one.
				HashMap<String, String> result = (HashMap<String, String>) obj;
				if (result.containsKey("expiredId")) {
					// Clearing runs before the new fields are written, so a reply that both
					// expires the current image and names a new one keeps the new values;
					// reversing the order would erase them.
					if (result.get("expiredId").equals(holidayPrefs.getImgId())) {
						holidayPrefs.clearImg();
						PowerLog.logDebug(tag,
								"handleHolidayImgSync onSuccess =remove data..."
										);
						File file = new File(context.getFilesDir(),
								"holiday_img.jpg");
						if (file.exists()) {
							file.delete();
						}
					}
				}
				if (result.containsKey("id")) {
					holidayPrefs.setImgId(result.get("id"));
				}
				if (result.containsKey("imageurl")) {
					holidayPrefs.setImgUrl(result.get("imageurl"));
				}
				if (result.containsKey("starttime")) {
					holidayPrefs.setImgStartTime(result.get("starttime"));
				}
				if (result.containsKey("endtime")) {
					holidayPrefs.setImgEndTime(result.get("endtime"));
				}
				if (result.containsKey("version")) {
					holidayPrefs.setImgVersion(result.get("version"));
				}
				// The URL is read back from prefs, so a URL kept from an earlier sync also starts
				// a download even when this reply had no imageurl.
				String imgUrl = holidayPrefs.getImgUrl();
				if (!TextUtils.isEmpty(imgUrl)) {
					download(this);
				}
			}
		}
	}

	// True if the stored image info is still valid but the image file is not saved yet.
	private boolean shouldDownloadImage() {
		String id = holidayPrefs.getImgId();
		String url = holidayPrefs.getImgUrl();
		String endtime = holidayPrefs.getImgEndTime();
		long lEndTime = 0;
		try {
			// The end time is compared with currentTimeMillis, so it is a millisecond timestamp;
			// if it does not parse, lEndTime stays 0 and isShow is false, so nothing is
			// downloaded.
			lEndTime = Long.valueOf(endtime);
		} catch (Exception e) {
			PowerLog.logException(e.toString());
		}
		File file = new File(context.getFilesDir(), "holiday_img.jpg");
		boolean isFileExists = file.exists();
		// Example: with an end time of 1700000000000 and a current time of 1690000000000, isShow
		// is true; once the clock passes the end time, no download starts.
		boolean isShow = System.currentTimeMillis() < lEndTime;
		if (id != null && url != null && isShow && !isFileExists) {
			return true;
		} else {
			return false;
		}
	}

}
