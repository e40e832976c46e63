/*
 * Loads drawables and bitmaps from an on-disk theme folder instead of built-in resources when
 * theming is on. A resource id's entry name is tried as name.png, then name.9.png, then name.jpg
 * under location, which is fixed at construction. Decoded bitmaps go into one SoftHashMap keyed by
 * resource id that both getters share, and close(true) clears it. All getters synchronize on the
 * instance.
 */
package com.evvirel.vieshow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.evvirel.util.NinePatchTool;
import com.evvirel.util.SoftHashMap;

import java.io.File;
import java.io.IOException;

public class ThemeManager {
	private final SoftHashMap<Bitmap> bitmapCache = new SoftHashMap<Bitmap>();
	String location;
	private final ApplicationSettings app;
	private final Resources res;

	ThemeManager(ApplicationSettings app) {
		this.app = app;
		this.location = app.getCurrentThemePath();
		res = app.getResources();
	}

	public synchronized Drawable getDrawable(int resId) {
		return getDrawable(resId, false);
	}

	public synchronized Drawable getDrawable(int resId, boolean cache) {
		if (app.isUsingTheming()) {
			try {
				Drawable drawable;
				// A cached bitmap skips the file search, but a new Drawable is still wrapped
				// around it on each call.
				Bitmap bitmap = bitmapCache.get(resId);
				String name = res.getResourceEntryName(resId);
				if (bitmap == null) {
					File file = new File(location + "/" + name + ".png");
					if (!file.exists()) {
						file = new File(location + "/" + name + ".9.png");
					}
					if (!file.exists()) {
						file = new File(location + "/" + name + ".jpg");
					}
					
					if (!file.exists()) {
						Log.i("ThemeManager", "getDrawable: missing drawable: " + file);
						// A missing theme file returns the built-in drawable and caches nothing.
						return res.getDrawable(resId);
					}

					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
				
				// Bounds are set explicitly to the drawable's intrinsic size
				drawable = NinePatchTool.getDrawable(app.getApplicationContext(), bitmap);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				bitmapCache.put(resId, bitmap);

				return drawable;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any exception while building a themed drawable ends in IllegalStateException, with
			// no fallback to the resource.
			throw new IllegalStateException();
		}

		return res.getDrawable(resId);
	}

	public synchronized Bitmap getBitmap(int resId) {
		return getBitmap(resId, false);
	}

	public synchronized Bitmap getBitmap(int resId, boolean cache) {
		if (app.isUsingTheming()) {
			Bitmap bitmap;
			File file;

			bitmap = bitmapCache.get(resId);
			if (bitmap == null) {
				String name = res.getResourceEntryName(resId);
				file = new File(location + "/" + name + ".png");
				if (!file.exists()) {
					file = new File(location + "/" + name + ".9.png");
				}
				if (!file.exists()) {
					file = new File(location + "/" + name + ".jpg");
				}
				
				// A missing theme file falls back to the built-in resource, as in getDrawable.
				bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath())
						: BitmapFactory.decodeResource(res, resId);
			}
			// A bitmap decoded from the resource is cached too, so later calls, including
			// getDrawable, reuse that same Bitmap.
			bitmapCache.put(resId, bitmap);

			return bitmap;
		}

		// With theming off the resource is decoded anew on each call and not cached.
		return BitmapFactory.decodeResource(app.getResources(), resId);
	}

	/**
	 * The cache is cleared only when theming is on and flush is true.
	 */
	public void close(boolean flush) {
		if (app.isUsingTheming()) {
			if (flush) {
				bitmapCache.clear();
			}
		}
	}
}
