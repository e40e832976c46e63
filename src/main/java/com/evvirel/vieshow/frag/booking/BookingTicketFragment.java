/*
 * Lets the user choose how many tickets of each type to book, shows the running price total, and
 * sends the chosen counts as the next booking step. The list of ticket details is shared with the
 * app object, and each count is written straight into its detail. A group coupon can reveal a
 * hidden group row and add one ticket to it. The OK button starts a BookingStep2Task through the
 * app's network manager, and this fragment is its completion listener. Results that arrive while
 * the fragment is paused are kept in flags, and onResume acts on them.
 */
package com.evvirel.vieshow.frag.booking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.net.BaseBookingStep2Task;
import com.evvirel.net.BookingStep1Task;
import com.evvirel.net.BookingStep2Task;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.vieshow.frag.BaseFragment;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * One row is inflated per ticket detail, and each row and its count button carry a PriceHolder, so
 * clicks and coupon lookups can reach the detail behind a row.
 */
@SuppressLint("ValidFragment")
public class BookingTicketFragment extends BaseFragment implements View.OnClickListener, DataRetrievalTask.OnCompletedListener<BookingStep1Task.TheaterArrangement> {

	/**
	 * This is the same list object the app returns, so count changes here are seen by anything
	 * else that holds it.
	 */
	private ArrayList<BookingMovie.BookingMovieDetail> bookingList;
	private Button ok;
	private TextView total;
	private EditText groupCoupon;
	private int ticketTotal;
	/**
	 * Holds the group barcodes already revealed by a coupon, so their rows stay visible when the
	 * view is rebuilt.
	 */
	private ArrayList<String> showGroupTicketsList = new ArrayList<String>();
	//网络任务相关
	private BaseBookingStep2Task bookingProcessTask;
	/**
	 * Handle to the queued network task; it is cleared on success and on failure.
	 */
	private Future<Void> retrievalTask;
	//标识用的成员变量
	private boolean paused;
	/**
	 * Set when the booking succeeded while paused, so onResume finishes the fragment.
	 */
	private boolean gotoBooking;
	/**
	 * Set while paused so that onResume hides the loading indicator the OK click showed.
	 */
	private boolean hideLoading;
	/**
	 * Set while paused with errorZh and errorEn, so onResume shows the error dialog it could not
	 * show then.
	 */
	private boolean error;
	private String errorZh;
	private String errorEn;
	
	
	public BookingTicketFragment(MainActivity main) {
		super(main, true, false, false);
	}
	
	/**
	 * The no-argument form falls back to the static MainActivity instance, for when the system
	 * recreates the fragment.
	 */
	public BookingTicketFragment() {
		this(MainActivity.instance);
	}
	
	@Override
	protected String getActionbarTitle() {
		return "快速訂票";
	}

	@Override
	protected void setupActionbar() {
		addInfoButton(R.string.url_info_ticket);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears both booking outcome flags, so a result left over from an earlier visit isn't
		// read as this one.
		app.setExitBooking(false);
		app.setTicketSuccess(false);
		bookingList = app.getBookingMovieDetail();
		if(bookingList == null) {
			// Saved state is used only when the app has lost its list; if the app still has it,
			// the revealed-barcode list is not restored either.
			if(savedInstanceState != null) {
				bookingList = (ArrayList<BookingMovie.BookingMovieDetail>) savedInstanceState.getSerializable("BookingTicketFragment.bookingList");
				app.setTheaterArrangement((BookingStep1Task.TheaterArrangement)savedInstanceState.getSerializable("BookingTicketFragment.theaterArrangement"));
				showGroupTicketsList = (ArrayList<String>) savedInstanceState.getSerializable("BookingTicketFragment.showGroupTicketsList");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("BookingTicketFragment.bookingList", bookingList);
		outState.putSerializable("BookingTicketFragment.theaterArrangement", app.getTheaterArrangement());
		outState.putSerializable("BookingTicketFragment.showGroupTicketsList", showGroupTicketsList);
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fragView = inflater.inflate(R.layout.frag_booking_tickets, container, false);
		
		((ImageView)fragView.findViewById(R.id.booking_step_2)).setImageBitmap(getBitmap(R.drawable.c1_2_01a));
		ViewGroup vg = (ViewGroup)fragView.findViewById(R.id.lay_booking_step_2_data);
		vg.setBackgroundDrawable(getDrawable(R.drawable.c1_2b_01));
		
		// Details whose Chinese description contains both 花旗 and 平日 get no row, but they stay in
		// bookingList, so their counts still enter the total and the ticket count check.
		for(int i=0; i<bookingList.size(); i++) {
			String ticketType = bookingList.get(i).ticketTypeDescZh;
			if(ticketType.contains("花旗") && ticketType.contains("平日")) {
				Log.d(getClass().getSimpleName(), "Removing " + bookingList.get(i).ticketTypeDescZh);
				continue;
			}
			
			BookingMovie.BookingMovieDetail bmd = bookingList.get(i);
			PriceHolder ph = new PriceHolder();
			ViewGroup ticketVg = (ViewGroup)inflater.inflate(R.layout.item_ticket, vg, false);
			
			ph.bmd = bmd;
			ph.ticketName = (TextView)ticketVg.findViewById(R.id.booking_step_2_ticket_name);
			ph.ticketName.setText(bmd.ticketTypeDescZh);
			ph.ticketPrice = (TextView)ticketVg.findViewById(R.id.booking_step_2_ticket_price);
			// A group ticket with a positive surcharge shows the surcharge as its price;
			// calculateCost uses the same rule.
			if(bmd.groupRedemption && bmd.groupSurcharge > 0) {
				ph.ticketPrice.setText(bmd.groupSurcharge + "元");
			} else {
				ph.ticketPrice.setText(bmd.ticketPrice + "元");
			}
			ph.ticketCount = (Button)ticketVg.findViewById(R.id.booking_step_2_ticket_count);
			ph.ticketCount.setText(String.valueOf(bmd.ticketCounts));
			ph.ticketCount.setBackgroundDrawable(getTicketCountBg());
			ph.ticketCount.setOnClickListener(this);
			// The tag lets onClick get back the holder, and through it the detail, from the
			// clicked count button.
			ph.ticketCount.setTag(ph);
			ph.ticketCount.setTag(ph);
			
			// Group 类型如果没有被展示过且票数为0的话，则隐藏起来
			if(bmd.groupRedemption && !showGroupTicketsList.contains(bmd.groupBarcode) && bmd.ticketCounts == 0) {
				ticketVg.setVisibility(View.GONE);
			}
			else {
				ticketVg.setVisibility(View.VISIBLE);
			}
			// The coupon lookup in onClick finds a detail's row by scanning the container's
			// children for this tag.
			ticketVg.setTag(ph);
			vg.addView(ticketVg);
			
		}

		// With attachToRoot true, inflate adds the group layout to vg and returns vg itself, so
		// the lookups below search the whole data container.
		ViewGroup groupVg = (ViewGroup)inflater.inflate(R.layout.item_group_tickets, vg, true);
		
		groupVg.findViewById(R.id.group_separator).setBackgroundDrawable(getDrawable(R.drawable.c1_2b_05));
		groupCoupon = (EditText)groupVg.findViewById(R.id.group_coupon);
		groupCoupon.setBackgroundDrawable(getDrawable(R.drawable.e1_4_06_1));
		Button submit = (Button)groupVg.findViewById(R.id.group_submit);
		submit.setBackgroundDrawable(getTicketCountBg());
		submit.setOnClickListener(this);
		
		fragView.findViewById(R.id.lay_booking_step_2_total).setBackgroundDrawable(getDrawable(R.drawable.c1_2b_02));
		total = (TextView)fragView.findViewById(R.id.booking_step_2_total);
		
		// Passes false because ok is not set yet and no limit dialog should appear while the view
		// is built.
		calculateCost(false);
		
		ok = (Button)fragView.findViewById(R.id.booking_ok);
		if(isHandset())
			ok.setBackgroundDrawable(getMainMenuButtonDrawable());
		else
			setViewBackgroundWithoutResettingPadding(ok, getMainMenuButtonDrawable());
		ok.setOnClickListener(this);
		ok.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popask_02_1, 0, 0, 0);
		
		return fragView;
	}

	/**
	 * The not-pressed state is listed first and the pressed state second, so each state shows its
	 * own image.
	 */
	StateListDrawable getTicketCountBg() {
		StateListDrawable mainButtonState = new StateListDrawable();
		mainButtonState.addState(new int[] { -android.R.attr.state_pressed }, getDrawable(R.drawable.e1_4_06_1, true));
		mainButtonState.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.e1_4_06_2, true));
		return mainButtonState;
	}
	
	private StateListDrawable getMainMenuButtonDrawable() {
    	StateListDrawable mainButtonState = new StateListDrawable();
    	mainButtonState.addState(new int[] { -android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_1, true));
    	mainButtonState.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_2, true));
    	return mainButtonState;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		//根据标识符，显示对话框、隐藏进度框、结束当前Fragment
		if(error) {
			showInfoDialog(errorZh, errorEn, 1);
			error = false;
		}
		// A success or failure that arrived while paused is handled here once the fragment is
		// visible again.
		if(hideLoading) {
			main.hideLoading();
			hideLoading = false;
		}
		if(gotoBooking) {
			finish();
		}
		paused = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// From here on, network callbacks store their outcome in flags instead of touching the UI.
		paused = true;
	}
	
	@Override
	public void onClick(View v) {
		if(v == ok) {
			// The request is sent only when the total count is from 1 to 6; otherwise
			// passTicketNumberCheck has already shown a dialog.
			if(passTicketNumberCheck()) {
				bookingProcessTask = new BookingStep2Task(args.getString("com.evvirel.ARG_THEATER_ID")
						, app.getSession().id
						, bookingList
						, BookingFragment.getTicketDesc(bookingList)
						, app.getTheaterArrangement());
				bookingProcessTask.setOnCompletedListener(this);
				retrievalTask = app.getNetworkManager().addTask(bookingProcessTask);
				main.showLoading(false);
			}
		} else if(v.getId() == R.id.group_submit) {
			// The coupon is compared to each group barcode ignoring case, and only the first
			// matching detail is used.
			String coupon = groupCoupon.getText().toString();
			boolean found = false;
			
			BookingMovie.BookingMovieDetail bookingMovieDetail = null;
			ViewGroup vg = (ViewGroup) fragView.findViewById(R.id.lay_booking_step_2_data);
			for (int i = 0; i < bookingList.size(); i++) {
				bookingMovieDetail = bookingList.get(i);
				if(bookingMovieDetail.groupRedemption
						&& bookingMovieDetail.groupBarcode.toLowerCase().equals(coupon.toLowerCase())) {
					found = true;
					// The row is the child whose holder has this detail: skipped details have no row.
					View view = null;
					for (int c = 0; c < vg.getChildCount(); c++) {
						Object tag = vg.getChildAt(c).getTag();
						if (tag instanceof PriceHolder && ((PriceHolder) tag).bmd == bookingMovieDetail)
							view = vg.getChildAt(c);
					}
					// A matching group detail may have been hidden in createView because it had no
					// count and had not been revealed, so it is shown here.
					view.setVisibility(View.VISIBLE);
					Button count = (Button) view
							.findViewById(R.id.booking_step_2_ticket_count);
					// Each accepted coupon adds one ticket to the row; submitting the same coupon
					// twice adds two.
					bookingMovieDetail.ticketCounts++;
					
					// Passing true runs the count check, so a coupon that pushes the total past 6
					// also shows the limit dialog.
					calculateCost(true);
					count.setText(String.valueOf(bookingMovieDetail.ticketCounts));
					break;
				}
			}
			
			if(found) {
				// Stores the text as typed, while createView compares stored entries to the
				// barcode exactly.
				showGroupTicketsList.add(coupon);
				showInfoDialog(getString(R.string.group_tickets_check_complete, bookingMovieDetail.ticketTypeDescZh), getString(R.string.group_tickets_check_complete_eng));
			} else {
				showInfoDialog(R.string.group_tickets_check_failed, R.string.group_tickets_check_failed_eng);
			}
		} else {
			final PriceHolder ph = (PriceHolder)v.getTag();
			String[] tickets = null;
			// Citibank-style (花旗) types offer 0 to 4 tickets and others 0 to 6. Since each label
			// equals its index, the preselected item and the chosen "which" are ticket counts.
			if(ph.bmd.ticketTypeDescZh.contains("花旗"))
				tickets = new String[] {"0", "1", "2", "3", "4"};
			else
				tickets = new String[] {"0", "1", "2", "3", "4", "5", "6"};
			
			new AlertDialog.Builder(main)
			.setSingleChoiceItems(tickets, ph.bmd.ticketCounts, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ph.bmd.ticketCounts = which;
					ph.ticketCount.setText(String.valueOf(ph.bmd.ticketCounts));
					calculateCost(true);
				}
			})
			.show();
		}
		
	}
	
	/**
	 * 处理网络成功响应的结果
	 * @param id	TASK_ID
	 * @param arrangement	结果对象
	 */
	@Override
	public void onSucceed(DataRetrievalManager.DataType id, BookingStep1Task.TheaterArrangement arrangement) {
		app.setTicketSuccess(true);
		retrievalTask = null;
		// While paused, finishing and hiding the loader wait for onResume.
		if(paused) {
			hideLoading = true;
			gotoBooking = true;
		} else {
			main.hideLoading();
			finish();
		}
		
		app.setTicketSuccess(true);
		app.setTheaterArrangement(arrangement);
		bookingProcessTask = null;
	}
	
	/**
	 * 处理网络错误
	 * @param id	TASK_ID
	 * @param errorDetail	错误详情
	 */
	@Override
	public void onFailed(DataRetrievalManager.DataType id, Object errorDetail) {
		app.setTicketSuccess(false);
		// When the device is online the generic error is used; when offline the network error is
		// used, and nothing more is done if the no-network dialog is already showing.
		if(NetUtil.isConnected(main)) {
			errorZh = app.getString(R.string.error_generic_zh);
			errorEn = app.getString(R.string.error_generic_en);
		} else {
			errorZh = app.getString(R.string.error_network_zh);
			errorEn = app.getString(R.string.error_network_en);
			if(isNoNetworkDialogShown())
				return;
		}
		// error等于-2时，表示用户超过当日订票限制
		if(bookingProcessTask != null && bookingProcessTask.getError() == -2) {
			errorZh = "您今天訂票次數或張數已達上限。";
			errorEn = "YOU HAVE REACHED BOOKING LIMITATION TODAY.";
		}
		// While paused, the dialog and hiding the loader wait for onResume.
		if(paused) {
			error = true;
			hideLoading = true;
		} else {
			showInfoDialog(errorZh, errorEn);
			main.hideLoading();
		}
		app.setTicketSuccess(false);
		bookingProcessTask = null;
		retrievalTask = null;
	}
	
	@Override
	public void runOnUiThread(Runnable runnable) {
		main.runOnUiThread(runnable);
	}
	
	@Override
	public boolean onBack() {
		app.setTicketSuccess(false);
		finish();
		return true;
	}
	
	private void calculateCost(boolean check) {
		// The total is rebuilt from every detail on each call, so it always matches the current
		// counts.
		ticketTotal = 0;
		for(int i=0; i<bookingList.size(); i++) {
			BookingMovie.BookingMovieDetail bmd = bookingList.get(i);
			if(bmd.groupRedemption && bmd.groupSurcharge > 0)
				ticketTotal += bmd.ticketCounts * bmd.groupSurcharge;
			else
				ticketTotal += bmd.ticketCounts * bmd.ticketPrice;
		}
		
		StringBuilder sb = new StringBuilder();
		// Puts one comma before the last three digits and pads them with zeros. For example, 1050
		// gives "1" "," "0" "50", so "1,050元", and 1005 gives "1,005元".
		if(ticketTotal >= 1000)
		{
			sb.append(ticketTotal / 1000);
			sb.append(",");
			if(ticketTotal % 1000 < 100) 
				sb.append("0");
			if(ticketTotal % 1000 < 10) 
				sb.append("0");
			sb.append(ticketTotal % 1000);
			sb.append("元");
			total.setText(sb.toString());
		} else {
			total.setText(ticketTotal + "元");
		}
		
		if(check)
			passTicketNumberCheck();
	}
	
	/**
	 * 检查订票数目
	 */
	private boolean passTicketNumberCheck() {
		boolean result = false;
		// The limit of 6 applies to the sum over all ticket types, not to each row.
		if(getTicketCount()>6){
			showInfoDialog("張數超過訂票上限。", "ORDER NUMBER EXCEEDED LIMITATION.");
		}
		else if (getTicketCount() == 0 ){
			showInfoDialog("未選擇票數。", "NO TICKETS SELECTED.");
		}
		else{
			result = true;
		}
		return result;
	}
	
	private int getTicketCount(){
		int sum = 0;
		// Sums every detail, including the ones createView gave no row.
		for(int i =0;i<bookingList.size();i++){
			BookingMovie.BookingMovieDetail bmd = bookingList.get(i);
			 sum += bmd.ticketCounts;
		}
		return sum;
	}
	
	/**
	 * Ties one detail to the views of its row; price and name are set once, and only the count
	 * text changes later.
	 */
	private static class PriceHolder {
		BookingMovie.BookingMovieDetail bmd;
		TextView ticketName;
		TextView ticketPrice;
		Button ticketCount;
	}
	
}
