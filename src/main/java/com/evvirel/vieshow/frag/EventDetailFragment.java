/*
 * Shows the detail page of one event: image, Chinese name, start and end dates, location, and an
 * HTML description, with close, booking, bookmark and sharing buttons. onCreate restores event
 * data, then looks the event up by the ID in the fragment arguments and reads the event type (1
 * for movie events, anything else is handled as theater events). createView fills the static
 * parts. onResume loads the description, so it is reloaded on every resume. Clicks go first to the
 * base class together with the event, then close the page, store booking arguments and open
 * booking, or add a bookmark.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.config.Config;
import com.evvirel.config.ConfiguratorFactory;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.EventData;

/**
 * Lint flags fragments with non-default constructors; the no-argument constructor below is kept so
 * the system can still recreate the fragment.
 */
@SuppressLint("ValidFragment")
public class EventDetailFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Argument key for the source ID that the booking button forwards as ARG_DATA_ID and the
	 * bookmark button passes to addFav.
	 */
	public static final String EVENT_SRC_ID = "com.evvirel.vieshow.frag.EventDetailFragment.SRC_ID";
	
    private EventData event;
    private int eventType;
      
    private ImageView mImage;
    private TextView mStart;
    private TextView mEnd;
    private TextView mLocation;
    
    private WebView desc;
    
    private ImageButton mClose;
    private ImageButton mbooking;
    private ImageButton mBookmark;
    
    /**
     * The system-used no-argument constructor binds to the static MainActivity.instance.
     */
    public EventDetailFragment() { this(MainActivity.instance); }
    public EventDetailFragment(MainActivity main) { super(main, true, false); }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Runs before the lookup below so that event data saved in the bundle is back in the app's
    	// event manager when the ID is resolved.
    	EventsFragment2.restoreEventData(app, savedInstanceState);
    	
    	event = app.getEventManager().getById(args.getString("com.evvirel.vieshow.ID"));
    	// Defaults to 0, which getActionbarTitle and onClick handle the same way as 2, since they
    	// only test for 1.
    	eventType = args.getInt(EventsFragment.EVENT_TYPE, 0);
    }
    
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_event_detail, container, false);
		// Hardware acceleration is turned off for the scroll container through the configurator.
		ConfiguratorFactory.getConfigurator(main, false).disableHardwareAccelerated(fragView.findViewById(R.id.event_scroll));
		
		mClose = (ImageButton) fragView.findViewById(R.id.close);
        mClose.setImageDrawable(getBackButtonDrawable());
        mClose.setOnClickListener(this);
        
        fragView.findViewById(R.id.showing_movie_image_bg).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
        
        mImage = (ImageView) fragView.findViewById(R.id.showing_movie_image);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadImage(mImage, event.getImageUrl());
        
        ((TextView)fragView.findViewById(R.id.showing_name_zh)).setText(event.getNameZh());
        // The English name view is hidden; the three title/value pairs below come from the
        // movie-detail layout and are relabelled for start date, end date and location.
        fragView.findViewById(R.id.showing_name_en).setVisibility(View.GONE);
        
        ((TextView)fragView.findViewById(R.id.showing_type_title)).setText("開始日期");
        ((TextView)fragView.findViewById(R.id.showing_director_title)).setText("截止日期");
        ((TextView)fragView.findViewById(R.id.showing_actors_title)).setText("活動地點");
        mStart = ((TextView)fragView.findViewById(R.id.showing_type));
        mStart.setText(event.getStartDate());
        mEnd = ((TextView)fragView.findViewById(R.id.showing_director));
        mEnd.setText(event.getEndDate());
        mLocation = ((TextView)fragView.findViewById(R.id.showing_actors));
        mLocation.setText(event.getLocation());
        
        View v = fragView.findViewById(R.id.event_options_bg);
        v.setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
        mbooking = (ImageButton) fragView.findViewById(R.id.event_booking);
        
        // A res_code of 600 selects a different booking button image.
        if(getResources().getInteger(R.integer.res_code) == 600)
        	mbooking.setImageBitmap(getBitmap(R.drawable.e1_2_03_01));
        else
        	mbooking.setImageBitmap(getBitmap(R.drawable.h1_3_03));
        mbooking.setBackgroundDrawable(getButtonBg());
        mbooking.setOnClickListener(this);
        
        mBookmark = (ImageButton) fragView.findViewById(R.id.event_bookmark);
        mBookmark.setImageBitmap(getBitmap(R.drawable.e1_2_03_02));
        mBookmark.setBackgroundDrawable(getButtonBg());
        mBookmark.setOnClickListener(this);
        
        v = fragView.findViewById(R.id.event_desc_bg);
        v.setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
        ((ImageView)fragView.findViewById(R.id.event_desc_title)).setImageBitmap(getBitmap(R.drawable.h1_3_04));
        desc = (WebView)fragView.findViewById(R.id.event_desc);
        
        // The share, Facebook and email views are wired to this fragment's onClick, which hands
        // them to super.onClick together with the event.
        setupSharing(false);
        vShare.setOnClickListener(this);
        vFb.setOnClickListener(this);
        vEmail.setOnClickListener(this);
        
		return fragView;
	}
	
	@Override 
    public void onResume() {
		super.onResume();
		// Wraps the description in a minimal UTF-8 HTML page with no base URL; doing this in
		// onResume refreshes it each time the fragment comes back.
		this.desc.loadDataWithBaseURL(null, "<!DOCTYPE html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><html><head><title></title></head><body>" + event.getDesc() + "</body></html>", "text/html; charset=UTF-8", "UTF-8", null);
		// Transparent so the tiled fragment background shows behind the text.
		this.desc.setBackgroundColor(Color.TRANSPARENT);
    }

	/**
	 * eventType 1 picks entry 0 of events_items; every other value picks entry 1.
	 */
	@Override protected String getActionbarTitle() { return getResources().getStringArray(R.array.events_items)[eventType == 1 ? 0 : 1]; }
	@Override protected void setupActionbar() {}
	
	@Override public void onClick(View v) {
		// The base handler runs for every click, including the close, booking and bookmark buttons
		// handled below.
		super.onClick(v, event);
		// Booking writes the display type (movie events for type 1, theater events otherwise) and
		// the source ID into args before toBookingSetup; bookmarking stores the event ID, source
		// ID and event type.
		if (v == mClose) main.popFragment();
		else if (v == mbooking) { args.putInt("com.evvirel.ARG_DISPLAY_TYPE", eventType == 1 ? Config.TYPE_EVENTS_MOVIE : Config.TYPE_EVENTS_THEATER);
		                          args.putString("com.evvirel.ARG_DATA_ID", args.getString(EventDetailFragment.EVENT_SRC_ID));
		                          toBookingSetup(); }
		else if (v == mBookmark) addFav(Config.FAV_EVENT, event.getId(), args.getString(EVENT_SRC_ID), args.getInt(EventsFragment.EVENT_TYPE));
	}

	@Override protected Drawable getDefaultBgDrawable() {
		// The e1_2_00 bitmap is repeated on both axes to fill the whole fragment.
		BitmapDrawable bgTile = (BitmapDrawable)getDrawable(R.drawable.e1_2_00);
		bgTile.setTileModeX(Shader.TileMode.REPEAT);
		bgTile.setTileModeY(Shader.TileMode.REPEAT);
		return bgTile;
	}
}
