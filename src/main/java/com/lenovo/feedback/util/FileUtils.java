package com.lenovo.feedback.util;

import android.content.Context;

import com.lenovo.feedback.db.DbHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Working directories of the feedback module: caught logs and images (edited photos, compressed
 * uploads, downloaded attachments). They sit in the app's own external files dir (internal files
 * dir when there is none); the context is the one DbHelper.init stored.
 */
public class FileUtils {

	private static String getDirectory(String name) {
		Context context = DbHelper.sContext;
		if (context == null) {
			return null;
		}
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		File dir = new File(root, "feedback/" + name);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir.getAbsolutePath();
	}

	public static String getLogDirectory() {
		return getDirectory("log");
	}

	public static String getImageDirectory() {
		return getDirectory("image");
	}

	/** A file name (without extension) from the current time, e.g. IMG_20150301_140512_123. */
	public static String createFileName() {
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	public static boolean saveFile(byte[] data, String path) {
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			fos.write(data);
			return true;
		} catch (IOException e) {
			LogUtil.error(FileUtils.class, "saveFile " + path, e);
			return false;
		} finally {
			close(fos);
		}
	}

	/** Writes everything the input gives to the output (neither is closed). */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/** Closes the stream (if any), ignoring a failure to close. */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/** Deletes every file in the image directory. */
	public static void removeAllImage() {
		String dir = getImageDirectory();
		if (dir == null) {
			return;
		}
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}
}
