/*
 * Describes one theater, built either from explicit values or from a JSON object that must carry
 * every key the constructor reads. The coordinates are kept both as floats and as an Android
 * Location. The JSON path also turns the poster and the "imgs" array into processed full-size and
 * thumbnail URL lists. Events and movies showing at the theater are gathered in two lists that
 * skip entries already present.
 */
package com.evvirel.vieshow.data;

import android.location.Location;

import com.evvirel.vieshow.ApplicationSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theater information.
 */
public class TheaterData extends Data implements IEventHolder {

	private final String bookingId;
	private final String locationStr;
	private final String locationShortStr;
	private final String phone;
	private final String info;
	private final String ticket; 
	private final float latitude;
	private final float longitude;
	
	/**
	 * Marked transient, so default Java serialization skips it; only the main constructor builds
	 * it, from the same latitude and longitude stored above.
	 */
	private final transient Location location;
	
	/**
	 * Filled through addEvent and read through the IEventHolder methods below; getEvents exposes
	 * this same list.
	 */
	private final ArrayList<EventData> events = new ArrayList<EventData>();
	private final ArrayList<MovieData> movieList = new ArrayList<MovieData>(); 
	
	public TheaterData(String id, String bookingId, String nameZh, String nameEn, String desc, String imageUrl,
			String locationStr, String locationShortStr, String phone, String info, String ticket, float latitude, float longitude) {
		super(id, nameZh, nameEn, desc, imageUrl);
		this.bookingId = bookingId;
		this.locationStr = locationStr;
		this.locationShortStr = locationShortStr;
		this.phone = phone;
		this.info = info;
		this.ticket = ticket;
		this.latitude = latitude;
		this.longitude = longitude;
		// The provider string is only a label on the Location; the coordinates are copied in right
		// after.
		location = new Location("VieShow");
		location.setLongitude(longitude); 
		location.setLatitude(latitude);
	}
	
	public TheaterData(JSONObject theater) throws JSONException {
		// JSONObject.getString and getDouble throw JSONException when a key is missing, so a
		// theater object lacking any of these fields fails to construct. The super image URL uses
		// processImageUrl(poster, false, true), unlike the poster list below.
		this(theater.getString("id"), theater.getString("booking_id"), theater.getString("name_zh"), theater.getString("name_en"), 
				theater.getString("desc"), ApplicationSettings.getInstance().processImageUrl(theater.getString("poster"), false, true),
			 	theater.getString("location_str"), theater.getString("location_short_str"), 
			 	theater.getString("phone"), theater.getString("info"), theater.getString("ticket"), 
			 	(float)theater.getDouble("latitude"), (float)theater.getDouble("longitude"));
		ApplicationSettings as = ApplicationSettings.getInstance();
		// The same poster is processed again with the third flag false and stored as a one-element
		// poster URL array.
		setPosterUrls(new String[]{ as.processImageUrl(theater.getString("poster"), false, false) });
		
		JSONArray array = theater.getJSONArray("imgs");
		// An empty "imgs" array gives empty image and thumbnail arrays, not null.
		String[] urls = new String[array.length()];
		
		for (int i = 0; i < array.length(); ++i) 
			urls[i] = as.processImageUrl(array.getString(i), false, false);
		
		setImageUrls(urls);
		// Thumbnails are derived from the already processed full-size URLs, index for index.
		urls = as.toThumbnailUrl(urls, false);
		setImageThumbnailUrls(urls);
	}
    
	
	public String getBookingId() { return bookingId; }
	public Location getLocation() { return location; }
	public String getLocationStr() { return locationStr; }
	public String getLocationShortStr() { return locationShortStr; }
	public String getPhone() { return phone; }
	public String getInfo() { return info; }
	public String getTicket() { return ticket; }
	public float getLatitude() { return latitude; }
	public float getLongitude() { return longitude; }
	
	/**
	 * Adds the event to this theater unless it is already present.
	 */
	public void addEvent(EventData data) { 
		// contains() relies on the equals method of the event class.
		if (!events.contains(data))
			events.add(data); 
	}
	/**
	 * Same duplicate rule as addEvent, using the equals method of the movie class.
	 */
	public void addMovie(MovieData movie) { 
		if (!movieList.contains(movie)) {
			movieList.add(movie); 
		}
	}
	
	/**
	 * Returns the live list, so items added through it bypass the duplicate check in addMovie.
	 */
	public ArrayList<MovieData> getMovieList() { return movieList; }
	
	public ArrayList<EventData> getEvents() { return events; }
	@Override public boolean hasEvents() { return events.size() > 0; }
	@Override public int eventCount() { return events.size(); }
	@Override public EventData getEvent(int idx) { return events.get(idx); }
	
}
