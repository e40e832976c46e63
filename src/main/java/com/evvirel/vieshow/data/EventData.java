/*
 * Models a promotion that can point at films, theaters or both through comma-separated id strings
 * parsed into lists. The constructor tidies the title. isMovieEvent and isTheaterEvent test
 * whether each list is non-empty, which EventDataManager uses to select events by type.
 */
package com.evvirel.vieshow.data;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class EventData implements IData {
	public static final int TYPE_MOVIE = 1;
	public static final int TYPE_THEATER = 2;

	private final String id;
	private final String imageUrl;
	private final String title;
	private final String desc;
	private final String startDate, endDate;
	private String location;
	private String url;
	private boolean iShow;
	private boolean iShowUrl;
	private final ArrayList<String> theaterIds = new ArrayList<>();
	private final ArrayList<String> filmIds = new ArrayList<>();
	private String partner;

	public EventData(String id, String imageUrl, String title, String desc,
			String startDate, String endDate) {
		this.id = id;
		this.imageUrl = imageUrl;
		// strip a short prefix before the first space from the title
		int idx = title.indexOf(" ");
		// A space at index 0, 1 or 2 drops everything before it: "01 Sale" has its space at 2 and
		// becomes "Sale". "Big sale" (space at 3) or a title with no space stays as given. A null
		// title throws.
		if ( idx < 3 && idx != -1) {
			this.title = title.substring(idx).trim();
		} else {
			this.title = title;
		}
		this.desc = desc;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	@Override
	public String getNameZh() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setIShow(boolean iShow) {
		this.iShow = iShow;
	}
	
	public boolean getIShow() {
		return iShow;
	}
	
	public void setIShowUrl(boolean iShowUrl) {
		this.iShowUrl = iShowUrl;
	}
	
	public boolean getIShowUrl() {
		return iShowUrl;
	}
	
	public void setTheaterId(String theaterId) {
		// Each call appends to the existing list instead of replacing it. Tokens are trimmed, and
		// empty ones such as the middle of "a,,b" are skipped.
		StringTokenizer st = new StringTokenizer(theaterId, ",");
		while (st.hasMoreTokens()) {
			String str = st.nextToken().trim();
			if (!str.equals("")) {
				// map old theater ids to their current ones
				if (str.equals("201009021049126")) {
					str = "201008311027451";
				} else if (str.equals("201009021055076")) {
					str = "201008311055415";
				} else if (str.equals("201501171453563")) {
					str = "201410081120418";
				} else if (str.equals("201401211451455")) {
					str = "201008311021141";
				}
				// There is no duplicate check, so an id given twice is stored twice.
				theaterIds.add(str);  
			}
		}
	}

	public ArrayList<String> getTheaterIds() {
		return theaterIds;
	}
	
	public void setFilmId(String filmId){
		// Splits and trims like setTheaterId and appends to filmIds, but without any id remapping.
		StringTokenizer st = new StringTokenizer(filmId, ",");
		while (st.hasMoreTokens()) {
			String str = st.nextToken().trim();
			if (!str.equals("")) {
				filmIds.add(str);
			}
		}
	}
	
	public ArrayList<String> getFilmIds(){
		return filmIds;
	}
	
	public void setPartner(String partner){
		this.partner = partner;
	}
	
	public String getPartner(){
		return partner;
	}
	
	public boolean isMovieEvent() {
		return filmIds.size() > 0;
	}
	
	/**
	 * An event counts as both a movie and a theater event when both lists hold ids.
	 */
	public boolean isTheaterEvent() {
		return theaterIds.size() > 0;
	}
}
