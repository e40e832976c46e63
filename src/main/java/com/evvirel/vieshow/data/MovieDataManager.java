/*
 * Extends the base store with two more lookup maps, from each version's film id and from each
 * version's HoCode to its movie. It routes events to the movie that owns a film id.
 */
package com.evvirel.vieshow.data;

import java.util.ArrayList;
import java.util.HashMap;

public class MovieDataManager extends DataManager<MovieData> implements IEventManager<MovieData> {

	protected final HashMap<String, MovieData> filmIdHash = new HashMap<String, MovieData>();
	protected final HashMap<String, MovieData> filmHoCodeHash = new HashMap<String, MovieData>();
	
	public boolean containsFilmId(String filmId) {
		return filmIdHash.get(filmId) != null;
	}
	
	public MovieData getByFilmId(String filmId) {
		return filmIdHash.get(filmId);
	}
	

	public int filmIdCount() {
		return filmIdHash.size();
	}
	
	public boolean containsFilmHoCode(String filmHoCode) {
		return filmHoCodeHash.get(filmHoCode) != null;
	}
	
	public MovieData getByFilmHoCode(String filmHoCode) {
		return filmHoCodeHash.get(filmHoCode);
	}

	public int filmHoCodeCount() {
		return filmHoCodeHash.size();
	}	
	
	@Override
	public void add(MovieData d) {
		super.add(d);
		// The maps are filled from the versions present at this moment. Versions added to a movie
		// later stay unindexed until updateMovieData runs again.
		updateMovieData(d);
	}
	
	public void updateMovieData(MovieData d) {
		String[] ids = d.getFilmIds();
		for (int i = 0; i < ids.length; i++) {
			// The first movie to claim a film id keeps it; a later movie with the same id does not
			// replace it.
			if (!filmIdHash.containsKey(ids[i])) {
				filmIdHash.put(ids[i], d);
			}

		}
		ids = d.getFilmHoCodes();
		for (int i = 0; i < ids.length; i++) {
			if (!filmHoCodeHash.containsKey(ids[i])) {
				filmHoCodeHash.put(ids[i], d);
			}
		}
	}
	
	@Override
	public void remove(MovieData d) {
		super.remove(d);

		String[] ids;
		ids = d.getFilmIds();
		for (int i = 0; i < ids.length; i++) {
			// Only entries still pointing to this movie are removed, so an id owned by another
			// movie stays.
			if (filmIdHash.get(ids[i]) == d)
				filmIdHash.remove(ids[i]);
		}
		ids = d.getFilmHoCodes();
		for (int i = 0; i < ids.length; i++) {
			if (filmHoCodeHash.get(ids[i]) == d)
				filmHoCodeHash.remove(ids[i]);
		}
	}
	
	@Override
	public void addEvent(String filmId, EventData event) {
		// getByFilmId returns null for an unknown id, and the next line would then throw, so
		// callers check containsFilmId first, as EventDataManager does.
		MovieData movie = getByFilmId(filmId);
		for (int j = 0; j < movie.eventCount(); j++) {
			// Duplicates are judged by event id, so a different EventData object with the same id
			// is not added again.
			if (movie.getEvent(j).getId().equals(event.getId())) {
				// avoid duplicated event added
				return;
			}
		}
		movie.addEvent(filmId, event);
	}

	@Override
	public ArrayList<MovieData> getDataWithEvent() {
		ArrayList<MovieData> movieList = new ArrayList<MovieData>();
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).hasEvents()) {
				movieList.add(dataList.get(i));
			}
		}
		return movieList;
	}
}
