/*
 * Keeps a size-limited, least-recently-used cache of bitmaps, counted in bytes through sizeOf.
 * There is one shared instance, created by setMaxCache; until then getInstance returns null and
 * purge throws.
 */
package com.evvirel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class GlobalImageCache extends LruCache<Object, GlobalImageCache.ImageCache> {

	// One eighth of the app's memory class, in bytes
	public static int getSuggestedCacheSize(Activity context, int estimatedProgramMemUsage) {				
		// For example, a 64 MB memory class gives 64*1024*1024/8 = 8388608 bytes.
		return ((ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 8;
	}
		
	public static void setMaxCache(int maxSize) {
		// Replaces the shared instance, so all earlier entries are dropped.
		_instance = new GlobalImageCache(maxSize);
	}
	
	public static void purge() {
		_instance.evictAll();
	}
	
	private static GlobalImageCache _instance;
	
	public static GlobalImageCache getInstance() {
		return _instance;
	}
	
	public static class ImageCache {
		public Bitmap bitmap;
		public int width;
		
		public ImageCache(Bitmap b) {
			width = b.getWidth();
			bitmap = b;
		}
		
		public String toString() {
			return Integer.toHexString(hashCode());			
		}
	}	
	
	private GlobalImageCache(int maxSize) {
		super(maxSize);
		
	}

	@Override
	protected int sizeOf(Object key, ImageCache value) {
		// Bytes per row times height; a 200x150 ARGB_8888 bitmap counts 800*150 = 120000.
		return value.bitmap.getRowBytes() * value.bitmap.getHeight();
	}
	
	public int cacheCount() {
		return putCount() - evictionCount();
	}
}
