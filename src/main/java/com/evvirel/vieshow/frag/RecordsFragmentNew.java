/*
 * Shows the user's booking records in a list split into a current tab and a history tab, and lets
 * the user cancel current bookings. On each resume it queues a RecordRetrievalTask; the result, or
 * on failure a copy parsed from record.cache, is stored in records, and the inner adapter filters
 * that list by the selected tab on every call. The action-bar delete button toggles deleteMode,
 * which shows a delete button on each current row. Tapping one stores that row's holder, asks for
 * confirmation, then queues a RecordCancelTask; when it succeeds the list reloads and the
 * notifications for that transaction are cleared. A tutorial overlay is shown on a limited number
 * of view creations, counted down in preferences.
 */
package com.evvirel.vieshow.frag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import com.markupartist.android.widget.ActionBar;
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
public class RecordsFragmentNew extends BaseFragment implements OnClickListener, OnCompletedListener<ArrayList<Record>> {
	/**
	 * Tab selectors kept in type; the adapter shows records whose isHistory flag matches the
	 * selected tab.
	 */
	public static final int RECORDS_CURRENT = 0;
	public static final int RECORDS_HISTORY = 1;
	
	private ImageView recordCurrent, recordHistory;
	private Typeface font;
	
	/**
	 * Future of the retrieval or cancel task currently queued on the network manager; set to null
	 * once a retrieval completes or fails.
	 */
	private Future<Void> retrievalTask;
	
	private ArrayList<Record> records;
	
	/**
	 * Toggled by the action-bar delete action; a row's delete button is visible only when this is
	 * true and the current tab is selected.
	 */
	private boolean deleteMode;
	
	private int type = RECORDS_CURRENT;  
	
	private RecordsAdapter adapter;
	
	private ActionBar.AbstractAction deleteAction;
	
	/**
	 * Holder of the row whose delete button was tapped. It is kept through the confirmation dialog
	 * so onSelect knows which record's theaterId and txnid to cancel, and cleared on a "no" answer
	 * or after a retrieval completes.
	 */
	private DataHolder toBeModifiedData;
	
	/**
	 * Inflated tutorial overlay, or null when none was inflated or it has been dismissed; every
	 * tutorial method checks for null first.
	 */
	private View tutorial;
	
	public RecordsFragmentNew(MainActivity main) {
		super(main, true, false);
	}
	
	/**
	 * Public no-argument constructor, as Android requires for fragments it recreates itself; it
	 * takes the activity from MainActivity.instance.
	 */
	public RecordsFragmentNew() {
		this(MainActivity.instance);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This typeface is later applied to each row's barcode text view.
		font = Typeface.createFromAsset(
				getActivity().getAssets(), "fonts/free3of9.ttf" );
		main.showLoading(false);
	}
	
	public void showTutorial() {
		if (tutorial!=null) {
			tutorial.setVisibility(View.VISIBLE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTutorial() {
		if (tutorial!=null) {
			tutorial.setVisibility(View.GONE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike hideTutorial, this also detaches the overlay from lay_base and drops the reference,
	 * so showTutorial can no longer bring it back.
	 */
	public void dismissTutorial() {
		if (tutorial!=null) {
			tutorial.setVisibility(View.GONE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);
			((ViewGroup)main.findViewById(R.id.lay_base)).removeView(tutorial);
			tutorial = null;
		}
	}
	
	public boolean isShowingTutorial(){
		return tutorial!=null&&tutorial.getVisibility()==View.VISIBLE;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records are fetched again on every resume, not only on creation, so the list reflects
		// bookings made or cancelled elsewhere.
		updateRecords();
	}
	
	/**
	 * Results return to this fragment's onSucceed or onFailed, which hide the loading indicator
	 * shown here.
	 */
	private void updateRecords() {
		main.showLoading(false);
		RecordRetrievalTask recordTask = new RecordRetrievalTask();
		recordTask.setOnCompletedListener(this);
		retrievalTask = app.getNetworkManager().addTask(recordTask);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_records, container, false);
        
        recordCurrent = (ImageView) fragView.findViewById(R.id.records_current);
        recordCurrent.setOnClickListener(this);
        recordHistory = (ImageView) fragView.findViewById(R.id.records_history);
        recordHistory.setOnClickListener(this);
        
        ((ImageView)fragView.findViewById(R.id.records_end)).setBackgroundDrawable(getDrawable(R.drawable.d1_1_02_4));
        ((ImageView)fragView.findViewById(R.id.records_end)).setImageDrawable(getResources().getDrawable(R.drawable.dummy_1px));

        ListView list = (ListView)fragView.findViewById(R.id.records_list);
        list.setBackgroundDrawable(getDrawable(R.drawable.d1_1_02_5));
        adapter = new RecordsAdapter();
        list.setAdapter(adapter);
        
        // Resets the tab to current each time the view is built; this also sets type before the
        // tutorial check below reads it.
        selectTab(RECORDS_CURRENT);
        
        // Runs only on a fresh creation, not after a state restore. The stored countdown starts at
        // Config.TUTORIAL_COUNT and drops by one each time; for example, a stored 1 becomes 0 and
        // the tutorial shows, while a stored 0 becomes -1 and it is skipped.
        if (savedInstanceState==null && type==RECORDS_CURRENT) {
        	SharedPreferences pref = main.getPreferences(Context.MODE_PRIVATE);
        	int count = pref.getInt("tutorial_records", Config.TUTORIAL_COUNT);
        	count--;
        	if (count>=0) {
                ViewStub vs = (ViewStub)fragView.findViewById(R.id.stub_tutorial);
                tutorial = vs.inflate();
        		main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
                ((ImageView)fragView.findViewById(R.id.tutotiral_records_delete)).setImageDrawable(app.getDrawable2(R.drawable.d1_2_01));
                ((ImageView)fragView.findViewById(R.id.tutotiral_records_info)).setImageDrawable(app.getDrawable2(R.drawable.d1_2_02));
                ((ImageView)fragView.findViewById(R.id.tutotiral_records_new)).setImageDrawable(app.getDrawable2(R.drawable.d1_2_03));
                // Tapping anywhere on the overlay reaches onClick, which dismisses it.
                tutorial.setOnClickListener(this);
        		pref.edit().putInt("tutorial_records", count).commit();
        	}
        }

        return fragView;
	}
	
	/**
	 * Changing type alone is not enough: notifyDataSetChanged makes the list call getCount and
	 * getItem again, which re-filter records for the new tab.
	 */
	private void selectTab(int type) {
		this.type = type;
		recordCurrent.setImageBitmap(getBitmap(type==RECORDS_CURRENT?R.drawable.d1_2_01_1_2:R.drawable.d1_2_01_1_1));
		recordHistory.setImageBitmap(getBitmap(type==RECORDS_HISTORY?R.drawable.d1_2_01_2_2:R.drawable.d1_2_01_2_1));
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
		// Uses the same drawable for both states; performAction swaps it to show whether delete
		// mode is on.
		deleteAction = new AbstractAction(true, icon, icon) {
			
			@Override
			public void performAction(View view) {
				deleteMode = !deleteMode;
				// Redraws the rows so getView shows or hides each delete button for the new mode.
				adapter.notifyDataSetChanged();
				Drawable d = RecordsFragmentNew.this.getDrawable(deleteMode?R.drawable.d1_1_01_3:R.drawable.d1_1_01_1);
				deleteAction.setDrawable(d, d);
			}
		};
		ab.addAction(deleteAction);
	}

	@Override
	public void onClick(View v) {
		// Every tap here, including tab switches and tutorial dismissal, resets the activity's
		// back guard first.
		main.resetBackGuard();
		if (v == tutorial) {
			dismissTutorial();
		} else if (v == recordCurrent) {
			if (type!=RECORDS_CURRENT) {
				selectTab(RECORDS_CURRENT);
			}
		} else if (v == recordHistory) {
			if (type!=RECORDS_HISTORY) {
				selectTab(RECORDS_HISTORY);
			}
		}
	}
	

	@Override
	public void onSucceed(DataType id, ArrayList<Record> result) {
		// Replaces the whole list, so the adapter's filtered counts and positions are recomputed
		// on the next draw.
		records = result;
		adapter.notifyDataSetChanged();
		main.hideLoading();
		// Only a cancel-booking result also removes the pending notification check for the record
		// held in toBeModifiedData.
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
		// The error dialog is shown first; afterwards, if a cached copy exists, it is parsed and
		// passed to onSucceed so the list still shows the last known records.
		toBeModifiedData = null;
		retrievalTask = null;
		File f = new File(app.getDataDir(), "record.cache");
		if(f.exists()) {
			try {
				DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
				// Reads the whole file into one buffer sized from its length, then decodes it as
				// UTF-8 JSON for RecordRetrievalTask.parseRecords.
				byte[] data = new byte[(int)f.length()];
				din.read(data, 0, data.length);
				din.close();
				onSucceed(id, RecordRetrievalTask.parseRecords(new String(data, "UTF-8")));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the list rows and also handles the delete flow: the row delete click, the
	 * confirmation answer and the cancel task's result.
	 */
	class RecordsAdapter extends BaseAdapter implements OnClickListener, OnSelectListener, OnCompletedListener<String> {
		
		final SimpleDateFormat bookingDateSdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日'");
		final SimpleDateFormat movieDateSdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日' HH:mm");
		final LayoutInflater inflater;
		
		final int duration;
		
		public RecordsAdapter() {
			duration = getResources().getInteger(R.integer.menu_subitem_ani_time);
			inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Counts only the records matching the selected tab. For example, with records [current,
		 * history, current] and the current tab, the count is 2.
		 */
		@Override
		public int getCount() {
			int count = 0;

			if (records==null) {
				return 0;
			}

			for (int i=0; i<records.size(); i++) {
				if (records.get(i).isHistory) {
					if (type==RECORDS_HISTORY) {
						count++;
					}
				} else if (type==RECORDS_CURRENT) {
					count++;
				}
			}

			return count;
		}

		/**
		 * Maps a filtered position back to the full list by walking it in the same order as
		 * getCount. With [current, history, current] on the current tab, position 1 skips the
		 * history record and returns index 2.
		 */
		@Override
		public Object getItem(int position) {
			
			if (records==null) {
				return null;
			}

			int count = 0;
			for (int i=0; i<records.size(); i++) {
				if (records.get(i).isHistory) {
					if (type==RECORDS_HISTORY) {
						if (count==position) {
							return records.get(i);
						}
						count++;
					}
				} else if (type==RECORDS_CURRENT) {
					if (count==position) {
						return records.get(i);
					}
					count++;
				}
			}
			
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
			// Rows are reused through the DataHolder stored as the view tag; only a new view looks
			// up its children and sets its listeners.
			main.resetBackGuard();

			DataHolder holder;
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
				holder.barcode = (TextView)convertView.findViewById(R.id.record_barcode);
				holder.barcode.setTypeface(font);
				holder.del = (ImageView)convertView.findViewById(R.id.record_del);
				holder.del.setImageDrawable(getBackButtonDrawable());
				holder.del.setOnClickListener(this);
				// The delete button carries the holder as its tag, so onClick can find which
				// record the tapped row currently shows.
				holder.del.setTag(holder);

				convertView.setTag(holder);

				convertView.findViewById(R.id.record_bg).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
			} else {
				holder = (DataHolder) convertView.getTag();
			}

			Record rec = (Record)getItem(position);
			holder.record = rec;
			holder.txnid.setText(rec.txnid);
			holder.theaterName.setText(rec.theaterName);
			holder.movieName.setText(rec.movieName);
			holder.orderDate.setText(bookingDateSdf.format(rec.bookingDateDate));
			holder.movieDate.setText(movieDateSdf.format(rec.movieDateDate));
			holder.ticketCount.setText(rec.ticketCount);
			StringBuilder sb = new StringBuilder();
			// Joins the seat labels with ", "; for example, seats {"A1","A2"} become "A1, A2", and
			// an empty array gives an empty string.
			for (int i=0; i<rec.seats.length; i++) {
				if (i>0) {
					sb.append(", ");
				}
				sb.append(rec.seats[i]);
			}
			holder.seats.setText(sb.toString());
			holder.tickets.setText(rec.ticket);
			holder.service.setText(rec.service);
			holder.total.setText(rec.total);
			holder.del.setVisibility(deleteMode&&type==RECORDS_CURRENT?View.VISIBLE:View.GONE);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Taps are ignored unless delete mode is on, which is also the only time the button is
			// visible.
			if (deleteMode) {
				toBeModifiedData = (DataHolder)v.getTag();
				showConfirmDialog(0, "是否確定取消訂票？", "CANCEL MOVIE?", this);
			}
		}

		/**
		 * The dialog's type argument is not used here; only the yes or no answer matters.
		 */
		@Override
		public void onSelect(int type, boolean yes) {
			if (yes) {
				RecordCancelTask recordTask = new RecordCancelTask(toBeModifiedData.record.theaterId, toBeModifiedData.record.txnid);
				recordTask.setOnCompletedListener(this);
				retrievalTask = app.getNetworkManager().addTask(recordTask);
				main.showLoading(false);
			} else {
				toBeModifiedData = null;
			}
		}

		/**
		 * On a successful cancel the list is fetched again, and any scheduled notification check
		 * and posted notification for that transaction are removed.
		 */
		@Override
		public void onSucceed(DataType id, String txnid) {
			updateRecords();
			NotificationChecker.remove(ApplicationSettings.getInstance(), txnid);
			NotificationReceiver.cancelNotification(ApplicationSettings.getInstance(), txnid);
		}

		@Override
		public void onFailed(DataType id, Object reason) {
			if (NetUtil.isConnected(main)) {
				showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);
			} else {
				main.showNoNetworkDialog();
			}
			main.hideLoading();
		}

		/**
		 * Passes the runnable to the activity's runOnUiThread, so it runs on the UI thread.
		 */
		@Override
		public void runOnUiThread(Runnable runnable) {
			main.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Per-row view cache stored as the row's tag; record is rebound in every getView call, so it
	 * always names the record the row currently shows.
	 */
	static class DataHolder {
		Record record;
		TextView txnid, theaterName, movieName, orderDate, movieDate, ticketCount, seats,
		tickets, service, total, barcode;
		ImageView del;
	}
}
