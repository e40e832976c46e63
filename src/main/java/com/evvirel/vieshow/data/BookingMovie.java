/*
 * Describes a movie offered for booking at one theater, with its rating text and the sessions
 * added to it one by one. The constructor cleans the rating string and derives a numeric rating
 * through MovieData.processRating, which getRatingResId maps to a drawable. sort then orders the
 * sessions by start time in place.
 */
package com.evvirel.vieshow.data;

import com.evvirel.vieshow.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BookingMovie implements IData {

	private final String id;
	private final String nameEn;
	private final String nameZh;
	private final int rating;
	private final String ratingStr;
	private final String hoCode;
	private final String theaterId;
	private final ArrayList<Session> sessions = new ArrayList<>();

	public BookingMovie(String id, String nameEn, String nameZh, String rating,  String hoCode,
			String theaterId) {
		this.id = id;
		this.nameEn = nameEn;
		this.nameZh = nameZh;
		// Trimmed and stripped of every occurrence of the escaped character, so getRating returns
		// this cleaned text rather than the raw argument; a null rating throws here.
		this.ratingStr = rating.trim().replace("\u3000","");
		this.rating = MovieData.processRating(ratingStr);
		this.hoCode = hoCode;
		this.theaterId = theaterId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getNameZh() {
		return nameZh;
	}

	public String getNameEn() {
		return nameEn;
	}

	public int getRatingResId() {
		switch (rating) {
		case MovieData.RATING_FORALL:
			return R.drawable.e1_5_03_1;
		case MovieData.RATING_PROTECTED:
			return R.drawable.e1_5_03_3;
		case MovieData.RATING_GUIDED:
			return R.drawable.e1_5_03_2;
		case MovieData.RATING_MATURE:
			return R.drawable.e1_5_03_4;
		case MovieData.RATING_NOT_SET:
			return R.drawable.e1_5_03_5;
		}
		// rating is final and set only from processRating, which yields one of the five cases
		// above, so this throw is not reached.
		throw new IllegalArgumentException();
	}

	public String getHoCode() {
		return hoCode;
	}

	public String getTheaterId() {
		return theaterId;
	}

	public void addSession(Session session) {
		sessions.add(session);
	}

	/**
	 * Returns the live list, so the caller's changes show up in this movie, and sort reorders a
	 * list callers may already hold.
	 */
	public ArrayList<Session> getSessions() {
		return sessions;
	}

	@Override
	public String getImageUrl() {
		// Booking movies carry no image; every call throws.
		throw new IllegalArgumentException();
	}
	
	public String getRating() {
		return ratingStr;
	}

	public void sort() {
		Collections.sort(sessions, new Comparator<Session>() {			
			@Override
			public int compare(Session ls, Session rs) {
				// The difference is divided by 1000 before the cast, so times less than 1000 apart
				// compare as equal: 1000 and 1500 give -500 / 1000 = 0. Collections.sort is
				// stable, so such sessions keep the order they were added in.
				return (int) ((ls.time - rs.time) / 1000);
			}
		});
	}
	
	public static class BookingMovieDetail implements Serializable {		
		public String groupCode;
		public String groupBarcode;
		public String ticketType;
		public String ticketTypeDescZh;
		public String ticketTypeDescEn;	
		public int ticketPrice;		
		public int ticketCounts;
		public String areaCat;
		public boolean groupRedemption;
		public boolean bankVisaTicket;	
		public int groupSurcharge;
	}
	
	public static class Session implements Serializable {
		public String id;
		public long time;
		public String timeStr;
		public String priceCode;
		public int seats;
	}
}
