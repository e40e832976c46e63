/*
 * Shows the booking setup screen, where the user picks a theater, a movie filter, a date and a
 * showtime. The theater comes from the arguments, from saved state, from the nearest theater to a
 * fused-location fix, or from the first theater in the list. Whichever path sets `theater` ends in
 * loadData. loadData builds a yyyyMMdd key and queues a BookingPredataTask. onSucceed stores the
 * result and fillData renders one row per matching movie through addEntry and setUpTimes. A tapped
 * time goes through the ticket agreement, then login or a login refresh, and finally toBooking,
 * with `selectedTimeHolder` and `loginOnResume` carrying the choice across those screens.
 */
package com.evvirel.vieshow.frag.booking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evvirel.config.Config;
import com.evvirel.net.BookingPredataTask;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.LogInOutTask;
import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.MovieDataManager;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.data.TheaterDataManager;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.info.HelpFragment;
import com.evvirel.vieshow.frag.info.TicketAgreementFragment;
import com.evvirel.vieshow.frag.menu.MenuFragment;
import com.evvirel.vieshow.frag.profile.BaseProfileFragment;
import com.evvirel.widgets.ExpandAnimation;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Booking setup screen: choose theater, movie, date and showtime.
 */
@SuppressLint({ "NewApi", "ValidFragment", "SimpleDateFormat" })
public class BookingSetupFragment extends ShowingBookingBaseFragment implements DataRetrievalTask.OnCompletedListener<DataManager<BookingMovie>>,
		DatePickerDialog.OnDateSetListener, BaseDialogFragment.OnSelectListener, 
		BaseProfileFragment.OnLoggedInListener, LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	// Request code passed to startResolutionForResult when the location client fails to connect
	// and the failure has a resolution.
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	// Argument key for a name fragment; when present, fillData keeps only booking movies whose
	// Chinese name contains it.
	public static final String FUZZY_SEARCH = "fuzzy_search";
	// Argument key for the ticket date of a geofencing launch, parsed in onCreate with the pattern
	// yyyyMMdd.
	public static final String GEOFENCING_TICKET_DATE = "geofencing_ticketdate";
	// Argument key flag; when true the date comes from GEOFENCING_TICKET_DATE, the early location
	// lookup and the location prompt are skipped, and finish asks the activity for its tutorial.
	public static final String GEOFENCING_EVENT = "geofencing_event";
	
	// Time buttons per row, read from the time_columns integer resource; setUpTimes resolves
	// buttons only for positions 0 to 6 of a row.
	private int slotsPerRow;

	private String movieId;
	// Display type from the arguments; it decides whether the data id is a movie or a theater id
	// and which header string showSelectedTheater uses.
	private int bookingType;
	// Icon shown on a collapsed row's toggle; `hide` is shown while the row is expanded.
	private Drawable show;
	private Drawable hide;

	// Per-row state set as the tag of both the row and its toggle button; onClick treats any view
	// tagged with it as a toggle and flips `show`.
	static class DataHolder {
		View base;
		int idx;
		ViewGroup times;
		ImageButton showHide;
		boolean show;
	}
	private LayoutInflater inflater;
	private LinearLayout content;
	// Set when a time tap had to wait for the agreement or login; onResume then continues with
	// `selectedTimeHolder`, and the flag is kept in the saved state.
	private boolean loginOnResume;
	// Showtime the user tapped, kept across the agreement screen, the login dialog and recreation;
	// onLoggedIn clears it.
	private TimeHolder selectedTimeHolder;
	// False between onPause and onResume, so onSucceed stores a late result instead of touching
	// the views.
	private boolean running = true;

	// Result of the latest successful BookingPredataTask; while it is null, onResume starts a load
	// instead of rendering.
	private DataManager<BookingMovie> bookingMovieList;
	// Exact Chinese name picked in the movie dialog; fillData then shows only rows with that name.
	private String specificMovie;
	// Tells the next onResume to render the stored list and hide the loading indicator.
	private boolean dataLoadedInBg;
	private Date geofenceTicketDate;
	private boolean isGeofencingEvent;
	
	// Index in the theater manager of the fallback theater used when no location-based choice is
	// made.
	private static final int DEFAULT_THEATER_IDX = 0;
	private String theaterId;
	
	// Future of the running network task; onPause and onBack cancel it, and the task callbacks
	// reset it to null.
	private Future<Void> retrievalTask;
	private String searchMovieName;
	// Static, so the enable-location hint is shown at most once for all instances while the class
	// stays loaded.
	private static final AtomicBoolean showEnableLocation = new AtomicBoolean(true);
	private GoogleApiClient googleApiClient;
	// Keeps getLocation from starting a second connection while one is pending; onConnected and
	// onConnectionFailed clear it.
	private final AtomicBoolean isConnecting = new AtomicBoolean();
	// Set while no fix has been used: onPause stops the update request and onResume asks again.
	private boolean awaitingLocation;

	// Info button that opens the showtime help page.
	private ImageView vBtnShowtimes;

	private final FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
	
	public BookingSetupFragment(MainActivity main) {
		super(main, true, false, false);
	}
	
	// No-argument form needed for the system to recreate the fragment; it binds to
	// MainActivity.instance.
	public BookingSetupFragment() {
		this(MainActivity.instance);
	}

	// Serializable so a tapped showtime can be put into the saved instance state; `lowWarning` is
	// true when the session's seats are at or below the hall threshold.
	static class TimeHolder implements Serializable {
		private static final long serialVersionUID = -3346050289320055346L;
		BookingMovie bookingMovie;
		BookingMovie.Session session;
		String movieId;
		boolean lowWarning;
	}

	// Show date, starting at the current time or at the geofence date; loadData clears its time of
	// day and onDateSet replaces the day.
	private final Calendar date = Calendar.getInstance();
	// Set by getLocation so onConnected looks up a location even when a theater id is already
	// known.
	private boolean assignTheater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        ApplicationSettings.track(getActivity(), R.string.analytic_screen_booking);
		super.onCreate(savedInstanceState);
		main.setNewFragment(this);
		
		// If the geofence date cannot be parsed, the stack trace is printed and `date` keeps the
		// current day.
		isGeofencingEvent = args.getBoolean(GEOFENCING_EVENT, false);
		if (isGeofencingEvent) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				geofenceTicketDate = sdf.parse(args.getString(GEOFENCING_TICKET_DATE));		
				date.setTime(geofenceTicketDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Movie types take the data id as a movie id; theater types take it as a theater id;
		// direct booking reads a theater id only for geofencing launches.
		bookingType = args.getInt("com.evvirel.ARG_DISPLAY_TYPE");

		switch (bookingType) {
		case Config.TYPE_UPCOMING:
		case Config.TYPE_SHOWING:
		case Config.TYPE_EVENTS_MOVIE:
			movieId = args.getString("com.evvirel.ARG_DATA_ID");
			break;
		case Config.TYPE_THEATER:
		case Config.TYPE_EVENTS_THEATER:
			theaterId = args.getString("com.evvirel.ARG_DATA_ID");
			break;
		case Config.TYPE_DIRECT_BOOKING:
            if(isGeofencingEvent) {
			    theaterId = args.getString("com.evvirel.ARG_DATA_ID");
            }
			break;
		}
		
		searchMovieName = args.getString(FUZZY_SEARCH, null);

		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		show = getDrawable(R.drawable.e1_4_04_1);
		hide = getDrawable(R.drawable.e1_4_04_2);

		slotsPerRow = getResources().getInteger(R.integer.time_columns);

		// A fresh start with no theater starts the location connection early, but only if the user
		// has already answered the location question and a provider is on. A restore instead
		// brings back the pending login, the tapped time and the theater id.
		if (savedInstanceState == null) {
			if (theaterId == null) {
				if (app.isAllowLocationSet() && isLocationEnabled() && !isGeofencingEvent) {
					getLocation();
				}
			}
		} else {
			loginOnResume = savedInstanceState.getBoolean("loginOnResume");
			selectedTimeHolder = (TimeHolder) savedInstanceState
					.getSerializable("selectedTimeHolder");
			if (savedInstanceState.getString("theaterId") != null) {
				theaterId = savedInstanceState.getString("theaterId");
			}
		}
		
		app.switchPage(MenuFragment.MENU_BOOKING);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Updates are removed only while connected, then the client is disconnected so no more
		// callbacks reach this fragment.
		if (googleApiClient != null) {
			if (googleApiClient.isConnected())
				fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);
			googleApiClient.disconnect();
		}
		// Popped off the page that it was pushed over, that page is current again; a page switch
		// that removes the setup keeps its own page.
		if (!app.isPageSwitched())
			app.restorePage();
	}
	
	@Override
	public void finish() {
		super.finish();
		if (isGeofencingEvent) {
			((MainActivity) getActivity()).showTutorialAsNeccessary();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_booking_setup, container,
				false);

		content = (LinearLayout) fragView
				.findViewById(R.id.booking_content);
		super.createView(inflater, container, savedInstanceState);

		// Until the user has answered the location question, a confirm dialog asks it; the answer
		// arrives in onSelect because this fragment is passed as the listener.
		if (!isGeofencingEvent && !app.isAllowLocationSet()) {
			showConfirmDialog(0, R.string.dialog_enable_location,
					R.string.dialog_enable_location_en, this);
		}

		// Movie types look the movie up in the upcoming list, then the showing list, and choose a
		// theater through setDefaultLocation. Theater types use the argument theater directly. Any
		// other type clears the movie filter.
		switch (bookingType) {
		case Config.TYPE_UPCOMING:
			setDefaultLocation();
			this.movie = app.getUpcomingMovieManager().getById(movieId);
			if (movie == null)
				movie = app.getShowingMovieManager().getById(movieId);
			break;
		case Config.TYPE_SHOWING:
		case Config.TYPE_EVENTS_MOVIE:
			setDefaultLocation();
			this.movie = app.getUpcomingMovieManager().getById(movieId);
			if (movie == null)
				movie = app.getShowingMovieManager().getById(movieId);
			break;
		case Config.TYPE_THEATER:
		case Config.TYPE_EVENTS_THEATER:		
			this.theater = app.getTheaterManager().getById(theaterId);
			showSelectedTheater();
			break;
		default:
			this.movie = null;
			setDefaultLocation();
			break;

		}
		
		// Per onClick, vBtn0 opens the theater list, vBtn1 the movie list and vBtn2 the date
		// picker.
		vBtn0.setImageDrawable(getDrawable(R.drawable.e1_4_01_03));
		vBtn1.setImageDrawable(getDrawable(R.drawable.e1_4_01_02));
		vBtn2.setImageDrawable(getDrawable(R.drawable.e1_4_01_01));
		
		vBtnShowtimes = (ImageView) fragView
				.findViewById(R.id.showtimes);
		vBtnShowtimes.setVisibility(View.VISIBLE);
		setViewBackgroundWithoutResettingPadding(vBtnShowtimes, getButtonBg());

		vBtnShowtimes.setImageResource(R.drawable.c1_1_info);
		vBtnShowtimes.setOnClickListener(this);
		
		return fragView;
	}
	
	// A known theater id wins. Otherwise, with location allowed and a provider on, the lookup
	// starts and the loading indicator stays up until a theater is chosen. In every other case the
	// first theater is used and data loads at once.
	private void setDefaultLocation() {
		if (theaterId != null)
			theater = app.getTheaterManager().getById(theaterId);
		if (theater != null) {
			showSelectedTheater();
		} else {
			Log.i("BookingSetupFragment","setDefaultLocation: app.isAllowLocationSet()=" + app.isAllowLocationSet()+
					", app.isAllowLocation()=" + app.isAllowLocation() +
					", isLocationEnabled()=" + isLocationEnabled());
			if (app.isAllowLocationSet() && app.isAllowLocation() && isLocationEnabled()) {
				getLocation();
				main.showLoading(false);
			} else {
				// The hint appears only when the user allowed location but the device providers
				// are off, and only while the static flag is still set.
				if (app.isAllowLocationSet() && app.isAllowLocation() && !isLocationEnabled() && showEnableLocation.get()) {
					showInfoDialog("請啟動機器定位服務", "Please enable device location service");
					showEnableLocation.set(false);
				}
				showDefaultTheater();
				showSelectedTheater();
				loadData();
			}
		}
	}

	// True when either the GPS or the network provider is enabled; app permissions are not checked
	// here.
	private boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) main.
		        getSystemService(Context.LOCATION_SERVICE);
		    return (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
		    		lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	
	// Records that a location-based theater is wanted and builds and connects the client on the
	// first call; onConnected then calls retrieveLocation.
	private void getLocation() {
		assignTheater = true;
		if (!isConnecting.get()) {
			if (googleApiClient == null) {
				googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
						.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
				googleApiClient.connect();
			}
			isConnecting.set(true);
		}
	}
	
	// Requires `theater` to be set. It picks one of three format strings by booking type and fills
	// it with the theater's Chinese name and the date, written year-month-day with Chinese unit
	// characters.
	private void showSelectedTheater() {
		int src;
		if (bookingType == Config.TYPE_THEATER 
				|| bookingType == Config.TYPE_EVENTS_THEATER) {
			src = R.string.booking3;
		} else if (bookingType == Config.TYPE_DIRECT_BOOKING) {
			src = R.string.booking2;
		} else {
			src = R.string.booking;
		}		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日'");
		((TextView) fragView
				.findViewById(R.id.booking_top_menu_desc))
				.setText(String.format(getResources().getString(src), 
						theater.getNameZh(), sdf.format(date.getTime())));
	}
	
	// Puts the no-GPS text in the header and selects the first theater; callers follow with
	// showSelectedTheater, which replaces that text.
	private void showDefaultTheater() {
		((TextView) fragView
				.findViewById(R.id.booking_top_menu_desc))
				.setText(getResources().getString(R.string.booking_nogps));
		theater = app.getTheaterManager().getByIndex(DEFAULT_THEATER_IDX);
		theaterId = theater.getId();
	}

	@Override
	protected boolean isInfo() {
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		running = true;

		// Data that arrived while paused is rendered now. Otherwise, with a theater set, the list
		// is loaded if it is missing or rendered again from memory.
		if (dataLoadedInBg) {
			dataLoadedInBg = false;
			fillData();
			main.hideLoading();
		} else {
			if (theater != null) {
				if (bookingMovieList == null) {
					loadData();
				} else {
					fillData();
				}
			}
		}

		// Continues a tap that waited for the agreement, but only once the agreement is confirmed;
		// the flag is dropped either way, so an unconfirmed agreement needs a new tap.
		if (loginOnResume) {
			if (app.hasConfirmedAgreement()) {
				handleAgreeConfirmed(selectedTimeHolder);
				app.resetConfirmedAgreement();
				dataLoadedInBg = true;
			}
			loginOnResume = false;
		}
		// A fix that was missing or arrived while paused is tried again now that the fragment is
		// active.
		if (awaitingLocation) {
			retrieveLocation();
		}
	}

	// Example for the key: with month index 2 and day 5, the zero-based month plus one gives 3, so
	// "03" and then "05" follow the year.
	private void loadData() {
		main.showLoading(false);		
		
		// date key in yyyyMMdd form
		StringBuilder sb = new StringBuilder();
		sb.append(date.get(Calendar.YEAR));
		if (date.get(Calendar.MONTH) + 1 < 10)
			sb.append('0');
		sb.append(date.get(Calendar.MONTH) + 1);
		if (date.get(Calendar.DATE) < 10)
			sb.append('0');
		sb.append(date.get(Calendar.DATE));
		// Hours, minutes and seconds are cleared, but not milliseconds, before the calendar goes
		// to the task.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		// Falls back to the first theater so the request always has a theater id.
		if (theater == null) {			
			theater = app.getTheaterManager().getByIndex(DEFAULT_THEATER_IDX);
			theaterId = theater.getId();
		}

		// Completion comes back through onSucceed or onFailed; the future is kept so onPause and
		// onBack can cancel it.
		BookingPredataTask task = new BookingPredataTask(theater.getId(), 
				sb.toString(), date);
		task.setOnCompletedListener(this);		
		retrievalTask = app.getNetworkManager().addTask(task);	
	}

	@Override
	public void onPause() {
		super.onPause();
		running = false;
		// The task is cancelled with interruption; a result that still arrives is parked by
		// onSucceed, because `running` is now false.
		if (retrievalTask != null) {
			retrievalTask.cancel(true);
			retrievalTask = null;
		}
		if (awaitingLocation) {
			fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);
		}
		main.hideLoading();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("loginOnResume", loginOnResume);
		if (selectedTimeHolder != null) {
			outState.putSerializable("selectedTimeHolder", selectedTimeHolder);
		}
		if (theaterId != null) {
			outState.putSerializable("theaterId", theaterId);
		}
		// When both are set, the live theater's id overwrites the stored id under the same key.
		if (theater != null) {
			outState.putSerializable("theaterId", theater.getId());
		}
	}

	@Override
	protected void fillData() {
		// On handsets the first three children of the content layout are kept and only the rows
		// after them are removed; on other devices everything is cleared.
		if (isHandset()) {
			while (content.getChildCount() > 3) {
				content.removeViewAt(3);
			}
		} else {
			content.removeAllViews();
		}
		
		int entriesCount = 0;
		for (int i = 0; i < bookingMovieList.size(); i++) {
			BookingMovie bookingMovie = bookingMovieList.getByIndex(i);
			
			// A row is kept when it matches the name search and, if a movie filter is set, when it
			// matches by HO code, equal id, or a Chinese name containing the movie id. It must
			// also match the exact name picked in the movie dialog.
			if ((searchMovieName == null || bookingMovie.getNameZh().contains(searchMovieName))
				&& (movie == null || 
					((movie.containsFilmHoCode(bookingMovie.getHoCode())
						|| movie.getId().equals(bookingMovie.getId()) 
						|| bookingMovie.getNameZh().contains(movie.getId()))
					 && (specificMovie == null || specificMovie.equals(bookingMovie.getNameZh()))))) 
			{
				// addEntry always returns true, so the count includes movies with no bookable
				// session, which get a no-show label instead.
				if (addEntry(bookingMovie, true)) {
					entriesCount++;
				}
			}			
		}
		// No matching movie gives one placeholder row; for upcoming movies its text says booking
		// is not open yet.
		if (entriesCount == 0) {
			ViewGroup base = (ViewGroup) inflater.inflate(
					R.layout.include_no_movie, content, false);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, getResources().getDimensionPixelSize(R.dimen.booking_margin_top), 0, 0);
			content.addView(base, param);
			
			content.findViewById(R.id.no_show_zh).setVisibility(View.VISIBLE);
			content.findViewById(R.id.no_show_en).setVisibility(View.VISIBLE);
			if (bookingType == Config.TYPE_UPCOMING) {
				((TextView)content.findViewById(R.id.no_show_zh)).setText("抱歉, 本片尚未開放訂票。");
				((TextView)content.findViewById(R.id.no_show_en)).setText("SORRY, NOT FOR BOOKING YET.");
			}
		}
	}

	// Reused buffer; setUpTimes clears and refills it for each movie before building buttons.
	private final ArrayList<BookingMovie.Session> validSessions = new ArrayList<BookingMovie.Session>();
	
	// Counts sessions that start at least MIN_BOOKING_AHEAD_TIME from now, inflates the row, finds
	// poster data, and builds time buttons only when that count is above zero.
	private boolean addEntry(BookingMovie bookingMovie, boolean expanded) {
		ArrayList<BookingMovie.Session> sessions = bookingMovie.getSessions();
		long curTime = System.currentTimeMillis();
		int count = 0;
		// only sessions starting at least 40 minutes from now are bookable
		for (int i = 0; i < sessions.size(); i++) {
			BookingMovie.Session session = sessions.get(i);
			if (session.time >= (Config.MIN_BOOKING_AHEAD_TIME + curTime)) {
				count++;
			}
		}
		
		ViewGroup base = (ViewGroup) inflater.inflate(
				R.layout.include_movie_session, content, false);
		base.findViewById(R.id.lay_booking1_movie_info).setBackgroundDrawable(getDrawable(R.drawable.e1_4_02));
		base.findViewById(R.id.lay_booking1_movie_info_times).setBackgroundDrawable(getDrawable(R.drawable.e1_4_02a));

		// Poster data is looked up in order: HO code in showing, HO code in upcoming, Chinese name
		// in showing, then the first showing or upcoming movie whose id occurs in the booking
		// name.
		MovieData movie = app.getShowingMovieManager().getByFilmHoCode(bookingMovie.getHoCode());
		if (movie == null) {
			movie = app.getUpcomingMovieManager().getByFilmHoCode(bookingMovie.getHoCode());
		}
		if (movie == null) {
			movie = app.getShowingMovieManager().getByNameZh(bookingMovie.getNameZh());
		}
		String name = bookingMovie.getNameZh();
		if (movie == null) {
			// A match found by these id loops also overwrites the `movieId` field.
			for (int i = 0; i < app.getShowingMovieManager().size(); i++) {
				MovieData md = app.getShowingMovieManager().getByIndex(i);
				if (name.contains(md.getId())) {
					movie = md;
					movieId = movie.getId();
					break;
				}
			}
		}
		if (movie == null) {
			for (int i = 0; i < app.getUpcomingMovieManager().size(); i++) {
				MovieData md = app.getUpcomingMovieManager().getByIndex(i);
				if (name.contains(md.getId())) {
					movie = md;
					movieId = movie.getId();
					break;
				}
			}
		}		
		// Without matching movie data, a local error image is shown instead of a poster.
		if (movie == null) {
			loadImage(
					(ImageView) base
							.findViewById(R.id.booking1_movie_image),
					"local:errorimg_mid", true, null, true);
		} else {
			loadImage(
					(ImageView) base
							.findViewById(R.id.booking1_movie_image),
					movie.getImageUrl(), true, null, true);
		}

		((TextView) base.findViewById(R.id.booking1_name_zh))
				.setText(bookingMovie.getNameZh());
		((TextView) base.findViewById(R.id.booking1_name_en))
				.setText(bookingMovie.getNameEn());
		((ImageView) base.findViewById(R.id.booking1_rating))
				.setImageDrawable(getDrawable(bookingMovie
						.getRatingResId()));

		DataHolder data = new DataHolder();
		data.idx = 0;
		data.base = base;
		data.times = (ViewGroup) base
				.findViewById(R.id.lay_booking1_movie_info_times);
		data.times.setVisibility(expanded ? View.VISIBLE : View.GONE);
		data.show = expanded;

		// The movie id passed on to the time buttons is the matched movie's id, or the booking's
		// Chinese name when nothing matched.
		if (count == 0) {
			base.findViewById(R.id.booking1_noshow)
					.setBackgroundDrawable(getDrawable(R.drawable.e1_4_02a));
			base.findViewById(R.id.booking1_noshow).setVisibility(
					View.VISIBLE);
		} else {
			setUpTimes(bookingMovie, data.times, movie == null ? bookingMovie.getNameZh()
					: movie.getId());
		}

		ImageButton showHide = (ImageButton) base
				.findViewById(R.id.booking1_showhide);
		showHide.setBackgroundDrawable(getShowHideBgDrawable());
		showHide.setImageDrawable(expanded ? hide : show);
		showHide.setOnClickListener(this);
		showHide.setTag(data);
		data.showHide = showHide;

		base.setTag(data);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Tablets space rows with a bottom margin and handsets with a top margin of the same size.
		if (app.isTabletVersion()) {
			param.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.booking_margin_top));
		} else {
			param.setMargins(0, getResources().getDimensionPixelSize(R.dimen.booking_margin_top), 0, 0);
		}
		content.addView(base, param);
		
		return true;
	}

	// The first row uses include_btn_row and later rows use include_btn_row2; each button gets a
	// TimeHolder, or none when it is a padding slot.
	private void setUpTimes(BookingMovie bookingMovie,
			ViewGroup timesContainer, String movieId) {
		ViewGroup baseRow = (ViewGroup) inflater.inflate(
				R.layout.include_btn_row, timesContainer, false);
		ArrayList<BookingMovie.Session> sessions = bookingMovie.getSessions();

		Button btn = null;
		int pos = 0;
		long curTime = System.currentTimeMillis();

		timesContainer.addView(baseRow);

		// low-seat warning threshold depends on the hall type in the name
		int threshold = -1;
		String name = bookingMovie.getNameZh();
		// Only the first "(" and first ")" count. For a name like "Film (GC)", "(" is at 5, "GC"
		// at 6 and ")" at 8, so the GC threshold is used; GC is checked before IMAX, and anything
		// else gets the standard one.
		int startIdx = name.indexOf("(");
		int endIdx = name.indexOf(")");
		if ((startIdx != -1) && (endIdx != -1)) {
			int idx = name.indexOf("GC");
			if ((idx > startIdx) && (idx < endIdx)) {
				threshold = Config.LOW_WARNING_THRESHOLD_GC;
			} else {
				idx = name.indexOf("IMAX");
				if ((idx > startIdx) && (idx < endIdx)) {
					threshold = Config.LOW_WARNING_THRESHOLD_IMAX;
				}
			}
		}

		if (threshold == -1) {
			threshold = Config.LOW_WARNING_THRESHOLD_STANDARD;
		}

		// Same cutoff as in addEntry, so the number of buttons here equals the count that addEntry
		// checked.
		validSessions.clear();
		for (int i = 0, count = sessions.size(); i < count; i++) {
			BookingMovie.Session session = sessions.get(i);
			if (session.time >= (Config.MIN_BOOKING_AHEAD_TIME + curTime)) {
				validSessions.add(sessions.get(i));
			}
		}
		
		sessions = validSessions;
		int count = sessions.size();
		final int realCount = count;
		// pad to a full last row with placeholder buttons
		if (count / slotsPerRow * slotsPerRow != count) {
			count = (count / slotsPerRow + 1) * slotsPerRow;
		}
		boolean real = true;
		for (int i = 0; i < count; i++) {
			// Once the index passes the real sessions, `real` stays false for the rest of the
			// loop.
			if (i >= realCount) {
				real = false;
			}
			TimeHolder th = null;
			if (real) {
				BookingMovie.Session session = sessions.get(i);
				th = new TimeHolder();
				th.bookingMovie = bookingMovie;
				th.session = session;
				th.movieId = movieId;
				th.lowWarning = session.seats <= threshold;
			}

			// `pos` is the slot within the current row and picks that row's button by id.
			switch (pos) {
			case 0:
				btn = (Button) baseRow.findViewById(R.id.booking1_btn0);
				break;
			case 1:
				btn = (Button) baseRow.findViewById(R.id.booking1_btn1);
				break;
			case 2:
				btn = (Button) baseRow.findViewById(R.id.booking1_btn2);
				break;
			case 3:
				btn = (Button) baseRow.findViewById(R.id.booking1_btn3);
				break;
			case 4:
				btn = (Button) baseRow.findViewById(R.id.booking1_btn4);
				break;
			case 5:
				btn = (Button) baseRow.findViewById(R.id.booking1_btn5);
				break;
			case 6:
				btn = (Button) baseRow.findViewById(R.id.booking1_btn6);
				break;
			}

			setUpTimeButton(btn, th);

			pos++;
			// A new row is added only when another slot follows, so a full last row leaves no
			// empty row after it.
			if (pos == slotsPerRow && i != count - 1) {
				pos = 0;
				baseRow = (ViewGroup) inflater.inflate(
						R.layout.include_btn_row2, timesContainer, false);
				timesContainer.addView(baseRow);
			}
		}
	}

	// Padding buttons get the low-warning icon and "00:00" but no tag, and their visibility is
	// left as the layout set it; real buttons are tagged and made visible.
	private void setUpTimeButton(Button btn, TimeHolder timeHolder) {
		btn.setBackgroundDrawable(getTimeButtonBg());

		Drawable d;
		if (timeHolder == null || timeHolder.lowWarning) {
			d = getDrawable(R.drawable.e1_4_05_2);
		} else {
			d = getDrawable(R.drawable.e1_4_05_1);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// intrinsic size first.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

		btn.setText(timeHolder == null ? "00:00" : timeHolder.session
				.timeStr);

		if (timeHolder != null) {
			btn.setTag(timeHolder);
			btn.setVisibility(View.VISIBLE);
		}

		btn.setCompoundDrawables(null, null, null, d);

		btn.setOnClickListener(this);
	}

	// New drawables per call: the released image for the not-pressed state and the second image
	// while pressed.
	StateListDrawable getTimeButtonBg() {
		StateListDrawable mainButtonState = new StateListDrawable();
		mainButtonState.addState(new int[] { -android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_4_06_1_new, true));
		mainButtonState.addState(new int[] { android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_4_06_2_new, true));
		return mainButtonState;
	}

	// Consumes the back press only when it cancels a pending task; otherwise returns false so the
	// caller handles back.
	@Override
	public boolean onBack() {
		boolean res  = false;
		if (retrievalTask != null) {
			main.hideLoading();
			retrievalTask.cancel(true);
			retrievalTask = null;
			res = true;
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Views tagged with a DataHolder are row toggles and fall through to the expand/collapse
		// code at the end.
		if (!(v.getTag() instanceof DataHolder)) {
			if (v == vBtn0) {
				final TheaterDataManager tdm = app.getTheaterManager();
				CharSequence[] items;
				final String[] ids;
				// Names and ids are copied under the manager's lock, so a dialog position maps to
				// the id captured at that moment.
				synchronized (tdm) {
					items = new CharSequence[tdm.size()];
					ids = new String[tdm.size()];				
					for (int i = 0; i < items.length; i++) {
						TheaterData theater = tdm.getByIndex(i);
						items[i] = theater.getNameZh();
						ids[i] = theater.getId();
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(main);
				builder.setTitle("設定影城");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pos) {
						theater = tdm.getById(ids[pos]);
						theaterId = theater.getId();
						showSelectedTheater();
						loadData();
					}
				});
				builder.create().show();
				return;
			}
			// Works only after a list has loaded; dialog positions index into `bookingMovieList`
			// as it is when an item is tapped.
			if (v == vBtn1) {
				if (bookingMovieList != null) {
					final MovieDataManager showing = app
							.getShowingMovieManager();
					final MovieDataManager upcoming = app
							.getUpcomingMovieManager();
					CharSequence[] items = new CharSequence[bookingMovieList
							.size()];
					for (int i = 0; i < bookingMovieList.size(); i++) {
						items[i] = bookingMovieList.getByIndex(i).getNameZh();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(main);
					builder.setTitle("設定電影");
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int pos) {
									if (theater != null
											&& bookingMovieList != null) {
										String hoCode = bookingMovieList
												.getByIndex(pos).getHoCode();
										// Resolves movie data like addEntry; `movieId` changes for
										// movie display types only when the HO code is in the
										// showing list, or when an id loop matches.
										if (showing.containsFilmHoCode(hoCode)) {
											movie = showing
													.getByFilmHoCode(hoCode);
											switch (bookingType) {
											case Config.TYPE_UPCOMING:
											case Config.TYPE_SHOWING:
											case Config.TYPE_EVENTS_MOVIE:
												movieId = movie.getId();
												break;

											}
										} else {
											movie = upcoming
													.getByFilmHoCode(hoCode);
										}
										
										String name = bookingMovieList
													.getByIndex(pos).getNameZh();
										if (movie == null) {
											for (int i = 0; i < showing.size(); i++) {
												MovieData md = showing.getByIndex(i);
												if (name.contains(md.getId())) {
													movie = md;
													movieId = movie.getId();
													break;
												}
											}											
										}
										if (movie == null) {
											for (int i = 0; i < upcoming.size(); i++) {
												MovieData md = upcoming.getByIndex(i);
												if (name.contains(md.getId())) {
													movie = md;
													movieId = movie.getId();
													break;
												}
											}												
										}
										// The exact name narrows the rows and fillData redraws
										// from memory without a new request.
										specificMovie = bookingMovieList
												.getByIndex(pos).getNameZh();
										fillData();
									} else {
										showInfoDialog(
												R.string.error_no_theater_zh,
												R.string.error_no_theater_en);
									}
								}
							});
					builder.create().show();
				}
				return;
			}

			if (v == vBtn2) {
				if (theater == null) {
					showInfoDialog(R.string.error_no_theater_zh,
							R.string.error_no_theater_en);
				} else {
					// The picker opens on today, not on the selected date; the choice comes back
					// through onDateSet.
					Calendar calendar = Calendar.getInstance();
					DatePickerDialog datePickerDialog = DatePickerDialog
							.newInstance(this,
									calendar.get(Calendar.YEAR), calendar
											.get(Calendar.MONTH), calendar
											.get(Calendar.DAY_OF_MONTH), false);
					datePickerDialog.setCloseOnSingleTapDay(true);
					datePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);
					datePickerDialog.show(getActivity().getSupportFragmentManager(), "");
				}
				return;
			} else if (v == vBtnShowtimes) {
				HelpFragment frag = new HelpFragment();
				Bundle newArgs = new Bundle();
				newArgs.putInt("com.evvirel.vieshow.HELP_URL_ID",
						R.string.url_showtime);
				newArgs.putBoolean("com.evvirel.vieshow.HELP_CLOSE", false);
				newArgs.putInt("com.evvirel.vieshow.HELP_SCALE", 300);
				newArgs.putBoolean("com.evvirel.vieshow.HELP_ZOOM_BUTTONS", false);
				toFragment(frag, newArgs, FRAG_ANIM_RISE_UP);
				return;
			} else if (v instanceof Button) {
				final TimeHolder th = (TimeHolder) v.getTag();
				if (th.lowWarning) {
					showInfoDialog("抱歉，本場次可訂座位過少或已售完，可於影城櫃檯洽詢。",
									"SORRY! AVAILABLE SEATS ARE FEW OR SOLD OUT. PLZ CHECK WITH CINEMA TICKET BOX.");					
				} else if (app.hasConfirmedAgreement()) {
					handleAgreeConfirmed(th);
				} else {
					selectedTimeHolder = th; // after agreed, can direct to
												// booking page
					loginOnResume = true;
					TicketAgreementFragment frag = new TicketAgreementFragment();
					toFragment(frag, null, FRAG_ANIM_RISE_UP);
				}
			}
			return;
		}

		DataHolder data = (DataHolder) v.getTag();
		data.show = !data.show;
		expandHide(data);
	}

	// Logged-in users first run a LogInOutTask; on success it books, and on failure the shared
	// handler runs with a listener that opens the login dialog. Other users keep the time and get
	// the login dialog, or wait for the agreement through `loginOnResume`.
	public void handleAgreeConfirmed(final TimeHolder th) {
		if (app.isLoggedIn()) {
			LogInOutTask task = new LogInOutTask(true);
			task.setOnCompletedListener(new DataRetrievalTask.OnCompletedListener<Void>() {

				@Override
				public void onSucceed(DataRetrievalManager.DataType id, Void result) {
					toBooking(th);
				}

				@Override
				public void onFailed(DataRetrievalManager.DataType id, Object reason) {
					BaseProfileFragment
							.handleOnFailed(BookingSetupFragment.this, id, reason,
									new BaseDialogFragment.OnSelectListener() {
										@Override
										public void onSelect(int type,
												boolean yes) {
											showLoginDialog();
										}
									});
				}

				@Override
				public void runOnUiThread(Runnable runnable) {
					main.runOnUiThread(runnable);
				}
			});
			// The future is stored so onPause and onBack can cancel this task too, and the loading
			// indicator covers the wait.
			retrievalTask = app.getNetworkManager().addTask(task);
			main.showLoading(false);
		} else {
			selectedTimeHolder = th;
			if (app.hasConfirmedAgreement()) {
				showLoginDialog().setOnLoggedInListener(this);
			} else {
				loginOnResume = true;
			}
		}
	}

	@Override
	public void onLoggedIn(boolean loggedIn) {
		// The saved time is dropped whether or not login succeeded, so a failed login needs a new
		// tap.
		if (loggedIn) {
			toBooking(selectedTimeHolder);
		}
		selectedTimeHolder = null;
	}

	// Requires `theater` to be set. The session goes to the application object and its ids and
	// time go into the arguments of the new BookingFragment.
	private void toBooking(TimeHolder th) {
		BaseFragment frag = new BookingFragment();
		Bundle newArgs = new Bundle();
		newArgs.putInt("com.evvirel.ARG_DISPLAY_TYPE", type);
		newArgs.putString("com.evvirel.ARG_THEATER_ID", theater.getId());
		app.setBookingMovie(th.bookingMovie, th.session);
		newArgs.putString("com.evvirel.ARG_MOVIE_HOCODE",
				th.bookingMovie.getHoCode());
		newArgs.putString("com.evvirel.ARG_MOVIE_ID", th.movieId);
		newArgs.putLong("com.evvirel.ARG_TIME_SLOT", th.session.time);
		frag.setArguments(newArgs);

		main.setNewFragment(frag);
		toFragment(frag, newArgs, FRAG_ANIM_FLOW_LEFT);
	}

	// Swaps the toggle icon to match `show` and animates the time container over 250 ms.
	private void expandHide(DataHolder data) {
		data.showHide.setImageDrawable(data.show ? hide : show);
		ExpandAnimation expandAni = new ExpandAnimation(data.times, 250);
		data.times.startAnimation(expandAni);
	}

	StateListDrawable getShowHideBgDrawable() {
		StateListDrawable itemState = new StateListDrawable();
		itemState.addState(new int[] { -android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_4_03_1, true));
		itemState.addState(new int[] { android.R.attr.state_pressed },
				getDrawable(R.drawable.e1_4_03_2, true));
		return itemState;
	}

	// The list is stored even while paused; the next onResume renders it because `dataLoadedInBg`
	// is set.
	@Override
	public void onSucceed(DataRetrievalManager.DataType id, DataManager<BookingMovie> result) {
		retrievalTask = null;
		bookingMovieList = result;

		if (!running) {
			dataLoadedInBg = true;
		} else {
			fillData();
			main.hideLoading();
		}
	}

	@Override
	public void onFailed(DataRetrievalManager.DataType id, Object errorDetail) {
		retrievalTask = null;
		// The generic error is shown when a network connection exists, and the no-network dialog
		// otherwise.
		if (NetUtil.isConnected(main))
			showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);
		else			
			main.showNoNetworkDialog();
		main.hideLoading();
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int monthOfYear, int dayOfMonth) {
		boolean changed = false;
		// The date is updated even when no theater is set, but data is reloaded only after a real
		// change. The fields are set together, so a day past the end of the old month cannot roll
		// the new month over.
		if (date.get(Calendar.YEAR) != year) {
			changed = true;
		}
		if (date.get(Calendar.MONTH) != monthOfYear) {
			changed = true;
		}
		if (date.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
			changed = true;
		}
		if (changed) {
			date.set(year, monthOfYear, dayOfMonth);
			// Without a theater the date still changes but no request is made.
			if (theater == null) {
				showInfoDialog(R.string.error_no_theater_zh,
						R.string.error_no_theater_en);
			} else {
				showSelectedTheater();		
				loadData();
			}
		}
	}

	@Override
	protected void setupActionbar() {
		addInfoButton(R.string.url_info_booking_setup, false, false);
	}

	// Receives the answer to the location question and stores it. Yes with a provider on starts
	// the lookup and picks a theater if none is known. Yes with providers off shows the hint once
	// and uses the first theater. No uses the first theater.
	@Override
	public void onSelect(int type, boolean confirmResult) {
		app.setAllowLocation(confirmResult);
		if (confirmResult) {
			if (isLocationEnabled()) {
				getLocation();
				if (theaterId == null) {
					setDefaultLocation();
				}
			} else {
				if (showEnableLocation.get()) {
					showInfoDialog("請啟動機器定位服務", "PLEASE ENABLE DEVICE LOCATION SERVIE");
					showEnableLocation.set(false);
				}
				if (theaterId == null) {
					theater = app.getTheaterManager().getByIndex(DEFAULT_THEATER_IDX);
					theaterId = theater.getId();					
				}
			}
		} else if (theaterId == null) {
			theater = app.getTheaterManager().getByIndex(DEFAULT_THEATER_IDX);
			theaterId = theater.getId();				
		}
		// Data loads here in every case, so with a location lookup the current theater loads first
		// and the nearest theater loads again when a fix arrives.
		loadData();
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		isConnecting.set(false);
		// A lookup runs only if no theater is known or getLocation asked for one.
		if (theaterId == null || assignTheater) {
			retrieveLocation();
			assignTheater = false;
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	// A missing last location starts high-accuracy updates every 30 s, or 5 s at the fastest, that
	// report to onLocationChanged. With a fix while active, the nearest theater is chosen and
	// loaded. `awaitingLocation` makes onResume retry and onPause remove updates.
	public void retrieveLocation() {
		Location location = fusedLocationProviderApi.getLastLocation(googleApiClient);
		awaitingLocation = location == null || isPaused();
		if (location == null) {
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(30000);
			locationRequest.setFastestInterval(5000);
			fusedLocationProviderApi.requestLocationUpdates(googleApiClient, locationRequest, this);			
		} else if (!isPaused() && !isRemoving()) {
			// pick the theater closest to the current location
			int closestTheater = 0;
			// Starting at Float.MAX_VALUE makes the first theater the first candidate; with a tie
			// the lower index is kept, because only a strictly smaller distance replaces it.
			float minDistance = Float.MAX_VALUE;
			TheaterDataManager theaters = app.getTheaterManager();
			synchronized(theaters) {
				for (int i = 0; i < theaters.size(); i++) {
					TheaterData theater = theaters.getByIndex(i);
					float distance = theater.getLocation().distanceTo(location);
					if (distance < minDistance) {
						minDistance = distance;
						closestTheater = i;
					}
				}
				theater = theaters.getByIndex(closestTheater);
				theaterId = theater.getId();
			}
			showSelectedTheater();
			loadData();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		isConnecting.set(false);
		// A resolution is started when one exists, but the fallback below still runs right away.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(main, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		Log.i("BookingSetupFragment", "onConnectionFailed: " + connectionResult.getErrorCode());
		main.hideLoading();
		// The message depends on whether device providers are on; the first theater is then shown
		// and loaded.
		if (isLocationEnabled()) {
			showInfoDialog("定位失敗, 請確認系統設定是否允許軟體進行定位", 
					"FAILED TO FIND LOCATION, PLEASE MAKE SURE APP LOCATIONING IS ENABLED.");
		} else {
			showInfoDialog("請啟動機器定位服務", "PLEASE ENABLE DEVICE LOCATION SERVICE");
		}
		showDefaultTheater();
		showSelectedTheater();
		loadData();
	}

	// Handles only one update: retrieveLocation reads the last known location again instead of
	// this argument, then updates are removed.
	@Override
	public void onLocationChanged(Location location) {
		retrieveLocation();
		fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);
	}	

}
