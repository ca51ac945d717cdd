package com.lenovo.feedback.util.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memory Cache For images.
 */
public class ImageMemoryCache {
	/**
	 * Hard cache capacity.
	 */
	private static final int HARD_CACHE_CAPACITY = 30;
	private ImageMemoryCache() { }

	private static ImageMemoryCache instance;

	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static ImageMemoryCache getInstance(){
		if(instance == null){
			instance = new ImageMemoryCache();
		}
		return instance;
	}
	/** Hard Cache bitmap. */
	private HashMap<String, SoftReference<Bitmap>> mHardBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>(15,
			0.75f, true) {
		private static final long serialVersionUID = 8873184667639123345L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, SoftReference<Bitmap>> eldest) {
			// The map is access-ordered (third constructor argument), so get also refreshes an
			// entry. After each put, once there are more than HARD_CACHE_CAPACITY (30) entries,
			// the least recently used one moves to the soft cache instead of being dropped. The
			// 31st distinct id therefore demotes one entry.
			if (size() > HARD_CACHE_CAPACITY) {
				// Move the eldest entry of the hard cache into the soft cache.
				mSoftBitmapCache.put(eldest.getKey(), eldest.getValue());
				return true;
			} else {
				return false;
			}
		}
	};
	/** Soft cache bitmap. */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = 
			new ConcurrentHashMap<String, SoftReference<Bitmap>>(15);

	/**  
	 * contains a image.  
	 *   
	 * @param id The ID for a loading image.   
	 * @return contains return true.     
	 */ 
	public boolean isContains(String id) {
		// Look up the hard cache.
		if (mHardBitmapCache.containsKey(id)) {
			return true;
		}
		// Look up the second level cache.
		if (mSoftBitmapCache.containsKey(id)) {
			return true;
		}

		return false;
	}

	/**  
	 * Gets the Bitmap for a loading image.    
	 *   
	 * @param id The ID for a loading image.   
	 * @return if null not contains bitmap.   
	 */
	public Bitmap get(String id) {
		// A null or empty id always misses and returns null.
		if (!TextUtils.isEmpty(id)) {
			synchronized (mHardBitmapCache) {
				// Look up the hard cache.
				final SoftReference<Bitmap> bitmapReference = mHardBitmapCache
						.get(id);
				if (bitmapReference != null) {
					// Move element to first position, so that it is removed
					// last.
					mHardBitmapCache.remove(id);
					mHardBitmapCache.put(id, bitmapReference);
					// Can still return null for a key that is present, because the hard cache also
					// holds soft references. A collected entry is left in place here.
					return bitmapReference.get();
				}
			}

			// Look up the second level cache.
			final SoftReference<Bitmap> bitmapReference = mSoftBitmapCache
					.get(id);
			if (bitmapReference != null) {
				final Bitmap bitmap = bitmapReference.get();
				if (bitmap != null) {
					return bitmap;
				} else {
					// Soft reference has been Garbage Collected.
					mSoftBitmapCache.remove(id);
				}
			}
		}

		return null;
	}

	/**  
	 * Removes the Bitmap for a loading image.    
	 *   
	 * @param id The ID for a loading image.   
	 * @return true if a cached bitmap was found and recycled.   
	 */
	public boolean remove(String id) {
		SoftReference<Bitmap> storedValue;
		// A null or empty id removes nothing.
		if (TextUtils.isEmpty(id)) {
			return false;
		}
		synchronized (mHardBitmapCache) {
			storedValue = mHardBitmapCache.remove(id);
			// The soft cache is searched only when the hard cache had no entry for the id.
			if (null == storedValue) {
				storedValue = mSoftBitmapCache.remove(id);
			}
		}
		if (storedValue != null) {
			Bitmap bitmap = storedValue.get();
			// The reference is cleared even if its bitmap is already gone. True is returned only
			// when this call recycles a live bitmap.
			storedValue.clear();
			if (bitmap != null && !bitmap.isRecycled()) {
				try {
					bitmap.recycle();
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}

	/**  
	 * Puts the Bitmap entry for a loading image.    
	 *   
	 * @param id The ID for a loading image.   
	 * @param bitmap Put the Bitmap.   
	 */
	public void put(String id, Bitmap bitmap) {
		// Adding an entry may push the eldest one into the soft cache through removeEldestEntry.
		mHardBitmapCache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	/**  
	 * Clears the Bitmap.    
	 */
	public void clear() {
		// Drops every reference in both levels without recycling any bitmap, unlike remove.
		mHardBitmapCache.clear();
		mSoftBitmapCache.clear();
	}
}
