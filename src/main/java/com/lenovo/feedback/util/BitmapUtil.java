package com.lenovo.feedback.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Decoding, scaling, rounding, merging and saving of the feedback photos. */
public class BitmapUtil {

	public enum MergeOrientation {
		MERGE_HORIZONTAL, MERGE_VERTICAL
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/** Copy of the bitmap with rounded corners of the given radius; null in gives null. */
	public static Bitmap getRoundBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	private static int sampleSize(int w, int h, int maxW, int maxH) {
		int sample = 1;
		if (maxW <= 0 || maxH <= 0) {
			return sample;
		}
		while (w / (sample * 2) >= maxW && h / (sample * 2) >= maxH) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Decodes the image file scaled down to fit maxW x maxH (keeping its aspect ratio); null when
	 * the file cannot be decoded.
	 */
	public static Bitmap bitmapScaleForWindows(String path, int maxW, int maxH) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxW, maxH);
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null || maxW <= 0 || maxH <= 0) {
			return bitmap;
		}
		float scale = Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight());
		if (scale < 1f) {
			int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			return scaled;
		}
		return bitmap;
	}

	/** Like bitmapScaleForWindows, but never null: an undecodable file gives a 1x1 bitmap. */
	public static Bitmap createScaleBitmapIfNeed(String path, int maxW, int maxH) {
		Bitmap bitmap = bitmapScaleForWindows(path, maxW, maxH);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}

	/**
	 * Writes a copy of the image scaled to the screen size as JPEG into the image directory and
	 * returns its path, or null when it cannot be decoded or written.
	 */
	public static String compressBitmapWithScreenSize(Context context, String path) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Bitmap bitmap = bitmapScaleForWindows(path, dm.widthPixels, dm.heightPixels);
		if (bitmap == null) {
			return null;
		}
		String dir = FileUtils.getImageDirectory();
		if (dir == null) {
			recycleBitmap(bitmap);
			return null;
		}
		String out = new File(dir, FileUtils.createFileName() + "_c.jpg").getAbsolutePath();
		boolean ok = saveBitmapAsJpeg(bitmap, out);
		recycleBitmap(bitmap);
		return ok ? out : null;
	}

	/** Lays the bitmaps side by side (or one below the other) on one bitmap. */
	public static Bitmap mergeBitmap(List<Bitmap> bitmaps, MergeOrientation orientation) {
		if (bitmaps == null || bitmaps.isEmpty()) {
			return null;
		}
		int w = 0, h = 0;
		for (Bitmap b : bitmaps) {
			if (orientation == MergeOrientation.MERGE_HORIZONTAL) {
				w += b.getWidth();
				h = Math.max(h, b.getHeight());
			} else {
				w = Math.max(w, b.getWidth());
				h += b.getHeight();
			}
		}
		Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.WHITE);
		int pos = 0;
		for (Bitmap b : bitmaps) {
			if (orientation == MergeOrientation.MERGE_HORIZONTAL) {
				canvas.drawBitmap(b, pos, 0, null);
				pos += b.getWidth();
			} else {
				canvas.drawBitmap(b, 0, pos, null);
				pos += b.getHeight();
			}
		}
		return out;
	}

	public static boolean saveBitmapAsJpeg(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (IOException e) {
			LogUtil.error(BitmapUtil.class, "saveBitmapAsJpeg " + path, e);
			return false;
		} finally {
			FileUtils.close(fos);
		}
	}
}
