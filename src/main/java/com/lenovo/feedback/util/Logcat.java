package com.lenovo.feedback.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Catches the device log ("logcat -d -v time"; without READ_LOGS only this app's own lines) into a
 * file on a worker thread. When done, posts message 1 with the path under "filepath" to the
 * listener's handler (if any) and calls onGetLogComplete(path).
 */
public class Logcat {

	public interface GetLogListener {
		Handler getHandler();

		void onGetLogComplete(String path);
	}

	private final String mFilePath;
	private final GetLogListener mListener;

	public Logcat(String filePath, GetLogListener listener) {
		mFilePath = filePath;
		mListener = listener;
	}

	public void get() {
		start(false);
	}

	/** Same as get(), the log then zipped into "<path>.zip", which is the path reported. */
	public void getZipLog() {
		start(true);
	}

	private void start(final boolean zip) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = catchLog() ? mFilePath : null;
				if (path != null && zip) {
					path = zip(path);
				}
				notifyDone(path);
			}
		}, "feedback-logcat").start();
	}

	private boolean catchLog() {
		InputStream in = null;
		OutputStream out = null;
		Process p = null;
		try {
			File file = new File(mFilePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			p = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
			in = p.getInputStream();
			FileUtils.copy(in, out);
			return true;
		} catch (Exception e) {
			LogUtil.error(Logcat.class, "catchLog", e);
			return false;
		} finally {
			FileUtils.close(in);
			FileUtils.close(out);
			if (p != null) {
				p.destroy();
			}
		}
	}

	private String zip(String path) {
		String zipPath = path + ".zip";
		ZipOutputStream zos = null;
		InputStream in = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(zipPath));
			zos.putNextEntry(new ZipEntry(new File(path).getName()));
			in = new FileInputStream(path);
			FileUtils.copy(in, zos);
			zos.closeEntry();
			return zipPath;
		} catch (Exception e) {
			LogUtil.error(Logcat.class, "zip", e);
			return path;
		} finally {
			FileUtils.close(in);
			FileUtils.close(zos);
		}
	}

	private void notifyDone(String path) {
		if (mListener == null) {
			return;
		}
		Handler handler = mListener.getHandler();
		if (handler != null) {
			Message msg = handler.obtainMessage(1);
			Bundle data = new Bundle();
			data.putString("filepath", path);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		mListener.onGetLogComplete(path);
	}
}
