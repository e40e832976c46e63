/*
 * Shows the user's saved favorites as an image grid. Three tab images switch between movies,
 * events and theaters, and an action bar toggle turns delete mode on and off. loadAndCheckIds sets
 * the current type, highlights its tab, drops favorites whose ids no longer exist in the matching
 * data managers, and reloads the ids array that FavAdapter reads. onClick either switches tab,
 * asks to confirm a deletion, or opens a detail screen; a confirmed deletion comes back through
 * onSelect. The shared image cache is capped when the activity is created and purged when the
 * fragment is destroyed.
 */
package com.evvirel.vieshow.frag;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvirel.config.Config;
import com.evvirel.util.GlobalImageCache;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.IData;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.markupartist.android.widget.ActionBar;

public class FavoriteFragment extends BaseFragment implements View.OnClickListener,
		BaseDialogFragment.OnSelectListener {

	private LayoutInflater inflater;
	private ImageView favMovie;
	private ImageView favEvent;
	private ImageView favTheater;
	private GridView favGrid;
	private FavAdapter adapter;

	private boolean deleteMode;
	private ActionBar.AbstractAction deleteAction;

	// 0 = movies, 1 = events, 2 = theaters
	private int type = Config.FAV_MOVIE;
	/**
	 * Holds the favorites of the current type from app.getFavorite. Column 0 is the id; for
	 * events, columns 1 and 2 go to toEventDetail as the source id and, parsed to an int, the
	 * event type.
	 */
	private String[][] ids;

	/**
	 * The thumbnail picked for deletion; it is held while the confirm dialog is open and cleared
	 * in onSelect.
	 */
	private ThumbnailData toBeModifiedData;

	/**
	 * Per-cell view cache, set as the tag of the cell, its image and its delete button, so a tap
	 * on any of them leads onClick back to the favorite id.
	 */
	static class ThumbnailData {
		ImageView img;
		ImageView delete;
		String id;
		ImageLoaderTask loader;
	}

	public FavoriteFragment(MainActivity main) {
		super(main, true, false);
	}

	public FavoriteFragment() {
		this(MainActivity.instance);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// 4 << 20 is 4,194,304; this cap stays in place until onDestroy purges the cache.
		GlobalImageCache.setMaxCache(4 << 20);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_favorite, container, false);
		favMovie = (ImageView) fragView.findViewById(R.id.fav_movie);
		favMovie.setOnClickListener(this);
		favEvent = (ImageView) fragView.findViewById(R.id.fav_event);
		favEvent.setOnClickListener(this);
		favTheater = (ImageView) fragView.findViewById(R.id.fav_theater);
		favTheater.setOnClickListener(this);

		((ImageView) fragView.findViewById(R.id.fav_end))
				.setBackgroundDrawable(getDrawable(R.drawable.d1_1_02_4));
		((ImageView) fragView.findViewById(R.id.fav_end))
				.setImageDrawable(getResources().getDrawable(R.drawable.dummy_1px));

		favGrid = (GridView) fragView.findViewById(R.id.fav_grid);
		if (isHandset())
			favGrid.setBackgroundDrawable(getDrawable(R.drawable.d1_1_02_5));
		else
			this.setViewBackgroundWithoutResettingPadding(favGrid,
					getDrawable(R.drawable.d1_1_02_5));
		adapter = new FavAdapter();
		// Must come after the adapter and the tab views exist, because it updates the tab images
		// and calls adapter.notifyDataSetChanged.
		loadAndCheckIds(type);

		favGrid.setAdapter(adapter);

		return fragView;
	}

	/**
	 * type is expected to be FAV_MOVIE, FAV_EVENT or FAV_THEATER, since dm is only set for those.
	 * Example: a movie favorite found among showing movies but not upcoming ones is kept, while
	 * one found in neither manager is removed from the favorites.
	 */
	private void loadAndCheckIds(int type) {

		this.type = type;

		// The tab of the chosen type gets its selected image, and the other two get their plain
		// image.
		favMovie.setImageBitmap(getBitmap(type == Config.FAV_MOVIE ? R.drawable.d1_1_02_1_2
				: R.drawable.d1_1_02_1_1));
		favEvent.setImageBitmap(getBitmap(type == Config.FAV_EVENT ? R.drawable.d1_1_02_2_2
				: R.drawable.d1_1_02_2_1));
		favTheater.setImageBitmap(getBitmap(type == Config.FAV_THEATER ? R.drawable.d1_1_02_3_2
				: R.drawable.d1_1_02_3_1));

		boolean hasDeletion = false;
		DataManager dm = null;
		DataManager dm2 = null; // Showing Movies
		switch (this.type) {
		case Config.FAV_MOVIE:
			dm = app.getUpcomingMovieManager();
			dm2 = app.getShowingMovieManager();
			break;
		case Config.FAV_EVENT:
			dm = app.getEventManager();
			break;
		case Config.FAV_THEATER:
			dm = app.getTheaterManager();
			break;
		}
		ids = app.getFavorite(this.type);
		for (int i = 0; i < ids.length; i++) {
			// The loop walks the snapshot taken just before it, so removing favorites inside the
			// loop does not shift its indexes.
			if (!dm.containsId(ids[i][0])
					&& !(dm2 != null && dm2.containsId(ids[i][0]))) {
				app.removeFavorite(this.type, ids[i][0]);
				hasDeletion = true;
			}
		}
		if (hasDeletion)
			ids = app.getFavorite(this.type);

		ids = app.getFavorite(type);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Grid adapter over ids; it looks up each id again in the managers for the current type.
	 */
	public class FavAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every cell reports as disabled, so taps reach the listeners on the image and delete
		 * views rather than the grid's item click.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rl;
			ThumbnailData data;
			IData rawData = null;
			DataManager dm = null;
			DataManager dm2 = null; // Showing Movies

			switch (type) {
			case Config.FAV_MOVIE:
				dm = app.getUpcomingMovieManager();
				dm2 = app.getShowingMovieManager();
				break;
			case Config.FAV_EVENT:
				dm = app.getEventManager();
				break;
			case Config.FAV_THEATER:
				dm = app.getTheaterManager();
				break;
			default:
				throw new IllegalStateException();
			}
			// Movie ids are looked up in upcoming movies first, then in showing movies. rawData is
			// used directly, so the ids are expected to have been pruned by loadAndCheckIds.
			rawData = dm.getById(ids[position][0]);
			if (rawData == null && dm2 != null)
				rawData = dm2.getById(ids[position][0]);

			String id = rawData.getId();
			if (convertView == null) {
				rl = (RelativeLayout) inflater.inflate(
						R.layout.item_grid_image, parent, false);
				data = new ThumbnailData();
				data.img = (ImageView) rl.findViewById(R.id.fav_img);
				data.img.setOnClickListener(FavoriteFragment.this);
				data.img.setTag(data);
				data.delete = (ImageView) rl.findViewById(R.id.fav_del);

				data.delete.setImageDrawable(getBackButtonDrawable());

				data.delete.setOnClickListener(FavoriteFragment.this);
				data.delete.setTag(data);
				rl.setTag(data);

				rl.setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
			} else {
				rl = (RelativeLayout) convertView;
				data = (ThumbnailData) rl.getTag();
				// A recycled cell cancels its old load only when it is being rebound to a
				// different id; a new load is started in either case.
				if (data.loader != null
						&& (data.id == null || !data.id.equals(id))) {
					data.loader.cancel(true);
					data.loader = null;
				}
			}
			// The delete buttons follow deleteMode, which is why toggling it refreshes the grid.
			data.delete.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
			data.loader = loadAndCacheImage(data.img, rawData.getImageUrl(),
					true);
			data.id = id;
			return rl;
		}

	}

	@Override
	protected String getActionbarTitle() {
		String[] items = getResources().getStringArray(R.array.myvieshow_items);
		return items[0];
	}

	@Override
	protected void setupActionbar() {
		addInfoButton(R.string.url_info_fav, true, false);

		Drawable icon = getDrawable(R.drawable.d1_1_01_1, true);
		deleteAction = new ActionBar.AbstractAction(true, icon, icon) {
			@Override
			public void performAction(View view) {
				// Flips delete mode, redraws every cell so the delete buttons appear or vanish,
				// and swaps the action icon to match.
				deleteMode = !deleteMode;
				adapter.notifyDataSetChanged();
				Drawable d = FavoriteFragment.this.getDrawable(deleteMode ? R.drawable.d1_1_01_3
						: R.drawable.d1_1_01_1);
				deleteAction.setDrawable(d, d);
			}
		};
		ab.addAction(deleteAction);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GlobalImageCache.purge();
	}

	@Override
	public void onClick(View v) {
		main.resetBackGuard();
		// A tab tap reloads only when it selects a different type; a tap on the current tab falls
		// through to the else branch, where the tag lookup decides what happens.
		if (v == favMovie && this.type != Config.FAV_MOVIE) {
			loadAndCheckIds(Config.FAV_MOVIE);
		} else if (v == favEvent && this.type != Config.FAV_EVENT) {
			loadAndCheckIds(Config.FAV_EVENT);
		} else if (v == favTheater && this.type != Config.FAV_THEATER) {
			loadAndCheckIds(Config.FAV_THEATER);
		} else {
			final ThumbnailData td = (ThumbnailData) v.getTag();
			// In delete mode, any tagged cell view, image or delete button, asks for confirmation
			// with dialog id 0, which onSelect answers.
			if (deleteMode && td != null) {
				toBeModifiedData = (ThumbnailData) v.getTag();
				this.showConfirmDialog(0, "是否確定刪除？", "DELETE NOW?", this);
			} else {
				if (td != null && td.img == v && !deleteMode) {
					switch (type) {
					case Config.FAV_MOVIE:
						DataManager dm = app.getUpcomingMovieManager();
						// A movie id known to the upcoming manager opens as upcoming; any other id
						// opens as showing.
						if (dm.containsId(td.id))
							toDetailsFragment(td.id, Config.TYPE_UPCOMING);
						else
							toDetailsFragment(td.id, Config.TYPE_SHOWING);
						break;
					case Config.FAV_EVENT:
						// The id's row in ids supplies the source id and the event type; when no
						// row matches, nothing opens.
						for (int i = 0; i < ids.length; i++)
							if (ids[i][0].equals(td.id)){
								toEventDetail(td.id, ids[i][1],
										Integer.parseInt(ids[i][2]),true);
								break;
								}
						break;
					case Config.FAV_THEATER:
						toDetailsFragment(td.id, Config.TYPE_THEATER);
						break;
					default:
						throw new IllegalArgumentException();
					}
				}
			}
		}
	}

	@Override
	public void onSelect(int id, boolean result) {
		// Only dialog 0, the deletion confirm, is handled. On yes, the favorite is removed and the
		// ids are reloaded; in both cases the pending thumbnail and the dialog reference are
		// cleared.
		if (id == 0) {
			if (result) {
				app.removeFavorite(this.type, toBeModifiedData.id);
				ids = app.getFavorite(this.type);
				adapter.notifyDataSetChanged();
			}
			toBeModifiedData = null;
			cdf = null;
		}
	}
}
