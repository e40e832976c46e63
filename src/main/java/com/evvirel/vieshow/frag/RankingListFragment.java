/*
 * Lists movie ratings for one rating type, upcoming or showing, taken from the arguments or from
 * saved state. Rows come from the app's shared DataManager for that type. The adapter copies it
 * into its own copyDataManager when built, and again after a RankingTask succeeds, then refreshes.
 * onResume starts that task only when the shared manager is empty and shows the loading indicator;
 * both callbacks clear the task handle and hide the indicator. Tapping a row opens the details for
 * that rating's id.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.config.Config;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.RankingTask;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.Rating;
import com.evvirel.vieshow.frag.menu.MenuFragment;

import java.io.File;
import java.util.concurrent.Future;

public class RankingListFragment extends BaseFragment implements
		DataRetrievalTask.OnCompletedListener<DataManager<Rating>> {

	private RatingListAdapter adapter;

	private int ratingType;

	/**
	 * This is the app-wide manager for ratingType. onCreate assigns it only for the two Config
	 * rating types, and it stays null otherwise.
	 */
	private DataManager dataManager;
	/**
	 * It is non-null only while a retrieval is pending: both callbacks clear it, and onDestroy
	 * cancels it.
	 */
	private Future<Void> ratingRetrievalTask;

	private ApplicationSettings app;

	private ListView ratingList;

	public RankingListFragment() {
		this(MainActivity.instance);
	}

	@SuppressLint("ValidFragment")
	public RankingListFragment(MainActivity main) {
		super(main, true, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (ApplicationSettings) getActivity().getApplication();

		// The app is initialised before its rating managers are read below.
		if (!app.isInited())
			app.init();

		// On first creation the type comes from the arguments, and after recreation from the
		// "rating_type" value that onSaveInstanceState stores.
		if (savedInstanceState == null) {
			ratingType = getArguments().getInt("rating_type");
		}
		else {
			ratingType = savedInstanceState.getInt("rating_type");
		}

		switch (ratingType) {
			case Config.RATING_UPCOMING:
				dataManager = app.getUpcomingRatingManager();
				break;

			case Config.RATING_SHOWING:
				dataManager = app.getShowingRatingManager();
				break;

			default:
				break;

		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_rating_list, container, false);

		adapter = new RatingListAdapter();

		ratingList = (ListView) fragView.findViewById(R.id.rating_list);
		ratingList.setAdapter(adapter);

		return fragView;
	}

	@Override
	protected String getActionbarTitle() {
		final String title;
		switch (ratingType) {
			case Config.RATING_UPCOMING:
				// The title reuses the label of the matching menu entry, picked from menu_items by
				// the MenuFragment index. Any other type throws.
				title = getResources().getStringArray(R.array.menu_items)[MenuFragment.MENU_RATING_UPCOMING];
				break;

			case Config.RATING_SHOWING:
				title = getResources().getStringArray(R.array.menu_items)[MenuFragment.MENU_RATING_SHOWING];
				break;
			default:
				throw new IllegalArgumentException();
		}

		return title;
	}

	@Override
	protected void setupActionbar() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("rating_type", ratingType);

		super.onSaveInstanceState(outState);
	}

	/**
	 * The not-pressed state is added first and the pressed state second, so each state maps to its
	 * own image. getView builds a new drawable for every row it binds.
	 */
	private StateListDrawable getItemBackgroundDrawable() {
		StateListDrawable itemState = new StateListDrawable();

		itemState
				.addState(new int[] { -android.R.attr.state_pressed },
						getDrawable(R.drawable.e1_5_02_1, true));
		itemState.addState(new int[] { android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_5_02_2, true));

		return itemState;
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		// Posting through the static MainActivity.instance lets the network callback reach the UI
		// thread without calling getActivity().
		MainActivity.instance.runOnUiThread(runnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A right-menu pick from a detail pops back to here, where it ends: the list has no pager
		// to jump, and a pending pick would close every detail opened from it.
		app.resetRightMenuTransitId();

		// A manager filled earlier is reused, so the list is fetched only while the shared manager
		// holds no entries.
		if (dataManager.size() == 0) {
			RankingTask task = new RankingTask(ratingType);
			task.setOnCompletedListener(this);
			ratingRetrievalTask = app.getNetworkManager().addTask(task);
			main.showLoading(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling keeps a pending fetch from calling back into a destroyed fragment.
		if (ratingRetrievalTask != null && !ratingRetrievalTask.isCancelled())
			ratingRetrievalTask.cancel(true);
	}

	@Override
	public void onSucceed(DataRetrievalManager.DataType id, final DataManager<Rating> data) {
		// Clearing the handle first means onDestroy will not cancel a task that has already
		// finished.
		ratingRetrievalTask = null;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The adapter's copy and notifyDataSetChanged touch the list, so they run on the
				// UI thread. Every entry of dataManager is appended to the copy.
				for (int i = 0; i < dataManager.size(); i++) {
					adapter.copyDataManager.add(dataManager.getByIndex(i));
				}
				adapter.notifyDataSetChanged();
			}

		});

		main.hideLoading();

	}

	@Override
	public void onFailed(DataRetrievalManager.DataType id, Object errorDetail) {
		ratingRetrievalTask = null;
		// Any failure shows the generic bilingual error dialog.
		showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);

		main.hideLoading();
	}

	/**
	 * Cached views of one row, plus the rating bound to it for clicks and the image load to cancel
	 * on rebind. getView sets it as the tag of both the row and ivImage.
	 */
	static class DataHolder {

		ImageView ivImage;

		View ivImageBg;

		ImageView ivRating;

		TextView textZh;

		TextView textEn;

		TextView textRating;

		Rating rating;

		ImageLoaderTask imgLoaderTask;

	}

	class RatingListAdapter extends BaseAdapter implements View.OnClickListener,
			ImageLoaderTask.ImageDisplayedListener {

		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		final int duration = getResources().getInteger(
				R.integer.menu_subitem_ani_time);

		/**
		 * The adapter reads only this copy, so rows change only when entries are copied in and
		 * notifyDataSetChanged runs.
		 */
		private DataManager copyDataManager = new DataManager<Rating>();

		public RatingListAdapter() {
			for (int i = 0; i < dataManager.size(); i++) {
				copyDataManager.add(dataManager.getByIndex(i));
			}
		}

		@Override
		public int getCount() {

			return copyDataManager.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public int getItemViewType(int position) {

			return 0;
		}

		@Override
		public int getViewTypeCount() {

			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_rating, parent,
						false);
				holder = new DataHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.rating_image);
				holder.ivImage.setTag(holder);
				holder.ivImageBg = convertView.findViewById(R.id.rating_image_bg);
				holder.textZh = (TextView) convertView
						.findViewById(R.id.rating_text_zh);
				holder.textEn = (TextView) convertView
						.findViewById(R.id.rating_text_en);
				holder.ivRating = (ImageView) convertView
						.findViewById(R.id.rating_star);
				// The star icon is set once per inflated row, because ratingType does not change
				// for this fragment.
				switch (ratingType) {
					case Config.RATING_UPCOMING:
						holder.ivRating.setImageDrawable(getDrawable(R.drawable.e1_2_09_02_2));
						break;
					case Config.RATING_SHOWING:
						holder.ivRating.setImageDrawable(getDrawable(R.drawable.e1_2_09_01_2));
						break;
				}
				holder.textRating = (TextView) convertView
						.findViewById(R.id.rating_rating);
				convertView.setTag(holder);
				convertView.setOnClickListener(this);
			}
			else {
				holder = (DataHolder) convertView.getTag();
			}

			convertView.findViewById(R.id.rating_bg).setBackgroundDrawable(
					getItemBackgroundDrawable());

			Rating data = (Rating) copyDataManager.getByIndex(position);
			holder.rating = data;
			holder.textZh.setText(data.getNameZh());
			holder.textEn.setText(data.getNameEn());
			holder.textRating.setText(String.valueOf(data.getOverallRating()));
            // Whole values print without decimals and others with one: 8.0 shows "8" and 7.5 shows
            // "7.5". This replaces the text set just above.
            float frating=data.getOverallRating();
            if ( frating==(int)(frating))
                holder.textRating.setText(String.format("%d",((int)frating)));
            else
                holder.textRating.setText(String.format("%.1f",frating));

			// The previous row's load is cancelled so its image cannot appear on the rebound row.
			if (holder.imgLoaderTask != null) {
				holder.imgLoaderTask.cancel(true);
				holder.imgLoaderTask = null;
			}

			String url = data.getImageUrl();
			ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);

			opts.srcUri = url;

			// An empty URL falls back to the local error image. A "local:" source is used directly
			// as the file path, and any other URL maps to the app's cache file for it.
			if (opts.srcUri.equals(""))
				opts.srcUri = "local:errorimg_mid";

			if (opts.srcUri.startsWith("local:"))
				opts.srcFile = new File(opts.srcUri);
			else
				opts.srcFile = app.urlToCacheFile(opts.srcUri);

			opts.postAniId = R.anim.fade_in;

			// The new task fades the image in once shown, and this adapter gets its display and
			// cancel callbacks.
			holder.imgLoaderTask = new ImageLoaderTask(holder.ivImage, opts, this);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			DataHolder holder = (DataHolder) v.getTag();

			// Any type other than upcoming opens details as TYPE_SHOWING.
			toDetailsFragment(holder.rating.getId(),
					(ratingType != Config.RATING_UPCOMING) ? Config.TYPE_SHOWING : Config.TYPE_UPCOMING);
		}
		
		@Override
		public void onImageDisplayed(final ImageView targetView) {
			// Once the image is shown, the holder tagged on the ImageView gives the frame behind
			// it its background. This is skipped if the activity is gone or finishing.
			if (getActivity() != null && !getActivity().isFinishing())
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						((DataHolder) targetView.getTag()).ivImageBg.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02a));
					}
				});
		}
		
		@Override
		public void onImageCanceled(ImageView targetView) {
		}

	}
}
