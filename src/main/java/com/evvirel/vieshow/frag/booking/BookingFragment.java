/*
 * Runs a four-step ticket booking flow for one movie session: choose ticket types, choose seats,
 * then confirm. On creation it asks the network manager for the theater's ticket details and keeps
 * only those matching the session's price code. The step buttons open child fragments, and
 * waitForTicket or waitForSeating lets onResume move the step forward once the shared app state
 * reports success. Confirming sends seat completion, then login, then the final booking, and opens
 * BookingFinalFragment. Leaving before completion queues a terminate task, and network results
 * that arrive while paused are stored as flags that onResume replays.
 */
package com.evvirel.vieshow.frag.booking;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.net.BookingDetailTask;
import com.evvirel.net.BookingFinalTask;
import com.evvirel.net.BookingSeatingCompleteTask;
import com.evvirel.net.BookingStep1Task;
import com.evvirel.net.BookingStep1Task.TheaterArrangement;
import com.evvirel.net.BookingTerminateTask;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask.OnCompletedListener;
import com.evvirel.net.LogInOutTask;
import com.evvirel.net.RecordRetrievalTask;
import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.vieshow.data.BookingMovie.BookingMovieDetail;
import com.evvirel.vieshow.data.BookingMovie.Session;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment.OnSelectListener;
import com.evvirel.vieshow.frag.profile.BaseProfileFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Future;

@SuppressLint("SimpleDateFormat")
public class BookingFragment extends BaseFragment implements OnClickListener, OnSelectListener, OnCompletedListener<ArrayList<BookingMovieDetail>>
{
	/**
	 * Dialog type for error dialogs; onSelect handles it like CONFIRM_EXIT, so confirming it pops
	 * the fragment and ends the transaction.
	 */
	static final int TYPE_ERROR = 1;
	
	/**
	 * Dialog type codes passed to showConfirmDialog and dispatched in onSelect;
	 * showInfoDialog(..., 0) also uses 0, which is CONFIRM_EXIT.
	 */
	private static final int CONFIRM_EXIT = 0;
	private static final int CONFIRM_PREV_STEP_1 = 1;
	private static final int CONFIRM_PREV_STEP_2 = 2;
	private static final int CONFIRM_PREV_STEP_3 = 3;
	private static final int CONFIRM_STEP_3_CONFIRM = 4;

	private static final int CONFIRM_PREV_STEP_4_ERROR = 5;

	private BookingMovie bookingMovie;
	private Session session;
	private TheaterData theater;
	private String movieHocode;
	private boolean isGold;
	private String movieId;
	
	/**
	 * Ticket types for this session, filled in onSucceed; the ticketCounts on each entry are read
	 * to build the description, the total and the group flag.
	 */
	private ArrayList<BookingMovieDetail> bookingList;
	/**
	 * Set just before BookingTicketFragment is pushed, so the next onResume knows to check whether
	 * tickets were chosen.
	 */
	private boolean waitForTicket;
	private boolean waitForSeating;
	/**
	 * Current step, 1 to 4; setUpStep swaps the step-2 and step-3 buttons to their summary
	 * versions once it reaches 2 or 3.
	 */
	private int step = 1;
	private ImageButton btnClose;
	private View btnStep1;
	private View btnStep2;
	private View btnStep3;
	private View btnStep4;
	private long timeSlot;
	private int ticketTotal;
	/**
	 * running and paused track the resume/pause state, so callbacks can decide whether to touch
	 * the UI now or leave flags for onResume.
	 */
	private boolean running = true;
	/**
	 * Becomes true only after the final booking succeeds; onDestroy skips the terminate task when
	 * it is set.
	 */
	private boolean completed;
	private Future<Void> retrievalTask;
	/**
	 * Deferred actions (hide loading, show error, open ticket screen) recorded by callbacks that
	 * fire while paused.
	 */
	private boolean hideLoading;
	private boolean error;
	private String errorZh;
	private String errorEn;
	private boolean paused;
	private boolean gotoBooking;
	private BookingStep1Task bookingProcessTask;
	
	public BookingFragment(MainActivity main)
	{
		super(main, true, false, false);
	}

	public BookingFragment()
	{
		this(MainActivity.instance);
	}

	@Override
	protected String getActionbarTitle()
	{
		return "快速訂票";
	}

	@Override
	protected void setupActionbar()
	{
		addInfoButton(R.string.url_info_booking);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Arguments name the theater, movie and session time; the theater lookup must succeed,
		// because later calls use theater.getId().
		theater = app.getTheaterManager().getById(args.getString("com.evvirel.ARG_THEATER_ID"));
		movieHocode = args.getString("com.evvirel.ARG_MOVIE_HOCODE");
		movieId = args.getString("com.evvirel.ARG_MOVIE_ID");
		timeSlot = args.getLong("com.evvirel.ARG_TIME_SLOT");
		isGold = args.getBoolean("com.evvirel.ARG_GOLD");
		
		bookingMovie = app.getBookingMovie();
		session = app.getSession();
		
    	// The booking movie and session normally come from the app object; the saved copies are
    	// used only when the app no longer holds them, and are pushed back to it.
    	if (savedInstanceState != null)
    	{
    		if (bookingMovie == null || session == null)
    		{
    			bookingMovie = (BookingMovie) savedInstanceState.getSerializable("BookingFragment.bookingMovie");
    			session = (Session) savedInstanceState.getSerializable("BookingFragment.session");

    			app.setBookingMovie(bookingMovie, session);
    		}
    		
    		waitForTicket = savedInstanceState.getBoolean("BookingFragment.waitForTicket");
    		waitForSeating = savedInstanceState.getBoolean("BookingFragment.waitForSeating");
    		step = savedInstanceState.getInt("BookingFragment.step");
    		// A restored step above 1 falls back to 1; the step-2 and step-3 summaries need
    		// bookingList, which is only loaded again by the new detail request below.
    		if (step > 1)
    			step = 1;
    		
    		ticketTotal = savedInstanceState.getInt("BookingFragment.ticketTotal");
    		completed = savedInstanceState.getBoolean("BookingFragment.completed");
    		gotoBooking = savedInstanceState.getBoolean("BookingFragment.gotoBooking");
    	}
    	
    	// Starts the ticket-detail request; its result comes back to this fragment's own onSucceed
    	// or onFailed, and the loading indicator stays up until then.
    	BookingDetailTask task = new BookingDetailTask(theater.getId());
    	task.setOnCompletedListener(this);
    	retrievalTask = app.getNetworkManager().addTask(task);
    	
    	main.showLoading(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putSerializable("BookingFragment.bookingMovie", bookingMovie);
		outState.putSerializable("BookingFragment.session", session);
		
		outState.putBoolean("BookingFragment.waitForTicket", waitForTicket);
		outState.putBoolean("BookingFragment.waitForSeating", waitForSeating);
		outState.putInt("BookingFragment.step", step);
		outState.putInt("BookingFragment.ticketTotal", ticketTotal);
		outState.putBoolean("BookingFragment.completed", completed);
		outState.putBoolean("BookingFragment.gotoBooking", gotoBooking);
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragView = inflater.inflate(R.layout.frag_booking, container, false);
		
		// Must run after fragView is inflated, because setUpStep looks up its buttons and labels
		// inside it.
		setUpStep(step);
		
		btnClose = (ImageButton) fragView.findViewById(R.id.close);
		btnClose.setImageDrawable(getBackButtonDrawable());
		btnClose.setOnClickListener(this);
		
		((ImageView) fragView.findViewById(R.id.booking_select)).setImageBitmap(getBitmap(R.drawable.c1_2_01));
		
		((TextView) fragView.findViewById(R.id.booking_movie)).setText(bookingMovie.getNameZh());
		((TextView) fragView.findViewById(R.id.booking_movie_en)).setText(bookingMovie.getNameEn());
		((TextView) fragView.findViewById(R.id.booking_theater)).setText(theater.getNameZh());
		((TextView) fragView.findViewById(R.id.booking_theater_en)).setText(theater.getNameEn());
		((TextView) fragView.findViewById(R.id.booking_rating)).setText(bookingMovie.getRating());
		
		// timeSlot is a millisecond timestamp from the arguments; it is shown as a date such as
		// 2024.01.31 and a 24-hour time such as 19:30.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		((TextView) fragView.findViewById(R.id.booking_date)).setText(dateFormat.format(new Date(timeSlot)));
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		((TextView) fragView.findViewById(R.id.booking_time)).setText(timeFormat.format(new Date(timeSlot)));

		btnStep1 = setupStepButton(R.id.booking_step_1);
		
		return fragView;
	}

	private void setUpStep(int step)
	{
		// id stays 0 for a step outside 1 to 4, so no progress image is chosen for it.
		int id = 0;
		
		switch (step)
		{
			case 1:
				id = R.drawable.c1_2_04_1;
				break;
				
			case 2:
				id = R.drawable.c1_2_04_2;
				break;
				
			case 3:
				id = R.drawable.c1_2_04_3;
				break;
				
			case 4:
				id = R.drawable.c1_2_04_4;
				break;
		}
		
		((ImageView) fragView.findViewById(R.id.booking_progress)).setImageBitmap(getBitmap(id));
		
		// Before step 2 the plain ticket button is shown; from step 2 on it is hidden and the
		// booking_step_2b variant shows the ticket description and total instead.
		if (step < 2)
		{
			btnStep2 = setupStepButton(R.id.booking_step_2);
			((TextView) btnStep2).setText("選擇票種與張數");
		}
		else
		{
			fragView.findViewById(R.id.booking_step_2).setVisibility(View.GONE);

			btnStep2 = setupStepButton(R.id.booking_step_2b);
			btnStep2.setVisibility(View.VISIBLE);
			
			// The total is recomputed here because getTotal formats the ticketTotal field rather
			// than computing it.
			ticketTotal = getTicketTotal();
			
			((TextView) fragView.findViewById(R.id.booking_ticket)).setText(getTicketDesc(bookingList));
			((TextView) fragView.findViewById(R.id.booking_cost)).setText(getTotal());
		}
		
		// Below step 3 the plain seat button stays; from step 3 on booking_step_3b shows the seat
		// text that the app stored after seat completion.
		if (step < 3)
			restoreStep3();
		else
		{
			fragView.findViewById(R.id.booking_step_3).setVisibility(View.GONE);

			btnStep3 = setupStepButton(R.id.booking_step_3b);
			btnStep3.setVisibility(View.VISIBLE);
			
			((TextView) fragView.findViewById(R.id.booking_seat)).setText(app.getSeatingDesc());
		}
		
		btnStep4 = setupStepButton(R.id.booking_step_4);
		((TextView) btnStep4).setText("確認訂票");
	}

	private void restoreStep3()
	{
		btnStep3 = setupStepButton(R.id.booking_step_3);
		((TextView) btnStep3).setText("選擇座位");
		btnStep3.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds up the price of every chosen ticket, skipping entries with no count. A group-redemption
	 * entry with a positive surcharge is charged that surcharge instead of its price, so 2 tickets
	 * at surcharge 50 add 100, while 2 normal tickets at 270 add 540.
	 */
	public int getTicketTotal()
	{
		StringBuilder sb = new StringBuilder();
		int ticketTotal = 0;
		
		for (int i = 0; i < bookingList.size(); i++)
		{
			BookingMovieDetail bmd = bookingList.get(i);
			if (bmd.ticketCounts <= 0)
				continue;
			
			if (sb.length() > 0)
				sb.append("/");
			
			sb.append(bmd.ticketTypeDescZh);
			sb.append(bmd.ticketCounts);
			sb.append("張");
			
			if (bmd.groupRedemption && bmd.groupSurcharge > 0)
				ticketTotal += bmd.ticketCounts * bmd.groupSurcharge;
			else
				ticketTotal += bmd.ticketCounts * bmd.ticketPrice;
		}
		return ticketTotal;
	}

	/**
	 * Joins each chosen ticket type as description, count and 張, separated by slashes; with types
	 * X×2 and Y×1 it gives X2張/Y1張, and an empty string when nothing is chosen.
	 */
	public static String getTicketDesc(ArrayList<BookingMovieDetail> bookingList)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < bookingList.size(); i++)
		{
			BookingMovieDetail bmd = bookingList.get(i);
			if (bmd.ticketCounts <= 0)
				continue;
			
			if (sb.length() > 0)
				sb.append("/");
			
			sb.append(bmd.ticketTypeDescZh);
			sb.append(bmd.ticketCounts);
			sb.append("張");
		}
		return sb.toString();
	}

	/**
	 * Formats the ticketTotal field with one thousands separator and pads the remainder to three
	 * digits: 1005 gives 總計1,005元, 1050 gives 總計1,050元, and 540 gives 總計540元.
	 */
	private String getTotal()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("總計");
		
		if (ticketTotal >= 1000)
		{
			sb.append(ticketTotal / 1000);
			sb.append(",");
			if (ticketTotal % 1000 < 100)
				sb.append("0");
			if (ticketTotal % 1000 < 10)
				sb.append("0");

			sb.append(ticketTotal % 1000);
		}
		else
			sb.append(ticketTotal);
		
		sb.append("元");

		return sb.toString();
	}
	
	/**
	 * The screen_type resource picks how the background is applied: below 720 the plain setter,
	 * otherwise the helper that keeps the view's padding; either way this fragment becomes the
	 * click listener.
	 */
	private View setupStepButton(int btnId)
	{
		View btnStep = fragView.findViewById(btnId);
		if (getResources().getInteger(R.integer.screen_type) < 720)
			btnStep.setBackgroundDrawable(getButtonBg());
		else
			setViewBackgroundWithoutResettingPadding(btnStep, getButtonBg());

		btnStep.setOnClickListener(this);
		return btnStep;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Returning from a child screen: the exit flag wins first; otherwise a pending ticket wait
		// moves to step 2 only if the app reports success and at least one ticket count is
		// positive, and a pending seat wait moves to step 3 once seats are selected.
		if (app.isExitBooking())
			exitBooking();
		else if (waitForTicket)
		{
			// The ticket wait is cleared even when no ticket was chosen, so the step stays at 1
			// and the user can try again.
			waitForTicket = false;
			
			if (app.isTicketSuccess())
			{
				for (int i = 0; i < bookingList.size(); i++)
				{
					BookingMovieDetail bmd = bookingList.get(i);
					if (bmd.ticketCounts > 0)
					{
						step = 2;
						setUpStep(step);

						break;
					}
				}
			}
		}
		else if (waitForSeating)
		{
			if (app.isSeatingSelected())
			{
				waitForSeating = false;
				
				step = 3;
				setUpStep(step);
			}
		}
		
		// Shows the error that a callback stored while the fragment was paused.
		if (error)
		{
			showInfoDialog(errorZh, errorEn, 0);
			error = false;
		}
		
		if (hideLoading)
		{
			main.hideLoading();
			hideLoading = false;
			
			// Replays a ticket-screen navigation that gotoBookingTicketCheck delayed because its
			// result arrived while paused.
			if (!error && gotoBooking)
			{
				gotoBookingTicket();
				gotoBooking = false;
			}
		}
		
		running = true;
		paused = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		app.setExitBooking(false);
		
		// Any booking not completed releases the server transaction when the fragment is
		// destroyed.
		if (!completed)
			app.getNetworkManager().addTask(new BookingTerminateTask(theater.getId(), app.getTransId()));
	}

	/**
	 * Clears the exit flag, ends the transaction and closes the fragment; the flag reset stops the
	 * next onResume from exiting again.
	 */
	private void exitBooking()
	{
		app.setExitBooking(false);
		app.getNetworkManager().addTask(new BookingTerminateTask(theater.getId(), app.getTransId()));
		finish();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		running = false;
		paused = true;
	}

	@Override
	public void onSelect(int type, boolean yes)
	{
		if (yes)
		{
			// Because TYPE_ERROR and CONFIRM_PREV_STEP_1 are both 1, confirming the step-1 dialog
			// also lands in the exit case below.
			switch (type)
			{
				case CONFIRM_EXIT:
				case TYPE_ERROR:
					main.popFragment();
					app.getNetworkManager().addTask(new BookingTerminateTask(theater.getId(), app.getTransId()));
					break;

				case CONFIRM_PREV_STEP_2:
					// Going back from step 2 restarts the step-1 request, which ends the current
					// transaction, and puts the step-3 button back to its unselected form.
					gotoBookingTicketCheck();
					step = 1;
					
					fragView.findViewById(R.id.booking_step_3b).setVisibility(View.GONE);
					restoreStep3();
					break;

				case CONFIRM_PREV_STEP_3:
					// Reopens seat selection with a reload; onClick has already cleared the seat
					// selection before showing this dialog.
					gotoBookingSeating(true);
					
					break;

				case CONFIRM_STEP_3_CONFIRM:
					logInAndCompleteBooking();
					
					break;

				case CONFIRM_PREV_STEP_4_ERROR:
					exitBooking();
					break;
			}
		}
		else
		{
			switch (type)
			{
				// Declining the final confirmation drops the loading indicator and abandons the
				// booking.
				case CONFIRM_STEP_3_CONFIRM:
					main.hideLoading();
					exitBooking();
					break;
			}
		}
	}

	/**
	 * Logs in first; only on success does it send the final booking. On failure the fragment
	 * closes and the shared profile handler reports the error.
	 */
	private void logInAndCompleteBooking()
	{
		LogInOutTask task = new LogInOutTask(true);
		task.setOnCompletedListener(new OnCompletedListener<Void>() {

			@Override
			public void onSucceed(DataRetrievalManager.DataType id, Void result)
			{
				sendFinalBooking();
			}

			@Override
			public void onFailed(DataRetrievalManager.DataType id, Object errorDetail)
			{
				finish();
				BaseProfileFragment.handleOnFailed(BookingFragment.this, id, errorDetail);
			}

			@Override
			public void runOnUiThread(Runnable runnable)
			{
				main.runOnUiThread(runnable);
			}
		});
		retrievalTask = app.getNetworkManager().addTask(task);
		
		main.showLoading(false);
	}

	private void sendFinalBooking()
	{
		// The final request is marked as a group booking if any group-redemption type has a
		// positive ticket count.
		boolean group = false;
		
		for (int i = 0; i < bookingList.size(); i++)
		{
			BookingMovieDetail bookingMovieDetail = bookingList.get(i);
			if (bookingMovieDetail.groupRedemption && bookingMovieDetail.ticketCounts > 0)
				group = true;
		}
		
		BookingFinalTask task = new BookingFinalTask(theater.getId(), app.getTransId(), group);
		task.setOnCompletedListener(new OnCompletedListener<String[]>() {

			@Override
			public void onSucceed(DataRetrievalManager.DataType id, String[] result)
			{
				// Marked completed before finishing, so onDestroy does not terminate the
				// transaction that just succeeded.
				completed = true;
				finish();
				
				Bundle newArgs = new Bundle();
				// The final screen gets the original arguments plus the ticket description, the
				// formatted total and the server result array.
				newArgs.putAll(args);

				ticketTotal = getTicketTotal();
				newArgs.putString("TICKETS", getTicketDesc(bookingList));
				newArgs.putString("TOTAL", getTotal());
				newArgs.putStringArray("RESULT", result);

				newArgs.putString("com.evvirel.ARG_MOVIE_ID", movieId);

				toFragment(new BookingFinalFragment(), newArgs, FRAG_ANIM_FLOW_LEFT);
				main.hideLoading();
			}

			@Override
			public void onFailed(DataRetrievalManager.DataType id, Object errorDetail)
			{
				BookingFragment.this.onFailed(id, errorDetail);
			}

			@Override
			public void runOnUiThread(Runnable runnable)
			{
				BookingFragment.this.runOnUiThread(runnable);
			}
		});
		retrievalTask = app.getNetworkManager().addTask(task);
		// A record refresh is queued right after the final booking request.
		retrievalTask = app.getNetworkManager().addTask(new RecordRetrievalTask());
	}

	private void gotoBookingSeating(boolean reloadSeating)
	{
		// Set before navigating, so onResume checks app.isSeatingSelected when the seating screen
		// returns.
		waitForSeating = true;
		Bundle args = new Bundle();
		args.putBoolean("reloadSeating", reloadSeating);
		
		ticketTotal = getTicketTotal();
		args.putString("ticketDesc", getTicketDesc(bookingList));
		args.putString("com.evvirel.ARG_THEATER_ID", theater.getId());
		
		toFragment(new BookingSeatingFragment(), args, FRAG_ANIM_FLOW_LEFT);
	}

	@Override
	public boolean onBack()
	{
		confirmExit();
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v == btnClose)
			confirmExit();
		else if (v == btnStep1)
			showConfirmDialog(CONFIRM_PREV_STEP_1, getString(R.string.booking_prev_step), getString(R.string.booking_prev_step_en), this);
		else if (v == btnStep2)
		{
			// From step 2 on this button means going back, so it asks first; at step 1 it starts
			// the ticket request at once.
			if (step >= 2)
				showConfirmDialog(CONFIRM_PREV_STEP_2, getString(R.string.booking_prev_step), getString(R.string.booking_prev_step_en), this);
			else
				gotoBookingTicketCheck();
		}
		else if (v == btnStep3)
		{
			// Seats can be chosen only after tickets (step 2); at step 3 or later the button asks
			// to choose again and clears the current seat selection first.
			if (step < 2)
					showInfoDialog(getString(R.string.mis_step), getString(R.string.mis_step_en));
			else if (step >= 3)
			{
				app.setSeatingSelected(false);
				showConfirmDialog(CONFIRM_PREV_STEP_3, getString(R.string.booking_prev_step), getString(R.string.booking_prev_step_en), this);
			}
			else
				gotoBookingSeating(false);
		}
		else if (v == btnStep4)
		{
			// Confirming needs seats (step 3); it completes the seat selection on the server,
			// stores the returned seat labels, then logs in and sends the final booking.
			if (step < 3)
				showInfoDialog(getString(R.string.mis_step), getString(R.string.mis_step_en));
			else
			{
				main.showLoading(false);
				
				final BookingSeatingCompleteTask task = new BookingSeatingCompleteTask(theater.getId(), app.getSession().id, app.getTransId(), app.getSeats());
				task.setOnCompletedListener(new OnCompletedListener<String[]>() {

					@Override
					public void onSucceed(DataRetrievalManager.DataType id, String[] result)
					{
						// Seat labels are joined with ", ", so a result of A1 and A2 is stored as
						// A1, A2 for the step-3 summary.
						StringBuilder sb = new StringBuilder();
						
						for (int i = 0; i < result.length; i++)
						{
							if (i > 0)
								sb.append(", ");
							
							sb.append(result[i]);
						}
						
						app.setSeatingDesc(sb.toString());
						
						logInAndCompleteBooking();
					}

					@Override
					public void onFailed(DataRetrievalManager.DataType id, Object errorDetail)
					{
						task.getErrorMsg();
						BookingFragment.this.onFailed(id, errorDetail);

						retrievalTask = null;
					}

					@Override
					public void runOnUiThread(Runnable runnable)
					{
						BookingFragment.this.runOnUiThread(runnable);
					}
				});
				retrievalTask = app.getNetworkManager().addTask(task);
			}
		}
	}

	private void confirmExit()
	{
		showConfirmDialog(CONFIRM_EXIT, getString(R.string.booking_exit), getString(R.string.booking_exit_en), this);
	}

	private void gotoBookingTicketCheck()
	{
		// Any open transaction is terminated before a new step-1 request starts, and its seats
		// are no longer chosen.
		app.getNetworkManager().addTask(new BookingTerminateTask(theater.getId(), app.getTransId()));
		app.setSeatingSelected(false);
		
		// The request is tied to the session held by the app, so app.getSession() must be set
		// before this runs.
		bookingProcessTask = new BookingStep1Task(theater.getId(), app.getSession().id);
		bookingProcessTask.setOnCompletedListener(new OnCompletedListener<TheaterArrangement>() {

			@Override
			public void onSucceed(DataRetrievalManager.DataType id, TheaterArrangement arrangement)
			{
				retrievalTask = null;
				
				// While paused the ticket screen is not opened; the flags make onResume hide the
				// loading indicator and then open it.
				if (paused)
				{
					hideLoading = true;
					gotoBooking = true;
				}
				else
				{
					main.hideLoading();
					gotoBookingTicket();
				}
				
				app.setTicketSuccess(true);
				app.setTheaterArrangement(arrangement);
				
				bookingProcessTask = null;
			}

			@Override
			public void onFailed(DataRetrievalManager.DataType id, Object errorDetail)
			{
				// Offline gets the network message and returns early if the no-network dialog is
				// already showing; otherwise the generic message is used.
				if (!NetUtil.isConnected(app))
				{
					errorZh = app.getString(R.string.error_network_zh);
					errorEn = app.getString(R.string.error_network_en);
					
					if (isNoNetworkDialogShown())
						return;
				}
				else
				{
					errorZh = app.getString(R.string.error_generic_zh);
					errorEn = app.getString(R.string.error_generic_en);
				}
				
				if (bookingProcessTask != null)
				{
					// daily booking limit reached
					if (bookingProcessTask.getError() == -2)
					{
						errorZh = "您今天訂票次數或張數已達上限。";
						errorEn = "YOU HAVE REACHED BOOKING LIMITATION TODAY.";
					}
				}
				
				if (paused)
				{
					error = true;
					hideLoading = true;
				}
				else
				{
					// TYPE_ERROR makes confirming this dialog pop the fragment and end the
					// transaction through onSelect.
					showInfoDialog(errorZh, errorEn, TYPE_ERROR);
					main.hideLoading();
				}
				
				// The failure flag makes onResume ignore any ticket wait left over from an earlier
				// attempt.
				app.setTicketSuccess(false);
				bookingProcessTask = null;
				retrievalTask = null;
			}

			@Override
			public void runOnUiThread(Runnable runnable)
			{
				main.runOnUiThread(runnable);
			}
		});
		
		retrievalTask = app.getNetworkManager().addTask(bookingProcessTask);
		
		main.showLoading(false);
	}

	private void gotoBookingTicket()
	{
		waitForTicket = true;
		Bundle args = new Bundle();
		args.putString("com.evvirel.ARG_THEATER_ID", theater.getId());
		
		toFragment(new BookingTicketFragment(), args, FRAG_ANIM_FLOW_LEFT);
	}

	@Override
	public void onSucceed(DataRetrievalManager.DataType id, ArrayList<BookingMovieDetail> result)
	{
    	bookingList = result;
    	
    	// Removes types whose groupCode differs from the session's priceCode; i-- keeps the index
    	// on the element that moved into the removed slot. With [a, b, c] and b removed at i=1,
    	// the loop checks c next, now at index 1.
    	for (int i = 0; i < bookingList.size(); i++)
		{
			if (!bookingList.get(i).groupCode.equals(session.priceCode))
				bookingList.remove(i--);
		}

    	app.setBookingMovieDetail(bookingList);

    	retrievalTask = null;
    	
    	// If the fragment is not running, hiding the loading indicator is left to onResume.
    	if (running)
    		main.hideLoading();
    	else
    		hideLoading = true;
	}

	@Override
	public void onFailed(DataRetrievalManager.DataType id, Object errorDetail)
	{
		Log.w(getClass().getSimpleName(), "onFailed:" + errorDetail.toString());
		
		// The message is chosen by connection state and then by integer error code: 2 means the
		// order limit and 3 means too many tickets; any other code or detail gets the generic
		// text.
		if (!NetUtil.isConnected(main))
		{
			errorZh = app.getString(R.string.error_network_zh);
			errorEn = app.getString(R.string.error_network_en);
			
			if (isNoNetworkDialogShown())
				return;
		}
		else if (errorDetail instanceof Integer)
		{
			int errorId = ((Integer) errorDetail).intValue();
			
			switch (errorId)
			{
				case 2:
					errorZh = app.getString(R.string.error_order_limit_zh);
					errorEn = app.getString(R.string.error_order_limit_en);
					break;
					
				case 3:
					errorZh = app.getString(R.string.error_excess_tickets_zh);
					errorEn = app.getString(R.string.error_excess_tickets_en);
					break;

				default:
					errorZh = app.getString(R.string.error_generic_zh);
					errorEn = app.getString(R.string.error_generic_en);
					break;
			}
		}
		else
		{
			errorZh = app.getString(R.string.error_generic_zh);
			errorEn = app.getString(R.string.error_generic_en);
		}
		
		// While paused the message is stored for onResume; otherwise it is shown with type 0,
		// which onSelect treats as CONFIRM_EXIT.
		if (paused)
		{
			error = true;
			hideLoading = true;
		}
		else
		{
			showInfoDialog(errorZh, errorEn, 0).setOnSelectListener(this);
			main.hideLoading();
		}

    	retrievalTask = null;
	}
}
