/*
 * Process-wide singleton, reachable through getInstance() once the system has built it, that owns
 * the movie, theater, event and rating data managers. init() runs its setup under the lock: it
 * restores cached theater data from disk, registers the event manager on the default EventBus and
 * schedules the push and geofence alarms, while onCreate only schedules reminders. User settings,
 * favorites, the theme choice and the device id live in SharedPreferences through prefs(), which
 * also works before init(). Page-switch and booking fields are plain in-memory values one screen
 * sets and another reads, so they are gone when the process ends.
 */
package com.evvirel.vieshow;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.foundation.BaseApplication;
import com.evvirel.net.BookingStep1Task;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.InitialDataTask;
import com.evvirel.net.RecordRetrievalTask;
import com.evvirel.util.Util;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.EventDataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.MovieDataManager;
import com.evvirel.vieshow.data.Rating;
import com.evvirel.vieshow.data.TheaterDataManager;
import com.evvirel.vieshow.geofence.GeofenceManager;
import com.evvirel.widgets.SeatSurfaceView;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The application: holds the data managers, the settings kept in preferences and the state that
 * screens hand to each other.
 */
public class ApplicationSettings extends BaseApplication {
	/**
	 * Name of the theme built into the app; it is the default in preferences, and isUsingTheming
	 * is false while it is active.
	 */
	private static final String BUILTIN_THEME = "20121111001";
	/**
	 * Set by the constructor, so getInstance() gives null only before the system has created the
	 * application object.
	 */
	private static ApplicationSettings instance;

	private final MovieDataManager showingMovieManager = new MovieDataManager();
	private final MovieDataManager upcomingMovieManager = new MovieDataManager();
	private final TheaterDataManager theaterManager = new TheaterDataManager();
	/**
	 * Needs the three managers above, which therefore have to be declared before it, because
	 * fields are initialised in declaration order.
	 */
	private final EventDataManager eventManager = new EventDataManager(showingMovieManager,
			upcomingMovieManager, theaterManager);
	private final DataManager<Rating> showingRatingManager = new DataManager<Rating>();
	private final DataManager<Rating> upcomingRatingManager = new DataManager<Rating>();
	private ThemeManager themeManager;
	private AnimationHandler animationHandler;
	/**
	 * The bytes isTheaterDataChanged compares against; init() fills it from the disk cache.
	 */
	private byte[] theaterData;
	// The theme in force for this run, read once; a downloaded one applies on the next start.
	private String themeName;

	/**
	 * previousPage is written only by switchPage, so restorePage returns to the page before the
	 * last switch, not to the one before the last setCurrentPage.
	 */
	private int currentPage, previousPage;
	private boolean pageSwitched, fragniDisabled;
	private String rightMenuTransitId, currentDataId;

	private BookingMovie bookingMovie;
	private BookingMovie.Session session;
	private ArrayList<BookingMovie.BookingMovieDetail> bookingMovieDetail;
	private BookingStep1Task.TheaterArrangement theaterArrangement;
	/**
	 * volatile, so a value set on one thread is seen at once by another.
	 */
	private volatile String transId;
	private List<SeatSurfaceView.Seat> seats;
	private String seatingDesc;
	private boolean seatingSelected, ticketSuccess, exitBooking, confirmedAgreement;
	private Receipt receipt;
	private ArrayList<RecordRetrievalTask.Record> tempRecords;

	private int versionCode, versionLevel;
	/**
	 * updateShown lives only in memory, so the update prompt comes back in every new process.
	 */
	private boolean updateShown, iBeacon, newTheme;
	private String adUrl, newThemeName;

	public static class Receipt {
	}

	public ApplicationSettings() {
		instance = this;
	}

	public static ApplicationSettings getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Reminder alarms must be known in any process, also one woken by NotificationReceiver.
		NotificationChecker.setupAlarm(this);
	}

	@Override
	public synchronized void init() {
		// The synchronized check keeps concurrent callers from running this setup interleaved.
		if(!inited) {
			themeManager = new ThemeManager(this);
			// Theater data saved on an earlier run fills the theater manager before any network
			// request.
			File f = new File(getDataDir(), "theaters.cache");
			if(f.exists()) {
				try {
					byte[] data = readFile(f);
					updateTheaterManager(InitialDataTask.parseTheaterData(data));
					// Kept only after parsing succeeds, so a corrupt cache leaves theaterData null
					// and the next offered data counts as changed.
					theaterData = data;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// From here on the event manager receives events posted to the default bus.
			EventBus.getDefault().register(eventManager);
			// Follows the stored preference, which reads as true when never set.
			if (isAllowNotification())
				PushManager.setupAlarm(this);
			GeofenceManager.setupAlarm(this);
			super.init();
		}
	}

	private SharedPreferences prefs() {
		// Some callers run before init(), e.g. GeofenceTransitionsIntentService.
		if(pref == null)
			pref = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return pref;
	}

	private static byte[] readFile(File f) throws IOException {
		// The buffer is sized from the file's length; readFully throws EOFException if fewer bytes
		// can be read.
		byte[] data = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	// Data managers and network

	public MovieDataManager getShowingMovieManager() {
		return showingMovieManager;
	}

	public MovieDataManager getUpcomingMovieManager() {
		return upcomingMovieManager;
	}

	public TheaterDataManager getTheaterManager() {
		return theaterManager;
	}

	public EventDataManager getEventManager() {
		return eventManager;
	}

	public DataManager<Rating> getShowingRatingManager() {
		return showingRatingManager;
	}

	public DataManager<Rating> getUpcomingRatingManager() {
		return upcomingRatingManager;
	}

	public void clearShowingRatingManager() {
		showingRatingManager.clear();
	}

	public void clearUpcomingRatingManager() {
		upcomingRatingManager.clear();
	}

	/**
	 * Synchronized so the compare and the replace happen as one step. The new bytes become the
	 * baseline when they differ, so the same data offered twice gives true and then false.
	 */
	public synchronized boolean isTheaterDataChanged(byte[] data) {
		if(Arrays.equals(data, theaterData))
			return false;
		theaterData = data;
		return true;
	}

	public void updateTheaterManager(TheaterDataManager tdm) {
		theaterManager.update(tdm);
	}

	public DataRetrievalManager getNetworkManager() {
		return DataRetrievalManager.getInstance(this);
	}

	// Files

	/**
	 * The app's data folder, on external storage when there is one. It shadows
	 * Context.getDataDir().
	 */
	public File getDataDir() {
		// getExternalFilesDir gives null when shared storage is unavailable, and the internal
		// files folder is used instead, so the folder returned can differ between calls.
		File dir = getExternalFilesDir(null);
		if(dir == null)
			dir = getFilesDir();
		dir.mkdirs();
		return dir;
	}

	public File urlToCacheFile(String url) {
		String name;
		try {
			// The MD5 digest gives a stable name made only of hex digits. BigInteger with signum 1
			// reads it as positive and prints it without leading zeros, so a name can be shorter
			// than 32 characters.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			name = new BigInteger(1, md5).toString(16);
		} catch (Exception e) {
			// Fallback when MD5 or UTF-8 is unavailable: the 32-bit String hash in hex.
			name = Integer.toHexString(url.hashCode());
		}
		// The cache folder may be cleared by the system when space runs low, so callers must
		// expect the file to be gone.
		return new File(getCacheDir(), name);
	}

	// Server URLs

	public String getTheaterInit() { return getString(R.string.url_theater_data); }
	public String getUrlInit() { return getString(R.string.url_initial_data); }
	public String getUrlEvents() { return getString(R.string.url_events); }
	public String getUrlBooking() { return getString(R.string.url_booking); }
	public String getUrlBookingProcess() { return getString(R.string.url_booking_process); }
	public String getUrlBookingTheater() { return getString(R.string.url_booking_theater); }
	public String getUrlPaybooking() { return getString(R.string.url_paybooking); }
	public String getUrlRecords() { return getString(R.string.url_records); }
	public String getUrlLogin() { return getString(R.string.url_login); }
	public String getUrlLoginNew() { return getString(R.string.url_login_new); }
	public String getUrlLoginReturn() { return getString(R.string.url_login_new_returnurl); }
	public String getUrlLoginVerify() { return getString(R.string.url_login_verify); }
	public String getUrlRanking() { return getString(R.string.url_ranking); }
	public String getUrlRateMovie() { return getString(R.string.url_rate_movie); }
	public String getMovieRating() { return getString(R.string.url_movie_rating); }
	public String getOrderdataTicketNormal() { return getString(R.string.orderdata_ticket_normal); }
	public String getOrderdataTicketSpecial() { return getString(R.string.orderdata_ticket_special); }

	public boolean reparseJson() {
		// org.json already skips a leading byte order mark.
		return false;
	}

	/**
	 * A path without a scheme is taken from the image server. The flags do not change the URL.
	 */
	public String processImageUrl(String url, boolean movie, boolean single) {
		// Absolute URLs and "local:" names pass unchanged. "posters/a.jpg" is appended to the
		// url_image string with no separator added between them.
		if(url.startsWith("local:") || url.contains("://"))
			return url;
		return getString(R.string.url_image) + url;
	}

	public String processImageUrl2(String url, boolean single) {
		return processImageUrl(url, true, single);
	}

	public String[] processImageUrl2(String[] urls, boolean single) {
		// Keeps order and length; a null element throws in processImageUrl at startsWith.
		String[] result = new String[urls.length];
		for(int i = 0; i < urls.length; i++)
			result[i] = processImageUrl(urls[i], true, single);
		return result;
	}

	public String[] toThumbnailUrl(String[] urls, boolean movie) {
		// The same images; loadThumbImage scales them down.
		return urls;
	}

	// Primary data: version, ad, iBeacon

	public void setVersion(int code, int level) {
		versionCode = code;
		versionLevel = level;
	}

	@SuppressWarnings("deprecation")
	private boolean hasUpdate() {
		try {
			// Compares the server's versionCode with the installed one, so before setVersion is
			// called the code is 0 and no update is reported.
			return versionCode > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// The server's level: each level adds to the one below. Any newer version is a minor update
	// (a dismissable prompt), level 1 or more also blocks booking (ticket update), level 2 or more
	// closes the app (major update).

	public boolean hasMinorUpdate() {
		return hasUpdate();
	}

	public boolean hasTicketUpdate() {
		return hasUpdate() && versionLevel >= 1;
	}

	public boolean hasMajorUpdate() {
		return hasUpdate() && versionLevel >= 2;
	}

	/**
	 * Reports a pending update of any level until setUpdateShown is called in this process.
	 */
	public boolean shouldShowUpdate() {
		return !updateShown && hasUpdate();
	}

	public void setUpdateShown() {
		updateShown = true;
	}

	public void setAdUrl(String url) {
		adUrl = url;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public boolean hasAd() {
		// Null and the empty string both mean no ad.
		return adUrl != null && !adUrl.equals("");
	}

	public void setEnableIBeacon(boolean enable) {
		iBeacon = enable;
	}

	public boolean enableIBeacon() {
		return iBeacon;
	}

	// Theme

	public String getCurrentThemeName() {
		// The stored choice; it may be newer than the theme in force, which activeTheme fixes at
		// its first read.
		return prefs().getString("theme", BUILTIN_THEME);
	}

	public void setCurrentThemeName(String name) {
		// commit writes to disk before returning, so the choice survives even if the process ends
		// right after.
		prefs().edit().putString("theme", name).commit();
	}

	public boolean hasNewTheme() {
		return newTheme;
	}

	public void setHasNewTheme(boolean newTheme) {
		this.newTheme = newTheme;
	}

	public String getNewThemeName() {
		return newThemeName;
	}

	public void setNewThemeName(String name) {
		newThemeName = name;
	}

	public String getNewThemeUrl() {
		return getString(R.string.url_base) + newThemeName + ".zip";
	}

	public File getThemeDir() {
		return new File(getDataDir(), "theme");
	}

	public File getNewThemeFileTemp() {
		// Lives in the data folder, not in the theme folder that getNewThemeFile points into.
		return new File(getDataDir(), "theme.tmp");
	}

	public File getNewThemeFile() {
		return new File(getThemeDir(), newThemeName + ".zip");
	}

	private String activeTheme() {
		// Lazy and never reset, so setCurrentThemeName during a run leaves the paths from
		// getCurrentThemePath unchanged.
		if(themeName == null)
			themeName = getCurrentThemeName();
		return themeName;
	}

	public String getCurrentThemePath() {
		return new File(getThemeDir(), activeTheme()).getPath();
	}

	public boolean isUsingTheming() {
		// False for the built-in name and also for a chosen name whose unpacked folder does not
		// exist.
		return !BUILTIN_THEME.equals(activeTheme()) && new File(getCurrentThemePath()).isDirectory();
	}

	public void notifyThemeDownloaded() {
		Log.i("ApplicationSettings", "theme " + newThemeName + " is applied on the next start");
	}

	public void cleanupTheme() {
		// themeManager is created only in init(), so this and the drawable and bitmap calls below
		// need init() to have run.
		themeManager.close(true);
	}

	public Drawable getDrawable(int resId, boolean cache) {
		return themeManager.getDrawable(resId, cache);
	}

	public Drawable getDrawable2(int resId) {
		return themeManager.getDrawable(resId);
	}

	public Bitmap getBitmap(int resId) {
		return themeManager.getBitmap(resId);
	}

	public Bitmap getBitmap(int resId, boolean cache) {
		return themeManager.getBitmap(resId, cache);
	}

	public boolean isHandset() {
		// The resource value 0 is read as a handset; any other value as not.
		return getResources().getInteger(R.integer.form_factor) == 0;
	}

	public int getSubScreenWidthOffset() {
		return getResources().getDimensionPixelSize(R.dimen.sub_screen_width_offset);
	}

	// Sounds and particle animation

	private void play(int resId) {
		// Each call creates a player that releases itself when playback ends; create gives null
		// when the sound cannot be prepared, and nothing plays then.
		if(Config.PLAY_AUDIO) {
			MediaPlayer mp = MediaPlayer.create(this, resId);
			if(mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
			}
		}
	}

	public void playDialog() {
		play(R.raw.sonud_dong);
	}

	public void playFragAnime() {
		play(R.raw.sonud_moving);
	}

	public void playMenu() {
		play(R.raw.sonud_menu_moving);
	}

	public void updateAnimationSetting(Activity act, int viewId) {
		// The first call builds the handler for this activity and view; later calls rebind that
		// same handler, so there is only one per process.
		if(animationHandler == null)
			animationHandler = new AnimationHandler(act, viewId);
		else
			animationHandler.updateAnimationSetting(act, viewId);
	}

	private void sendAnimation(int what) {
		// Animation calls made before updateAnimationSetting do nothing rather than fail.
		if(animationHandler != null)
			animationHandler.sendEmptyMessage(what);
	}

	public void configAnimation() {
		if(animationHandler != null)
			animationHandler.config();
	}

	public void startAnimation() { sendAnimation(AnimationHandler.MSG_START_ANIMATION); }
	public void pauseAnimation() { sendAnimation(AnimationHandler.MSG_PAUSE_ANIMATION); }
	public void resumeAnimation() { sendAnimation(AnimationHandler.MSG_RESUME_ANIMATION); }
	public void cancelAnimation() { sendAnimation(AnimationHandler.MSG_CANCEL_ANIMATION); }

	public boolean isAnimating() {
		return animationHandler != null && animationHandler.isAnimating();
	}

	// Analytics and sharing

	public static void track(Context ctx, int screenResId) {
		// Only writes to the log; nothing is sent anywhere.
		Log.i("track", "screen=" + ctx.getString(screenResId));
	}

	public static void track(Context ctx, int actionResId, String label, String value, int screenResId) {
		Log.i("track", "action=" + ctx.getString(actionResId) + ", label=" + label + ", value=" + value
				+ (screenResId != 0 ? ", screen=" + ctx.getString(screenResId) : ""));
	}

	/**
	 * This overload has no recipient and takes a CharSequence body, so styled text can be passed;
	 * the next one takes a recipient and a String body.
	 */
	public void sendEmail(Activity act, String subject, CharSequence body) {
		Util.sendEmail(act, null, subject, body, getString(R.string.select_email));
	}

	public void sendEmail(Activity act, String to, String subject, String body) {
		Util.sendEmail(act, to, subject, body, getString(R.string.select_email));
	}

	// Page switching

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int page) {
		currentPage = page;
	}

	public void switchPage(int page) {
		// pageSwitched stays true until resetPageSwitched. Two switches before that keep only the
		// latest previous page.
		previousPage = currentPage;
		currentPage = page;
		pageSwitched = true;
	}

	public void restorePage() {
		// Leaves pageSwitched as it is.
		currentPage = previousPage;
	}

	public boolean isPageSwitched() {
		return pageSwitched;
	}

	public void resetPageSwitched() {
		pageSwitched = false;
	}

	public void setFragniDisabled(boolean disabled) {
		fragniDisabled = disabled;
	}

	public boolean isFragniDisabled() {
		return fragniDisabled;
	}

	public void setRightMenuTransitId(String id) {
		rightMenuTransitId = id;
	}

	public String getRightMenuTransitId() {
		return rightMenuTransitId;
	}

	public void resetRightMenuTransitId() {
		rightMenuTransitId = null;
	}

	public void setCurrentDataId(String id) {
		currentDataId = id;
	}

	public String getCurrentDataId() {
		return currentDataId;
	}

	// User and settings, kept in preferences

	public boolean isLoggedIn() {
		// False on a fresh install.
		return prefs().getBoolean("logged_in", false);
	}

	public void setLoggedIn(boolean loggedIn) {
		prefs().edit().putBoolean("logged_in", loggedIn).commit();
	}

	public void setUser(String name, String pass, String phone) {
		// Booking records allow rating for their own member only: another member's are dropped.
		if (!name.equals(getUserName())) {
			setTempRecords(null);
			new File(getDataDir(), "record.cache").delete();
		}
		prefs().edit().putString("user_name", name).putString("user_pass", pass)
				.putString("user_phone", phone).commit();
	}

	public void setUser(String name, String phone) {
		// Keeps the stored password and, unlike the overload above, never drops cached records,
		// even when the name changes.
		prefs().edit().putString("user_name", name).putString("user_phone", phone).commit();
	}

	public void setUserNew(String email, String password, String card) {
		// The e-mail goes under the user_name key, so getUserName returns it; cached records are
		// not cleared here.
		prefs().edit().putString("user_name", email).putString("user_pass", password)
				.putString("user_card", card).commit();
	}

	public void setUserType(int type) {
		prefs().edit().putInt("user_type", type).commit();
	}

	public String getUserName() { return prefs().getString("user_name", null); }
	public String getUserPass() { return prefs().getString("user_pass", null); }
	public String getUserPhone() { return prefs().getString("user_phone", null); }
	public String getUserCard() { return prefs().getString("user_card", null); }

	public synchronized String getUniqueId() {
		// Created once and stored, so the id stays the same across runs until app data is cleared;
		// the lock keeps two first callers from storing different ids.
		String id = prefs().getString("unique_id", null);
		if(id == null) {
			id = UUID.randomUUID().toString();
			prefs().edit().putString("unique_id", id).commit();
		}
		return id;
	}

	public boolean isAllowLocation() {
		return prefs().getBoolean("allow_location", true);
	}

	public boolean isAllowLocationSet() {
		// Tells whether a choice was ever stored, since isAllowLocation also reads true when
		// nothing is stored.
		return prefs().contains("allow_location");
	}

	public void setAllowLocation(boolean allow) {
		prefs().edit().putBoolean("allow_location", allow).commit();
	}

	public boolean isAllowNotification() {
		return prefs().getBoolean("allow_notification", true);
	}

	public void setAllowNotification(boolean allow) {
		prefs().edit().putBoolean("allow_notification", allow).commit();
		// The periodic push check runs only while notifications are allowed.
		if (allow)
			PushManager.setupAlarm(this);
		else
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 0,
					new Intent(this, PushCheckReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public boolean isRatingshare() {
		return prefs().getBoolean("rating_share", false);
	}

	public void setRatingshare(boolean share) {
		prefs().edit().putBoolean("rating_share", share).commit();
	}

	// Favorites: per type a JSON array of rows {id, extra, eventType}

	public synchronized String[][] getFavorite(int type) {
		try {
			JSONArray list = new JSONArray(prefs().getString("favorite_" + type, "[]"));
			String[][] rows = new String[list.length()][];
			for(int i = 0; i < rows.length; i++) {
				JSONArray row = list.getJSONArray(i);
				rows[i] = new String[] { row.getString(0), row.getString(1), row.getString(2) };
			}
			return rows;
		} catch (JSONException e) {
			e.printStackTrace();
			return new String[0][];
		}
	}

	private void putFavorite(int type, List<String[]> rows) {
		JSONArray list = new JSONArray();
		for(String[] row : rows)
			list.put(new JSONArray(Arrays.asList(row)));
		prefs().edit().putString("favorite_" + type, list.toString()).commit();
	}

	public synchronized void addFavorite(int type, String id, String extra, int eventType) {
		// Copied because Arrays.asList has a fixed size. An id already present returns before
		// writing, so ids stay unique per type, and the lock keeps two edits from losing each
		// other's rows.
		List<String[]> rows = new ArrayList<String[]>(Arrays.asList(getFavorite(type)));
		for(String[] row : rows)
			if(row[0].equals(id))
				return;
		rows.add(new String[] { id, extra, String.valueOf(eventType) });
		putFavorite(type, rows);
	}

	/**
	 * Drops every row with this id and rewrites the list even when none matched.
	 */
	public synchronized void removeFavorite(int type, String id) {
		List<String[]> rows = new ArrayList<String[]>();
		for(String[] row : getFavorite(type))
			if(!row[0].equals(id))
				rows.add(row);
		putFavorite(type, rows);
	}

	// Booking state

	public void setBookingMovie(BookingMovie movie, BookingMovie.Session session) {
		bookingMovie = movie;
		this.session = session;
	}

	public BookingMovie getBookingMovie() { return bookingMovie; }
	public BookingMovie.Session getSession() { return session; }

	public void setBookingMovieDetail(ArrayList<BookingMovie.BookingMovieDetail> detail) {
		bookingMovieDetail = detail;
	}

	public ArrayList<BookingMovie.BookingMovieDetail> getBookingMovieDetail() {
		return bookingMovieDetail;
	}

	public void setTheaterArrangement(BookingStep1Task.TheaterArrangement arrangement) {
		theaterArrangement = arrangement;
	}

	public BookingStep1Task.TheaterArrangement getTheaterArrangement() {
		return theaterArrangement;
	}

	public void setTransId(String id) { transId = id; }
	public String getTransId() { return transId; }
	public void setSeats(List<SeatSurfaceView.Seat> seats) { this.seats = seats; }
	public List<SeatSurfaceView.Seat> getSeats() { return seats; }
	public void setSeatingDesc(String desc) { seatingDesc = desc; }
	public String getSeatingDesc() { return seatingDesc; }
	public void setSeatingSelected(boolean selected) { seatingSelected = selected; }
	public boolean isSeatingSelected() { return seatingSelected; }
	public void setTicketSuccess(boolean success) { ticketSuccess = success; }
	public boolean isTicketSuccess() { return ticketSuccess; }
	public void setExitBooking(boolean exit) { exitBooking = exit; }
	public boolean isExitBooking() { return exitBooking; }
	public void setConfirmedAgreement() { confirmedAgreement = true; }
	public void resetConfirmedAgreement() { confirmedAgreement = false; }
	public boolean hasConfirmedAgreement() { return confirmedAgreement; }
	public void setReceiptChoice(Receipt receipt) { this.receipt = receipt; }
	public void resetReceiptChoice() { receipt = null; }

	// Booking records, used to allow rating a seen movie

	public synchronized void setTempRecords(ArrayList<RecordRetrievalTask.Record> records) {
		tempRecords = records;
	}

	public synchronized boolean hasTempRecords() {
		// Also true when only the disk cache exists, which loadTempRecords has not read yet.
		return tempRecords != null || new File(getDataDir(), "record.cache").exists();
	}

	/**
	 * Reads the records that RecordRetrievalTask cached last, if none are held yet.
	 */
	public synchronized void loadTempRecords() {
		if(tempRecords != null)
			return;
		// The empty list is set before reading, so a missing or malformed file leaves it empty and
		// later calls do not read again.
		tempRecords = new ArrayList<RecordRetrievalTask.Record>();
		File f = new File(getDataDir(), "record.cache");
		try {
			tempRecords = RecordRetrievalTask.parseRecords(new String(readFile(f), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when a booking of this movie made in the app has already been shown.
	 */
	public synchronized boolean shouldAllowRating(MovieData movie) {
		// False until records are set or loaded; a record counts only if isHistory is set and its
		// movieName contains getNameZh(), e.g. "Title 3D" contains "Title".
		if(tempRecords != null) {
			for(RecordRetrievalTask.Record rec : tempRecords)
				if(rec.isHistory && rec.movieName != null && rec.movieName.contains(movie.getNameZh()))
					return true;
		}
		return false;
	}
}
