/*
 * Downloads the events feed, writes it to the event cache file and fills the event manager from
 * it. onRun makes up to three download attempts and checks isCanceled before and after each one.
 * The bytes from the first '{' onward are written to the cache and then passed to parseEvents, and
 * onSucceed is called only after both steps succeed. processCanceled cancels the downloader still
 * held in the field and reports failure to the listener at most once; dataDownloaded calls it when
 * the task is canceled while a download is running.
 */
package com.evvirel.net;

import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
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

public class TheaterTask extends DataRetrievalTask<Void> implements OnDownloaded {
	
	/**
	 * Holds the download in progress so processCanceled can cancel it; it is set to null once its
	 * data has been taken.
	 */
	private Downloader downloader;
	
	public TheaterTask() {
		super(DataRetrievalManager.DataType.ID_RETRIEVE_EVENTS, true);
	}

	@Override
	public void onRun() {
		int nRetries = 0;
		byte[] data = null;
		// A RuntimeException or null data counts as a failed attempt; for example, two failures
		// and then a success leave nRetries at 2 with data set.
		while (nRetries < 3){
			try {
				downloader = new Downloader(this,  HttpUrl.parse(ApplicationSettings.getInstance().getUrlEvents()));
				if (isCanceled){
					processCanceled();
					return;
				}
				else{
					downloader.download();
				}
				if (isCanceled){
					processCanceled();
					return;
				}
				else{
					data = downloader.getData();
					downloader = null;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			if (data != null){
				break;
			}
			nRetries ++;
			Log.w(getClass().getSimpleName(), "Download data failed, retrying #" + nRetries);
		}
		
		if (data == null){
			onFailed("資料讀取失敗");
			return;
		}
		
		
		// find where json starts
		int index = 0;
		// For data "xx{...}" index becomes 2; if no '{' is found, index stays 0 and the whole
		// buffer is written and parsed.
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '{') {
				index = i;
				break;
			}
		}
		try {
			
			// write to cache
			ApplicationSettings settings = ApplicationSettings.getInstance();
			File file = new File(settings.getDataDir(), Config.EVENT_CACHE);
			if (file.exists()) {
				file.delete();
			}
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.write(data, index, data.length - index);
			} finally {
				out.close();
			}
			// The cache is written before parsing, so a parse failure still leaves the new bytes
			// in the cache file.
			parseEvents(data, index);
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
	
	/**
	 * Decodes data from index as UTF-8 and adds one EventData per element of "actions"; a missing
	 * key throws JSONException part way, leaving the events already added in the manager.
	 */
	public static void parseEvents(byte[] data, int index) throws JSONException, UnsupportedEncodingException {
		DataManager<EventData> eventManager = ApplicationSettings.getInstance().getEventManager();
		
		JSONObject jobj = new JSONObject(new String(data, index, data.length - index, "UTF-8"));
		
		JSONArray jarr = jobj.getJSONArray("actions");
		for(int i = 0; i < jarr.length(); ++i) {
			jobj = jarr.getJSONObject(i);
			final String actionImg = jobj.getString("ActionImg");
			String imgUrl;
			// An empty ActionImg maps to a local placeholder image reference instead of a
			// processed URL.
			if(actionImg.equals("")) {
				imgUrl = "local:errorimg_mid";
			} else {
				imgUrl = ApplicationSettings.getInstance().processImageUrl(actionImg, true, true);
			}
			EventData eventData = new EventData(
					jobj.getString("ActionID"),
					imgUrl,
					jobj.getString("title"),
					jobj.getString("ActionInfo"),
					jobj.getString("ActionDateS"),
					jobj.getString("ActionDateE")
					);
			eventData.setLocation(jobj.getString("ActionLocation"));
			eventData.setUrl(jobj.getString("ActionUrl"));
			// Only the string "1" sets the flag; any other value gives false.
			eventData.setIShow(jobj.getString("iShow").equals("1"));
			
			eventData.setIShowUrl(jobj.getString("iShowWebSite").equals("1"));
			eventData.setTheaterId(jobj.getString("Cinema"));
			eventData.setFilmId(jobj.getString("Film"));
			eventData.setPartner(jobj.getString("Partner"));
				
			eventManager.add(eventData);
		}
		
		
	}
	
	private void processCanceled(){
		if (downloader != null){
			downloader.cancel();
		}
		// cancelProcessed makes the listener hear of the cancellation only once, although both
		// onRun and dataDownloaded can call this.
		if (listener != null && !cancelProcessed){
			cancelProcessed = true;
			listener.onFailed(id, "processCanceled");
		}
	}


	@Override
	public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
		if (isCanceled){
			processCanceled();
		}
	}
}
