/*
 * Stores events and, as each is added, links it to the movies and theaters its ids name, through
 * the two movie managers and the theater manager given at construction. syncWithTheaterDataManager
 * replays the theater links for every stored event. count and getByType select events by
 * EventData.TYPE_MOVIE or TYPE_THEATER.
 */
package com.evvirel.vieshow.data;

import android.util.Log;

import java.util.ArrayList;

public class EventDataManager extends DataManager<EventData> {

	private final MovieDataManager showingMovieManager, upcomingMovieManager;
	private final TheaterDataManager theaterManager;

	public EventDataManager(MovieDataManager showingMovieManager,
			MovieDataManager upcomingMovieManager, TheaterDataManager theaterManager) {
		this.showingMovieManager = showingMovieManager;
		this.upcomingMovieManager = upcomingMovieManager;
		this.theaterManager = theaterManager;
	}

	@Override
	public void add(EventData event) {
		// The linking below runs even when super.add skipped the event as already stored.
		super.add(event);
		ArrayList<String> filmIds = event.getFilmIds();
		for (int i = 0; i < filmIds.size(); i++) {
			String id = filmIds.get(i);

			// The showing manager is checked first, so a film id known to both managers is linked
			// only there. The check also guards MovieDataManager.addEvent, which looks the movie
			// up by this id without a null test.
			if (showingMovieManager.containsFilmId(id)) {
				showingMovieManager.addEvent(id, event);
			} else if (upcomingMovieManager.containsFilmId(id)) {
				upcomingMovieManager.addEvent(id, event);
			} else {
				Log.w(getClass().getSimpleName(),
						"An event's filmId is not found: " + id
								+ ", ignoring...");
			}
		}
		ArrayList<String> theaterIds = event.getTheaterIds();
		for (int i = 0; i < theaterIds.size(); i++) {
			theaterManager.addEvent(theaterIds.get(i), event);
		}
	}

	public void onEventMainThread(TheaterDataManager theaters) {
		// The passed manager is ignored; the sync uses the one given to the constructor.
		syncWithTheaterDataManager();
	}
	
	public void syncWithTheaterDataManager() {
		for (int i = 0; i < size(); i++) {
			EventData event = getByIndex(i);
			
			ArrayList<String> theaterIds = event.getTheaterIds();
			for (int j = 0; j < theaterIds.size(); j++) {
				theaterManager.addEvent(theaterIds.get(j), event);
			}
		}
	}

	@Override
	public void remove(EventData eventData) {
		// Events cannot be removed once added; this always throws.
		throw new UnsupportedOperationException();
	}
	
	public EventData[] getByType(int type) {
		// The array is sized by count(type) beforehand, so both methods must use the same test.
		// Any type other than the two constants yields an empty array.
		EventData[] data = new EventData[count(type)];
		
		int count = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (type == EventData.TYPE_MOVIE) {
				if (dataList.get(i).isMovieEvent()) {
					data[count++] = dataList.get(i);
				}
			} else if (type == EventData.TYPE_THEATER) {
				if (dataList.get(i).isTheaterEvent()) {
					data[count++] = dataList.get(i);
				}
			}
		}		
		return data;
	}
	
	public int count(int type) {
		int count = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (type == EventData.TYPE_MOVIE) {
				if (dataList.get(i).isMovieEvent()) {
					count ++;
				}
			} else if (type == EventData.TYPE_THEATER) {
				if (dataList.get(i).isTheaterEvent()) {
					count ++;
				}
			}
		}
		return count;
	}
}
