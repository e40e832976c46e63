/*
 * Shows a grid of thumbnails whose URLs come from the fragment arguments. Tapping one opens a
 * FullScreenImageFragment with the full-size URL array and the tapped position, and the close
 * button finishes the fragment. The adapter reuses ImageViews, and each carries a ThumbnailData
 * tag that holds its bound position and its pending load. That tag lets getView skip reloads and
 * cancel stale loads, and lets onClick find the index. The global image cache is purged when the
 * fragment is destroyed.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evvirel.util.GlobalImageCache;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;

public class ImageListFragment extends BaseFragment implements View.OnClickListener {

	private String[] imageUrls;
	private String[] imageThumbUrls;
	private GridView imageGrid;
	private ImageAdapter adapter;
	private ImageButton gridClose;

	private int spacing;

	public ImageListFragment() {
		this(MainActivity.instance);
	}

	@SuppressLint("ValidFragment")
	public ImageListFragment(MainActivity main) {
		super(main, true, true);

		rightBarPage = 2;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// imageThumbUrls sets the grid's item count and the title. imageUrls is only passed on to
		// the full-screen view, where the same position indexes it.
		imageUrls = args.getStringArray("com.evvirel.ARG_IMAGES_URL");
		imageThumbUrls = args.getStringArray("com.evvirel.ARG_IMAGES_THUMB_URL");

		int numColumns = getResources()
				.getInteger(R.integer.num_columns);
		spacing = getResources().getDimensionPixelOffset(
				R.dimen.images_spacing);

		Display display = main.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// The adapter sizes each cell from thumbnailSize, so it must be set here, before
		// createView builds the grid.
		this.thumbnailSize = getResources().getDimensionPixelOffset(
				R.dimen.images_size);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.frag_image_grid,
				container, false);

		initImageGrid(vg);

		gridClose = (ImageButton) vg.findViewById(R.id.img_grid_close);
		gridClose.setImageDrawable(getBackButtonDrawable());
		gridClose.setOnClickListener(this);

		return vg;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Drawable getDefaultBgDrawable() {
		// Repeating the tile on both axes fills the whole background with it instead of stretching
		// one copy.
		BitmapDrawable bgTile = (BitmapDrawable) getDrawable(R.drawable.e1_2_00);
		bgTile.setTileModeX(Shader.TileMode.REPEAT);
		bgTile.setTileModeY(Shader.TileMode.REPEAT);

		return bgTile;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A pending right-menu pick makes this fragment call popFragment twice. Otherwise it only
		// restores the default orientation.
		if (app.getRightMenuTransitId() != null) {
			main.popFragment();
			main.popFragment();
		} else {
			main.setDefaultOrientation();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Thumbnails loaded for this grid are dropped from the shared cache once the grid is gone.
		GlobalImageCache.purge();
	}

	@Override
	protected String getActionbarTitle() {
		// The title comes from the first thumbnail URL: an empty array or a first URL without
		// "local:" gives "劇照", and ["local:x", ...] gives "影城照片".
		if (imageThumbUrls.length == 0
				|| !imageThumbUrls[0].contains("local:"))
			return "劇照";
		else
			return "影城照片";
	}

	@Override
	protected void setupActionbar() {
	}

	private void initImageGrid(ViewGroup vg) {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		imageGrid = (GridView) vg.findViewById(R.id.img_grid);

		adapter = new ImageAdapter();
		imageGrid.setAdapter(adapter);

		imageGrid.setVerticalFadingEdgeEnabled(true);
		imageGrid.setFadingEdgeLength(getResources().getDimensionPixelOffset(
				R.dimen.grid_fading_edge));
	}

	@Override
	public void onClick(View v) {
		// Only the close button and thumbnail ImageViews use this listener. Any other view is
		// taken as a thumbnail, and its ThumbnailData tag is read.
		if (v == gridClose) {
			// Close the image grid fragment.
			finish();
		}
		else {
			BaseFragment frag = new FullScreenImageFragment(main);
			Bundle args = new Bundle();
			args.putStringArray("com.evvirel.ARG_IMAGES_URL", imageUrls);
			// idx is the last position bound to this view, so it matches the thumbnail the user
			// sees.
			args.putInt("com.evvirel.ARG_DATA_INDEX", ((ThumbnailData) v.getTag()).idx);
			frag.setArguments(args);

			main.setNewFragment(frag);

			// The fragment goes on the back stack, so Back returns to this grid, and the 0,0
			// animations switch screens without a transition.
			main.getSupportFragmentManager().beginTransaction()
					.addToBackStack(null).setCustomAnimations(0, 0)
					.replace(R.id.lay_frag, frag, frag.getClass().getSimpleName())
					.commit();
		}
	}

	/**
	 * Per-cell state kept as the ImageView's tag: idx is the bound position and loader is the
	 * in-flight load to cancel when the cell is rebound.
	 */
	static class ThumbnailData {

		int idx;
		ImageLoaderTask loader;

	}

	public class ImageAdapter extends BaseAdapter {

		public int getCount() {
			return imageThumbUrls.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Disabling every item turns off the grid's own selection handling; clicks instead reach
		 * the ImageView listener set in getView.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;

			ThumbnailData data;

			if (convertView == null) {
				iv = new ImageView(getActivity());
				// Each cell is square, thumbnailSize plus spacing on each side: a 100 px thumbnail
				// with 8 px spacing gives a 108×108 cell.
				iv.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize
						+ spacing, thumbnailSize + spacing));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

				data = new ThumbnailData();

				iv.setTag(data);

				iv.setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));

				iv.setOnClickListener(ImageListFragment.this);
			}
			else {
				iv = (ImageView) convertView;
				data = (ThumbnailData) iv.getTag();

				// A recycled view that already shows this position is returned as is, so scrolling
				// back and forth does not reload it.
				if (data.idx == position)
					return iv;

				// Cancelling the old load keeps a late result from landing on a cell now used for
				// another position, and clearing the bitmap hides the old image meanwhile.
				if (data.loader != null) {
					data.loader.cancel(true);
					data.loader = null;
				}

				iv.setImageBitmap(null);
			}

			// A new view always reaches this load, because its default idx of 0 is never compared.
			data.loader = loadThumbImage(iv, imageThumbUrls[position], true,
					true);
			data.idx = position;

			return iv;
		}

	}

}
