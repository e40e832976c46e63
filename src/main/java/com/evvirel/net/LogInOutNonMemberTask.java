/*
 * Logs a non-member in by posting the stored user name and password as form fields "email" and
 * "hash", then reading the integers MemberType and MemberEnabled from the JSON reply; logout only
 * clears local state. Login state and user type go to ApplicationSettings, and every rejection or
 * error leaves the user logged out with type -1.
 */
package com.evvirel.net;

import com.evvirel.config.Config;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.DataRetrievalManager.DataType;
import com.evvirel.vieshow.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task is not unique; several of them can run in parallel.
 */
public class LogInOutNonMemberTask extends DataRetrievalTask<Void> implements OnDownloaded {

	private final boolean login;

	public LogInOutNonMemberTask(boolean login) {
		super(DataType.ID_LOG_INOUT_NONMEMBER, false);

		this.login = login;
	}

	@Override
	public void onRun() {
		// handle logout actions
		if (!login) {
			ApplicationSettings.getInstance().setLoggedIn(false);
			// As in the member task, logout calls neither onSucceed nor onFailed, so run() in the
			// base class reports failedResult to the listener afterwards.
			ApplicationSettings.getInstance().setUser("", "", "");
		} else // for login, verify the user on server
		{
			String url = ApplicationSettings.getInstance().getUrlLogin();

			if (isCanceled) {
				processCanceled();
				return;
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", ApplicationSettings.getInstance()
					.getUserName()));
			params.add(new BasicNameValuePair("hash", ApplicationSettings.getInstance()
					.getUserPass()));

			try {

				String result = post(url, params);

				// A null reply takes the cancel path and is reported as "processCanceled", not as
				// a login failure.
				if (isCanceled || result == null) {
					processCanceled();
					return;
				}

				JSONObject jobj = new JSONObject(result);

				// get the membership type
				int member = jobj.getInt("MemberType");

				// get the membership enabled state
				int enabled = jobj.getInt("MemberEnabled");

				// Accepted only when MemberType is 1 or 2 and MemberEnabled is exactly 1; for
				// example 2 and 1 logs in as USER_NONMEMBER, while 3 and 1 or 1 and 0 is rejected.
				if ((member == 1 || member == 2) && (enabled == 1)) {

					ApplicationSettings.getInstance().setLoggedIn(true);
					ApplicationSettings.getInstance().setUserType(Config.USER_NONMEMBER);
					onSucceed(null);
				} else {
					ApplicationSettings.getInstance().setLoggedIn(false);
					ApplicationSettings.getInstance().setUserType(-1);
					// A rejection hands the listener both raw values, so MemberType 1 with
					// MemberEnabled 0 arrives as the array {1, 0}.
					int[] reply = { member, enabled };
					onFailed(reply);
				}
			} catch (JSONException e) {
				ApplicationSettings.getInstance().setLoggedIn(false);
				ApplicationSettings.getInstance().setUserType(-1);
				// error parsing JSON, likely a format error of the data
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

	private void processCanceled() {
		// One report only, which also keeps run() in the base class from adding a failedResult
		// report; with no listener nothing is sent.
		if (listener != null && !cancelProcessed) {
			cancelProcessed = true;
			listener.onFailed(id, "processCanceled");
		}
	}

	@Override
	public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
		if (isCanceled) processCanceled();
	}
}
