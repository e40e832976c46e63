/*
 * Hosts a web page in a retained WebView and connects it to native beacon ranging, location
 * updates and an offline content folder. The page makes requests by navigating to viaduct: URLs,
 * which the WebViewClient catches and dispatches by substring. Native code answers by running
 * JavaScript through fireWebjs, which always posts to the UI thread. The page's initNativeService
 * request prepares the storage folder, pushes settings and calls startPortaDetection, which binds
 * the beacon manager and registers location listeners; onPause stops both and onResume restarts
 * them once detection has started once. Results from two ranged regions are merged into one JSON
 * list with an MD5 digest.
 */
package tw.soltatra.spot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because setRetainInstance is on, all fields, including the WebView, outlive recreation of the
 * hosting Activity.
 */
public class SpotFragment14 extends Fragment implements LocationListener {

	/**
	 * Ignores configuration changes entirely.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	private final static String TAG = "MainActivity";
	/**
	 * Ranged in onIBeaconServiceConnect: UUID0 results are only cached in otherBeacons, while
	 * UUID1 or UUID2 results send a merged list to the page.
	 */
	private final static String TARGET_BEACON_UUID0 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	private final static String TARGET_BEACON_UUID1 = "D3556E50-C856-11E3-8408-0221A885EF40";
	private final static String TARGET_BEACON_UUID2 = "4408D700-8CC3-42E6-94D5-ADA446CF2D72";
	private IBeaconManager iBeaconManager; // Singleton

	private BroadcastReceiver broadcastReceiver;
	private LocationManager locationMgr;
	/**
	 * Last UUID0 ranging result as JSON, or null when that region last reported no beacons; it is
	 * put ahead of each UUID1/UUID2 list sent.
	 */
	private JSONArray otherBeacons = null;
	/**
	 * Becomes true only inside startPortaDetection, so onResume restarts detection only after the
	 * page has requested initNativeService.
	 */
	private boolean isWebViewReady = false;
	/**
	 * Guards start and stop so repeated calls neither bind nor register listeners twice.
	 */
	private boolean isBeaconDetectionOn = false;
	private boolean deviceSupportBLE = false;
	/**
	 * Set by the page's setAndroidBack request and cleared again on initNativeService.
	 */
	private boolean isBackFunctionWork = false;
	/**
	 * Root of offline content, assigned on initNativeService; downloads and clearOfflineContent
	 * build their paths from it, so they rely on that request having run first.
	 */
	private String appDataDir;
	int soundId = 0;
	private SoundPool sndPool;
	protected Activity currentActivity;
	/**
	 * Settings that can be set before initNativeService pushes them to the page; sharedUUID and
	 * customMajorId choose the second ranged region.
	 */
	protected String APIKey = "";
	protected String notificationText = "";
	protected String customEndpoint = "https://endpoint.vendor.example:8080";
	protected boolean sharedUUID = true;
	protected int customMajorId = 0;

	@SuppressLint("NewApi")
	private BluetoothAdapter getBluetoothAdapter() {

		BluetoothAdapter adapter;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.w(TAG, "Not supported prior to API 18.");
			adapter = null;
		} else {
			if (bluetoothAdapter == null) {
				BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
						.getApplicationContext().getSystemService(
								Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
			adapter = bluetoothAdapter;
		}
		return adapter;
	}

	private BluetoothAdapter bluetoothAdapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// The layout is looked up by name through MResource at runtime rather than through a
		// generated resource constant.
		return inflater.inflate(MResource.getIdByName(
				getActivity().getApplication(), "layout", "fragment_spot"),
				container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Keeps this instance, and with it the webView field, across Activity recreation; initUI
		// depends on this to reuse the existing WebView.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		// Must be set before initUI, which builds the WebView with this Activity, and before any
		// fireWebjs call.
		currentActivity = getActivity();
		initUI();

		iBeaconManager = IBeaconManager.getInstanceForApplication(getActivity());
		locationMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		if (getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			deviceSupportBLE = true;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Detection resumes only once the page has started it.
		if (isWebViewReady) {
			startPortaDetection();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Drops the beacon binding and location listeners while the fragment is paused.
		stopPortaDetection();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	// Quotes a link field as a JavaScript string; '%' is written as \u0025 so
	// that loadUrl, which decodes a javascript: URL, leaves the string as it is
	static String escapeJsString(String value) {
		return JSONObject.quote(Uri.decode(value)).replace("%", "\\u0025");
	}

	/**
	 * Reads any login data from the launching Intent, notifies the page, binds beacon ranging if
	 * the device has BLE, and registers location updates.
	 */
	protected void startPortaDetection() {

		if (!isBeaconDetectionOn) {
			isBeaconDetectionOn = true;
			String uriString = getActivity().getIntent().getDataString();
			if (uriString != null && uriString.length() > 13
					&& uriString.substring(0, 14).equals("porta://login/")) {
				String[] paras = uriString.substring(14).split(",");
				if (paras.length > 1) {
					if (paras[0].equals("tokenpass")) {
						fireWebjs("portaBeaconAPI.passToken2frame("
								+ escapeJsString(paras[1]) + ")");
					} else {
						fireWebjs("setUserFBUserid(" + escapeJsString(paras[0])
								+ "," + escapeJsString(paras[1]) + ")");
					}
				}
			}

			fireWebjs("startBLEMonitor();");
			if (!deviceSupportBLE) {
				fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
			} else {
				// The hosting Activity must implement IBeaconConsumer or this cast throws
				// ClassCastException.
				iBeaconManager.bind((IBeaconConsumer) currentActivity);
			}

			// Prefer a low-power provider, then also listen to the best enabled one
			Criteria lowPowerCriteria = new Criteria();
			lowPowerCriteria.setPowerRequirement(Criteria.POWER_LOW);
			String lowPowerProvider = locationMgr.getBestProvider(lowPowerCriteria, true);
			if (lowPowerProvider != null)
				locationMgr.requestLocationUpdates(lowPowerProvider, 3000, 100, this);

			String bestProvider = locationMgr.getBestProvider(new Criteria(), true);
			// Comparing the two provider names avoids registering the same provider twice.
			if (bestProvider != null && !lowPowerProvider.equals(bestProvider))
				locationMgr.requestLocationUpdates(bestProvider, 3000, 100, this);

			isWebViewReady = true;

		}
	}

	protected void stopPortaDetection() {
		// Undoes startPortaDetection; removeUpdates drops both location registrations at once.
		if (isBeaconDetectionOn) {
			isBeaconDetectionOn = false;

			if (deviceSupportBLE) {
				iBeaconManager.unBind((IBeaconConsumer) currentActivity);
			}
			locationMgr.removeUpdates(this);
			fireWebjs("stopBLEMonitor();");
		}
	}

	protected FrameLayout webViewPlaceholder;
	protected View myRootView;
	/**
	 * Created once in initUI and re-parented on later calls, so page state survives Activity
	 * recreation.
	 */
	protected WebView webView;

	@SuppressLint("NewApi")
	protected void initUI() {
		webViewPlaceholder = (FrameLayout) getActivity()
				.findViewById(
						MResource.getIdByName(getActivity().getApplication(),
								"id", "webViewPlaceholder"));

		// Instantiate the WebView (if it's not already done)
		Log.d(TAG, "webView=" + webView);

		if (webView == null) {
			webView = new WebView(currentActivity);
			webView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			webView.getSettings().setSupportZoom(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setScrollbarFadingEnabled(true);
			webView.getSettings().setLoadsImagesAutomatically(true);

			// Apply necessary WebView settings
			webView.getSettings().setJavaScriptEnabled(true);
			// Web database storage lives in the app's private database directory.
			String databasePath = getActivity().getApplicationContext().getDir(
					"database", Context.MODE_PRIVATE).getPath();
			webView.getSettings().setDatabasePath(databasePath);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);

			// Set the WebViewClient
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					try {
						URI resourceUrl = null;
						resourceUrl = new URI(url);
						final String schema = resourceUrl.getScheme();
						if (schema.equals("viaduct")) {
							// Each test matches the keyword anywhere after the first character,
							// and the first match wins, so the order of these branches decides
							// which request is handled.
							if (url.indexOf("initNativeService") > 0) {
								isBackFunctionWork = false;
								PackageManager packageManager = getActivity()
										.getPackageManager();
								String packageName = getActivity().getPackageName();
								PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
								// The app's data directory is the fallback when external storage
								// is not mounted.
								appDataDir = packageInfo.applicationInfo.dataDir;

								File dataDir = null;
								// we can read the External Storage...
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									dataDir = Environment
											.getExternalStorageDirectory();
								}
								Log.w(TAG, "dataDir: " + dataDir);
								if (dataDir != null) {
									appDataDir = dataDir.getPath();
								}
								// Example: an external root X gives X/spotData, which is also sent
								// to the page as its offline base URL.
								appDataDir += "/spotData";

								File sdcarddir = new File(appDataDir);
								if (!sdcarddir.exists()) {
									// mkdir creates only this last level; its parent is the
									// storage root or data directory chosen above.
									sdcarddir.mkdir();
								}

								fireWebjs("portaContentAPI.setOfflineBaseUrl('"
										+ appDataDir + "')");
								initNativeService();
							} else if (url.indexOf("setAndroidBack") > 0) {
								// The flag is read from character 25 onward and must equal exactly
								// "true"; any other text clears it.
								if (url.substring(25).equals("true")) {
									isBackFunctionWork = true;
								} else {
									isBackFunctionWork = false;
								}
							} else if (url.indexOf("fbloginWeb") > 0) {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://www.vendor.example/facebookUserAuthentication_porta.html"));
								startActivity(browserIntent);

							} else if (url.indexOf("playSound") > 0) {
								// The sound request is only logged.
								String para = url.substring(20);
								Log.v(TAG, "playSound: " + para);
							} else if (url.indexOf("xcall") > 0) {
								// Everything from character 16 onward is run as JavaScript in the
								// page.
								String para = url.substring(16);
								Log.v(TAG, "xcall: " + para);
								fireWebjs(para);
							} else if (url.indexOf("clearOfflineContent") > 0) {
								// Deletes the whole offline folder and recreates it empty.
								File sdcarddir = new File(appDataDir);
								deleteDirectory(sdcarddir);
								if (!sdcarddir.exists()) {
									sdcarddir.mkdir();
								}
							} else if (url.indexOf("zipDownload") > 0) {
								// Text from character 22 onward is "url,folder"; the task
								// downloads url and extracts it into that subfolder of appDataDir.
								String[] paraArray = url.substring(22).split(
										",");
								new DownloadFileFromURL().execute(
										paraArray[0], paraArray[1]);
							} else if (url.indexOf("autoTriggerCallback") > 0) {
								String para = url.substring(30);
								didRangeBeaconContentWithEid(para);
							} else if (url.indexOf("callbackOrigin") > 0) {
								Log.w("SpotFragment", "callbackOrigin()");
								callbackOrigin();
							} else if (url.indexOf("turnBTon") > 0) {
								setBluetooth(true);
							}

							return true;
						} else if (schema.equals("file")) {
							// Local asset pages keep loading inside the WebView.
							return false;
						}
					} catch (URISyntaxException e) {
						return false;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// Any other scheme, such as http, opens in an external app.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(browserIntent);
					return true;
				}
			});

			webView.loadUrl("file:///android_asset/html5inc/index.html");
		} else {
			// The WebView survived a fragment recreation; detach it from its
			// old parent before re-adding it
			((FrameLayout) webView.getParent()).removeView(webView);
		}
		webViewPlaceholder.addView(webView);
	}

	/**
	 * Deletes children depth-first before the folder itself; failures on children are ignored and
	 * the result reports only the final delete of path.
	 */
	private boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Parameters are a URL and a folder name; the work runs on a background thread and reports to
	 * the page through fireWebjs, so the UI-thread callbacks do nothing.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... urlAndFolder) {
			int count;
			try {
				URL url = new URL(urlAndFolder[0]);
				URLConnection conection = url.openConnection();
				conection.connect();

				Log.w(TAG, "zipDownload BG Start: " + urlAndFolder[0] + " / "
						+ urlAndFolder[1]);

				conection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// Always the same tmp.zip in appDataDir, overwritten by each download.
				OutputStream output = new FileOutputStream(appDataDir
						+ "/tmp.zip");

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				// The trailing slash is needed because resolveZipEntry joins the folder and entry
				// name by plain concatenation.
				unpackZip(appDataDir + "/" + urlAndFolder[1] + "/", appDataDir
						+ "/tmp.zip");

				// Status 1 is sent after extraction; any exception along the way sends 0 instead.
				fireWebjs("portaContentAPI.setZipDownloadStatus(1);");

			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()));
				fireWebjs("portaContentAPI.setZipDownloadStatus(0);");
			}

			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String result) {

		}

	}

	/**
	 * Canonicalizes both paths and rejects an entry that resolves outside the folder. Example:
	 * folder /d/a/ with entry img/x.png gives /d/a/img/x.png; entry ../b gives /d/b and throws.
	 */
	private static File resolveZipEntry(String path, String filename)
			throws IOException {
		File base = new File(path).getCanonicalFile();
		File target = new File(path + filename).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside target folder: " + filename);
		}
		return target;
	}

	/**
	 * Streams the archive entry by entry; a file entry's parent folders must already exist, for
	 * example from an earlier directory entry, or FileOutputStream throws.
	 */
	private boolean unpackZip(String path, String zipname) throws IOException {
		InputStream is;
		ZipInputStream zis;
		try {
			String filename;
			is = new FileInputStream(zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();

				if (ze.isDirectory()) {
					File fmd = resolveZipEntry(path, filename);
					fmd.mkdirs();
					continue;
				}

				FileOutputStream fout = new FileOutputStream(resolveZipEntry(
						path, filename));

				// reading and writing
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
		} catch (IOException e) {
			// The exception reaches doInBackground, which reports download status 0.
			throw e;
		}

		return true;
	}

	/**
	 * Returns true when the adapter is already in the requested state; otherwise returns the
	 * result of enable() or disable().
	 */
	public boolean setBluetooth(boolean enable) {
		boolean isEnabled = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		isEnabled = bluetoothAdapter.isEnabled();
		if (enable && !isEnabled) {
			return bluetoothAdapter.enable();
		} else if (!enable && isEnabled) {
			return bluetoothAdapter.disable();
		}
		// No need to change bluetooth state
		return true;
	}

	/**
	 * Pushes the settings and an empty beacon list with digest "empty" to the page, then starts
	 * detection, which marks the page as ready for onResume.
	 */
	protected void initNativeService() {
		if (!deviceSupportBLE) {
			fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
		}

		// The key is placed between double quotes in the script.
		fireWebjs("portaBeaconAPI.setAPIKey(\"" + APIKey + "\");");
		fireWebjs("portaContentAPI.setAPIKey(\"" + APIKey + "\");");
		fireWebjs("portaBeaconAPI.setCustomEndpoint(\"" + customEndpoint
				+ "\");");
		fireWebjs("portaBeaconAPI.updateBeaconList({data:[],digest:\"empty\"})");

		fireWebjs("portaContentAPI.showLocalEventData(coverData);");

		startPortaDetection();
	}

	/**
	 * Can be called from any thread, such as the download task or the ranging callback, because
	 * the script always runs on the UI thread.
	 */
	protected void fireWebjs(String scriptString) {
		currentActivity.runOnUiThread(new ScriptRunnable(scriptString));
	}

	private class ScriptRunnable implements Runnable {
		private String script;

		public ScriptRunnable(String script) {
			this.script = script;
		}

		@Override
		public void run() {
			// Scripts are dropped once the Activity is finishing.
			if (!currentActivity.isFinishing()) {
				webView.loadUrl("javascript: " + script);
			}
		}
	}

	/**
	 * Public entry point to call once the beacon service is bound: installs the range notifier
	 * first, then starts ranging so no result is missed.
	 */
	public void onIBeaconServiceConnect() {
		iBeaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons,
					Region region) {

				boolean btOn = getBluetoothAdapter().isEnabled();

				if (btOn) {
					// Status 2 means Bluetooth is on and 1 means off; -1, for no BLE support, is
					// sent elsewhere.
					fireWebjs("portaBeaconAPI.setBLEStatus(2)");
				} else {
					fireWebjs("portaBeaconAPI.setBLEStatus(1)");
				}
				try {
					// The region UUID is uppercased because the constants are uppercase.
					if (region.getProximityUuid().toUpperCase().equals(TARGET_BEACON_UUID0)) {
						Log.v("MainActivity", "firejs before: TARGET_BEACON_UUID0="
										+ iBeacons.size());
						// UUID0 results are only cached here and reach the page with the next
						// UUID1 or UUID2 callback.
						if (iBeacons.size() > 0) {
							IBeacon[] beacons = BeaconDataUtil
									.sortBeaconByMajorAndMinor(iBeacons, true);
							otherBeacons = BeaconDataUtil
									.beaconsToJSON(Arrays.asList(beacons));
						} else {
							otherBeacons = null;
						}
					} else if (region.getProximityUuid().toUpperCase()
							.equals(TARGET_BEACON_UUID1)
							|| region.getProximityUuid().toUpperCase()
									.equals(TARGET_BEACON_UUID2)) {
						Log.v("MainActivity", "firejs before: TARGET_BEACON_UUID1="
										+ iBeacons.size());
						IBeacon[] beacons = BeaconDataUtil
								.sortBeaconByMajorAndMinor(iBeacons, true);
						JSONArray beaconInfos = BeaconDataUtil
								.beaconsToJSON(Arrays.asList(beacons));
						String jsonString;
						// Example: 2 cached beacons plus 3 new ones give a 5-entry array with the
						// cached ones first.
						if (otherBeacons != null) {
							jsonString = concatArray(otherBeacons, beaconInfos)
									.toString();
						} else {
							jsonString = beaconInfos.toString();
						}
						// The digest is the MD5 of exactly the JSON string sent as data.
						fireWebjs("portaBeaconAPI.updateBeaconList({data:"
								+ jsonString + ",digest:\""
								+ BeaconDataUtil.md5(jsonString) + "\"});");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		try {
			// The UUID0 region is always ranged; the second region is UUID1 when sharedUUID is
			// set, otherwise UUID2 limited to customMajorId. A RemoteException leaves ranging
			// unstarted without any report.
			iBeaconManager.startRangingBeaconsInRegion(new Region(
					"myRangingUniqueId0", TARGET_BEACON_UUID0, null, null));
			if (sharedUUID)
				iBeaconManager.startRangingBeaconsInRegion(new Region(
						"myRangingUniqueId1", TARGET_BEACON_UUID1, null, null));
			else
				iBeaconManager.startRangingBeaconsInRegion(new Region(
						"myRangingUniqueId2", TARGET_BEACON_UUID2, customMajorId, null));

		} catch (RemoteException e) {
		}
		
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "GPS received:" + location.getAccuracy());
		// Sends accuracy, latitude and longitude, in that order, to the page.
		fireWebjs("portaBeaconAPI.updateCoordinate(" + location.getAccuracy()
				+ "," + location.getLatitude() + "," + location.getLongitude()
				+ ")");

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Copies elements in argument order without removing duplicates.
	 */
	private JSONArray concatArray(JSONArray... arrs) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONArray arr : arrs) {
			for (int i = 0; i < arr.length(); i++) {
				result.put(arr.get(i));
			}
		}
		return result;
	}

	/**
	 * Does nothing here; the page's autoTriggerCallback request lands here, and subclasses can
	 * override it.
	 */
	public void didRangeBeaconContentWithEid(String eid) {}
	
	/**
	 * Does nothing here; the page's callbackOrigin request lands here, and subclasses can override
	 * it.
	 */
	public void callbackOrigin() {}
	
}
