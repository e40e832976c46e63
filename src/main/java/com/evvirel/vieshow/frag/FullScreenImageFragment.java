/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the arguments, starting at the
 * page given by ARG_DATA_INDEX. The constructor registers the fragment with MainActivity as
 * orientation listener and as new fragment. onResume hides the action bar and lets the sensor pick
 * the screen orientation. ImagePagerAdapter creates one page per URL and starts each load through
 * showImage, which keeps the load task in the image view's tag so that destroyItem can cancel it
 * when the page leaves the pager.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvirel.util.ImageLoaderTask;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;

import java.io.File;

@SuppressLint("ValidFragment")
public class FullScreenImageFragment extends BaseFragment implements
		View.OnClickListener, MainActivity.OrientationListener {

	/**
	 * Taken from the activity in the constructor, because pages are inflated by the adapter
	 * outside createView.
	 */
	private final LayoutInflater inflater;
	private ImageButton vExit;
	private ViewPager imagePager;
	private String[] imageUrls;

	public FullScreenImageFragment() {
		this(MainActivity.instance);
	}

	public FullScreenImageFragment(MainActivity main) {
		super(main, false, false);
		inflater = (LayoutInflater) (main.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		main.setOrientationListener(this);
		main.setNewFragment(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before createView, which sizes the pager from this array.
		imageUrls = args.getStringArray("com.evvirel.ARG_IMAGES_URL");
	}

	@Override
	public void onResume() {
		super.onResume();
		ab.setVisibility(View.GONE);
		main.setNewFragment(this);
		main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOrientationChanged(Configuration newConfig,
			boolean systemChange) {
		return true;
	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	protected boolean allowActionbarInvisible() {
		return true;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_image, container, false);
		imagePager = (ViewPager) fragView.findViewById(R.id.img_pager);
		imageAdapter = new ImagePagerAdapter();
		imagePager.setAdapter(imageAdapter);
		// Set after the adapter is attached, because ViewPager can only move to a page once it has
		// an adapter.
		imagePager.setCurrentItem(args.getInt("com.evvirel.ARG_DATA_INDEX"));

		vExit = (ImageButton) fragView.findViewById(R.id.img_close);
		vExit.setImageDrawable(getBackButtonDrawable());
		vExit.setOnClickListener(this);

		return fragView;
	}

	/**
	 * Assigned in createView; the ViewPager asks it to build pages on demand.
	 */
	private ImagePagerAdapter imageAdapter;

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View v = inflater.inflate(R.layout.poster_view, null);
			ImageView iv = (ImageView) v.findViewById(R.id.poster);
			ProgressBar pb = (ProgressBar) v
					.findViewById(R.id.poster_loading);
			showImage(iv, pb, position);
			// Page taps reach onClick but do nothing there, since only vExit is acted on.
			v.setOnClickListener(FullScreenImageFragment.this);
			((ViewPager) collection).addView(v);
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			ImageView iv = (ImageView) ((View) view).findViewById(R.id.poster);
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			((ViewPager) collection).removeView((View) view);
			if (bd != null && bd.getBitmap() != null) {
				iv.setImageDrawable(null);
			}
			Object tag = iv.getTag();
			if (tag != null) {
				if (tag instanceof ImageLoaderTask) {
					((ImageLoaderTask) tag).cancel(true);
				}
				iv.setTag(null);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}

	@Override
	protected void setupActionbar() {
	}

	@Override
	protected boolean isDefaultBg() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == vExit)
			finish(false);
	}

	/**
	 * A null image view is ignored. A URI beginning with local: becomes a File built from the
	 * whole string; any other URI maps to its cache file through app.urlToCacheFile.
	 */
	public void showImage(final ImageView iv, final ProgressBar pb, int position) {
		if (iv == null) {
			return;
		}
		ImageLoaderTask.Options opt = new ImageLoaderTask.Options(2);
		opt.srcUri = imageUrls[position];
		if (opt.srcUri.startsWith("local:"))
			opt.srcFile = new File(opt.srcUri);
		else
			opt.srcFile = app.urlToCacheFile(opt.srcUri);

		opt.postAniId = R.anim.fade_in;
		ImageLoaderTask imgLoaderTask = new ImageLoaderTask(iv, opt,
				new ImageLoaderTask.ImageDisplayedListener() {
					@Override
					public void onImageDisplayed(ImageView targetView) {
						// Posted with main.runOnUiThread so the progress bar changes on the UI
						// thread; a canceled load leaves the bar shown.
						main.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pb.setVisibility(View.GONE);
							}
						});
					}

					@Override
					public void onImageCanceled(ImageView targetView) {
					}
				});
		// Stored here so that destroyItem can find and cancel this load.
		iv.setTag(imgLoaderTask);
	}
}
