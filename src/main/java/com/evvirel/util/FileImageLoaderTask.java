/*
 * Loads an image file into an ImageView on a background thread through the shared
 * GlobalImageCache. Without the cache flag, it uses getScaledImage. With it, an existing file is
 * decoded unscaled or taken from the cache. A missing file is rebuilt from the cache through
 * getScaledImage and written back as JPEG. The bitmap is then posted to the UI thread unless the
 * task was cancelled.
 */
package com.evvirel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.evvirel.util.GlobalImageCache.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileImageLoaderTask extends AsyncTask<File, Void, Void> {
	private final ImageView owner;
	private final boolean resize;
	private int size = -1;
	private boolean cache;
	
	/**
	 * Reuses the cached bitmap unless resizing to a different width. Otherwise it decodes without
	 * density scaling and scales to width w, keeping the aspect ratio: 400x300 at w=200 gives
	 * 200x150. The result replaces the cache entry. A missing file with no usable cache entry
	 * throws IllegalStateException; a file that is no image gives null.
	 */
	public static Bitmap getScaledImage(File f, int w, boolean resize) {
		ImageCache ic = GlobalImageCache.getInstance().get(f);
		Bitmap b;
		
		if(ic != null && (!resize || w == ic.width)) {
			b = ic.bitmap;
		} else {				
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			
			if (!f.exists()) {
				throw new IllegalStateException("File not found:" + f);
			}

			Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			if(bm == null) {
				return null;
			}
			
			if(bm.getWidth() != w && resize) {
				b = Bitmap.createScaledBitmap(bm, w, (int)(bm.getHeight() * ((float)w / bm.getWidth())), true);
			} else {
				b = bm;
			}
			
			GlobalImageCache.getInstance().put(f, new ImageCache(b));
		}
		
		return b;
	}
	
	/**
	 * The cache flag stays false here, so only getScaledImage is used.
	 */
	public FileImageLoaderTask(ImageView owner, int size, boolean resize) {
		this.owner = owner;
		this.size = size;
		this.resize = resize;
	}
	
	public FileImageLoaderTask(ImageView owner, int size, boolean resize, boolean cache) {
		this.owner = owner;
		this.size = size;
		this.resize = resize;
		this.cache = cache;
	}

	@Override
	protected Void doInBackground(File... params) {
		if(isCancelled()) return null;
		
		Bitmap b = null;
		
		if(cache) {
			File f = params[0];
			
			if(f.exists()) {
				ImageCache ic = GlobalImageCache.getInstance().get(f);
				// Unlike getScaledImage, a cached entry here is reused whatever its width.
				if(ic == null) {				
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					
					b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
					
					if(b != null)
						GlobalImageCache.getInstance().put(f, new ImageCache(b));
				} else {
					b = ic.bitmap;
				}
			} else {
				// The file is missing, so this can only succeed from a cache entry. Otherwise the
				// IllegalStateException leaves doInBackground. The bitmap is then saved to f as a
				// quality-100 JPEG.
				Bitmap bm = getScaledImage(params[0], size, resize);
				
				FileOutputStream fout = null;
			    try {
			    	b = bm;
			    	
			    	fout = new FileOutputStream(f);
			    	
			    	bm.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			    	fout.flush();
			    	
			    } catch (FileNotFoundException e) {
			    	e.printStackTrace();
			    } catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (fout != null)
						try {
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			    }
			}
		} else {
			b = getScaledImage(params[0], size, resize);
		}

		final Bitmap bitmap = b;	
		if(!isCancelled()) {		
			// The view's context must be an Activity, or the cast throws ClassCastException.
			Activity activity = (Activity)owner.getContext();		
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread, because a cancel can land between posting
					// and running.
					if(!isCancelled()) {
						owner.setImageBitmap(bitmap);
					}
				}
			});
		}
		
		return null;
	}
}
