/*
 * Submits the member's score for a movie and refreshes the given Rating from the server's reply.
 * onRun posts the member id, the rating type, the movie's Chinese name and the user score. It then
 * writes the returned average, count and own score back into the same Rating object and passes it
 * to onSucceed. Errors in the reply, IOException and JSONException are reported through onFailed.
 * Cancellation is checked before the request, after it and before success.
 */
package com.evvirel.net;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.Rating;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class RateMovieTask extends DataRetrievalTask<Rating> implements OnDownloaded  {
	/**
	 * The caller's object: onRun changes it in place instead of building a new one.
	 */
	private final Rating rating;
	private final String ratingTypeStr;
	public RateMovieTask(Rating rating, int ratingType) {
		super(DataRetrievalManager.DataType.ID_ALL_RATINGS, false);
		this.rating = rating;
		if(ratingType != Config.RATING_SHOWING && ratingType != Config.RATING_UPCOMING)
			throw new IllegalArgumentException("ratingType is neither Config.RATING_SHOWING nor Config.RATING_UPCOMING: "+ratingType);
		ratingTypeStr = ratingType == Config.RATING_SHOWING ? "0" : "1";
	}

	@Override
	public void onRun() {
		ApplicationSettings app = ApplicationSettings.getInstance();
		String url = app.getUrlRateMovie();
		// Declared outside the try so the JSONException message can include the raw reply.
		String result = null;
		try {
			if(isCanceled)
				processCanceled();
			else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The same member id as MovieRatingTask reads the own score under.
				params.add(new BasicNameValuePair("member_id", app.isLoggedIn() ? app.getUserName() : app.getUniqueId()));
				params.add(new BasicNameValuePair("type", ratingTypeStr));
				params.add(new BasicNameValuePair("name", rating.getNameZh()));
				params.add(new BasicNameValuePair("rating", rating.getUserRatingStr()));

				result = post(url, params);
				
		    	if(isCanceled)
		    		processCanceled();
		    	else {
					JSONObject jobj = new JSONObject(result);
					String error = jobj.getString("error");
					// Blank or whitespace-only error text means success. Anything else is logged
					// with the full reply and reported.
					if(error.trim().length() > 0){
						Log.w("RateMovieTask", "onRun: "+result);
						onFailed(jobj.getString("error"));
			    	}
					else{
						// avg is narrowed from double to float before it is stored.
						rating.setOverallRating((float)jobj.getDouble("avg"));
						rating.setRatingCount(jobj.getInt("count"));
						rating.setUserRating(jobj.getInt("my"));
						if(isCanceled)
				    		processCanceled();
						else {
							onSucceed(rating);
				    	}
			    	}
				}
			} 
		} catch (IOException e) {
			e.printStackTrace();
			onFailed("IOException");
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("JSONException: "+result);
		}
		
	}

    private void processCanceled() {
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
