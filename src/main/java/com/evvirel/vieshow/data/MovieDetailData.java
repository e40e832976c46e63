/*
 * One version of a movie at one theater, keyed by film id and HoCode, with its names, a gold flag
 * and the events linked to it. MovieData.addEvent appends to the event list, and getEvents returns
 * that live list.
 */
package com.evvirel.vieshow.data;

import java.io.Serializable;
import java.util.ArrayList;

public class MovieDetailData implements Serializable {

	private static final long serialVersionUID = -478094869548994399L;

	public static final int IDX_THEATER = 0;
	public static final int IDX_ENTRY = 1;

	private final String theaterId;
	private final String nameZh;
	private final String nameEn;
	private final String filmId;
	private final String filmHoCode;
	private final boolean isGold;

	/**
	 * Events are appended in link order. MovieDataManager.addEvent skips any event whose id the
	 * movie already holds before it reaches here.
	 */
	private final ArrayList<EventData> eventList = new ArrayList<>();

	public MovieDetailData(String theaterId, String nameZh, String nameEn,
			String filmId, String filmHoCode, boolean isGold) {
		this.theaterId = theaterId;
		this.nameZh = nameZh;
		this.nameEn = nameEn;
		this.filmId = filmId;
		this.filmHoCode = filmHoCode;
		this.isGold = isGold;
	}

	public String getTheaterId() {
		return theaterId;
	}

	public String getNameZh() {
		return nameZh;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getFilmId() {
		return filmId;
	}

	public String getFilmHoCode() {
		return filmHoCode;
	}

	public void setTimeSlots(String timeSlots) {
	}

	public void addEvent(EventData event) {
		eventList.add(event);
	}

	public ArrayList<EventData> getEvents() {
		return eventList;
	}

	public boolean isGold() {
		return isGold;
	}

}
