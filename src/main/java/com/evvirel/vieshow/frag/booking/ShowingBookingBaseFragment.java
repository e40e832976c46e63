/*
 * Base screen for the detail and booking views of one movie or theater, chosen by the display type
 * and data id in the fragment arguments. onCreate checks the type, looks up the record in the
 * app's showing, upcoming or theater manager, and restoreData falls back to saved state.
 * createView binds the shared widgets and hides the info block for other types or for
 * BookingSetupFragment. Subclasses then call fillData and aditionalSetup to show text, thumbnails
 * and sharing. Clicks go first to the base class with the current data, then to close or the
 * gallery.
 */
package com.evvirel.vieshow.frag.booking;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.config.Config;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.PrimaryDataParser;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.Data;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.ImageListFragment;
import com.evvirel.vieshow.frag.menu.MenuFragment;

public abstract class ShowingBookingBaseFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Set only for movie types, or later when the restored data is a MovieData; fillData takes a
	 * null movie to mean a theater is shown.
	 */
	protected MovieData movie;
	/**
	 * Set by the theater lookup or from saved state; fillData reads its phone and address whenever
	 * movie is null.
	 */
	protected TheaterData theater;
	protected int type; // display type
	
	protected ImageButton vBtn0, vBtn1, vBtn2;
	protected ImageButton vClose;
	protected ImageView vMovieImage;
	protected TextView vNameZh;
	protected TextView vNameEn;
	protected ImageView vRating;
	protected TextView vTime;
	protected TextView vTypeTitle;
	protected TextView vType;
	protected TextView vDirectorTitle;
	protected TextView vDirector;
	protected View vLayActors;
	protected TextView vActors;
	
	// desc var
	protected TextView desc;
	
	public ShowingBookingBaseFragment(MainActivity main, boolean actionbar,
			boolean addRightBar) {
		super(main, actionbar, addRightBar);
	}
	
	public ShowingBookingBaseFragment(MainActivity main, boolean actionbar,
			boolean addRightBar, boolean loginRequired) {
		super(main, actionbar, addRightBar, loginRequired);
	}
	
	/**
	 * Whichever record was found, movie or theater; the shared getters (names, images,
	 * description) are read from here.
	 */
	protected Data data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment cannot work without arguments, since both the type and the id come from
		// them.
		if (args == null) {
			throw new IllegalArgumentException();
		}
		
		// After recreation with an empty showing list, the cached data is reloaded first, so the
		// id lookups below can succeed.
		if (savedInstanceState != null && app.getShowingMovieManager().size() == 0) {
			PrimaryDataParser.loadCachedData(app);
		}
		
		type = args.getInt("com.evvirel.ARG_DISPLAY_TYPE");
		
		boolean isValidType = (type == Config.TYPE_UPCOMING ||
				type == Config.TYPE_SHOWING ||
				type == Config.TYPE_THEATER ||
				type == Config.TYPE_DIRECT_BOOKING ||
				type == Config.TYPE_FAVORITE ||
				type == Config.TYPE_EVENTS_MOVIE ||
				type == Config.TYPE_EVENTS_THEATER);
		
		if (isValidType == false) {
			throw new IllegalArgumentException("Invalid type=" + type);
		}
				
		String id = args.getString("com.evvirel.ARG_DATA_ID");
		
		// Only these branches fill data, so a valid type with no matching branch leaves data to
		// restoreData.
		if (type == Config.TYPE_SHOWING || type == Config.TYPE_EVENTS_MOVIE) {
			data = this.movie = app.getShowingMovieManager().getById(id);
			
			// fall back to the upcoming movies
			if (data == null) {
				data = movie = app.getUpcomingMovieManager().getById(id);
				type = 1;
				args.putInt("com.evvirel.ARG_DISPLAY_TYPE", type);
			}
			
		} else if (type == Config.TYPE_UPCOMING) {
			data = this.movie = app.getUpcomingMovieManager().getById(id);
			
		} else if (type == Config.TYPE_THEATER || type == Config.TYPE_EVENTS_THEATER || type == Config.TYPE_DIRECT_BOOKING) {
			data = theater = app.getTheaterManager().getById(id);
		}
		
		restoreData(savedInstanceState);
	}
	
	/**
	 * Called from onCreate and again from createView; each step runs only while its field is still
	 * null, so a second call changes nothing already set. Saved state is used only when the
	 * manager lookups failed.
	 */
	private void restoreData(Bundle savedInstanceState) {
		// restore data
		if (data == null && savedInstanceState != null) {
			data = (Data)savedInstanceState.getSerializable("data");
		}
		// movie is derived from data, not read separately, so a restored movie keeps both fields
		// pointing at the same object.
		if (movie == null && data instanceof MovieData) {
			movie = (MovieData)data;
		}
		if (theater == null && savedInstanceState != null) {
			theater = (TheaterData)savedInstanceState.getSerializable("theater");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// save data
		outState.putSerializable("data", data);
		// Stored under the keys that restoreData reads back.
		outState.putSerializable("theater", theater);
	}
	
	@Override
	protected Drawable getDefaultBgDrawable() {
		BitmapDrawable bgTile = (BitmapDrawable)getDrawable(R.drawable.e1_2_00);
		
		// Repeating on both axes tiles the small bitmap over the whole background.
		bgTile.setTileModeX(Shader.TileMode.REPEAT);
		bgTile.setTileModeY(Shader.TileMode.REPEAT);
		
		return bgTile;
	}
	
	@Override
	protected View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		// restore data
		restoreData(savedInstanceState);
		
		vClose = (ImageButton)fragView.findViewById(R.id.showing_close);
		// Direct booking shows no close button, so it never gets this listener and a click on it
		// never reaches finish.
		if (type == Config.TYPE_DIRECT_BOOKING) {
			vClose.setVisibility(View.GONE);
		} else {
			vClose.setImageDrawable(getBackButtonDrawable());
			vClose.setOnClickListener(this);
		}
				
		// Outside these types, or in BookingSetupFragment, the info widgets stay unbound (null)
		// and the block is hidden, so fillData must not be called then.
		if ((type == Config.TYPE_SHOWING || type == Config.TYPE_UPCOMING || type == Config.TYPE_THEATER) && !(this instanceof BookingSetupFragment)) {
			fragView.findViewById(R.id.showing_movie_image_bg).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
			vMovieImage = (ImageView)fragView.findViewById(R.id.showing_movie_image);
			
			vNameZh = (TextView)fragView.findViewById(R.id.showing_name_zh);
			vNameEn = (TextView)fragView.findViewById(R.id.showing_name_en);
			vRating = (ImageView) fragView.findViewById(R.id.showing_rating);
			vTime = (TextView)fragView.findViewById(R.id.showing_time);
			vTypeTitle = (TextView)fragView.findViewById(R.id.showing_type_title);
			vType = (TextView)fragView.findViewById(R.id.showing_type);
			vDirectorTitle = (TextView)fragView.findViewById(R.id.showing_director_title);
			vDirector = (TextView)fragView.findViewById(R.id.showing_director);
			vLayActors = fragView.findViewById(R.id.lay_showing_actors);
			vActors = (TextView)fragView.findViewById(R.id.showing_actors);
			
		} else {
			fragView.findViewById(R.id.booking_movie_info).setVisibility(View.GONE);
			
		}
		
		vBtn0 = (ImageButton)fragView.findViewById(R.id.booking);
		vBtn0.setOnClickListener(this);
		vBtn1 = (ImageButton)fragView.findViewById(R.id.favorite);
		vBtn1.setOnClickListener(this);
		vBtn2 = (ImageButton)fragView.findViewById(R.id.news);
		vBtn2.setOnClickListener(this);
		
		// Tablets use setViewBackgroundWithoutResettingPadding; phones set the background
		// directly.
		if (app.isTabletVersion()) {
			setViewBackgroundWithoutResettingPadding(vBtn0, getButtonBg());
			setViewBackgroundWithoutResettingPadding(vBtn1, getButtonBg());
			setViewBackgroundWithoutResettingPadding(vBtn2, getButtonBg());
		} else {
			vBtn0.setBackgroundDrawable(getButtonBg());
			vBtn1.setBackgroundDrawable(getButtonBg());
			vBtn2.setBackgroundDrawable(getButtonBg());
		}
		
		setViewBackgroundWithoutResettingPadding(fragView.findViewById(R.id.top_menu), getDrawable(R.drawable.e1_2_01));
		
		// desc is bound only when isInfo is true; aditionalSetup checks the same flag before
		// writing to it.
		if (isInfo()) {
			fragView.findViewById(R.id.showing_movie_desc_bg).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
			((ImageView)fragView.findViewById(R.id.showing_movie_desc_title)).setImageDrawable(getDrawable(getDescTitleId()));
			desc = ((TextView)fragView.findViewById(R.id.showing_movie_desc));
		}
		
		return fragView;
	}
	
	protected int getDescTitleId() {
		return R.drawable.e1_2_04_3;
	}

	protected int getImgsTitleId() {
		return R.drawable.e1_2_04_2;
	}
	
	/**
	 * Subclasses return false to drop the description section.
	 */
	protected boolean isInfo() {
		return true;
	}
	
	@Override
	protected String getActionbarTitle() {
		String[] strs = getResources().getStringArray(R.array.menu_items);
		String s;

		// Maps the display type to its label in the menu_items array, e.g. TYPE_THEATER reads
		// strs[MenuFragment.MENU_THEATERS]; any other type throws.
		switch (type) {
		case Config.TYPE_SHOWING: s = strs[MenuFragment.MENU_SHOWING]; break;
		case Config.TYPE_UPCOMING: s = strs[MenuFragment.MENU_UPCOMING]; break;
		case Config.TYPE_THEATER: s = strs[MenuFragment.MENU_THEATERS]; break;
		case Config.TYPE_EVENTS_MOVIE: case Config.TYPE_EVENTS_THEATER: s = strs[MenuFragment.MENU_EVENTS]; break;
		case Config.TYPE_DIRECT_BOOKING: s = strs[MenuFragment.MENU_BOOKING]; break;
		
		default: throw new IllegalArgumentException("Incorrect type: " + args.getInt("com.evvirel.ARG_DISPLAY_TYPE"));
		}

		return s;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, so the bar state is reset each time the screen comes back.
		ab.resetState();
	}
	
	@Override
	protected void setupActionbar() {
		// Empty on purpose, so the base action bar setup is replaced by nothing.
		;
	}
	
	/**
	 * Needs the widgets bound in createView and a non-null data.
	 */
	protected void fillData() {
		// set main image
		loadImage(vMovieImage, data.getImageUrl());
		
		vNameZh.setText(data.getNameZh());
		vNameEn.setText(data.getNameEn());
		
		// With no movie the rows are reused for a theater: the type row shows the phone and the
		// director row the address, while rating, length and actors are hidden.
		if (movie == null) {
			vRating.setVisibility(View.GONE);
			vTime.setVisibility(View.GONE);
			vTypeTitle.setText(getResources().getString(R.string.theater_phone));
			vType.setText(theater.getPhone());
			vDirectorTitle.setText(getResources().getString(R.string.theater_addr));
			vDirector.setText(theater.getLocationStr());
			vLayActors.setVisibility(View.GONE);
			
		} else {
			vRating.setImageDrawable(getDrawable(movie.getRatingResId()));
			vTime.setText(movie.getLength());
			vTypeTitle.setText(getResources().getString(R.string.movie_type));
			vType.setText(movie.getType());
			vDirectorTitle.setText(getResources().getString(R.string.movie_director));
			vDirector.setText(movie.getDirector());
			vActors.setText(movie.getActors());
		}
	}
	
	/**
	 * Set only by aditionalSetup; until then onClick cannot match vPics.
	 */
	private ViewGroup vPics;
	private ImageView vPic0, vPic1, vPic2, vPic3, vPic4;
		
	protected void aditionalSetup() {
		vPics = (ViewGroup)fragView.findViewById(R.id.showing_pics_bg);
		vPics.setBackgroundDrawable(getButtonBgX());
		vPics.setOnClickListener(this);
		
		((ImageView)fragView.findViewById(R.id.showing_pics_title)).setImageDrawable(getDrawable(getImgsTitleId()));
		vPic0 = (ImageView)fragView.findViewById(R.id.showing_pics_0);
		vPic1 = (ImageView)fragView.findViewById(R.id.showing_pics_1);
		vPic2 = (ImageView)fragView.findViewById(R.id.showing_pics_2);
		vPic3 = (ImageView)fragView.findViewById(R.id.showing_pics_3);
		vPic4 = (ImageView)fragView.findViewById(R.id.showing_pics_4);
		((ImageView)fragView.findViewById(R.id.showing_pics_more)).setImageDrawable(getDrawable(R.drawable.e1_2_07_04));
		
		// vShare, vFb and vEmail are used right after setupSharing(true), so they must be non-null
		// by then.
		setupSharing(true);
		vShare.setOnClickListener(this);
		vFb.setOnClickListener(this);
		vEmail.setOnClickListener(this);
		
		String[] urls = data.getImageThumbnailUrls();
		// A null list is treated as empty, so every slot shows the error image.
		if (urls == null) urls = new String[0];
		
		// Each of the five slots loads its thumbnail if that index exists; e.g. with three URLs,
		// slots 0 to 2 load and slots 3 and 4 get the error image. URLs past the fifth are not
		// shown here.
		vPic0.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02b));
		if (urls.length>0) loadThumbImage(vPic0, urls[0]);
		else vPic0.setImageDrawable(getDrawable(R.drawable.errorimg_small_s));
		
		vPic1.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02b));
		if (urls.length>1) loadThumbImage(vPic1, urls[1]);
		else vPic1.setImageDrawable(getDrawable(R.drawable.errorimg_small_s));
		
		vPic2.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02b));
		if (urls.length>2) loadThumbImage(vPic2, urls[2]);
		else vPic2.setImageDrawable(getDrawable(R.drawable.errorimg_small_s));
		
		vPic3.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02b));
		if (urls.length>3) loadThumbImage(vPic3, urls[3]);
		else vPic3.setImageDrawable(getDrawable(R.drawable.errorimg_small_s));
		
		vPic4.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02b));
		if (urls.length>4) loadThumbImage(vPic4, urls[4]);
		else vPic4.setImageDrawable(getDrawable(R.drawable.errorimg_small_s));
		
		if (isInfo()) {
			desc.setText(data.getDesc());
		}
	}
	
	protected void setDisable(View vBtn) {
		Drawable d = getDrawable(R.drawable.e1_5_02_1);
		// Alpha 128 of 255 draws the background at about half opacity, which together with the
		// disabled state marks the button as unavailable.
		d.setAlpha(128);
		vBtn.setBackgroundDrawable(d);
		vBtn.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// The base handler runs first for every click, with the current data; only the close and
		// gallery cases are handled here.
		super.onClick(v, data);
		
		if (v == vClose) {
			finish();
		} else if (v == vPics) {
			toGallery();
		}
	}
	
	private void toGallery() {
		// A new Bundle that hides the args field, so this fragment's own arguments stay as they
		// are.
		Bundle args = new Bundle();
		args.putStringArray("com.evvirel.ARG_IMAGES_URL", data.getImageUrls());
		// Both the full and the thumbnail URL arrays are passed whole, so the gallery can show
		// more than the five thumbnails here.
		args.putStringArray("com.evvirel.ARG_IMAGES_THUMB_URL", data.getImageThumbnailUrls());
		toFragment(new ImageListFragment(main), args, FRAG_ANIM_FLOW_LEFT);		
	}
	
	@Override
	public void onImageCanceled(final ImageView targetView) {
		// Posted with runOnUiThread so the view is only changed on the UI thread, whichever thread
		// reports the cancel.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				targetView.setImageBitmap(getBitmap(R.drawable.errorimg_mid));
			}
		});
	}
}
