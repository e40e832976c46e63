/*
 * Shows a scrolling list of the events attached to one movie or theater, and opens an event's
 * detail screen when a row is tapped. onCreate checks the event type argument and may refill the
 * event manager from a cached file. createView then finds the IEventHolder by the ARG_ID argument
 * and hands it to EventListAdapter, which reads counts and rows from it. Each row keeps a
 * DataHolder as its tag, so the row click listener and the image callback can reach the bound
 * EventData and views.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.net.EventsTask;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.EventData;
import com.evvirel.vieshow.data.IEventHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

@SuppressLint("ValidFragment")
public class EventsFragment2 extends BaseFragment implements
		View.OnClickListener {
	public static final String ARG_ID = "com.evvirel.vieshow.ID";

	/**
	 * Per-row view cache, stored as the tag of both the row and its image view; eventData is
	 * rebound on every getView call, so a click always sees the event the recycled row currently
	 * shows.
	 */
	static class DataHolder {
		ImageView ivImage;
		View ivImageBg;
		TextView textZh;
		TextView textStart;
		TextView textEnd;
		EventData eventData;
		/**
		 * Kept so that a recycled row can cancel the image load it started for its previous event.
		 */
		ImageLoaderTask imgLoaderTask;
	}

	private IEventHolder eventHolder;
	private EventListAdapter adapter;
	private int eventType;

	private ImageButton btnClose;

	private ListView list;

	/**
	 * Adapter over eventHolder that also serves as the click listener for every row and as the
	 * image callback that sets the image background once a picture is shown.
	 */
	class EventListAdapter extends BaseAdapter implements View.OnClickListener,
			com.evvirel.util.ImageLoaderTask.ImageDisplayedListener {
		final LayoutInflater inflater;
		final int duration;

		public EventListAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			duration = getResources().getInteger(R.integer.menu_subitem_ani_time);
		}

		@Override
		public int getCount() {
			// Returns 0 while no holder was found for the id, so the list stays empty; getItem and
			// getView are only asked for positions below this count.
			return eventHolder == null ? 0 : eventHolder.eventCount();
		}

		@Override
		public Object getItem(int position) {
			return eventHolder.getEvent(position);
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
			// A new row is inflated and its views are looked up once; later calls reuse them
			// through the tag.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_event2, parent, false);
				holder = new DataHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.event_image);
				// The image view also carries the holder, so onImageDisplayed can reach ivImageBg
				// from the ImageView alone.
				holder.ivImage.setTag(holder);
				holder.ivImageBg = convertView
						.findViewById(R.id.event_image_bg);
				holder.textZh = (TextView) convertView
						.findViewById(R.id.event_text_zh);

				holder.textStart = (TextView) convertView
						.findViewById(R.id.event_start);
				holder.textEnd = (TextView) convertView
						.findViewById(R.id.event_end);
				convertView.setTag(holder);
				convertView.setOnClickListener(this);
				convertView.findViewById(R.id.event_bg).setBackgroundDrawable(getButtonBgLight());
			} else {
				holder = (DataHolder) convertView.getTag();
			}

			EventData eventData = eventHolder.getEvent(position);

			holder.textZh.setText(eventData.getNameZh());
			holder.eventData = eventData;
			holder.textStart.setText("開始日期   " + eventData.getStartDate());
			holder.textEnd.setText("結束日期   " + eventData.getEndDate());

			// Cancels the previous event's load first; otherwise a late result could land in a row
			// that now shows another event.
			if (holder.imgLoaderTask != null) {
				holder.imgLoaderTask.cancel(true);
				holder.imgLoaderTask = null;
			}
			ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
			opts.srcUri = eventData.getImageUrl();

			holder.ivImage.setVisibility(View.VISIBLE);
			// A URI beginning with local: becomes a File built from the whole string; any other
			// URI is mapped to its cache file by app.urlToCacheFile.
			if (opts.srcUri.startsWith("local:"))
				opts.srcFile = new File(opts.srcUri);
			else
				opts.srcFile = app.urlToCacheFile(opts.srcUri);
			opts.postAniId = R.anim.fade_in;
			holder.imgLoaderTask = new ImageLoaderTask(holder.ivImage, opts, this);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			DataHolder dataHolder = (DataHolder) v.getTag();
			// Opens the detail for the tapped row's event and passes on this fragment's source id
			// and event type arguments; FavoriteFragment passes true as the last argument where
			// this passes false.
			toEventDetail(dataHolder.eventData.getId(), args.getString("com.evvirel.vieshow.frag.EventDetailFragment.SRC_ID"), args.getInt("com.evvirel.vieshow.EVENT_TYPE"), false);
		}

		@Override
		public void onImageCanceled(ImageView targetView) {
		}

		@Override
		public void onImageDisplayed(final ImageView targetView) {
			// Skipped once the activity is gone or finishing; the change is posted with
			// runOnUiThread, so the background is set on the UI thread whichever thread reports
			// the image.
			if (getActivity() != null && !getActivity().isFinishing())
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((DataHolder) targetView.getTag()).ivImageBg
								.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02a));
					}
				});
		}

	}

	public EventsFragment2() {
		// Binds to the activity held in MainActivity.instance, because the system recreates
		// fragments through the no-argument constructor.
		this(MainActivity.instance);
	}

	public EventsFragment2(MainActivity main) {
		super(main, true, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1 = movie events, 2 = theater events
		eventType = args.getInt("com.evvirel.vieshow.EVENT_TYPE", 0);
		// Any value other than 1 or 2 stops creation with an exception, and that includes the
		// default 0 of a missing argument.
		if (eventType != 1 && eventType != 2)
			throw new IllegalArgumentException(
					"Fragment argument EVENT_TYPE is not set or incorrect (should be EVENT_MOVIE or EVENT_THEATER):" + eventType);

		// Runs before createView, so the event manager may be refilled before eventHolder is
		// looked up.
		EventsFragment2.restoreEventData(app,savedInstanceState);
	}
	
	/**
	 * Refills the event manager from event.cache in the app data directory, but only when state is
	 * being restored and the manager is empty; a fresh start or a filled manager is left alone.
	 */
	public static void restoreEventData(ApplicationSettings app,Bundle savedInstanceState) {
		if (savedInstanceState != null
				&& app.getEventManager().size() == 0) {
			File f = new File(app.getDataDir(), "event.cache");
			try (DataInputStream din = new DataInputStream(
						new BufferedInputStream(new FileInputStream(f)))) {
				// The buffer is sized from the file length and parsed from offset 0 by
				// EventsTask.parseEvents.
				byte[] data = new byte[(int) f.length()];
				din.read(data, 0, data.length);
				EventsTask.parseEvents(data, 0);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_events_list2, container, false);

		btnClose = (ImageButton) fragView.findViewById(R.id.close);
		btnClose.setImageDrawable(getBackButtonDrawable());
		btnClose.setOnClickListener(this);

		list = (ListView) fragView.findViewById(R.id.event_list);

		String id = args.getString(ARG_ID);

		// Movie events look in upcoming movies first and fall back to showing movies; theater
		// events use the theater manager. A miss leaves eventHolder null and the list empty.
		if (eventType == 1) {
			eventHolder = app.getUpcomingMovieManager().getById(id);
			if (eventHolder == null)
				eventHolder = app.getShowingMovieManager().getById(id);
		} else {
			eventHolder = app.getTheaterManager().getById(id);
		}

		adapter = new EventListAdapter();
		list.setAdapter(adapter);
		return fragView;
	}

	@Override
	protected String getActionbarTitle() {
		String[] items = getResources().getStringArray(R.array.events_items);
		// Array index 0 titles movie events and index 1 titles theater events.
		return items[eventType == 1 ? 0 : 1];
	}

	@Override
	protected void setupActionbar() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// When a right-menu transition id is set, returning to this screen pops the fragment stack
		// twice.
		if (app.getRightMenuTransitId() != null) {
			main.popFragment();
			main.popFragment();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the close button is handled here; row clicks go to the adapter's listener.
		if (v == btnClose) {
			main.popFragment();
		}
	}

}
