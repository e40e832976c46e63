/*
 * Runs image loads on one pool of three daemon threads and hands each result back through a
 * main-looper Handler. The worker path is run() then load(). load() first tries GlobalImageCache
 * under a key built from the file and the thumbnail size. It then decodes twice, once for bounds
 * only and once with the factor from sampleSize(), and download() fills a missing file first. The
 * volatile flags cancelled and finished let cancel() and the posted completion step see each
 * other: cancel() refuses once finished is set, and the completion step does nothing once
 * cancelled is set.
 */
package com.evvirel.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evvirel.download.Downloader;
import com.evvirel.util.GlobalImageCache.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Shows an image in an ImageView. The load starts as soon as the task is created: a worker thread
 * reads srcFile, or first downloads srcUri into it, and the main thread then sets the bitmap, plays
 * postAniId and tells the listener. A srcFile named "local:NAME" is the drawable NAME. A load that
 * fails or is cancelled ends in onImageCanceled.
 */
public class ImageLoaderTask implements Runnable {
	/**
	 * load() strips exactly this prefix and looks up the rest of the path as a drawable name.
	 */
	private static final String LOCAL = "local:";

	/**
	 * Shared by every task, so at most three images load at once and the others wait in the pool's
	 * queue; daemon threads do not keep the JVM alive.
	 */
	private static final ExecutorService exe = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoaderTask");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Both callbacks run on the main thread, because they are only called from runnables posted to
	 * the main-looper handler.
	 */
	public interface ImageDisplayedListener {
		void onImageDisplayed(ImageView targetView);

		void onImageCanceled(ImageView targetView);
	}

	public static class Options {
		public String srcUri;
		public File srcFile;
		/** Animation played once the image is shown; 0 for none. */
		public int postAniId;
		/** Keep the decoded bitmap in GlobalImageCache. */
		public boolean cache;
		/** Decode at a reduced size, no smaller than thumbnailSize on either side. */
		public boolean thumbnail;
		/**
		 * Used only when thumbnail is set and the value is above zero. It is also part of the
		 * cache key, so each size of the same file is cached separately.
		 */
		public int thumbnailSize;
		/** How many times a download is tried. */
		final int tries;

		/**
		 * download() makes at least one attempt even when tries is zero or negative.
		 */
		public Options(int tries) {
			this.tries = tries;
		}
	}

	private final ImageView target;
	private final Options opts;
	private final ImageDisplayedListener listener;
	/**
	 * Bound to the main looper, so the bitmap is set and the listener is called on the UI thread
	 * whatever thread created the task.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Future<?> future;
	/**
	 * Replaced by the worker for each attempt and read by cancel() on another thread, which then
	 * stops the attempt in progress.
	 */
	private volatile Downloader downloader;
	private volatile boolean cancelled, finished;

	public ImageLoaderTask(ImageView target, Options opts) {
		this(target, opts, null);
	}

	public ImageLoaderTask(ImageView target, Options opts, ImageDisplayedListener listener) {
		this.target = target;
		this.opts = opts;
		this.listener = listener;
		// The load starts here. run() never reads future, which is only assigned once submit
		// returns.
		future = exe.submit(this);
	}

	/**
	 * Stops the load; the bitmap is then never set. Returns false when the load had already ended.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// finished is set only on the main thread when the result is delivered, so a cancel after
		// delivery changes nothing and returns false.
		if (cancelled || finished) return false;
		cancelled = true;
		// Keeps a queued task from starting. A task already running stops at the cancelled checks
		// in run() and download().
		future.cancel(mayInterruptIfRunning);
		Downloader d = downloader;
		if (d != null) d.cancel();
		// Posted, not called directly, so the listener hears about it on the main thread even when
		// cancel() is called elsewhere.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onImageCanceled(target);
			}
		});
		return true;
	}

	@Override
	public void run() {
		if (cancelled) return;
		Bitmap bitmap = null;
		try {
			bitmap = load();
		} catch (Exception e) {
			Log.w("ImageLoaderTask", "load failed: " + opts.srcFile + " " + e);
		}
		final Bitmap result = bitmap;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the main thread because cancel() may have run after load()
				// returned; setting finished next is what makes a later cancel() return false.
				if (cancelled) return;
				finished = true;
				if (result == null) {
					if (listener != null) listener.onImageCanceled(target);
					return;
				}
				target.setImageBitmap(result);
				if (opts.postAniId != 0)
					target.startAnimation(AnimationUtils.loadAnimation(target.getContext(), opts.postAniId));
				if (listener != null) listener.onImageDisplayed(target);
			}
		});
	}

	private Bitmap load() throws IOException {
		// Thumbnails are keyed by a string such as "/cache/a.jpg@200" and full images by the File
		// itself, so one file cached at two sizes keeps two entries.
		Object key = opts.thumbnail ? opts.srcFile.getPath() + "@" + opts.thumbnailSize : opts.srcFile;
		GlobalImageCache cache = opts.cache ? GlobalImageCache.getInstance() : null;
		if (cache != null) {
			ImageCache ic = cache.get(key);
			// A hit skips both the download and the decoding.
			if (ic != null) return ic.bitmap;
		}

		Bitmap bitmap;
		String path = opts.srcFile.getPath();
		if (path.startsWith(LOCAL)) {
			Context context = target.getContext();
			Resources res = context.getResources();
			// Looks the name up among this package's drawables: for "local:logo" it looks for the
			// drawable logo.
			int resId = res.getIdentifier(path.substring(LOCAL.length()), "drawable", context.getPackageName());
			BitmapFactory.Options decode = new BitmapFactory.Options();
			// With inJustDecodeBounds the first decode only fills outWidth and outHeight, so
			// sampleSize gets the full size without allocating pixels.
			decode.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, decode);
			decode.inSampleSize = sampleSize(decode);
			decode.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(res, resId, decode);
		} else {
			// Only an absent file is downloaded; an existing file is decoded as it is.
			if (!opts.srcFile.exists()) download();
			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, decode);
			decode.inSampleSize = sampleSize(decode);
			decode.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, decode);
			// A file that is no image is dropped, so a later load fetches it again.
			if (bitmap == null) opts.srcFile.delete();
		}

		// Only successful decodes are cached, so a failed image is tried again on its next load.
		if (bitmap != null && cache != null) cache.put(key, new ImageCache(bitmap));
		return bitmap;
	}

	/**
	 * Largest power of two that still leaves both sides at least thumbnailSize. For 1000×600 and
	 * size 200: 500 and 300 pass, giving 2; 250 and 150 fail on height, so the result is 2 and the
	 * image decodes at about 500×300. Without thumbnail it is 1.
	 */
	private int sampleSize(BitmapFactory.Options bounds) {
		int sample = 1;
		if (opts.thumbnail && opts.thumbnailSize > 0) {
			while (bounds.outWidth / (sample * 2) >= opts.thumbnailSize
					&& bounds.outHeight / (sample * 2) >= opts.thumbnailSize)
				sample *= 2;
		}
		return sample;
	}

	/**
	 * Fetches srcUri and writes it to srcFile through a temporary file, so a broken download never
	 * leaves a partial image behind.
	 */
	private void download() throws IOException {
		if (opts.srcUri == null) throw new IOException("no source for " + opts.srcFile);
		// Stops early once cancelled. With tries 3 and no complete download, the loop makes three
		// attempts and then throws below.
		for (int i = 0; i < Math.max(1, opts.tries) && !cancelled; i++) {
			Downloader d = new Downloader(null, new URL(opts.srcUri));
			// Published before download() blocks, so cancel() can reach the attempt in progress.
			downloader = d;
			d.download();
			// A cancel during the attempt discards even a complete download.
			if (d.getStatus() == Downloader.COMPLETE && !cancelled) {
				File dir = opts.srcFile.getParentFile();
				dir.mkdirs();
				// The temporary file sits in the target's own folder, so renameTo stays within one
				// filesystem.
				File tmp = File.createTempFile("img", ".tmp", dir);
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					out.write(d.getData());
				} finally {
					out.close();
				}
				if (!tmp.renameTo(opts.srcFile)) throw new IOException("cannot write " + opts.srcFile);
				return;
			}
		}
		// Reached when every attempt failed or a cancel stopped the loop; load() then fails and
		// run() logs it.
		throw new IOException("download failed: " + opts.srcUri);
	}
}
