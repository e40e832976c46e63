/*
 * Downloads the ranking list for showing or upcoming movies and merges it into the matching rating
 * manager held by ApplicationSettings. onRun posts only the rating type, checks for cancellation
 * before and after the request and after parsing, then hands the filled manager to onSucceed.
 * parseRatings looks up each ranked name in the matching movie manager and copies its Chinese and
 * English names, description and image URL into a new Rating.
 */
package com.evvirel.net;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.Rating;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class RankingTask extends DataRetrievalTask<DataManager<Rating>> implements OnDownloaded  {
	private Downloader downloader;
	private int error;
	/**
	 * Selects both the request parameter and which pair of shared managers parseRatings writes
	 * into.
	 */
	private final int ratingType;
	private final String ratingTypeStr;
	public RankingTask(int ratingType) {
		super(DataRetrievalManager.DataType.ID_ALL_RATINGS, true);
		if(ratingType != Config.RATING_SHOWING && ratingType != Config.RATING_UPCOMING)
			throw new IllegalArgumentException("ratingType is neither Config.RATING_SHOWING nor Config.RATING_UPCOMING: "+ratingType);
		this.ratingType = ratingType;
		ratingTypeStr = ratingType == Config.RATING_SHOWING ? "0" : "1";
	}

	public int getError() { return error; }

	@Override
	public void onRun() {
		ApplicationSettings app = ApplicationSettings.getInstance();
		String url = app.getUrlRanking();
		try {
			if(isCanceled)
				processCanceled();
			else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", ratingTypeStr));

				String result = post(url, params);
				
		    	if(isCanceled)
		    		processCanceled();
		    	else {

	    			// Parsing writes into the shared manager before the cancellation check below,
	    			// so a cancel at this point still leaves the entries in place.
	    			DataManager<Rating> dm = parseRatings(result);

					if(isCanceled)
			    		processCanceled();
					else {
						onSucceed(dm);
			    	}
				}
			
		    	
		    
			} 
		} catch (IOException e) {
			e.printStackTrace();
			onFailed("IOException");
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("JSONException");
		}
		
	}
	
	/**
	 * Adds to the manager returned by ApplicationSettings rather than building a new one, and
	 * returns that same object.
	 */
	public DataManager<Rating> parseRatings(String result) throws JSONException {
		DataManager<Rating> dm;
		DataManager<MovieData> movieManager;
		if(ratingType == Config.RATING_UPCOMING) {
			dm = ApplicationSettings.getInstance().getUpcomingRatingManager();
			movieManager = ApplicationSettings.getInstance().getUpcomingMovieManager();
		}
		else if(ratingType == Config.RATING_SHOWING) {
			dm = ApplicationSettings.getInstance().getShowingRatingManager();
			movieManager = ApplicationSettings.getInstance().getShowingMovieManager();
		}
		else
			throw new IllegalArgumentException();

		JSONArray jarray = new JSONArray(result);
		for(int i=0; i<jarray.length(); ++i) {
			JSONObject jobj = jarray.getJSONObject(i);
			String name = jobj.getString("name");
			// The rating arrives as a string, for example "8.5" becomes 8.5f. A non-numeric value
			// throws NumberFormatException, which is not a JSONException.
			float movieRating = Float.parseFloat(jobj.getString("rating"));
			
			MovieData movie = movieManager.getById(name);
			// A ranked name with no movie data under that id is logged and skipped, so the result
			// can hold fewer entries than the reply.
			if(movie == null) {
				Log.e("RankingTask", "parseRatings: missing movie data="+name);
				continue;
			}
			// The rating count is set to 0 because the ranking reply carries none.
			Rating rating = new Rating(name, movie.getNameZh(), movie.getNameEn(), movie.getDesc(), movie.getImageUrl(), 0, movieRating);
			dm.add(rating);
		}

		return dm;
	}

    private void processCanceled() {
    	if(downloader != null)
    		downloader.cancel();
    	if(listener != null && !cancelProcessed){
    		cancelProcessed = true;
    		listener.onFailed(id, "processCanceled");
    	}
    }

    public void dataDownloaded(byte[] buf, int n) throws IOException {
    	if(isCanceled)
    		processCanceled();
    }

}
