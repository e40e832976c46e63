/*
 * Fetches one movie's rating summary for the current member: the overall average, the number of
 * ratings and the member's own score. onRun posts the member id, the rating type and the movie
 * name. It then turns the JSON reply into a Rating passed to onSucceed. A non-blank error string,
 * an IOException or a JSONException is reported through onFailed instead.
 */
package com.evvirel.net;

import android.annotation.SuppressLint;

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
public class MovieRatingTask extends DataRetrievalTask<Rating> implements OnDownloaded  {
	private final String groupNameC;
	private final String ratingTypeStr;
	public MovieRatingTask(String groupNameC, int ratingType) {
		super(DataRetrievalManager.DataType.ID_ALL_RATINGS, false);
		this.groupNameC = groupNameC;
		// Only the two Config rating constants are accepted; RATING_SHOWING is sent as "0" and
		// RATING_UPCOMING as "1".
		if(ratingType != Config.RATING_SHOWING && ratingType != Config.RATING_UPCOMING)
			throw new IllegalArgumentException("ratingType is neither Config.RATING_SHOWING nor Config.RATING_UPCOMING: "+ratingType);
		ratingTypeStr = ratingType == Config.RATING_SHOWING ? "0" : "1";
	}

	@Override
	public void onRun() {
		String result;
		ApplicationSettings app = ApplicationSettings.getInstance();
		String url = app.getMovieRating();
		try {
			if(isCanceled)
				processCanceled();
			else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// A logged-in member is identified by user name and anyone else by getUniqueId,
				// matching what RateMovieTask sends.
				params.add(new BasicNameValuePair("member_id", app.isLoggedIn() ? app.getUserName() : app.getUniqueId()));
				params.add(new BasicNameValuePair("type", ratingTypeStr));
				params.add(new BasicNameValuePair("name", groupNameC));

				result = post(url, params);
				
		    	if(isCanceled)
		    		processCanceled();
		    	else {
					JSONObject jobj = new JSONObject(result);
					String error = jobj.getString("error");
					// Any error text other than whitespace counts as failure. The reply must still
					// carry an error key, even an empty one, or getString throws JSONException.
					if(error.trim().length() > 0){
						onFailed(jobj.getString("error"));
			    	}
					else{
						// groupNameC fills both leading arguments and the three text arguments are
						// empty; count, avg (narrowed to float) and my come from the reply.
						Rating rating = new Rating(groupNameC, groupNameC, "", "", "", jobj.getInt("count"), (float)jobj.getDouble("avg"), jobj.getInt("my"));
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
			onFailed("JSONException");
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
