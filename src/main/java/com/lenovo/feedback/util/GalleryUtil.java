package com.lenovo.feedback.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/** Picking a photo from the gallery and turning a picked/shared image into a file path. */
public class GalleryUtil {
	/** Request code FeedbackActivity.onActivityResult waits for. */
	public static final int REQUEST_CODE_GALLERY = 6473;

	public static void openGallery(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * The file path of the image an intent carries (its data URI or a shared EXTRA_STREAM): a file
	 * URI gives its path, a content URI its MediaStore file or else a copy in the image
	 * directory. Null when the intent carries no image.
	 */
	public static String getPhotoPath(Context context, Intent intent) {
		if (intent == null) {
			return null;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			Parcelable stream = null;
			try {
				stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			} catch (RuntimeException e) {
				stream = null;
			}
			if (stream instanceof Uri) {
				uri = (Uri) stream;
			}
		}
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equals(uri.getScheme())) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (RuntimeException e) {
			LogUtil.error(GalleryUtil.class, "getPhotoPath query", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// No readable file behind the URI: copy its bytes into the image directory.
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileUtils.copy(in, bos);
			String dir = FileUtils.getImageDirectory();
			if (dir == null) {
				return null;
			}
			String path = new File(dir, FileUtils.createFileName() + ".jpg").getAbsolutePath();
			return FileUtils.saveFile(bos.toByteArray(), path) ? path : null;
		} catch (Exception e) {
			LogUtil.error(GalleryUtil.class, "getPhotoPath copy", e);
			return null;
		} finally {
			FileUtils.close(in);
		}
	}
}
