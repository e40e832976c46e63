/*
 * Logs the user in or out by updating the ApplicationSettings singleton. A logout only clears
 * local state and makes no request. A login posts the stored user name and password, reads
 * MemberType and MemberEnabled from the JSON reply, and records the logged-in flag and user type
 * before notifying the listener. Cancellation is checked before the request and after it, and
 * processCanceled reports it at most once.
 */
package com.evvirel.net;

import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LogInOutTask extends DataRetrievalTask<Void> implements OnDownloaded  {
	/**
	 * Chooses the branch in onRun: true posts credentials, false clears the stored session.
	 */
	private final boolean login;
	public LogInOutTask(boolean login) {
		super(DataRetrievalManager.DataType.ID_LOG_INOUT, false);
		this.login = login;
	}

	@Override
	public void onRun() {
		// The logout branch calls neither onSucceed nor onFailed.
		if (!login) {
			ApplicationSettings.getInstance().setLoggedIn(false);
			ApplicationSettings.getInstance().setUser("","", "");
			
		}
		else {
			String url = ApplicationSettings.getInstance().getUrlLogin();
			if(isCanceled)
				processCanceled();
			else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", ApplicationSettings.getInstance().getUserName()));
				params.add(new BasicNameValuePair("password", ApplicationSettings.getInstance().getUserPass()));
				try {
					String result = post(url, params);

					// A null response is reported through processCanceled, the same way as a
					// cancel.
					if (!isCanceled && result != null) {
						JSONObject jobj = new JSONObject(result);
						int type = jobj.getInt("MemberType");
						int enabled = jobj.getInt("MemberEnabled");
						// Only types 1 and 2 with enabled equal to 1 count as a login. For
						// example, type 3 or enabled 0 fails, and the listener gets the pair as an
						// int array.
						if((type == 1 || type == 2) && enabled == 1){
							ApplicationSettings.getInstance().setLoggedIn(true);
							ApplicationSettings.getInstance().setUserType(type);
							onSucceed(null);
						}else{
							ApplicationSettings.getInstance().setLoggedIn(false);
							ApplicationSettings.getInstance().setUserType(-1);
							onFailed(new int[]{type,enabled});
						}
							
					} else processCanceled();
				} catch (JSONException e) {
					ApplicationSettings.getInstance().setLoggedIn(false);
					ApplicationSettings.getInstance().setUserType(-1);
					e.printStackTrace();
					onFailed("JSONException");
				} catch (IOException e) {
					ApplicationSettings.getInstance().setLoggedIn(false);
					ApplicationSettings.getInstance().setUserType(-1);
					e.printStackTrace();
					onFailed("IOException");
				}
			}
		}

	}

	private void processCanceled() {
		if (listener != null && !cancelProcessed) {
			cancelProcessed = true;
			listener.onFailed(id, "processCanceled");
		}
	}

	public void dataDownloaded(byte[] buf, int n) throws IOException {
		if (isCanceled) {
			processCanceled();
		}
	}

}
