/*
 * Loads startup data once capability init is done: first the theater list, which replaces the
 * theater manager and its cache file only when it has changed, then the primary data (theme,
 * version, ad URL, movie lists, iBeacon flag), which is cached and parsed into
 * ApplicationSettings. Both fetches go through download(), which shares the downloader field with
 * processCanceled so a cancel stops the active download and is reported once. The task's own
 * success or failure follows the primary data step only.
 */
package com.evvirel.net;

import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.DataRetrievalManager.DataType;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.PrimaryDataParser;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.data.TheaterDataManager;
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

public class InitialDataTask extends DataRetrievalTask<Void> implements OnDownloaded {

	private final DataManager<MovieData> dataManager;

	public InitialDataTask(DataManager<MovieData> dataManager) {
		super(DataType.ID_RETRIEVE_INITIAL, true);

		this.dataManager = dataManager;
	}

	private Downloader downloader;

	@Override
	public void onRun() {
		try {
			ApplicationSettings app = ApplicationSettings.getInstance();

			// wait for capability to complete init
			while (!app.isCapInited()) {
				try {
					// Polls every 16 ms until the init flag is set; an interrupt is ignored, so
					// the loop has no timeout or other exit.
					Thread.sleep(16);
				} catch (InterruptedException e) {
					// keep waiting
				}
			}

			long start = System.currentTimeMillis();

			// don't download data again if we already have some
			if (dataManager.size() > 0) {
				// If the supplied manager already holds entries, success is reported and nothing
				// is downloaded.
				onSucceed(null);
				return;
			}

			// Download and parse theater info first
			String url = app.getTheaterInit();
			byte[] data = download(url);
			if (data != null) {
				try {
					// The theater list is parsed and swapped in only when isTheaterDataChanged
					// says it differs; the cache is written after the parse, so a body that fails
					// to parse is not cached.
					if (app.isTheaterDataChanged(data)) {
						app.updateTheaterManager(parseTheaterData(data));

						File f = new File(app.getDataDir(), Config.THEATERS_CACHE);
						if (f.exists()) f.delete();
						DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
								new FileOutputStream(f)));
						dout.write(data, 0, data.length);
						dout.close();
					}
				} catch (UnsupportedEncodingException e) {
					// Theater errors are only printed; the task still goes on to the primary data.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Download and parse primary data (theme, movie list, etc)
			url = app.getUrlInit();
			try {
				// This step follows the theater update, and parsePrimaryData later passes
				// app.getTheaterManager() to the movie list parser.
				data = download(url);
			} catch (TaskCanceledException e) {
				return;
			}

			if (data != null) {
				// Same leading-byte skip as for events: bytes before the first '{' are left out of
				// the cache and the parse.
				int startIdx = 0;
				for (int i = 0; i < data.length; i++) {
					if (data[i] == '{') {
						startIdx = i;
						break;
					}
				}

				try {
					File f = new File(app.getDataDir(), Config.MOVIE_INFO_CACHE);
					if (f.exists()) f.delete();
					DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(f)));
					dout.write(data, startIdx, data.length - startIdx);
					dout.close();

					Log.i(getClass().getSimpleName(), "Download time="
							+ (System.currentTimeMillis() - start) + ", size=" + data.length);

					parsePrimaryData(app, data, startIdx);

					onSucceed(null);
					return;
				} catch (JSONException e) {
					// error parsing JSON, likely a format error of the data
					e.printStackTrace();
					onFailed("JSONException");
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// UnsupportedEncodingException is a subclass of IOException, so a decoding
					// failure in parsePrimaryData is reported here as "IOException".
					onFailed("IOException");
					return;
				}
			}
			// Reached only when all three attempts for the primary data returned null.
			onFailed("資料下載失敗");
		} catch (Throwable t) {
			// Any throwable from the steps above ends onRun here; if nothing was reported by then,
			// run() in the base class sends onFailed with failedResult.
			t.printStackTrace();
		}
	}

	/**
	 * Makes up to three attempts and returns null if none yields data; a cancel seen before or
	 * after a download goes through processCanceled and throws TaskCanceledException.
	 */
	private byte[] download(String url) {
		byte[] data = null;
		for (int i = 0; i < 3 && data == null; i++) {
			try {
				downloader = new Downloader(this, HttpUrl.parse(url));

				// Paranoia: should check right after task is constructed
				if (isCanceled) {
					processCanceled();
					throw new TaskCanceledException();
				}

				downloader.download();

				// If downloader bailed out in the middle, quit the task
				if (isCanceled) {
					processCanceled();
					throw new TaskCanceledException();
				}

				data = downloader.getData();
				downloader = null;
			} catch (RuntimeException e) {
				// Unknown error happened during download
				e.printStackTrace();
			}

			// something went wrong but download may have been retryable
			if (data == null) Log.w(getClass().getSimpleName(), "Download data failed, retrying #"
					+ (i + 1));
		}
		return data;
	}

	public static TheaterDataManager parseTheaterData(byte[] data)
			throws UnsupportedEncodingException, JSONException {
		TheaterDataManager tdm = new TheaterDataManager();

		String json = new String(data, "UTF-8");
		// Each two-character sequence backslash-n becomes a real newline before parsing; unlike
		// the primary data, no leading bytes are skipped.
		json = json.replace("\\n", "\n");

		JSONArray list = new JSONArray(json);
		for (int i = 0; i < list.length(); i++) {
			JSONObject theater = list.getJSONObject(i);
			TheaterData td = new TheaterData(theater);
			tdm.add(td);
		}

		return tdm;
	}

	public static void parsePrimaryData(ApplicationSettings app, byte[] data, int start)
			throws UnsupportedEncodingException, JSONException {
		String json = new String(data, start, data.length - start, "UTF-8");
		PrimaryDataParser parser = new PrimaryDataParser(json);

		// set new theme if necessary
		app.setHasNewTheme(parser.hasNewTheme(app.getCurrentThemeName()));
		if (app.hasNewTheme()) {
			// A reported new theme that equals this fixed id becomes the current theme at once and
			// the flag is cleared; any other theme is only stored as the new theme name.
			if (parser.getTheme().equals("20121111001")) {
				app.setCurrentThemeName("20121111001");
				app.setHasNewTheme(false);
			} else {
				app.setNewThemeName(parser.getTheme());
				Log.i("InitialDataTask", "parsePrimaryData: app.hasNewTheme()="
						+ app.hasNewTheme() + ", old theme=" + app.getCurrentThemeName()
						+ ", new theme=" + parser.getTheme());
			}
		}

		// Save the parsed version
		app.setVersion(parser.getVersionCode(), parser.getVersionLevel());

		// Set ad if found
		app.setAdUrl(parser.getAd());

		// Parse movie list and store in manager
		parser.parseMovieList(app.getShowingMovieManager(), app.getUpcomingMovieManager(),
				app.getTheaterManager());

		// enable or disable IBeacon function
		app.setEnableIBeacon(parser.enableIBeacon());
	}

	private void processCanceled() {
		if (downloader != null) downloader.cancel();

		if (listener != null && !cancelProcessed) {
			cancelProcessed = true;
			// One report only, and it also keeps run() in the base class from reporting
			// failedResult afterwards.
			listener.onFailed(id, "processCanceled");
		}
	}

	@Override
	public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
		if (isCanceled) processCanceled();
	}
}
