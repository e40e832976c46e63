/*
 * Lists either the movies or the theaters that have events, chosen by the EVENT_TYPE argument: 1
 * for movies, 2 for theaters, anything else rejected in onCreate. On each resume, an empty event
 * manager makes it queue an EventsTask and show a loading indicator. Otherwise it calls onSucceed
 * at once. onSucceed rebuilds the item list on the UI thread and refreshes the adapter. onFailed
 * shows an error at once or, while the fragment is hidden or paused, sets a flag so the next
 * onResume shows it. Each row loads its image in the background and opens the event page through
 * its detail button.
 */
package com.evvirel.vieshow.frag;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.EventsTask;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.IData;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.TheaterData;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Receives the EventsTask result through onSucceed and onFailed.
 */
public class EventsFragment extends BaseFragment implements DataRetrievalTask.OnCompletedListener<Void> {

	public static final String EVENT_TYPE = "com.evvirel.vieshow.EVENT_TYPE";
	
	private ListView list;
	/**
	 * Only the list matching eventType is filled; both stay null until onSucceed runs, which makes
	 * the adapter report zero rows.
	 */
	private ArrayList<MovieData> movieData;
	private ArrayList<TheaterData> theaterData;
	private EventListAdapter adapter;
	
	private int eventType;
	
	public EventsFragment() { this(MainActivity.instance); }
    public EventsFragment(MainActivity main) { super(main, true, false); }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Missing argument reads as 0 and is rejected together with any value other than 1 or 2.
        eventType = args.getInt(EVENT_TYPE, 0);
        // 1 = movie events, 2 = theater events
        if (eventType != 1 && eventType != 2)
        	throw new IllegalArgumentException("Fragment argument EVENT_TYPE is not set or incorrect (should be EVENT_MOVIE or EVENT_THEATER):" + eventType);
    }
    
    @Override 
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	fragView = inflater.inflate(R.layout.frag_events_list, container, false);
    	list = (ListView) fragView.findViewById(R.id.event_list);
    	adapter = new EventListAdapter();
    	list.setAdapter(adapter);
    	return fragView;
    }

    /**
     * Type 1 (movies) uses entry 0 of events_items, type 2 entry 1.
     */
    @Override protected String getActionbarTitle() { return getResources().getStringArray(R.array.events_items)[eventType == 1 ? 0 : 1]; }
	@Override protected void setupActionbar() {}
    
	@Override public void onResume() {
    	super.onResume();
    	// Besides this fragment, the second pop removes the one below it.
    	if (app.getRightMenuTransitId() != null) {
    		main.popFragment(); // pop the current EventsFragment
    		main.popFragment();
    	}
    	// Called on every resume; when events are already loaded it goes straight to onSucceed and
    	// rebuilds the list.
    	checkAndDownloadEvents();
    	// A failure reported while the fragment was hidden or paused is shown here once and then
    	// cleared.
    	if (showFailed) {
	   		 if (NetUtil.isConnected(main)) showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);
	   		 else main.showNoNetworkDialog();
	   		 showFailed = false;
	   	}
    }

    private boolean showFailed;
    /**
     * Holds the Future returned by the network manager; onFailed resets it to null.
     */
    private Future<Void> retrievalTask;
    void checkAndDownloadEvents() {
    	// An empty manager, including one that loaded zero events, starts a new download.
    	if (app.getEventManager().size() == 0) {
    		EventsTask eventsTask = new EventsTask();
	        eventsTask.setOnCompletedListener(this);
	        retrievalTask = app.getNetworkManager().addTask(eventsTask);
	        main.showLoading(false);
    	}
    	else onSucceed(DataRetrievalManager.DataType.ID_RETRIEVE_EVENTS, null);
    };
    
    /**
     * Posted to the UI thread because it can be reached from the network callback as well as
     * directly from checkAndDownloadEvents.
     */
    @Override public void onSucceed(final DataRetrievalManager.DataType id, Void result) { 
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (eventType == 1) {
					movieData = app.getUpcomingMovieManager().getDataWithEvent();
					// Upcoming movies come first in the list, followed by showing movies.
					movieData.addAll(app.getShowingMovieManager().getDataWithEvent());
				}
				else {
					theaterData = app.getTheaterManager().getDataWithEvent();
				}
				// hideLoading also runs on the direct path where no loading was shown; any other
				// data type throws on the UI thread.
				if (id == DataRetrievalManager.DataType.ID_RETRIEVE_EVENTS) {
					main.hideLoading();
					adapter.notifyDataSetChanged();
				}
				else throw new IllegalArgumentException();
			}
		});
    }
    
    @Override public void onFailed(DataRetrievalManager.DataType type, Object errorDetail) {
    	retrievalTask = null;
    	main.hideLoading();
    	// Error display is deferred via showFailed while the fragment cannot show a dialog;
    	// otherwise connectivity decides between the generic error and the no-network dialog.
    	if (!isVisible() || isPaused()) showFailed = true;
    	else if (NetUtil.isConnected(main)) showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);
   		else main.showNoNetworkDialog();
    }
    
    private Drawable getCustomButtonBg() {
		StateListDrawable mainButtonState = new StateListDrawable();
		// The state list takes the first matching entry: "not pressed" shows e1_4_06_1, pressed
		// shows e1_4_06_2.
		mainButtonState.addState(new int[]{-android.R.attr.state_pressed}, getDrawable(R.drawable.e1_4_06_1, true));
		mainButtonState.addState(new int[]{android.R.attr.state_pressed}, getDrawable(R.drawable.e1_4_06_2, true));
		return mainButtonState;
	}
    
class EventListAdapter extends BaseAdapter implements View.OnClickListener, ImageLoaderTask.ImageDisplayedListener {

    	/**
    	 * Obtained from the activity when the adapter is created in createView, so the fragment
    	 * must be attached by then.
    	 */
    	final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE); // used in getView() for acquiring views from XML
    	final int duration = getResources().getInteger(R.integer.menu_subitem_ani_time);
    	
    	public EventListAdapter() { }
    	
		@Override public int getCount() { 
			
			// Counts the list for the current type, treating a not-yet-loaded list as empty.
			if(eventType == 1)
				return movieData == null ? 0 : movieData.size();
			else
				return theaterData == null ? 0 : theaterData.size();
		}

		@Override
		public Object getItem(int position) {
			if(eventType == 1)
				return movieData.get(position);
			else
				return theaterData.get(position);
		}

		/**
		 * Row position doubles as the item ID.
		 */
		@Override public long getItemId(int position) { return position; }
		
		@Override public int getViewTypeCount() { return 1; }
		@Override public int getItemViewType(int position) { return 0; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			main.resetBackGuard();
			DataHolder holder; 
			// A new row gets a holder stored as the tag of the row, the image and the detail
			// button, so onClick and onImageDisplayed can find it; the detail background differs
			// between handset and tablet.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_event, parent, false);
				holder = new DataHolder();
				holder.ivImage = (ImageView)convertView.findViewById(R.id.event_image);
				holder.ivImage.setTag(holder);
				holder.ibDetail = (ImageButton)convertView.findViewById(R.id.event_detail);
				holder.ivImageBg = convertView.findViewById(R.id.event_image_bg);
				holder.textZh = (TextView)convertView.findViewById(R.id.event_text_zh);
				holder.textEn = (TextView)convertView.findViewById(R.id.event_text_en);
				
				convertView.setTag(holder);
				if (isHandset()) holder.ibDetail.setBackgroundDrawable(getCustomButtonBg());
				else holder.ibDetail.setBackgroundDrawable(getTabletButtonDrawable());
				holder.ibDetail.setImageBitmap(getBitmap(R.drawable.e1_2_07_04));
				holder.ibDetail.setOnClickListener(this);
				holder.ibDetail.setTag(holder);
				convertView.findViewById(R.id.event_bg).setBackgroundDrawable(getButtonBg());
			}
			else 
				holder = (DataHolder)convertView.getTag();
			IData data;
			if(eventType == 1)
				data = movieData.get(position);
			else
				data = theaterData.get(position);
			holder.textZh.setText(data.getNameZh());
			
			// A recycled row may still have a loader for its previous item; cancelling it keeps
			// that image from landing on the new item.
			if (holder.imgLoaderTask != null) {
				holder.imgLoaderTask.cancel(true);
				holder.imgLoaderTask = null;
			}
			
			holder.data = data;
			ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
			opts.srcUri = data.getImageUrl();
			if(eventType == 1)
				holder.textEn.setText(((MovieData)data).getNameEn());
			else
				holder.textEn.setText(((TheaterData)data).getNameEn());
			
			holder.ivImage.setVisibility(View.VISIBLE);
				
			// A "local:" source becomes a File built from the whole URI string; any other URL is
			// mapped to its cache file.
			if (opts.srcUri.startsWith("local:"))
				opts.srcFile = new File(opts.srcUri);
			else 
				opts.srcFile = app.urlToCacheFile(opts.srcUri);
				
			opts.postAniId = R.anim.fade_in;
			// Kept in the holder so the next bind of this row can cancel it; image callbacks come
			// back to this adapter.
			holder.imgLoaderTask = new ImageLoaderTask(holder.ivImage, opts, this); // the adapter receives the image callbacks
			
			return convertView; 
		}

		@Override
		public void onClick(View v) {
			DataHolder dataHolder = (DataHolder)v.getTag();
			// The item ID is passed both as the event ID and as the source ID.
			toEventFragment2(dataHolder.data.getId(), eventType, dataHolder.data.getId());
		}

		@Override
		public void onImageDisplayed(final ImageView targetView) {
			// Nothing is done once the activity is gone or finishing.
			if (getActivity() == null || getActivity().isFinishing()) return;
			
			// The background change is posted to the UI thread; the holder is found through the
			// image view's tag set in getView.
			getActivity().runOnUiThread(new Runnable() { @Override public void run() { 
				((DataHolder)targetView.getTag()).ivImageBg.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02a));; 
			}});
		}

		@Override
		public void onImageCanceled(ImageView targetView) {
		}
	}
    
    /**
     * Per-row holder that also tracks the bound item and its running image loader.
     */
    static class DataHolder {
		TextView textZh;
		TextView textEn;
		ImageView ivImage;
		View ivImageBg;
		ImageButton ibDetail;
		IData data;
		ImageLoaderTask imgLoaderTask;
	}
}
