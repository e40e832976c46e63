/*
 * Fills a slide-out list with the entries of one data manager, chosen from the current page:
 * showing movies, upcoming movies or theaters. Row 0 is a header whose icon depends on the page.
 * Each later row shows one entry, highlights the entry matching the app's current data id, and
 * loads its picture through an ImageLoaderTask. If the manager is empty on resume, and the page is
 * not booking, an InitialDataTask is queued and the list refreshes when it succeeds. Clicking a
 * data row stores its id in the app and closes the slide-out menu.
 */
package com.evvirel.vieshow.frag.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.InitialDataTask;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.RightMenuActivity;
import com.evvirel.vieshow.data.Data;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.data.TheaterDataManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.Future;

public class RightMenuFragment extends ListFragment implements DataRetrievalTask.OnCompletedListener<Void> {
	/**
	 * Bundle key that keeps curPage across recreation, so the list stays tied to the page it was
	 * built for.
	 */
	private static final String CUR_PAGE = "curPage";
	/**
	 * MenuFragment page constant; it picks the data manager, the header icon and how each row is
	 * filled.
	 */
	private int curPage;
	private ApplicationSettings app;
	private DataManager dataManager;
	/**
	 * Pending initial load; set to null on success and cancelled in onDestroy if still running.
	 */
	private Future<Void> retrievalTask;
	private MovieListAdapter adapter;
	/**
	 * Set by the first data-row click so that later clicks are ignored while the menu closes;
	 * nothing shown resets it.
	 */
	private boolean exiting;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		app = (ApplicationSettings) getActivity().getApplication();
		if (!app.isInited())
			app.init();
		
		// A fresh start takes the page from the app, but after recreation the saved page wins.
		if (savedInstanceState == null) {
			curPage = app.getCurrentPage();
		} else {
			curPage = savedInstanceState.getInt(CUR_PAGE);
		}

		switch (curPage) {
		case MenuFragment.MENU_UPCOMING:
		case MenuFragment.MENU_RATING_UPCOMING:
			dataManager = app.getUpcomingMovieManager();
			break;
		case MenuFragment.MENU_THEATERS:
			dataManager = app.getTheaterManager();
			break;
		case MenuFragment.MENU_SHOWING:
		case MenuFragment.MENU_RATING_SHOWING:
			dataManager = app.getShowingMovieManager();
			break;
		// An unknown page asks the activity to initMain with the saved state and falls back to the
		// showing-movie list.
		default:
			((RightMenuActivity)getActivity()).initMain(savedInstanceState);
			dataManager = app.getShowingMovieManager();
			break;
		}
		
		adapter = new MovieListAdapter();
		setListAdapter(adapter);
		
		BitmapDrawable bgTile = (BitmapDrawable) getDrawable(R.drawable.main_01_background, true);
		bgTile.setTileModeX(TileMode.REPEAT);
		bgTile.setTileModeY(TileMode.REPEAT);
		getListView().setBackgroundDrawable(bgTile);
		// A transparent cache hint stops the list from painting a solid colour over the tiled
		// background while scrolling; dividers and selector are removed because rows draw their
		// own pressed and selected backgrounds.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDividerHeight(0);
		getListView().setSelector(android.R.color.transparent);
		getListView().setVerticalScrollBarEnabled(false);
		getListView().setVerticalFadingEdgeEnabled(false);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(TheaterDataManager theaters) {
		// EventBus calls this on the main thread; only a fragment that lists theaters refreshes.
		if (dataManager == app.getTheaterManager())
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(CUR_PAGE, curPage);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Data rows carry their own click listener from getView, so this path mainly serves the
		// header row and closes the menu without storing an id.
		close();
	}

	class MovieListAdapter extends BaseAdapter implements View.OnClickListener, ImageLoaderTask.ImageDisplayedListener {
		final LayoutInflater inflater;
		final int duration;
		
		public MovieListAdapter() {
			inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			duration = getResources().getInteger(R.integer.menu_subitem_ani_time);
		}
		
		@Override
		public int getCount() {
			// One header row plus one row per entry; row p > 0 shows entry p - 1, so 3 entries
			// give 4 rows.
			return dataManager.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows read their entries straight from dataManager, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			final int type;
			// Two view types let the ListView recycle header and data rows separately, so a reused
			// convertView always has the layout its position needs.
			switch (position) {
			case 0:
				type = 0;
				break;
			default:
				type = 1;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			DataHolder holder = null;
			if (convertView == null) {
				int id = R.layout.menu_right_item;
				switch (type) {
				case 0:
					id = R.layout.menu_right_item_top;
					break;
				}
				convertView = inflater.inflate(id, parent, false);
				// The header icon is set only at inflation; a recycled header keeps it because
				// curPage does not change.
				if (position == 0) {
					int imgId;
					// Any other page shows the showing list, as in onActivityCreated.
					switch (curPage) {
					case MenuFragment.MENU_SHOWING:
					case MenuFragment.MENU_RATING_SHOWING:
					default:
						imgId = R.drawable.e1_5_01_2;
						break;
					case MenuFragment.MENU_UPCOMING:
					case MenuFragment.MENU_RATING_UPCOMING:
						imgId = R.drawable.f1_5_01_1;
						break;
					case MenuFragment.MENU_THEATERS:
						imgId = R.drawable.g1_5_01_1;
						break;
					}
					((ImageView) convertView.findViewById(R.id.right_menu_icon)).setImageDrawable(getDrawable(imgId));
				} else {
					holder = new DataHolder();
					holder.ivImage = (ImageView) convertView.findViewById(R.id.right_menu_image);
					// The image view carries the holder as its tag, so onImageDisplayed can reach
					// the background view from the image view alone.
					holder.ivImage.setTag(holder);
					holder.ivImageBg = convertView.findViewById(R.id.right_menu_image_bg);
					holder.textZh = (TextView) convertView.findViewById(R.id.menu_text_zh);
					holder.textEn = (TextView) convertView.findViewById(R.id.menu_text_en);
					holder.textBottom = (TextView) convertView.findViewById(R.id.menu_text_date);
					holder.ivParental = (ImageView) convertView.findViewById(R.id.menu_parental);
					convertView.setTag(holder);

					convertView.setOnClickListener(this);
				}
			} else if (position != 0) {
				holder = (DataHolder) convertView.getTag();
			}
			if (position != 0) {
				// The row whose entry index equals the index of the app's current data id gets the
				// selected background; an idx of 2 highlights row 3.
				int idx = dataManager.getIndex(app.getCurrentDataId());
				if (position - 1 == idx) {
					convertView.findViewById(R.id.right_menu_item).setBackgroundDrawable(
						getItemSelectedBackgroundDrawable());
				} else {
					convertView.findViewById(R.id.right_menu_item).setBackgroundDrawable(
						getItemBackgroundDrawable());
				}
				// get data
				Data data = (Data) dataManager.getByIndex(position - 1);
				holder.textZh.setText(data.getNameZh());
				holder.textEn.setText(data.getNameEn());
				// Cancels the loader from this row's previous binding so a recycled row does not
				// receive another entry's picture.
				if (holder.imgLoaderTask != null) {
					holder.imgLoaderTask.cancel(true);
					holder.imgLoaderTask = null;
				}
				String url = null;
				// Every page except theaters treats the entry as MovieData; movie rows hide the
				// image until the loader shows it and display a rating icon, while theater rows
				// hide the rating icon.
				switch (curPage) {
				case MenuFragment.MENU_SHOWING:
				case MenuFragment.MENU_RATING_SHOWING:
				case MenuFragment.MENU_UPCOMING:
				case MenuFragment.MENU_RATING_UPCOMING:
				default:
					MovieData mdata = (MovieData) data;
					url = mdata.getImageUrl();
					holder.data = mdata;
					holder.ivImage.setVisibility(View.INVISIBLE);
					holder.textBottom.setText(mdata.getShowDate() + "上映");
					holder.ivParental.setImageDrawable(getDrawable(mdata.getRatingResId()));
					holder.ivParental.setVisibility(View.VISIBLE);
					break;
				case MenuFragment.MENU_THEATERS:
					TheaterData tdata = (TheaterData) data;
					url = tdata.getImageUrl();
					holder.data = tdata;
					holder.ivImage.setVisibility(View.VISIBLE);
					holder.textBottom.setText(tdata.getLocationShortStr());
					holder.ivParental.setVisibility(View.INVISIBLE);
					break;
				}
				
				ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
				opts.srcUri = url;
				// An empty URL falls back to a local error image; "local:" URIs become a File as
				// written, and other URLs map to the app's cache file.
				if (opts.srcUri.equals(""))
					opts.srcUri = "local:errorimg_mid";
				if (opts.srcUri.startsWith("local:")) {
					opts.srcFile = new File(opts.srcUri);
				} else {
					opts.srcFile = app.urlToCacheFile(opts.srcUri);
				}
				opts.postAniId = R.anim.fade_in;
				// The task is kept in the holder so the next binding of this row can cancel it.
				holder.imgLoaderTask = new ImageLoaderTask(holder.ivImage, opts, this);
			}
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			if (!exiting) {
				DataHolder holder = (DataHolder) v.getTag();
				// The id is stored before the menu closes, so the host can read it once the menu
				// is gone.
				app.setRightMenuTransitId(holder.data.getId());
				close();
				exiting = true;
			}
		}

		@Override
		public void onImageDisplayed(final ImageView targetView) {
			// The callback can arrive after the fragment has lost its activity or while the
			// activity is finishing; then the row is left alone.
			if (getActivity() == null || getActivity().isFinishing())
				return;

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((DataHolder) targetView.getTag()).ivImageBg.setBackgroundDrawable(
							getDrawable(R.drawable.e1_5_02a));
				}
			});
		}

		@Override
		public void onImageCanceled(ImageView targetView) {
		}
	}

	/**
	 * Per-row cache of views, the bound entry and its image loader, stored as the row's tag.
	 */
	static class DataHolder {
		ImageView ivImage;
		View ivImageBg;
		TextView textZh;
		TextView textEn;
		TextView textBottom;
		ImageView ivParental;
		Data data;
		ImageLoaderTask imgLoaderTask;
	}

	/**
	 * Goes through the app's getDrawable2 without a cache flag, unlike the two-argument version
	 * below.
	 */
	private Drawable getDrawable(int id) {
		return app.getDrawable2(id);
	}

	private Drawable getDrawable(int id, boolean cache) {
		return app.getDrawable(id, cache);
	}

	private StateListDrawable getItemBackgroundDrawable() {
		// A StateListDrawable uses the first state set that matches, so the not-pressed entry
		// applies only when the row is not pressed.
		StateListDrawable itemState = new StateListDrawable();
		itemState.addState(new int[] {-android.R.attr.state_pressed}, 
				getDrawable(R.drawable.e1_5_02_1, true));
		itemState.addState(new int[] {android.R.attr.state_pressed}, 
				getDrawable(R.drawable.e1_5_02_2, true));
		return itemState;
	}
	
	private StateListDrawable getItemSelectedBackgroundDrawable() {
		StateListDrawable itemState = new StateListDrawable();
		itemState.addState(new int[] {-android.R.attr.state_pressed}, 
				getDrawable(R.drawable.e1_5_02_3, true));
		itemState.addState(new int[] {android.R.attr.state_pressed}, 
				getDrawable(R.drawable.e1_5_02_2, true));
		return itemState;
	}

	public void runOnUiThread(Runnable runnable) {
		// Posts through the static MainActivity.instance, not through this fragment's own
		// activity.
		MainActivity.instance.runOnUiThread(runnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Registering here and unregistering in onPause means theater events refresh only a
		// resumed fragment.
		EventBus.getDefault().register(this);
		
		// With an empty manager the load is queued on every resume, so a failed load is retried
		// next time.
		if (dataManager.size() == 0 && curPage != MenuFragment.MENU_BOOKING) {
			InitialDataTask task = new InitialDataTask(dataManager);
			task.setOnCompletedListener(this);
			retrievalTask = app.getNetworkManager().addTask(task);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(true) may interrupt a load that is still running once the fragment is destroyed.
		if (retrievalTask != null && !retrievalTask.isCancelled())
			retrievalTask.cancel(true);
	}

	@Override
	public void onSucceed(DataRetrievalManager.DataType id, Void data) {
		// Cleared first so onDestroy does not try to cancel a finished task.
		retrievalTask = null;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailed(DataRetrievalManager.DataType id, Object errorDetail) {
	}
	
	/**
	 * Assumes the host activity is a RightMenuActivity and closes its slide-out.
	 */
	private void close() {
		((RightMenuActivity)getActivity()).getSlideoutHelper().close();
	}
}
