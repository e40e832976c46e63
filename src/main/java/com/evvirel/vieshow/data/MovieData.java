/*
 * Represents one movie grouped across its versions, each a MovieDetailData for one theater with
 * its own film id and HoCode. The constructor maps the rating text to a RATING_ constant and turns
 * trailer embed markup into a watch URL. Events are attached through a film id to the matching
 * version and also gathered in a set that backs the IEventHolder methods.
 */
package com.evvirel.vieshow.data;

import android.util.Log;

import com.evvirel.vieshow.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class MovieData extends Data implements IEventHolder {

	public static final int RATING_FORALL = 0;
	public static final int RATING_PROTECTED = 1;
	public static final int RATING_GUIDED = 2;
	public static final int RATING_MATURE = 3;
	public static final int RATING_NOT_SET = 4;

	private final String director, actors, length, showDate, type;
	private final String trialerUrl;

	private final int rating;

	public final MovieDataManager owner;
	private final ArrayList<MovieDetailData> movieVersions = new ArrayList<>();
	/**
	 * Because this is a set, an event linked through several versions counts once in eventCount.
	 */
	private final HashSet<EventData> eventsSet = new HashSet<>();

	public MovieData(MovieDataManager owner, String id, String groupNameZh,
			String groupNameEn, String imgUrl, String showDate, String rating,
			String type, String director, String actors, String length,
			String desc, String trialerUrl) {

		super(id, groupNameZh, groupNameEn, desc, imgUrl);

		this.owner = owner;

		this.showDate = showDate;
		this.rating = processRating(rating);
		this.type = type;
		this.director = director;
		this.actors = actors;
		this.length = length;

		// extract the YouTube url from the trailer embed code
		String url;

		try {
			if (!trialerUrl.equals("")) {
				String str = "src=\"";
				int strIdx = trialerUrl.indexOf(str) + str.length();

				url = trialerUrl.substring(strIdx,
						trialerUrl.indexOf("\"", strIdx));

				str = "embed/";
				strIdx = url.indexOf(str);
				if (strIdx != -1) { // contain "embed/"
					url = "http://www.youtube.com/watch?v="
							+ url.substring(strIdx + str.length());
				}
			} else {
				url = "";
			}
		} catch (Throwable t) {
			// Any failure, including a null argument or markup with no closing quote, leaves an
			// empty trailer URL instead of failing construction.
			Log.e("MovieData", "MovieData: trialerUrl=" + trialerUrl);
			t.printStackTrace();
			url = "";
		}

		this.trialerUrl = url;
	}

	public static int processRating(String rating) {
		// The comparison runs after trimming and removing the escaped character, so padded
		// variants still match. Anything other than the four exact strings, empty text included,
		// gives RATING_NOT_SET. A null argument throws.
		rating = rating.trim().replace("\u3000", "");
		if (rating.equals("\u9650\u5236\u7d1a"))
			return MovieData.RATING_MATURE;
		else if (rating.equals("\u8f14\u5c0e\u7d1a"))
			return MovieData.RATING_GUIDED;
		else if (rating.equals("\u4fdd\u8b77\u7d1a"))
			return MovieData.RATING_PROTECTED;
		else if (rating.equals("\u666e\u904d\u7d1a"))
			return MovieData.RATING_FORALL;
		else
			return MovieData.RATING_NOT_SET;
	}

	
	/**
	 * Gives one entry per version in insertion order; a film id shared by two versions appears
	 * twice.
	 */
	public String[] getFilmIds() {
		String[] filmIds = new String[movieVersions.size()];
		for (int i = 0; i < filmIds.length; i++) {
			filmIds[i] = movieVersions.get(i).getFilmId();
		}
		return filmIds;
	}
	
	public boolean containsFilmId(String filmId) {
		String[] filmIds = getFilmIds();
		for (int i = 0; i < filmIds.length; i++) {
			if (filmIds[i].equals(filmId)) {
				return true;
			}
		}
		return false;
	}
	
	public String[] getFilmHoCodes() {
		String[] filmHoCodes = new String[movieVersions.size()];
		for (int i = 0; i < filmHoCodes.length; i++) {
			filmHoCodes[i] = movieVersions.get(i).getFilmHoCode();
		}
		return filmHoCodes;
	}
	
	public boolean containsFilmHoCode(String filmHoCode) {
		String[] filmHoCodes = getFilmHoCodes();
		for (int i = 0; i < filmHoCodes.length; i++) {
			if (filmHoCodes[i].equals(filmHoCode)) {
				return true;
			}
		}
		return false;
	}
	
	public String getTrialer() {
		return trialerUrl;
	}

	public String getShowDate() {
		return showDate;
	}

	public int getRating() {
		return rating;
	}

	public String getType() {
		return type;
	}

	public String getDirector() {
		return director;
	}

	public String getActors() {
		return actors;
	}

	public String getLength() {
		return length;
	}

	public int getRatingResId() {
		switch (rating) {
		case RATING_FORALL:
			return R.drawable.e1_5_03_1;
		case RATING_PROTECTED:
			return R.drawable.e1_5_03_3;
		case RATING_GUIDED:
			return R.drawable.e1_5_03_2;
		case RATING_MATURE:
			return R.drawable.e1_5_03_4;
		case RATING_NOT_SET:
			return R.drawable.e1_5_03_5;
		}
		// rating comes only from processRating, so one of the cases above always matches.
		throw new IllegalArgumentException();
	}

	public void addMovieDetail(MovieDetailData movieDetail) {
		movieVersions.add(movieDetail);
	}

	public int getMovieDetailCount() {
		return movieVersions.size();
	}

	/**
	 * Matches versions by exact theater id and returns a new array, which is empty when none
	 * match.
	 */
	public MovieDetailData[] getMovieDetail(String theaterId) {
		Iterator<MovieDetailData> it = movieVersions.iterator();
		ArrayList<MovieDetailData> result = new ArrayList<MovieDetailData>();
		MovieDetailData mdd;
		while (it.hasNext()){
			mdd = it.next();
			if (mdd.getTheaterId().equals(theaterId)) {
				result.add(mdd);
			}
		}
		MovieDetailData[] finalResult = new MovieDetailData[result.size()];
		result.toArray(finalResult);
		return finalResult;
	}
	
	public MovieDetailData[] getMovieDetail() {
		MovieDetailData[] result = new MovieDetailData[movieVersions.size()];
		movieVersions.toArray(result);
		return result;
	}

	public void addEvent(String filmId, EventData event) {
		for (int i = 0; i < movieVersions.size(); i++) {
			// Only the first version with this film id gets the event; the set keeps the event
			// once even if it is added again.
			if (movieVersions.get(i).getFilmId().equals(filmId)) {
				movieVersions.get(i).addEvent(event);
				eventsSet.add(event);
				return;
			}
		}
		// Callers must pass only film ids of this movie's versions.
		throw new IllegalStateException("Cannot find MovieDetailData for filmId=" + filmId + ", MovieData ID=" + id);
	}

	@Override
	public boolean hasEvents() {
		return eventsSet.size() > 0;
	}

	@Override
	public int eventCount() {
		return eventsSet.size();
	}

	@Override
	public EventData getEvent(int idx) {
		// Walks the set's iteration order, which holds only while no event is added, so an index
		// taken before addEvent may point to a different event afterwards. An idx at or past
		// eventCount throws NoSuchElementException.
		Iterator<EventData> it = eventsSet.iterator();
		for (int i = 0; i < idx; i++) {
			it.next();
		}
		return it.next();
	}
}
