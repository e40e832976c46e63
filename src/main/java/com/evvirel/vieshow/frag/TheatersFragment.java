/*
 * Builds the detail page for one theater: a background, a map image of its location, and six image
 * buttons on top of what the superclass provides. createView inflates the layout, loads the static
 * map, lets the superclass build its part, and then calls fillData and aditionalSetup. It disables
 * the events button when the theater has no events. All clicks go through onClick. The phone call
 * goes through a confirm dialog whose answer comes back to onSelect. onResume pops this page
 * whenever the app holds a right-menu transit id.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evvirel.config.Config;
import com.evvirel.util.Util;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.booking.ShowingBookingBaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.info.TheatersInfoTicketFragment;

@SuppressLint("ValidFragment")
public class TheatersFragment extends ShowingBookingBaseFragment implements BaseDialogFragment.OnSelectListener {

	protected ImageView vLocation;
	protected ImageButton vBtn3, vBtn4, vBtn5;
	
	/**
	 * The no-argument form takes the activity from the static MainActivity.instance, so it relies
	 * on that field being set when the system recreates the fragment.
	 */
	public TheatersFragment() {
		this(MainActivity.instance);
	}
	
	public TheatersFragment(MainActivity main) {
		super(main, true, true);
		rightBarPage = 4;
	}
	
	/**
	 * Same as the single-argument constructor, but the caller decides whether the right bar is
	 * added.
	 */
	public TheatersFragment(MainActivity main, boolean addRightBar) {
		super(main, true, addRightBar);
		rightBarPage = 4;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Event data kept in the saved state is handed back to the app before any view is built.
		EventsFragment2.restoreEventData(app, savedInstanceState);
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_theaters, container, false);
		
		fragView.findViewById(R.id.theater_location_bg).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
		((ImageView)fragView.findViewById(R.id.theater_location_title)).setImageBitmap(getBitmap(R.drawable.g1_2_04_2));
		
		vLocation = (ImageView) fragView.findViewById(R.id.theater_location);
		vLocation.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02a));
		vLocation.setOnClickListener(this);
		
		// The map image is requested at the pixel sizes of the map_width and map_height
		// dimensions, so the fetched picture matches the layout slot.
		loadImageX(vLocation, Util.getMapsUrl(theater.getLatitude(), theater.getLongitude(), 
				getResources().getDimensionPixelOffset(R.dimen.map_width), getResources().getDimensionPixelOffset(R.dimen.map_height)));
		
		super.createView(inflater, container, savedInstanceState);
			
		fillData();
		// vBtn0 to vBtn2 are inherited and only used after super.aditionalSetup(), so this must
		// run after super.createView.
		aditionalSetup();
		
		if(!theater.hasEvents()) {
			// This runs after aditionalSetup so the events button already has its icon when it is
			// disabled.
			setDisable(vBtn2);
		}
		
		return fragView;
	}
	
	@Override
	protected void aditionalSetup() {
		super.aditionalSetup();

		vBtn0.setImageDrawable(getDrawable(R.drawable.e1_2_03_01));
		vBtn1.setImageDrawable(getDrawable(R.drawable.g1_2_03_01));
		vBtn2.setImageDrawable(getDrawable(R.drawable.g1_2_03_04));
		
		vBtn3 = (ImageButton) fragView.findViewById(R.id.btn_3);
		vBtn3.setBackgroundDrawable(getButtonBg());
		vBtn3.setImageDrawable(getDrawable(R.drawable.g1_2_03_02));
		vBtn3.setOnClickListener(this);

		vBtn4 = (ImageButton) fragView.findViewById(R.id.btn_4);
		vBtn4.setBackgroundDrawable(getButtonBg());
		vBtn4.setImageDrawable(getDrawable(R.drawable.e1_2_03_02));
		vBtn4.setOnClickListener(this);

		vBtn5 = (ImageButton) fragView.findViewById(R.id.btn_5);
		vBtn5.setImageDrawable(getDrawable(R.drawable.g1_2_03_03));
		// the call button is disabled on tablets
		if(app.isTabletVersion()) {
			// The button is drawn at alpha 128 of 255 (half opacity) and gets no click listener,
			// so onClick never sees vBtn5 on tablets.
			Drawable d = getDrawable(R.drawable.e1_5_02_1, true);
			d.setAlpha(128);
			vBtn5.setBackgroundDrawable(d);
			vBtn5.setEnabled(false);
		} else {
			vBtn5.setBackgroundDrawable(getButtonBg());
			vBtn5.setOnClickListener(this);
		}
	}
	
	@Override
	protected void fillData() {
		super.fillData();
	}
	
	@Override
	protected int getDescTitleId() {
		return R.drawable.g1_2_04_3;
	}
	
	@Override
	protected int getImgsTitleId() {
		return R.drawable.g1_2_04_1;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(app.getRightMenuTransitId() != null) {
			main.popFragment();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The superclass handles the click first; the buttons are then matched by object identity.
		super.onClick(v);
		if(v == vBtn0) {
			toBookingSetup();
		} else if(v == vBtn1) {
			toInfoScreen(TheatersInfoTicketFragment.TYPE_INFO);
		} else if(v == vBtn2) {
			toEventFragment2(data.getId(), 2, data.getId());
		} else if(v == vBtn3) {
			toInfoScreen(TheatersInfoTicketFragment.TYPE_TICKET);
		} else if(v == vBtn4) {
			addFav(Config.FAV_THEATER, data.getId(), "", -1);
		} else if(v == vBtn5) {
			showConfirmDialog(0, "立即播出電話，給這間威秀影城？", "CALL VIESHOW CINEMAS NOW?", this);
		} else if(v == vLocation) {
			// A geo URI with 0,0 and a query puts a labelled pin at the coordinates, for example
			// "geo:0,0?q=25.03,121.56(Name)".
			Uri uri = Uri.parse("geo:0,0?q=" + theater.getLatitude() + "," + theater.getLongitude() + "(" + data.getNameZh() + ")");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
	
	private void toInfoScreen(int type) {
		Bundle args = new Bundle();
		// Copying this page's arguments into a new Bundle passes them on without changing this
		// fragment's own args.
		args.putAll(this.args);
		args.putInt(TheatersInfoTicketFragment.ARG_TEXT_TYPE, type);
		args.putString("com.evvirel.ARG_DATA_ID", data.getId());
		toFragment(new TheatersInfoTicketFragment(main), args, FRAG_ANIM_FLOW_LEFT);
	}

	/**
	 * Left empty so this page adds nothing to the action bar.
	 */
	@Override
	protected void setupActionbar() {
		
	}
	
	@Override
	public void onSelect(int type, boolean yes) {
		// call theater
		if(type == 0) {
			if(yes) {
				Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + theater.getPhone()));
				startActivity(call);
			}
		}
	}

}
