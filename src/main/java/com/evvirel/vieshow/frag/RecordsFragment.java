/*
 * Shows the user's booking records in a list with current and history tabs, and fetches them again
 * through the app's network manager each time the fragment resumes. The retrieval task reports to
 * this fragment's onSucceed and onFailed, which replace the shared records list and refresh the
 * inner adapter. On failure, a cached file is parsed and passed through the same success path. The
 * adapter filters records by the selected tab on every count and item lookup. In delete mode it
 * shows a delete icon on current rows, which leads to a confirm dialog, a cancel task and then a
 * fresh retrieval.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.config.Config;
import com.evvirel.net.DataRetrievalManager.DataType;
import com.evvirel.net.DataRetrievalTask.OnCompletedListener;
import com.evvirel.net.RecordCancelTask;
import com.evvirel.net.RecordRetrievalTask;
import com.evvirel.net.RecordRetrievalTask.Record;
import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.NotificationChecker;
import com.evvirel.vieshow.NotificationReceiver;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment.OnSelectListener;
import com.markupartist.android.widget.ActionBar.AbstractAction;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONException;

@SuppressLint("SimpleDateFormat")
public class RecordsFragment extends BaseFragment implements OnClickListener, OnCompletedListener<ArrayList<Record>>  {
	
	/**
	 * Tab identifiers, stored in type and compared by the adapter when it filters rows.
	 */
	public static final int RECORDS_CURRENT = 0,  RECORDS_HISTORY = 1;
	
	/**
	 * Selected tab; it decides which records the adapter counts and shows, and whether delete
	 * icons can appear.
	 */
	private int type = RECORDS_CURRENT;
	/**
	 * Tutorial overlay view; it stays null when no tutorial was inflated or after dismissal, which
	 * is why show and hide check it first.
	 */
	private View tutorial;
	private ImageView recordCurrent, 
					recordHistory;
	
	/**
	 * Full list from the last result, holding both current and history records; it stays null
	 * until the first result arrives.
	 */
	private ArrayList<Record> records;
	private RecordsAdapter adapter;
	
	private AbstractAction deleteAction;
	/**
	 * Toggled by the action bar delete button; rows show their delete icon only when this is set
	 * and the current tab is selected.
	 */
	private boolean deleteMode;
	
	/**
	 * Handle of the last queued network task, cleared when a result arrives.
	 */
	private Future<Void> retrievalTask;
	/**
	 * Row chosen for cancellation, held from the delete click through the confirm dialog to the
	 * task result.
	 */
	private DataHolder toBeModifiedData;
	
	public RecordsFragment(MainActivity main) {
		super(main, true, false);
	}
	
	/**
	 * Takes the activity from MainActivity's static instance, so that activity must already exist.
	 */
	public RecordsFragment() {
		this(MainActivity.instance);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		main.showLoading(false);
	}
	
	public void showTutorial() {
		if (tutorial != null) {
			tutorial.setVisibility(View.VISIBLE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTutorial() {
		if (tutorial != null) {
			tutorial.setVisibility(View.GONE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);
		}
	}

	public void dismissTutorial() {
		if (tutorial != null) {
			tutorial.setVisibility(View.GONE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);
			((ViewGroup)main.findViewById(R.id.lay_base)).removeView(tutorial);
			
			tutorial = null;
		}
	}
	
	public boolean isShowingTutorial() {
		return tutorial != null && tutorial.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refetches on every resume, so bookings changed elsewhere appear when the user returns.
		updateRecords();
	}

	/**
	 * Queues a retrieval with this fragment as the listener, so the result lands in onSucceed or
	 * onFailed below.
	 */
	private void updateRecords() {
		main.showLoading(false);
		
		RecordRetrievalTask recordTask = new RecordRetrievalTask();
		recordTask.setOnCompletedListener(this);
		retrievalTask = app.getNetworkManager().addTask(recordTask);
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_records, container, false);	
		
		recordCurrent = (ImageView)fragView.findViewById(R.id.records_current);
		recordCurrent.setOnClickListener(this);
			
		recordHistory = (ImageView)fragView.findViewById(R.id.records_history);
		recordHistory.setOnClickListener(this);
			
		((ImageView)fragView.findViewById(R.id.records_end)).setBackgroundDrawable(getDrawable(R.drawable.d1_1_02_4));
		((ImageView)fragView.findViewById(R.id.records_end)).setImageDrawable(getResources().getDrawable(R.drawable.dummy_1px));
			
		ListView list = (ListView)fragView.findViewById(R.id.records_list);
		list.setBackgroundDrawable(getDrawable(R.drawable.d1_1_02_5));
			
		adapter = new RecordsAdapter();
		list.setAdapter(adapter);
		
		// The adapter must already exist here, because selectTab calls notifyDataSetChanged on it.
		selectTab(RECORDS_CURRENT);
		
		// The tutorial is considered only on a fresh creation, not when the fragment is restored
		// from saved state.
		if (savedInstanceState == null) {
			if (type == RECORDS_CURRENT) {
				SharedPreferences pref = main.getPreferences(Activity.MODE_PRIVATE);
				// If the stored value is 3, count becomes 2, so the tutorial shows and 2 is saved.
				// If the stored value is 0, count becomes -1, nothing shows and nothing is
				// written.
				int count = pref.getInt("tutorial_records", Config.TUTORIAL_COUNT) - 1;
				if (count >= 0) {
					ViewStub vs = (ViewStub)fragView.findViewById(R.id.stub_tutorial);
					tutorial = vs.inflate();
					main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
					((ImageView)fragView.findViewById(R.id.tutotiral_records_delete)).setImageDrawable(app.getDrawable2(R.drawable.d1_2_01));
					((ImageView)fragView.findViewById(R.id.tutotiral_records_info)).setImageDrawable(app.getDrawable2(R.drawable.d1_2_02));
					((ImageView)fragView.findViewById(R.id.tutotiral_records_new)).setImageDrawable(app.getDrawable2(R.drawable.d1_2_03));
					tutorial.setOnClickListener(this);
					
					pref.edit().putInt("tutorial_records", count).commit();
				}
			}
		}
		
		return fragView;
	}
	
	/**
	 * Swaps the selected and unselected images of both tab buttons and refilters the list for the
	 * new tab.
	 */
	private void selectTab(int type) {
		this.type = type;
		
		recordCurrent.setImageBitmap(getBitmap(type == RECORDS_CURRENT ? R.drawable.d1_2_01_1_2 : R.drawable.d1_2_01_1_1));
		recordHistory.setImageBitmap(getBitmap(type == RECORDS_HISTORY ? R.drawable.d1_2_01_2_2 : R.drawable.d1_2_01_2_1));
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected String getActionbarTitle() {
		return getResources().getStringArray(R.array.myvieshow_items)[1];
	}
	
	@Override
	protected void setupActionbar() {
		addInfoButton(R.string.url_info_fav, true, false);
	
		Drawable icon = getDrawable(R.drawable.d1_1_01_1, true);
		// Each press flips delete mode, redraws rows so their delete icons appear or vanish, and
		// swaps the button image to match.
		deleteAction = new AbstractAction(true, icon, icon) {
			@Override
			public void performAction(View view) {
				deleteMode = !deleteMode;
				adapter.notifyDataSetChanged();
				
				Drawable d = RecordsFragment.this.getDrawable(deleteMode ? R.drawable.d1_1_01_3 : R.drawable.d1_1_01_1);
				deleteAction.setDrawable(d, d);
			}
		};
		ab.addAction(deleteAction);
	}

	@Override
	public void onClick(View v) {
		main.resetBackGuard();
		
		// Tapping the overlay removes it for good; tapping the tab that is already selected does
		// nothing.
		if (v == tutorial) {
			dismissTutorial();
		} else if (v == recordCurrent) {
			if (type != RECORDS_CURRENT) {
				selectTab(RECORDS_CURRENT);
			}
		} else if (v == recordHistory) {
			if (type != RECORDS_HISTORY) {
				selectTab(RECORDS_HISTORY);
			}
		}
	}

	@Override
	public void onSucceed(DataType id, ArrayList<Record> result) {
		// Replaces the whole list instead of merging; the adapter filters it again for the current
		// tab.
		records = result;
		adapter.notifyDataSetChanged();
		
		main.hideLoading();
		
		if (id == DataType.ID_CANCEL_BOOKING) {
			NotificationChecker.remove(getActivity(), toBeModifiedData.record.txnid);
			toBeModifiedData = null;
		}
		
		retrievalTask = null;
	}

	@Override
	public void onFailed(DataType id, Object reason) {
        main.hideLoading();
        
        if (NetUtil.isConnected(main)) {
        	showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);
        } else {
        	main.showNoNetworkDialog();
        }
        
        // A failed cancel attempt is over, so its pending row is released before anything else
        // runs.
        if (id == DataType.ID_CANCEL_BOOKING)
        	toBeModifiedData = null;
		retrievalTask = null;
		
		// Use cached data
		File f = new File(app.getDataDir(), "record.cache");
		if (f.exists()) {
			try {
				DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
				// The whole file is read into one buffer sized from its length, with a single read
				// call.
				byte[] data = new byte[(int)f.length()];
				din.read(data, 0, data.length);
				din.close();
				// Cached data goes through the same success path, so the list and the loading
				// indicator update as if the data had been fetched.
				onSucceed(id, RecordRetrievalTask.parseRecords(new String(data, "UTF-8")));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Per-row view cache kept in the row's tag. The record field is rebound on every getView, so a
	 * delete click always refers to the row's current record.
	 */
	static class DataHolder {
		TextView txnid, theaterName, movieName, orderDate,
				 movieDate, ticketCount, seats, tickets, service, total;
		ImageView del;
		
		Record record;
	}
	
	/**
	 * Presents only the records matching the selected tab, and handles the delete, confirm and
	 * cancel sequence for a single row.
	 */
	class RecordsAdapter extends BaseAdapter implements OnClickListener, OnSelectListener, OnCompletedListener<String> {

        /**
         * Patterns put quoted literal characters between year, month and day; the movie pattern
         * adds a 24-hour time.
         */
        final SimpleDateFormat bookingDateSdf = new SimpleDateFormat("yyyy'\u5e74'MM'\u6708'dd'\u65e5'"),
				movieDateSdf = new SimpleDateFormat("yyyy'\u5e74'MM'\u6708'dd'\u65e5' HH:mm");
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int duration = getResources().getInteger(R.integer.menu_subitem_ani_time);
		
		public RecordsAdapter() {
		}

		/**
		 * Counts the records whose isHistory flag matches the tab. For example, with 5 records of
		 * which 2 are history, the current tab reports 3.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if (records == null) return count;
			else {
				for (int i = 0; i < records.size(); ++i) {
					if (records.get(i).isHistory) {
						if (type == RECORDS_HISTORY) count++;
					} else {
						if (type == RECORDS_CURRENT) count++;
					}
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			if (records == null) return null;
			else {
				int count = 0;
				for (int i = 0; i < records.size(); ++i) {
					if (records.get(i).isHistory) {
						if (type == RECORDS_HISTORY) {
							if (count == position) return records.get(i);
							else count++;
						}
					} else {
						if (type == RECORDS_CURRENT) {
							if (count == position) return records.get(i);
							else count++;
						}
					}
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			main.resetBackGuard();
			
			final DataHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_record, parent, false);
				
				holder = new DataHolder();
				holder.txnid = (TextView)convertView.findViewById(R.id.record_txnid);
				holder.theaterName = (TextView)convertView.findViewById(R.id.record_theater);
				holder.movieName = (TextView)convertView.findViewById(R.id.record_movie_name);
				holder.orderDate = (TextView)convertView.findViewById(R.id.record_booking_date);
				holder.movieDate = (TextView)convertView.findViewById(R.id.record_time);
				holder.ticketCount = (TextView)convertView.findViewById(R.id.record_ticket_count);
				holder.seats = (TextView)convertView.findViewById(R.id.record_seats);
				holder.tickets = (TextView)convertView.findViewById(R.id.record_ticket);
				holder.service = (TextView)convertView.findViewById(R.id.record_service);
				holder.total = (TextView)convertView.findViewById(R.id.record_total);
				holder.del = (ImageView)convertView.findViewById(R.id.record_del);
				
				// The listener and the tag are set once per inflated row. The tag links the delete
				// icon back to its holder for onClick.
				holder.del.setImageDrawable(getBackButtonDrawable());
				holder.del.setOnClickListener(this);
				holder.del.setTag(holder);
				
				convertView.setTag(holder);
				
				convertView.findViewById(R.id.record_bg).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
			} else {
				holder = (DataHolder)convertView.getTag();
			}
			
			// The position is within getCount, so a matching record exists for it.
			final Record rec = (Record)getItem(position);
			
			holder.record = rec;
			holder.txnid.setText(rec.txnid);
			holder.theaterName.setText(rec.theaterName);
			holder.movieName.setText(rec.movieName);
			holder.orderDate.setText(bookingDateSdf.format(rec.bookingDateDate));
			holder.movieDate.setText(movieDateSdf.format(rec.movieDateDate));
			holder.ticketCount.setText(rec.ticketCount);
			
			StringBuilder sb = new StringBuilder();
			// Joins seats with commas; for example, ["A1", "A2"] becomes "A1, A2".
			for (int i = 0; i < rec.seats.length; ++i) {
				if (i > 0) sb.append(", ");
				sb.append(rec.seats[i]);
			}
			holder.seats.setText(sb.toString());
			holder.tickets.setText(rec.ticket);
			holder.service.setText(rec.service);
			holder.total.setText(rec.total);
			
			holder.del.setVisibility(deleteMode && type == RECORDS_CURRENT ? View.VISIBLE : View.GONE);
					
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Clicks count only in delete mode, since the icon is hidden otherwise.
			if (deleteMode) {
				toBeModifiedData = (DataHolder)v.getTag();
				// The confirm result comes back to this adapter's onSelect.
				showConfirmDialog(0, "\u662f\u5426\u78ba\u5b9a\u53d6\u6d88\u8a02\u7968\uff1f", "CANCEL MOVIE?", this);
			}
		}

		@Override
		public void onSelect(int type, boolean yes) {
			cdf = null;
			// Yes cancels the booking by its theater id and transaction id. No just forgets the
			// chosen row.
			if (yes) {
				final RecordCancelTask recordTask = new RecordCancelTask(toBeModifiedData.record.theaterId, toBeModifiedData.record.txnid);
				recordTask.setOnCompletedListener(this);
				retrievalTask = app.getNetworkManager().addTask(recordTask);
				
				main.showLoading(false);
			} else {
				toBeModifiedData = null;
			}
		}

		/**
		 * After a successful cancel, the whole list is fetched again, and any stored or shown
		 * notification for that transaction is removed.
		 */
		@Override
		public void onSucceed(DataType id, String txnid) {
			updateRecords();
			NotificationChecker.remove(ApplicationSettings.getInstance(), txnid);
			NotificationReceiver.cancelNotification(ApplicationSettings.getInstance(), txnid);
		}

		@Override
		public void runOnUiThread(Runnable runnable) {
			main.runOnUiThread(runnable);
		}

		@Override
		public void onFailed(DataType id, Object reason) {
			// Shows a generic error when the device is online and a no-network dialog otherwise,
			// the same choice the fragment makes for retrieval failures.
			if (NetUtil.isConnected(main)) {
	        	showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);
	        } else {
	        	main.showNoNetworkDialog();
	        }
			
			main.hideLoading();
		}
	}
}
