/*
 * Holds the app's compile-time constants: argument keys, type and user codes, cache file names,
 * size and time limits, and feature and debug switches. Because they are static final primitives
 * and strings, callers inline their values, so a change takes effect only after the classes that
 * use them are recompiled.
 */
package com.evvirel.config;

public class Config {
	
	/**
	 * Each argument key is prefixed with the package name so that it stays distinct from keys used
	 * by other code.
	 */
	public static final String ARG_MOVIE_ID = "com.evvirel.ARG_MOVIE_ID";
	public static final String ARG_MOVIE_HOCODE = "com.evvirel.ARG_MOVIE_HOCODE";
	public static final String ARG_TIME_SLOT = "com.evvirel.ARG_TIME_SLOT";
	public static final String ARG_GOLD = "com.evvirel.ARG_GOLD";
	public static final String ARG_THEATER_ID = "com.evvirel.ARG_THEATER_ID";
	public static final String ARG_DISPLAY_TYPE = "com.evvirel.ARG_DISPLAY_TYPE";
	
	public static final String RATING_TYPE = "rating_type";
	/**
	 * The rating values match TYPE_UPCOMING and TYPE_SHOWING numerically, so a value alone can't
	 * tell the two sets apart.
	 */
	public static final int RATING_UPCOMING = 1;
	public static final int RATING_SHOWING = 2;
	
	public static final int TUTORIAL_COUNT = 5;
	public static final int TUTORIAL_COUNT_SEATS = 5;
	/**
	 * 30 * 60 * 1000 = 1,800,000, which is thirty minutes when read as milliseconds. The test
	 * interval is currently the same.
	 */
	public static final int GEOFENCING_INTERVAL = 30 * 60 * 1000;
	public static final int GEOFENCING_INTERVAL_TEST = 30 * 60 * 1000;
	public static final int GEOFENCING_MIN_INTERVAL = 40000;
	public static final int GEOFENCING_MIN_RADIUS = 200;
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000, which is twelve hours in milliseconds and still fits in
	 * int, whose limit is about 2.1 billion.
	 */
	public static final int GEOFENCING_SERVER_CHECK_INTERVAL = 12 * 60 * 60 * 1000;
	
	
	public static final String THEATERS_CACHE = "theaters.cache";
	public static final String MOVIE_INFO_CACHE = "movie_info.cache";
	public static final String EVENT_CACHE = "event.cache";
	public static final String RECORD_CACHE = "record.cache";
	public static final String BOOKING_CACHE = "booking.cache";
	
	/**
	 * Because these flags are compile-time constants, the compiler can drop any if-block guarded
	 * by a false flag.
	 */
	public static final boolean DEBUG = false;					//all code for debugging should check this config value.
	public static final boolean FORCE_TEST_GEODATA = false;
	public static final boolean DEBUG_TRACE = false;
	public static final boolean DEBUG_VIEWSERVER = false;
	public static final boolean DEBUG_HARDCODED_DATA = false;
	public static final boolean GEODATA_NO_TRACKING = false;	//in debug mode, no geofencing will be tracked.
	public static final boolean DEBUG_DETAILED = false;
	public static final boolean DEBUG_GEODATA = false;
	public static final boolean DEBUG_FAST_TRACK = false;
	public static final boolean DUMMY_THEATERS_DATA = false;

	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes. CLEAN_TO_CACHE_SIZE below is half of that, 26,214,400
	 * bytes.
	 */
	public static final int MAX_FILE_CACHE_SIZE = 50 * 1024 * 1024;
	public static final int CLEAN_TO_CACHE_SIZE = 25 * 1024 * 1024;
	
	public static final boolean STRICT_MODE =  false;
	public static final boolean PLAY_AUDIO = false;
	
	public static final boolean DOWNGRADE_XXHIGH = true;
	public static final boolean FORCE_HANDSET_LAYOUT = true; 
	
	public static final boolean EXIT_WHEN_NO_NET = false;		

	public static final boolean RANKING_SHOW_DESC = false;
	
	public static final boolean ENABLE_SPOT = false;
	
	/**
	 * This one is declared long. 40 * 60 * 1000 = 2,400,000, which is forty minutes in
	 * milliseconds.
	 */
	public static final long MIN_BOOKING_AHEAD_TIME = 40 * 60 * 1000;
	
	public static final boolean PAYBOOKING = false;
	
	public static final boolean ENABLE_RECYCLE = false;
	public static final boolean RECYCLE_POSTER = false;
	
	public static final boolean ENABLE_THEATERS_LOADING = true;
	
	/*
	 * LOW_WARNING_THRESHOLD
	 * */
	public static final int LOW_WARNING_THRESHOLD_GC = 5;
	public static final int LOW_WARNING_THRESHOLD_STANDARD = 30;
	public static final int LOW_WARNING_THRESHOLD_IMAX = 50;

	public static final int FAV_MOVIE = 0;
	public static final int FAV_EVENT = 1;
	public static final int FAV_THEATER = 2;


	public static final int TYPE_UPCOMING = 1;
	public static final int TYPE_SHOWING = 2;
	public static final int TYPE_THEATER = 3;
	public static final int TYPE_SETTING = 4;
	public static final int TYPE_DIRECT_BOOKING = 5;
	public static final int TYPE_FAVORITE = 6;
	public static final int TYPE_EVENTS_MOVIE = 7;
	public static final int TYPE_EVENTS_THEATER = 8;
	
	//user types
	public static final int USER_ERROR_NO_ENTRY = 0;
	/**
	 * Zero is kept for the no-entry error, so valid user types start at 1.
	 */
	public static final int USER_CRM = 1;
	public static final int USER_STANDARD = 2;
	public static final int USER_NONMEMBER = 3;
	
	
	//Compression
	public static final int COMPRESSION_NONE = 0;
	public static final int COMPRESSION_ZIP = 1;
	/**
	 * Selects one of the two codes above and is currently set to COMPRESSION_NONE.
	 */
	public static final int COMPRESSION = COMPRESSION_NONE;
	
	//DownloadManager
	public static final int IO_SIZE = 4096;
	
	//Limited Back
	public static final boolean LIMITED_BACK = true;
	
	//StateTransition
	public static final boolean DEBUG_DISPLAY_STATE_TRANSITION = false;
}
