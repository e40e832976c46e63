/*
 * Logs a member in by posting the stored user name and password as form fields "id" and "password"
 * and reading the boolean "Valid" from the JSON reply, or logs out locally with no request. The
 * outcome goes to ApplicationSettings as the logged-in flag and user type, and to the listener
 * through onSucceed or onFailed.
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
public class LogInOutMemberTask extends DataRetrievalTask<Void> implements OnDownloaded {

	private final boolean login;

	public LogInOutMemberTask(boolean login) {
		super(DataType.ID_LOG_INOUT_MEMBER, false);

		this.login = login;
	}

	@Override
	public void onRun() {
		ApplicationSettings as = ApplicationSettings.getInstance();

		// handle logout actions
		if (!login) {
			as.setLoggedIn(false);
			as.setUser("", "", "");
			// Logout reports neither success nor failure, so run() in the base class, finding the
			// task not completed, sends onFailed with failedResult.
			return;
		}

		// for login, verify the member on server

		String url = as.getUrlLoginVerify();

		if (isCanceled) {
			processCanceled();
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", ApplicationSettings.getInstance().getUserName()));
		params.add(new BasicNameValuePair("password", ApplicationSettings.getInstance()
				.getUserPass()));

		try {
			String result = post(url, params);
			// A null reply takes the cancel path and is reported as "processCanceled".
			if (isCanceled || result == null) {
				processCanceled();
				return;
			}

			JSONObject jobj = new JSONObject(result);
			boolean valid = jobj.getBoolean("Valid");

			as.setLoggedIn(valid);
			if (valid) {
				as.setUserType(Config.USER_STANDARD);
				onSucceed(null);
			} else {
				as.setUserType(-1);
				// The server's ErrorMsg becomes the failure result; if that key is missing,
				// getString throws and the JSONException branch reports instead.
				onFailed(jobj.getString("ErrorMsg"));
			}
		} catch (JSONException e) {
			as.setLoggedIn(false);
			as.setUserType(-1);
			// error parsing JSON, likely a format error of the data
			e.printStackTrace();
			onFailed("JSONException");
		} catch (IOException e) {
			as.setLoggedIn(false);
			as.setUserType(-1);
			e.printStackTrace();
			onFailed("IOException");
		}
	}

	private void processCanceled() {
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
