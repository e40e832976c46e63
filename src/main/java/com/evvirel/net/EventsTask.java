/*
 * Downloads the event list JSON in up to three attempts, caches it in the data directory and
 * parses it into EventData entries for the application's event manager. Cancel checks in onRun and
 * in the dataDownloaded callback all go through processCanceled, which stops the active Downloader
 * and reports the cancel once. The result type is Void, so success is onSucceed(null) and each
 * failure carries a short string tag.
 */
package com.evvirel.net;

import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.DataRetrievalManager.DataType;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.EventData;
import com.squareup.okhttp.HttpUrl;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsTask extends DataRetrievalTask<Void> implements OnDownloaded {

	public EventsTask() {
		super(DataType.ID_RETRIEVE_EVENTS, true);
	}

	/**
	 * Shared with processCanceled so a cancel can stop the download in progress; set to null once
	 * data is fetched.
	 */
	private Downloader downloader;

	@Override
	public void onRun() {
		byte[] data = null;

		// retry download for 3 times
		for (int i = 0; i < 3 && data == null; i++) {
			try {
				// A fresh Downloader is made for each attempt; a RuntimeException is printed and
				// swallowed, and a null from getData also counts as a miss, so after three misses
				// data stays null.
				downloader = new Downloader(this,
						HttpUrl.parse(ApplicationSettings.getInstance().getUrlEvents()));

				if (isCanceled) {
					processCanceled();
					return;
				}

				downloader.download();

				if (isCanceled) {
					processCanceled();
					return;
				}

				data = downloader.getData();
				downloader = null;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			if (data == null) Log.w(getClass().getSimpleName(), "Download data failed, retrying #" + (i + 1));
		}

		// If we succeeded in getting the data, cache it, parse the JSON and update the event manager.
		if (data != null) {
			int start = 0;
			// Skips any bytes before the first '{' so the cache and the parser both start at the
			// JSON object; with two stray bytes then '{', start becomes 2, and with no '{' start
			// stays 0.
			for (int i = 0; i < data.length; i++) {
				if (data[i] == '{') {
					start = i;
					break;
				}
			}

			try {
				ApplicationSettings app = ApplicationSettings.getInstance();

				File f = new File(app.getDataDir(), Config.EVENT_CACHE);
				if (f.exists()) f.delete();

				DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(f)));
				// Written before parsing, so a body that then fails with JSONException is still
				// cached.
				dout.write(data, start, data.length - start);
				dout.close();
				
				parseEvents(data, start);
				
				onSucceed(null);
			} catch (JSONException e) {
				e.printStackTrace();
				onFailed("JSONException");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				onFailed("UnsupportedEncodingException");
			} catch (IOException e) {
				e.printStackTrace();
				onFailed("IOException");
			}
		}
		// unable to download from network, notify the user there is an error
		else {
			onFailed("資料讀取失敗");
		}
	}
	
	/**
	 * Expects a top-level object with an "actions" array; a missing key makes getString throw
	 * JSONException, leaving earlier actions already added.
	 */
	public static void parseEvents(byte[] data, int start) throws JSONException, UnsupportedEncodingException {
		DataManager<EventData> eventManager = ApplicationSettings.getInstance().getEventManager();

		// always update event data
		JSONObject jobj = new JSONObject(new String(data, start, data.length - start, "UTF-8"));
		JSONArray actions = jobj.getJSONArray("actions");
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			String imgUrl = action.getString("ActionImg");
			// reference to local resource
			if (imgUrl.equals("")) imgUrl = "local:errorimg_mid";
			else{
				imgUrl = ApplicationSettings.getInstance().processImageUrl(imgUrl, true, true);
			}
			
			EventData ed = new EventData(action.getString("ActionID"),
					imgUrl,
					action.getString("title"),
					action.getString("ActionInfo"),
					action.getString("ActionDateS"),
					action.getString("ActionDateE")
					);

			ed.setLocation(action.getString("ActionLocation"));
			ed.setUrl(action.getString("ActionUrl"));
			// Only the exact string "1" sets these flags; any other value gives false.
			ed.setIShow(action.getString("iShow").equals("1"));
			ed.setIShowUrl(action.getString("iShowWebSite").equals("1"));
			ed.setTheaterId(action.getString("Cinema"));
			ed.setFilmId(action.getString("Film"));
			ed.setPartner(action.getString("Partner"));

			eventManager.add(ed);
		}
	}

	private void processCanceled() {
		if (downloader != null) downloader.cancel();

		// One report only, which also keeps run() in the base class from sending a second failure;
		// with no listener nothing is sent.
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
