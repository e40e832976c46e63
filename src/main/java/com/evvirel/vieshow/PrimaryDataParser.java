/*
 * Wraps one JSON payload of primary data, from the server or the on-disk cache, and exposes the
 * settings in it plus a pass that fills the movie and theater managers. The constructor reads
 * theme_version, the Android app_version entry and the ibeacon flag up front, while the ads value
 * is read from the held JSONObject on each call. parseMovieList walks movielist per cinema,
 * creating or reusing one MovieData per GroupNameC and attaching a MovieDetailData for that
 * cinema. loadCachedData reads movie_info.cache whole and passes the bytes to
 * InitialDataTask.parsePrimaryData.
 */
package com.evvirel.vieshow;

import android.util.Log;

import com.evvirel.net.InitialDataTask;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.MovieDataManager;
import com.evvirel.vieshow.data.MovieDetailData;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.data.TheaterDataManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrimaryDataParser {
	private static final String THEME_VERSION = "theme_version";
	private final JSONObject jobj;
	private final ApplicationSettings app;
	private String serverTheme;
	private int versionCode;
	private int versionLevel;
	private boolean iBeacon;
	
	public PrimaryDataParser(String dataStr) throws JSONException {
		jobj = new JSONObject(dataStr);
		app = ApplicationSettings.getInstance();
		
		// A missing theme_version, a non-string value and the value "20131224" all end up as the
		// same default theme string.
		if (jobj.has(THEME_VERSION)) {
			try {
				serverTheme = jobj.getString(THEME_VERSION);
			} catch (JSONException e) {
				e.printStackTrace();
				serverTheme = "20121111001";
			}
			if (serverTheme.equals("20131224")) {
				serverTheme = "20121111001";
			}
		} else {
			serverTheme = "20121111001";
		}
		
		// Only the first entry whose platform is "android" is used; with none, versionCode and
		// versionLevel stay 0. A missing platform, version or level key throws JSONException out
		// of the constructor.
		if (jobj.has("app_version")) {
			JSONArray array = jobj.getJSONArray("app_version");
			for (int i = 0; i < array.length(); i++) {
				JSONObject appVersion = array.getJSONObject(i);
				if (appVersion.getString("platform").equals("android")) {
					versionCode = appVersion.getInt("version");
					versionLevel = appVersion.getInt("level");
					break;
				}
			}
		}
		
		// iBeacon stays false when the key is absent.
		if (jobj.has("ibeacon")) {
			iBeacon = jobj.getBoolean("ibeacon");
		}
	}
	
	public void debugSetTheme(String theme) {
		serverTheme = theme;
	}
	
	public String getTheme() {
		return serverTheme;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public int getVersionLevel() {
		return versionLevel;
	}
	
	/**
	 * An empty server theme never counts as new; otherwise a null or different current theme does.
	 * Server "A" with current "A" gives false, with current null gives true.
	 */
	public boolean hasNewTheme(String curTheme) {
		if (serverTheme.equals("")) return false;
		if (curTheme == null || !serverTheme.equals(curTheme)) {
			return true;
		}
		return false;
	}
	
	public boolean enableIBeacon() {
		return iBeacon;
	}
	
	/**
	 * True only when "ads" exists and is non-empty; a missing key is caught and gives false.
	 */
	public boolean hasAd() {
		try {
			String serverAd = jobj.getString("ads");
			if (serverAd.equals("")) {
				return false;
			} else {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Throws IllegalStateException when "ads" is missing, so callers check hasAd first.
	 */
	public String getAd() {
		try {
			return jobj.getString("ads");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		throw new IllegalStateException();
	}
	
	public static void loadCachedData(ApplicationSettings app) {
		File file = new File(app.getDataDir(), "movie_info.cache");
		if (file.exists()) {
			DataInputStream din = null;
			try {
				din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				// The buffer is sized to the whole file length, cast to int, and filled with one
				// read before parsing from offset 0.
				byte[] data = new byte[(int) file.length()];
				din.read(data, 0, data.length);
				// IO and JSON failures are printed and not rethrown, so a bad cache file is
				// ignored by the caller.
				InitialDataTask.parsePrimaryData(app, data, 0);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (din != null) {
					try {
						din.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void parseMovieList(
			MovieDataManager showingManager,
			MovieDataManager upcomingManager,
			DataManager<TheaterData> theaterManager) {
		try {
			@SuppressWarnings("unused")
			long time = System.currentTimeMillis();
			
			JSONArray movieList = jobj.getJSONArray("movielist");
			for (int i = 0; i < movieList.length(); i++) {
				JSONObject movieListElement = movieList.getJSONObject(i);
				
				String theaterId = movieListElement.getString("cinema_id");
				boolean isGold = false;
				String newTheaterId = TheaterDataManager
						.translateTheaterId(theaterId);
				// isGold is set when translateTheaterId returns a different String instance than
				// it was given; the lookup below still uses the untranslated theaterId.
				if (newTheaterId != theaterId) {
					isGold = true;
				}
				
				TheaterData theater = theaterManager.getById(theaterId);
				
				JSONArray movies = movieListElement.getJSONArray("movies");
				for (int j = 0; j < movies.length(); j++) {
					JSONObject movie = movies.getJSONObject(j);
					MovieData data;
					
					String id = movie.getString("GroupNameC");
					// A movie already held by either manager is reused, showing checked first, so
					// each GroupNameC maps to one MovieData across cinemas; only its first
					// sighting builds the object and its stills.
					if (showingManager.containsId(id) || upcomingManager.containsId(id)) {
						data = showingManager.getById(id);
						if (data == null) {
							data = upcomingManager.getById(id);
						}
					} else {
						String posterUrl = movie.getString("FilmPosterH");
						String imgUrl = app.processImageUrl(posterUrl, true, true);
						
						// The owner is the showing manager for showclass 1 and the upcoming
						// manager for any other value.
						data = new MovieData(movie.getInt("showclass") == 1 ? showingManager : upcomingManager,
								id,
								movie.getString("GroupNameC"),
								movie.getString("GroupNameE"),
								imgUrl,
								movie.getString("pubDate"),
								movie.getString("movieclass"),
								movie.getString("movietype"),
								movie.getString("director"),
								movie.getString("actor"),
								movie.getString("movietime"),
								movie.getString("description"),
								movie.getString("movieurl"));
						
						// MovieStill is a comma-separated list: "a.jpg,b.jpg" yields two URLs, and
						// an empty string yields none.
						StringTokenizer st = new StringTokenizer(movie.getString("MovieStill"), ",");
						String[] imgUrls = new String[st.countTokens()];

						for (int k = 0; k < imgUrls.length; k++) {
							imgUrls[k] = st.nextToken();
						}

						data.addImageUrls(app.processImageUrl2(imgUrls, false));
						data.setImageThumbnailUrls(app.toThumbnailUrl(data.getImageUrls(), true));
					}

					// The poster URL is added on every sighting, including for reused movies.
					data.addPosterUrls(app.processImageUrl2(movie.getString("FilmPosterH"), true));

					MovieDetailData detailData = new MovieDetailData(theaterId,
							movie.getString("title"),
							movie.getString("ename"),
							movie.getString("FilmID"),
							movie.getString("FilmHoCode"),
							isGold);

					detailData.setTimeSlots(movie.getString("showtime"));

					// A detail name not containing the group id is only logged; parsing continues.
					if (!detailData.getNameZh().contains(id)) {
						Log.e("PrimaryDataParser",
								"parseMovieList: possible incorrect GroupNameC found. " +
								"movie.nameZh=" + data.getNameZh() + ", id=" + id + ", movieDetail.nameZh=" + detailData.getNameZh());
					}

					if (theater != null) {
						theater.addMovie(data);
					}

					data.addMovieDetail(detailData);
					data.owner.updateMovieData(data);

					// showclass must be 1 or 2; any other value throws IllegalArgumentException,
					// which the JSONException handler does not catch, so it leaves parseMovieList
					// with earlier movies already added.
					int type = movie.getInt("showclass");
					if (type == 1) {
						showingManager.add(data);
					} else if (type == 2) {
						upcomingManager.add(data);
					} else {
						throw new IllegalArgumentException("type is neither 1 nor 2: " + type);
					}
				}
			}
		} catch (JSONException e) {
			// A JSONException stops the whole pass; entries handled before it remain in the
			// managers.
			e.printStackTrace();
		}
	}
}
