/*
 * Shows movie or theater posters in a swipeable pager, with booking and info buttons that fade
 * together with the action bar. Pager positions are every item's poster URL arrays laid end to end
 * in manager order. getCount, setCurrentImage, getCurrentDbId and asyncShowImage each walk the
 * manager under its lock to map a page to an item. onResume either reuses loaded movie data or
 * queues an initial-data task. onSucceed then handles a theme download and update prompts and
 * queues an events task, whose completion marks the adapter loaded and refreshes the pager.
 * Failures and fade-outs go through PosterHandler messages.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvirel.config.Config;
import com.evvirel.download.Downloader2;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.EventsTask;
import com.evvirel.net.InitialDataTask;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.PrimaryDataParser;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.Data;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.data.TheaterDataManager;
import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.dialogs.InfoDialogFragment;
import com.evvirel.vieshow.frag.dialogs.ProgressDialogFragment;
import com.evvirel.vieshow.frag.info.AdFragment;
import com.evvirel.vieshow.frag.menu.MenuFragment;
import com.markupartist.android.widget.ActionBar;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PosterFragment extends BaseFragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener, DataRetrievalTask.OnCompletedListener<Void>,
		Animation.AnimationListener, ActionBar.OnClickedListener,
		BaseDialogFragment.OnSelectListener, OnDownloaded {

	/**
	 * Message codes for PosterHandler: MSG_FADEOUT hides the controls, and MSG_IOERROR reports a
	 * failed retrieval.
	 */
	private static final int MSG_FADEOUT = 0;
	private static final int MSG_IOERROR = 1;

	/**
	 * Set by onCreate to whichever of movieManager or theaterManager matches the display type;
	 * every page-to-item walk reads it and synchronizes on it.
	 */
	protected DataManager manager;
	protected DataManager<MovieData> movieManager;
	protected DataManager<TheaterData> theaterManager;

	/**
	 * Delay in milliseconds before the fade-out is retried while the tutorial is showing.
	 */
	private static final int FADEOUT_TIME = 2000;

	private ViewPager posterPager;
	/**
	 * Time of the last pager scroll callback; onClick ignores taps within 300 ms of it, so lifting
	 * the finger after a swipe does not toggle the controls.
	 */
	private long swipeTime;
	private ImageView btnBooking;
	private ImageView btnInfo;

	private ViewGroup btnContainer;
	/**
	 * Set when an IO error arrives while the fragment is hidden or paused, so that onResume can
	 * show the error dialog later.
	 */
	private boolean showFailed;

	private final PosterHandler handler = new PosterHandler();
	private int type;
	private boolean enableRecycle = false;
	/**
	 * True while a fade animation runs; button taps are ignored until onAnimationEnd clears it.
	 */
	private boolean animating;
	private final Animation aniFadeOut;
	private final Animation aniFadeIn;

	private PosterPagerAdapter posterAdapter;
	private Future<Void> retrievalTask;
	private final LayoutInflater inflater;
	private ProgressDialogFragment pdf;
	private Downloader2 downloader;
	/**
	 * Background theme download and unzip; onDestroy cancels it.
	 */
	private AsyncTask<String, Integer, Void> themeTask;

	/**
	 * The Handler binds to the looper of the thread that constructs the fragment, so onFailed can
	 * post MSG_IOERROR from any thread and the UI work runs on that looper.
	 */
	@SuppressLint("HandlerLeak")
	private class PosterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FADEOUT:
				// While the tutorial overlay is up, the fade is postponed by posting it again
				// after FADEOUT_TIME; removing pending messages first keeps only one queued.
				if (main.isShowingTutorial()) {
					handler.removeMessages(MSG_FADEOUT);
					handler.sendEmptyMessageDelayed(MSG_FADEOUT, FADEOUT_TIME);
				} else if (!main.isLoading() && ab.animateInvisible()) {
					btnContainer.startAnimation(aniFadeOut);
					animating = true;
				}
				break;
			case MSG_IOERROR:
				// Clearing the future leaves onDestroy with nothing to cancel.
				retrievalTask = null;
				main.hideLoading();
				// A dialog is shown only while visible and resumed; otherwise the error is
				// deferred through showFailed.
				if (isVisible() && !isPaused()) {
					if (NetUtil.isConnected(main))
						showInfoDialog(R.string.error_generic_zh,
								R.string.error_generic_en)
								.setOnSelectListener(PosterFragment.this);
					else
						main.showNoNetworkDialog();
				} else {
					showFailed = true;
				}
				break;
			}
		}
	}

	/**
	 * One page per poster URL across all items; the page count is cached until
	 * notifyDataSetChanged is first called.
	 */
	private class PosterPagerAdapter extends PagerAdapter {

		private int cachedSize;

		/**
		 * Never reset once set, so after the first notifyDataSetChanged every getCount call
		 * recounts the poster URLs.
		 */
		private boolean notifyDataSetChanged;

		/**
		 * Until setLoaded runs, getCount returns 0 and the pager stays empty.
		 */
		private boolean noData = true;

		/**
		 * Seeds cachedSize with the manager's item count, which getCount uses until the first
		 * notifyDataSetChanged.
		 */
		public void setLoaded() {
			noData = false;
			cachedSize = manager.size();
		}

		@Override
		public void notifyDataSetChanged() {
			notifyDataSetChanged = true;
			super.notifyDataSetChanged();
		}

		/**
		 * Example: items with 2, null and 3 URLs give 5 pages; pages 0 to 1 belong to the first
		 * item and pages 2 to 4 to the third.
		 */
		@Override
		public int getCount() {
			int size;
			if (noData) {
				size = 0;
			} else if (!notifyDataSetChanged) {
				size = cachedSize;
			} else {
				size = 0;
				synchronized (manager) {
					for (int i = 0; i < manager.size(); i++) {
						Data data = (Data) manager.getByIndex(i);
						String[] urls = data.getPosterUrls();
						if (urls != null)
							size += urls.length;
					}
				}
				cachedSize = size;
			}
			return size;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Inflated without a root because the page is added to the pager by hand below.
			final View v = inflater.inflate(R.layout.poster_view, null);
			final ImageView iv = (ImageView) v.findViewById(R.id.poster);
			final ProgressBar pb = (ProgressBar) v
					.findViewById(R.id.poster_loading);

			// The load starts before the page is attached; the loader task is stored as the
			// ImageView's tag.
			asyncShowImage(iv, pb, position);

			// A tap on a poster reaches onClick's last branch and toggles the controls.
			v.setOnClickListener(PosterFragment.this);
			((ViewPager) container).addView(v);

			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			final ImageView iv = (ImageView) ((View) view)
					.findViewById(R.id.poster);
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			((ViewPager) container).removeView((View) view);
			// The tag holds the loader from asyncShowImage; cancelling it stops a late result from
			// landing on a removed page.
			Object tag = iv.getTag();
			if (tag != null) {
				if (tag instanceof ImageLoaderTask) {
					((ImageLoaderTask) tag).cancel(true);
				}
				iv.setTag(null);
			}
			if (bd != null && bd.getBitmap() != null) {
				// Clearing the drawable drops this view's reference to the poster bitmap.
				iv.setImageDrawable(null);
				if (enableRecycle) {
				}
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key.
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
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}

	/**
	 * Both fade animations report to this fragment, so onAnimationEnd can set the final visibility
	 * of the button container.
	 */
	public PosterFragment(MainActivity main) {
		super(main, true, true);
		rightBarPage = 2;
		aniFadeOut = AnimationUtils.loadAnimation(main,
				R.anim.content_movex_0ton100_fadeout);
		aniFadeOut.setAnimationListener(this);
		aniFadeIn = AnimationUtils.loadAnimation(main,
				R.anim.content_movex_n100to0_fadein);
		aniFadeIn.setAnimationListener(this);
		inflater = (LayoutInflater) main
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The framework recreates fragments through a public no-argument constructor; this one takes
	 * the activity from MainActivity.instance.
	 */
	public PosterFragment() {
		this(MainActivity.instance);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only upcoming, showing or theater is accepted; any other value throws before a manager
		// is chosen.
		type = args.getInt("com.evvirel.ARG_DISPLAY_TYPE");
		if (type != Config.TYPE_UPCOMING && type != Config.TYPE_SHOWING && type != Config.TYPE_THEATER)
			throw new IllegalArgumentException("Incorrect type: " + type);
		if (type == Config.TYPE_UPCOMING)
			movieManager = app.getUpcomingMovieManager();
		else if (type == Config.TYPE_SHOWING)
			movieManager = app.getShowingMovieManager();
		else if (type == Config.TYPE_THEATER)
			theaterManager = app.getTheaterManager();

		if (type == Config.TYPE_THEATER) {
			manager = theaterManager;
		} else {
			manager = movieManager;
		}
	}

	@Override
	public boolean supportAnimation() {
		// Only the showing list supports the fragment animation.
		return type == Config.TYPE_SHOWING;
	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragView = inflater.inflate(R.layout.frag_poster, container, false);
		posterPager = (ViewPager) fragView.findViewById(R.id.poster_pager);
		posterAdapter = new PosterPagerAdapter();
		// Movie lists are always marked loaded here, and an empty manager gives 0 pages; the
		// theater list counts as loaded only once it already has items.
		if (type != Config.TYPE_THEATER || theaterManager.size() > 0)
			posterAdapter.setLoaded();
		posterPager.setAdapter(posterAdapter);
		posterPager.setOnPageChangeListener(this);

		// On devices reporting a 16 MB heap class, the fewest off-screen pages are requested to
		// keep fewer poster bitmaps in memory.
		if (((ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE)).getMemoryClass() == 16)
			posterPager.setOffscreenPageLimit(0);

		btnContainer = (ViewGroup) fragView.findViewById(R.id.poster_container);

		// Starts at the first poster; setCurrentImage in onResume may move it.
		posterPager.setCurrentItem(0);

		btnBooking = (ImageView) fragView.findViewById(R.id.poster_booking);
		// State lists pick the second drawable while pressed and the first otherwise.
		btnBooking.setImageDrawable(getUpperButton());
		btnBooking.setOnClickListener(this);

		btnInfo = (ImageView) fragView.findViewById(R.id.poster_info);
		btnInfo.setImageDrawable(getLowerButton());
		btnInfo.setOnClickListener(this);

		return fragView;
	}

	@Override
	protected String getActionbarTitle() {
		String s;
		if (type == Config.TYPE_UPCOMING) {
			s = getResources().getStringArray(R.array.menu_items)[MenuFragment.MENU_UPCOMING];
		} else if (type == Config.TYPE_SHOWING) {
			s = getResources().getStringArray(R.array.menu_items)[MenuFragment.MENU_SHOWING];
		} else if (type == Config.TYPE_THEATER) {
			s = getResources().getStringArray(R.array.menu_items)[MenuFragment.MENU_THEATERS];
		} else if (type == Config.TYPE_SETTING) {
			s = getResources().getStringArray(R.array.setting_items)[0];
		} else {
			throw new IllegalArgumentException();
		}
		return s;
	}

	@Override
	protected void setupActionbar() {
	}

	@Override
	protected boolean isDefaultBg() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and paired with the unregister in onPause, so theater
		// updates arrive only then.
		EventBus.getDefault().register(this);
		main.setNewFragment(this);
		// Jumps to the item chosen from the right menu, if any.
		setCurrentImage();
		ab.setVisibility(View.VISIBLE);
		ab.getActionBar().setOnClickedListner(this);
		btnContainer.setVisibility(View.VISIBLE);

		if (type != Config.TYPE_THEATER) {
			if (movieManager.size() > 0) {
				// Data is already loaded, so the success path runs directly; it repeats the theme
				// and update checks and queues the events task. Returning here also skips the
				// deferred error dialog below.
				onSucceed(DataRetrievalManager.DataType.ID_RETRIEVE_INITIAL, null);
				return;
			}
			// With no connection nothing is queued, and the return skips the deferred error
			// dialog.
			if (!NetUtil.isConnected(main))
				return;
			InitialDataTask movieTask = new InitialDataTask(movieManager);
			movieTask.setOnCompletedListener(PosterFragment.this);
			retrievalTask = app.getNetworkManager().addTask(movieTask);
			main.showLoading(true);
		}
		// Theater lists always come straight here, because the block above only runs for movie
		// types.
		if (showFailed && !isNoNetworkDialogShown()) {
			showInfoDialog(R.string.error_network_zh,
					R.string.error_network_en).setOnSelectListener(this);
			showFailed = false;
		}
	}

	/**
	 * Counts the posters of the items before the menu's chosen item to find its first page.
	 * Example: target index 2 and earlier items with 2 and 3 URLs give page 5; an index of zero or
	 * less gives page 0.
	 */
	private boolean setCurrentImage() {
		boolean result = false;
		if (app.getRightMenuTransitId() != null) {

			int size = 0;
			synchronized (manager) {
				int max = manager.getIndex(app.getRightMenuTransitId());
				for (int i = 0; i < max; i++) {
					Data data = (Data) manager.getByIndex(i);
					final String[] urls = data.getPosterUrls();
					if (urls != null) {
						size += urls.length;
					}
				}
			}
			// Jumps without smooth scrolling, then resets the transit id so the jump happens once.
			posterPager.setCurrentItem(size, false);
			app.resetRightMenuTransitId();
			result = true;
		}
		return result;
	}

	/**
	 * EventBus delivers this on the main thread; only a fragment showing theaters refreshes its
	 * pager.
	 */
	public void onEventMainThread(TheaterDataManager theaters) {
		if (manager == theaterManager) {
			posterAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		ab.getActionBar().setOnClickedListner(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the theme download, the theme task and, for movie lists, any queued retrieval
		// still running.
		if (downloader != null) {
			downloader.cancel();
		}
		if (themeTask != null)
			themeTask.cancel(true);
		if (type != Config.TYPE_THEATER && retrievalTask != null
				&& !retrievalTask.isCancelled())
			retrievalTask.cancel(true);
	}

	@Override
	public void onClick(View v) {
		if (v == btnInfo) {
			// Button taps are ignored mid-fade or while the buttons are hidden.
			if (animating || btnContainer.getVisibility() != View.VISIBLE)
				return;
			if (manager.size() == 0)
				return;
			toDetailsFragment(getCurrentDbId(), type);
		} else if (v == btnBooking) {
			if (animating || btnContainer.getVisibility() != View.VISIBLE)
				return;
			// The chosen id goes into the booking fragment's arguments and is also stored through
			// app.setCurrentDataId.
			if (checkAllowBooking()) {
				BaseFragment frag = new BookingSetupFragment();
				Bundle args = new Bundle();
				args.putInt("com.evvirel.ARG_DISPLAY_TYPE", type);
				String id = getCurrentDbId();
				args.putString("com.evvirel.ARG_DATA_ID", id);
				app.setCurrentDataId(id);
				frag.setArguments(args);
				main.setNewFragment(frag);

				toFragment(frag, args, FRAG_ANIM_FLOW_DOWN);
			}

		} else if ((System.currentTimeMillis() - swipeTime) > 300) {
			toggleControls();
		}
		main.resetBackGuard();
	}

	/**
	 * Maps the current page back to its item. Example: items with 2 and 3 URLs and page 3: the
	 * first gives 2, which is not past 3, and the second gives 5, so the second item's id is
	 * returned; null if the page is past every poster.
	 */
	private String getCurrentDbId() {
		int pos = posterPager.getCurrentItem();
		int size = 0;
		synchronized (manager) {
			for (int i = 0; i < manager.size(); i++) {
				Data data = (Data) manager.getByIndex(i);
				final String[] urls = data.getPosterUrls();
				if (urls != null) {
					int sizeTemp = size + urls.length;
					if (sizeTemp > pos)
						return data.getId();

					size = sizeTemp;
				}
			}
		}
		return null;
	}

	private void toggleControls() {
		// Visible controls fade at once, with any pending fade removed first; hidden ones are
		// shown.
		if (ab.isVisible()) {
			handler.removeMessages(MSG_FADEOUT);
			handler.sendEmptyMessage(MSG_FADEOUT);
		} else {
			showControls();
		}
		// In debug mode, more than 10 toggles set _colorize and call performColorize.
		if (isDebugMode())
			if (++toggleCount > 10) {
				_colorize = true;
				performColorize();
			}
	}

	private int toggleCount;

	/**
	 * Buttons fade in only if the action bar agreed to animate visible.
	 */
	private void showControls() {
		if (!ab.isVisible()) {
			if (ab.animateVisible()) {
				btnContainer.startAnimation(aniFadeIn);
				animating = true;
			}
		}
	}

	@Override
	public void onSucceed(DataRetrievalManager.DataType id, Void result) {
		Log.w("PosterFragment", "onSucceed: id="
				+ DataRetrievalTask.getTaskName(id));
		if (id == DataRetrievalManager.DataType.ID_RETRIEVE_INITIAL) {
			// The loading indicator is swapped for a progress dialog, the theme is downloaded to a
			// temp file and unzipped into the theme folder, and onPostExecute renames the temp
			// file on success.
			if (app.hasNewTheme()) {
				main.showLoading(false);
				pdf = main.showProgressDialog("下載新主題", "Downloading new theme");
				themeTask = new AsyncTask<String, Integer, Void>() {

					// e keeps the error for the failure dialog; success is set only after the
					// whole archive is unzipped.
					private Throwable e;
					private final AtomicBoolean success = new AtomicBoolean();

					@Override
					protected Void doInBackground(String... params) {
						try {
							// Passing this fragment as the OnDownloaded target routes progress to
							// dataDownloaded.
							downloader = new Downloader2(
									PosterFragment.this,
									new URL(app.getNewThemeUrl()),
									app.getNewThemeFileTemp(), true);
							downloader.download();
							// If the task was cancelled during the download, unzipping is skipped
							// and success stays false.
							if (!isCancelled()) {
								long start = System.currentTimeMillis();
								File baseFile = new File(app.getThemeDir(),
										app.getNewThemeName());
								if (!baseFile.exists())
									baseFile.mkdirs();
								// The trailing separator stops the prefix check from matching a
								// sibling folder whose name only starts with the theme name.
								String basePath = baseFile.getCanonicalPath()
										+ File.separator;
								ZipInputStream zin = new ZipInputStream(
										new BufferedInputStream(
												new FileInputStream(
														app.getNewThemeFileTemp())));
								ZipEntry ze;
								while ((ze = zin.getNextEntry()) != null) {
									File f = new File(baseFile, ze.getName());
									// skip entries that would land outside the theme folder
									if (!f.getCanonicalPath().startsWith(basePath))
										continue;
									// Directory entries only create folders; file entries are
									// copied.
									if (ze.isDirectory()) {
										if (!f.isDirectory())
											f.mkdirs();
										continue;
									}
									// Copies the entry in 2 KB chunks; read returns -1 at the end
									// of the current entry.
									byte[] buffer = new byte[2048];
									FileOutputStream outStream = new FileOutputStream(
											f);
									BufferedOutputStream bufferOut = new BufferedOutputStream(
											outStream, buffer.length);
									int size;
									while ((size = zin.read(buffer, 0,
											buffer.length)) != -1) {
										bufferOut.write(buffer, 0, size);
									}
									bufferOut.flush();
									bufferOut.close();
								}
								zin.close();
								Log.i("PosterFragment",
										"New theme unzip time = "
												+ (System.currentTimeMillis() - start));
								success.set(true);
							}
						} catch (MalformedURLException e) {
							this.e = e;
							e.printStackTrace();
						} catch (IOException e) {
							this.e = e;
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the UI thread; dismissing with state loss allowed works even
						// after the activity saved its state.
						pdf.dismissAllowingStateLoss();
						main.hideLoading();
						pdf = null;
						downloader = null;
						// On success the temp file becomes the theme file, the name is recorded,
						// the new-theme flag is cleared and listeners are notified.
						if (success.get()) {
							app.getNewThemeFileTemp().renameTo(
									app.getNewThemeFile());
							app.setCurrentThemeName(app.getNewThemeName());
							main.showInfoDialog("新主題會在下次重啟app時顯示",
									"New theme will be applied the next the app is started");
							app.setHasNewTheme(false);
							app.notifyThemeDownloaded();
						} else {
							main.showInfoDialog("新主題下載失敗!",
									"New theme download failed!\n\nError: "
											+ e.getMessage());
						}
					}
				};
				themeTask.execute(app.getNewThemeUrl());
			}
			// Update prompts and the events task run only when main.canCommit() is true; otherwise
			// no events task is queued here.
			if (main.canCommit()) {
				if (app.shouldShowUpdate()) {
					// A major update shows a dialog that cannot be dismissed or cancelled; any
					// choice closes the activity and opens the market.
					if (app.hasMajorUpdate()) {
						InfoDialogFragment dialog = showInfoDialog(
								R.string.update_major_zh,
								R.string.update_major_en);
						dialog.setAutoDismiss(false);
						dialog.setCancelable(false);
						dialog.setOnSelectListener(new BaseDialogFragment.OnSelectListener() {

							@Override
							public void onSelect(int type, boolean yes) {
								main.finish();
								toMarket();
							}
						});
					} else if (app.hasTicketUpdate() || app.hasMinorUpdate()) {
						// Records that the prompt was shown; ticket update text wins over minor
						// update text.
						app.setUpdateShown();
						int zh;
						int en;
						if (app.hasTicketUpdate()) {
							zh = R.string.update_ticket_zh;
							en = R.string.update_ticket_en;
						} else {
							zh = R.string.update_minor_zh;
							en = R.string.update_minor_en;
						}
						// The dialog id is the DataType ordinal, and the null check covers
						// showConfirmDialog returning no dialog.
						BaseDialogFragment dialog = showConfirmDialog(
								id.ordinal(), zh, en, new BaseDialogFragment.OnSelectListener() {

									@Override
									public void onSelect(int type, boolean yes) {
										if (yes) {
											toMarket();
										}
									}
								});
						if (dialog != null)
							dialog.setCancelable(false);
					}
				}

				// The events task completes into onSucceed with another id and lands in the else
				// branch.
				EventsTask eventTask = new EventsTask();
				eventTask.setOnCompletedListener(this);
				retrievalTask = app.getNetworkManager().addTask(eventTask);
			}
		} else {
			// Hops to the UI thread because it touches the adapter and views; any failure opening
			// the ad is caught and printed, so the posters stay loaded.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					retrievalTask = null;
					posterAdapter.setLoaded();
					posterAdapter.notifyDataSetChanged();
					main.hideLoading();
					if (app.hasAd()) {
						try {
							main.hideTutorial();
							Bundle args = new Bundle();
							args.putString("com.evvirel.vieshow.AD_URL", app.getAdUrl());
							toFragment(new AdFragment(main), args, FRAG_ANIM_NONE);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			});
		}
	}

	@Override
	public void onFailed(DataRetrievalManager.DataType id, Object errorDetail) {
		// MSG_IOERROR is posted first; when offline, cached data is loaded and the success path
		// runs with the same id, so posters can still show.
		handler.sendEmptyMessage(MSG_IOERROR);
		if (!NetUtil.isConnected(main)) {
			PrimaryDataParser.loadCachedData(app);
			onSucceed(id, null);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onImageCanceled(ImageView targetView) {
		Log.w("PosterFragment", "onImageCanceled: " + targetView);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Records the scroll time used by onClick's 300 ms tap guard.
		swipeTime = System.currentTimeMillis();
		main.resetBackGuard();
	}

	@Override
	public void onPageSelected(int position) {
	}

	/**
	 * Finds the URL for a page with the same walk as getCount. Example: items with 2 and 3 URLs
	 * and position 3 pick the second item's urls[1]. A "local:" URI is read as a file; others map
	 * to a cache file.
	 */
	public void asyncShowImage(final ImageView iv,
			final ProgressBar pb, final int position) {
		if (iv != null) {
			ImageLoaderTask.Options imgOpt = new ImageLoaderTask.Options(2);
			int size = 0;
			synchronized (manager) {
				for (int i = 0; i < manager.size(); i++) {
					Data data = (Data) manager.getByIndex(i);
					final String[] urls = data.getPosterUrls();
					if (urls != null) {
						int sizeTemp = size + urls.length;
						if (sizeTemp > position) {
							imgOpt.srcUri = urls[position - size];
							break;
						}
						size = sizeTemp;
					}
				}
			}
			if (imgOpt.srcUri.startsWith("local:"))
				imgOpt.srcFile = new File(imgOpt.srcUri);
			else
				imgOpt.srcFile = app.urlToCacheFile(imgOpt.srcUri);
			imgOpt.postAniId = R.anim.fade_in;
			ImageLoaderTask imgLoaderTask = new ImageLoaderTask(iv, imgOpt,
					new ImageLoaderTask.ImageDisplayedListener() {

						@Override
						public void onImageDisplayed(ImageView targetView) {
							// The listener may run off the UI thread, so the ProgressBar is hidden
							// through runOnUiThread.
							main.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									pb.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void onImageCanceled(ImageView targetView) {
							main.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									enableRecycle = false;
									pb.setVisibility(View.GONE);
								}
							});
							// After a cancelled load, a second loader targets "local:errorimg_big"
							// on the same view.
							ImageLoaderTask.Options options = new ImageLoaderTask.Options(1);
							options.srcFile = new File(
									"local:errorimg_big");
							new ImageLoaderTask(iv, options);
						}
					});
			iv.setTag(imgLoaderTask);
		}
	}

	StateListDrawable getUpperButton() {
		StateListDrawable buttonState = new StateListDrawable();
		buttonState.addState(new int[] { -android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_1_02_1, true));
		buttonState.addState(new int[] { android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_1_02_2, true));
		return buttonState;
	}

	StateListDrawable getLowerButton() {
		StateListDrawable buttonState = new StateListDrawable();
		buttonState.addState(new int[] { -android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_1_03_1, true));
		buttonState.addState(new int[] { android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_1_03_2, true));
		return buttonState;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == aniFadeOut) {
			btnContainer.setVisibility(View.GONE);
		} else if (animation == aniFadeIn) {
			btnContainer.setVisibility(View.VISIBLE);
		}
		animating = false;
		btnContainer.clearAnimation();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onClicked(boolean clicked) {
		showControls();
	}

	@Override
	protected boolean allowActionbarInvisible() {
		return true;
	}

	@Override
	public void onSelect(int type, boolean yes) {
	}

	@Override
	public void dataDownloaded(byte[] buffer, final int maxRead)
			throws IOException {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isPaused()) {
					pdf.setProgress(downloader.getDownloaded());
					pdf.setMaxProgress(downloader.getSize());
				}
			}
		});
	}
}
