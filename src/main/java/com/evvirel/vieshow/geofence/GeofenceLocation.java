/*
 * Holds one geofence notification entry parsed from a JSON object, with a precomputed hash whose
 * decimal string is its id. GeofencingMonitor uses that id as the geofence request id and the
 * notification-count key, and uses hashCode as the notification id and alarm request code;
 * shouldShow and incNotificationCount read and update that count through the monitor.
 */
package com.evvirel.vieshow.geofence;

import com.evvirel.config.Config;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.data.TheaterDataManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceLocation implements Serializable {

	public final double lat, longi;
	public final int radius, theaterBookingId, repeats;
	public final Date startDate, endDate;
	public final String ticketDate, title, msg, keyword, url, id;
	/**
	 * Parses ts and te as twelve digits: year, month, day, hour and minute; one instance is shared
	 * by all entries.
	 */
	private static final SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmm");
	private final int hash;

	public GeofenceLocation(JSONObject jsonLocation) throws JSONException,
			ParseException {
		lat = jsonLocation.getDouble("x");
		longi = jsonLocation.getDouble("y");
		int r = jsonLocation.getInt("r");
		radius = (r < Config.GEOFENCING_MIN_RADIUS ? Config.GEOFENCING_MIN_RADIUS : r);// < 200 should be 200
		theaterBookingId = jsonLocation.getInt("c");
		startDate = _dateFormat.parse(jsonLocation.getString("ts"));
		endDate = _dateFormat.parse(jsonLocation.getString("te"));
		ticketDate = jsonLocation.getString("dd");
		title = jsonLocation.getString("title");
		msg = jsonLocation.getString("m");
		String key = jsonLocation.getString("keyword").trim();
		// A blank keyword or an empty url becomes null, which the hash counts as 0.
		keyword = key.equals("")?null:key;
		String urlStr = jsonLocation.getString("url");
		url = urlStr.equals("") ? null : urlStr;
		// A missing rep means the notification may be shown once.
		if (jsonLocation.has("rep"))
			repeats = jsonLocation.getInt("rep");
		else
			repeats = 1;

		// Sums the string hashes of the fields, letting int overflow wrap; values under 10000 get
		// 10000 added, so 500 becomes 10500 while -20000 becomes -10000.
		int val = String.valueOf(lat).hashCode()
				+ String.valueOf(longi).hashCode()
				+ String.valueOf(radius).hashCode()
				+ String.valueOf(theaterBookingId).hashCode()
				+ startDate.toString().hashCode()
				+ endDate.toString().hashCode() + title.hashCode()
				+ msg.hashCode()
				+ (keyword == null ? 0 : keyword.hashCode())
				+ (url == null ? 0 : url.hashCode());
		if (val < 10000)
			val += 10000;
		hash = val;
		id = String.valueOf(hash);
	}

	/**
	 * Falls back to the first theater when no booking id matches; holds the manager's lock so size
	 * and indices stay consistent during the scan.
	 */
	public TheaterData getTheaterData() {
		TheaterDataManager tdm = ApplicationSettings.getInstance()
				.getTheaterManager();
		synchronized (tdm) {
			TheaterData theater = tdm.getByIndex(0);
			for (int i = 0; i < tdm.size(); i++) {
				TheaterData data = tdm.getByIndex(i);
				if (String.valueOf(theaterBookingId).equals(
						data.getBookingId())) {
					theater = data;
					break;
				}
			}
			return theater;
		}
	}

	@Override
	public String toString() {
		return "(" + lat + ", " + longi + "), radius=" + radius
				+ ", theaterId=" + theaterBookingId + ", start="
				+ startDate + ", end=" + endDate + ", ticketDate="
				+ ticketDate + ", title=" + title + ", msg=" + msg
				+ ", keyword=" + keyword + ", url=" + url + ", repeats="
				+ repeats;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	public void incNotificationCount() {
		GeofencingMonitor.getInstance().incNotificationCount(this);
	}

	/**
	 * With repeats 1 the first check passes, and after one incNotificationCount later checks fail.
	 */
	public boolean shouldShow() {
		int count = GeofencingMonitor.getInstance().getNotificationCount(this);
		return count < repeats;
	}

}
