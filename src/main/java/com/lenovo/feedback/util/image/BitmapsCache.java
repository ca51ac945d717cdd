package com.lenovo.feedback.util.image;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Bitmaps of one screen, kept in the shared ImageMemoryCache by file path and created on demand by
 * the caller's method. destory() drops (and frees) the ones this cache made.
 */
public class BitmapsCache {

	public interface CreateBitmapMethod {
		Bitmap createBitmap(String path);
	}

	private final ArrayList<String> mKeys = new ArrayList<String>();

	public Bitmap getBitmap(String path, CreateBitmapMethod method) {
		if (path == null) {
			return null;
		}
		ImageMemoryCache cache = ImageMemoryCache.getInstance();
		Bitmap bitmap = cache.get(path);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = method.createBitmap(path);
			if (bitmap != null) {
				cache.put(path, bitmap);
				if (!mKeys.contains(path)) {
					mKeys.add(path);
				}
			}
		}
		return bitmap;
	}

	public void destory() {
		ImageMemoryCache cache = ImageMemoryCache.getInstance();
		for (String key : mKeys) {
			cache.remove(key);
		}
		mKeys.clear();
	}
}
