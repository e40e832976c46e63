/*
 * Shows the confirmation card after a ticket booking succeeds. createView takes the booked movie
 * and session from saved state or from the app, and fills the card from the "RESULT" string array
 * and the time-slot argument. It then slides the card in over two seconds. When the animation
 * ends, one dialog chain starts in onSelect: an alarm offer, then a movie-rating prompt, then
 * sometimes an app-rating request. Buttons open the records page, add a two-hour calendar event,
 * set a reminder through NotificationChecker, or close the page. A tutorial overlay appears on a
 * limited number of first creations, and the back key dismisses it.
 */
package com.evvirel.vieshow.frag.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.config.Config;
import com.evvirel.util.Util;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.NotificationChecker;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.RecordsFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.menu.MenuFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

@SuppressLint({"SimpleDateFormat", "ValidFragment"})
public class BookingFinalFragment extends BaseFragment implements
		View.OnClickListener, BaseDialogFragment.OnSelectListener,
		Animation.AnimationListener {
	
	// Dialog type ids passed to showConfirmDialog and matched again in onSelect.
	private static final int CONFIRM_SET_ALARM = 1;
	private static final int RATE_MOVIE = 2;
	private static final int RATE_APP = 111;

	private BookingMovie bookingMovie;
	private BookingMovie.Session session;
	
	// views
	private ImageButton calendar, notification, record;
	private ImageButton close;
	private View tutorial;
	
	// Becomes true once a reminder is added, so later presses only show the info dialog; it is not
	// saved, so a recreated fragment starts from false.
	private boolean alarmSet;
	// Not saved either, so a recreated instance runs the slide-in again and offers the alarm once
	// more.
	private boolean showDialog = true;		// the alarm dialog is shown only once
	
	public BookingFinalFragment(MainActivity main) {
		super(main, true, false, false);
	}
	
	@SuppressLint("ValidFragment")
	public BookingFinalFragment() {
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
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("STUB", true);

		// The booking is saved here so createView can restore it after recreation without
		// depending on the app's copy.
		outState.putSerializable("BookingFragment.bookingMovie", bookingMovie);
		outState.putSerializable("BookingFragment.session", session);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected View createView(final LayoutInflater inflater,
			ViewGroup container, final Bundle savedInstanceState) {
		
		// restore booking data after the fragment is recreated
		if(bookingMovie == null && savedInstanceState != null) {
			bookingMovie = (BookingMovie) savedInstanceState.getSerializable("BookingFragment.bookingMovie");
			session = (BookingMovie.Session) savedInstanceState.getSerializable("BookingFragment.session");
			
			// The restored booking is pushed back into the app, because onClick and setAlarm read
			// the movie from app.getBookingMovie() rather than from the field.
			app.setBookingMovie(bookingMovie, session);
		} else {
			// This branch also runs when state exists but bookingMovie is already set, and then
			// the field is re-read from the app.
			bookingMovie = app.getBookingMovie();
			session = app.getSession();
		}
		
		fragView = inflater.inflate(R.layout.frag_booking_complete, container, false);
		
		((ImageView)fragView.findViewById(R.id.booking_progress)).setImageBitmap(getBitmap(R.drawable.c1_2_04_4));
		((ImageView)fragView.findViewById(R.id.booking_cmplt)).setImageBitmap(getBitmap(R.drawable.c1_5_01));
		fragView.findViewById(R.id.booking_btn).setBackgroundDrawable(getDrawable(R.drawable.e1_5_02_2));
		
		fragView.findViewById(R.id.booking_logo).setBackgroundDrawable(getDrawable(R.drawable.c1_4_02_3));
		fragView.findViewById(R.id.booking_out).setBackgroundDrawable(getDrawable(R.drawable.c1_4_02_1));
		fragView.findViewById(R.id.booking_out_shadow).setBackgroundDrawable(getDrawable(R.drawable.c1_4_02_2));
		View resultsView = fragView.findViewById(R.id.booking_result);
		resultsView.setBackgroundDrawable(getDrawable(R.drawable.c1_4_02_4));
		
		Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.content_movey_n100to0);
		ani.setDuration(2000);
		// With this fragment as listener, the end of the 2000 ms slide triggers the alarm dialog
		// in onAnimationEnd.
		ani.setAnimationListener(this);
		resultsView.startAnimation(ani);
		
		String[] results = args.getStringArray("RESULT");
		// RESULT needs at least two entries: index 1 is the booking serial, and index 0 is the
		// pipe-separated field string parsed below.
		String serial = results[1];
		((TextView)resultsView.findViewById(R.id.booking_serial)).setText(serial);
		((TextView)resultsView.findViewById(R.id.booking_movie)).setText(bookingMovie.getNameZh() + "\n" + bookingMovie.getNameEn());
		
		String theaterId = bookingMovie.getTheaterId();
		// A theater id not known to the manager gives null here, and the next line then throws.
		TheaterData theater = app.getTheaterManager().getById(theaterId);
		((TextView)resultsView.findViewById(R.id.booking_theater)).setText(theater.getNameZh() + "\n" + theater.getNameEn());
		((TextView)resultsView.findViewById(R.id.booking_rating)).setText(bookingMovie.getRating());

		// This time slot in milliseconds drives the displayed date, the calendar event and the
		// reminder.
		long dateTime = args.getLong("com.evvirel.ARG_TIME_SLOT");

		// The quoted characters are literals placed after the year, month and day digits.
		SimpleDateFormat df = new SimpleDateFormat("yyyy'年'MM'月'dd'日'");
		((TextView)resultsView.findViewById(R.id.booking_date)).setText(df.format(new Date(dateTime)));
		((TextView)resultsView.findViewById(R.id.booking_time)).setText(session.timeStr);
		((TextView)resultsView.findViewById(R.id.booking_seats)).setText(app.getSeatingDesc());
		((TextView)resultsView.findViewById(R.id.booking_tickets)).setText(args.getString("TICKETS"));
		
		// skip the first four fields, then ticket, food and service prices
		StringTokenizer st = new StringTokenizer(results[0], "|");
		// StringTokenizer drops empty fields, so "a||b" yields two tokens. An empty field would
		// shift the positions, and fewer than seven tokens throws NoSuchElementException.
		st.nextToken();
		st.nextToken();
		st.nextToken();
		st.nextToken();
		String price = st.nextToken();
		String snack = st.nextToken();
		String service = st.nextToken();
		
		// Amounts arrive in hundredths and are cut down by integer division. The total sums the
		// raw values before dividing, so price 150, snack 0, service 150 shows 1 and 1 with a
		// total of 3. The snack amount appears only inside the total.
		int priceValue = Integer.parseInt(price) / 100;
		int serviceValue = Integer.parseInt(service) / 100;
		int totalValue = (Integer.parseInt(price) + Integer.parseInt(snack) + Integer.parseInt(service)) / 100;
		((TextView)resultsView.findViewById(R.id.booking_total)).setText("票價:    " + priceValue + "\n手續費: " + serviceValue + "\n總價:    " + totalValue + "\n票價已含娛樂稅");

		fragView.findViewById(R.id.booking_functions).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
		record = (ImageButton) fragView.findViewById(R.id.booking_record);
		record.setBackgroundDrawable(getButtonBg());
		record.setImageBitmap(getBitmap(R.drawable.c1_4_03_01));
		record.setOnClickListener(this);
		
		calendar = (ImageButton) fragView.findViewById(R.id.booking_calendar);
		calendar.setBackgroundDrawable(getButtonBg());
		calendar.setImageBitmap(getBitmap(R.drawable.c1_4_03_02));
		calendar.setOnClickListener(this);
		
		notification = (ImageButton) fragView.findViewById(R.id.booking_notification);
		notification.setBackgroundDrawable(getButtonBg());
		notification.setImageBitmap(getBitmap(R.drawable.c1_4_03_03));
		notification.setOnClickListener(this);
		
		close = (ImageButton) fragView.findViewById(R.id.booking_close);
		close.setImageDrawable(getBackButtonDrawable());
		close.setOnClickListener(this);

		// The tutorial is considered only on first creation, not when restoring. The counter
		// starts at Config.TUTORIAL_COUNT and is decremented on each check. With a count of 3, the
		// stored values become 2, 1 and 0, and the overlay is shown those three times. After that,
		// times is -1, nothing is stored and the overlay never shows again.
		if(savedInstanceState == null) {
			SharedPreferences pref = main.getPreferences(Activity.MODE_PRIVATE);
			int times = pref.getInt("tutorial_booking_final", Config.TUTORIAL_COUNT);
			times--;
			if(times >= 0) {
				// A ViewStub can be inflated only once; the returned view takes its place and is
				// kept in tutorial.
				tutorial = ((ViewStub) fragView.findViewById(R.id.stub_tutorial)).inflate();
				main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
				((ImageView)fragView.findViewById(R.id.tutotiral_booking_rules)).setImageDrawable(app.getDrawable2(R.drawable.c1_3c_01));
				((ImageView)fragView.findViewById(R.id.tutotiral_booking_ctrls)).setImageDrawable(app.getDrawable2(R.drawable.c1_5b_01));
				tutorial.setOnClickListener(this);
				pref.edit().putInt("tutorial_booking_final", times).commit();
			}
		}
		
		return fragView;
	}
	
	// showTutorial and hideTutorial only toggle visibility and keep the view, so both do nothing
	// once dismissTutorial has cleared the field.
	public void showTutorial() {
		if(tutorial != null) {
			tutorial.setVisibility(View.VISIBLE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTutorial() {
		if(tutorial != null) {
			tutorial.setVisibility(View.GONE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);
		}
	}
	
	public void dismissTutorial() {
		if(tutorial != null) {
			tutorial.setVisibility(View.GONE);
			main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);

			((ViewGroup)main.findViewById(R.id.lay_base)).removeView(tutorial);
			// Clearing the field makes isShowingTutorial false and turns the show and hide calls
			// into no-ops from then on.
			tutorial = null;
		}
	}
	
	public boolean isShowingTutorial() {
	    return tutorial != null && tutorial.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public boolean onBack() {
	    boolean backFromTutorial = isShowingTutorial();
	    if (backFromTutorial) {
	        dismissTutorial();
	    }
	    return backFromTutorial;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the loading indicator the main activity was showing.
		main.hideLoading();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if(v == tutorial) {
			dismissTutorial();
		} else if(v == record) {
			// RecordsFragment is opened without arguments, and the menu is switched to the records
			// entry so it matches.
			toFragment(new RecordsFragment(), null, FRAG_ANIM_FLOW_DOWN);

			app.switchPage(MenuFragment.SUB_RECORDS);
		} else if(v == calendar) {
			// The event lasts 1000 * 60 * 60 * 2 = 7,200,000 ms, which is two hours from the
			// booked time slot.
			Util.addCalendarEvent(getActivity(), args.getLong("com.evvirel.ARG_TIME_SLOT"), 1000 * 60 * 60 * 2, 
					app.getBookingMovie().getNameZh(), "", app.getTheaterManager().getById(app.getBookingMovie().getTheaterId()).getLocationStr());
		} else if(v == notification) {
			if(alarmSet) {
				showAlarmSetInfo();
			} else {
				setAlarm();
			}
		} else if(v == close) {
			main.popFragment();
		}
	}
	
	private void setAlarm() {
		// The booking serial from RESULT[1] is given to NotificationChecker together with the
		// time, movie name and theater name.
		NotificationChecker.add(app, args.getStringArray("RESULT")[1], args.getLong("com.evvirel.ARG_TIME_SLOT"), app.getBookingMovie().getNameZh(), 
				app.getTheaterManager().getById(app.getBookingMovie().getTheaterId()).getNameZh());
		showAlarmSetInfo();
		alarmSet = true;
	}
	
	private void showAlarmSetInfo() {
		showInfoDialog("已經設定鬧鈴提醒。", "ALARM IS SET.");
	}

	@Override
	public void onSelect(int type, boolean yes) {
		switch(type) {
		case CONFIRM_SET_ALARM:
			// Whatever the answer, the flow moves on to the rating question. The getActivity()
			// check skips the dialog once the fragment is detached.
			if(yes && !alarmSet) {
				setAlarm();
			}
			if(getActivity() != null) {
				showConfirmDialog(RATE_MOVIE, "是否要為本片評分?", "YOUR RATING?", false, this);
			}
			break;
		case RATE_MOVIE:
			if(yes) {
				// The tutorial is only hidden, not removed, before the movie details page opens
				// for the movie id in the fragment arguments.
				hideTutorial();
				toDetailsFragment(getArguments().getString("com.evvirel.ARG_MOVIE_ID"), Config.TYPE_SHOWING);
			} else {
				// occasionally ask for an app rating if not rated yet
				SharedPreferences pref = main.getSharedPreferences("app_rating", Activity.MODE_PRIVATE);
				boolean rated = pref.getBoolean("rated", false);
				// When the app is not yet rated, nextInt(3) == 0 asks for an app rating on about
				// one movie-rating refusal in three.
				if(getActivity() != null && !rated && new Random().nextInt(3) == 0) {
					showConfirmDialog(RATE_APP, "謝謝您使用威秀fun電影，給我們一個支持與鼓勵吧！", 
							"THANKS FOR DOWNLOAD VIESHOW APP, PLZ GIVE US A GOOD IN COMMENT!", this);
				}
			}
			break;
		case RATE_APP:
			if(yes) {
				SharedPreferences pref = main.getSharedPreferences("app_rating", Activity.MODE_PRIVATE);
				// "rated" is stored before going to the market, so the request never appears
				// again; declining stores nothing, so it can come back later.
				pref.edit().putBoolean("rated", true).commit();
				toMarket();
			}
			break;
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The guard keeps the alarm offer to one showing, even if the animation ends again.
		if(showDialog) {
			showConfirmDialog(CONFIRM_SET_ALARM, "恭喜您！訂票已完成。是否需要當天提醒您？", 
					"BOOKING IS OK!NEED TO SET AN ALARM TO REMIND YOU?", false, this);
			showDialog = false;
		}
	}

	// Empty because only the end of the slide-in matters; the interface still requires this
	// method.
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	// Empty for the same reason: only onAnimationEnd acts on the animation.
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
