package tw.soltatra.spot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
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

public class SpotActivity extends Activity implements IBeaconConsumer, LocationListener {

	private static final String TAG = "MainActivity";
	private static final String TARGET_BEACON_UUID0 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	private static final String TARGET_BEACON_UUID1 = "D3556E50-C856-11E3-8408-0221A885EF40";
	private static final String TARGET_BEACON_UUID2 = "4408D700-8CC3-42E6-94D5-ADA446CF2D72";
	
	/**
	 * IBeaconManager: for processing iBeacon
	 */
	private IBeaconManager iBeaconManager;
	
	/**
	 * Holds the last non-empty UUID0 ranging result, or null when none was seen. It is only
	 * delivered to the page as the prefix of the next UUID1 or UUID2 push.
	 */
	private JSONArray otherBeacons = null;
	
	private LocationManager locationMgr;
	private BluetoothAdapter bluetoothAdapter;
	
	protected WebView webView;
	protected Activity currentActivity;
		
	protected FrameLayout webViewPlaceholder;
	private BroadcastReceiver broadcastReceiver;
	
	private SoundPool sndPool;
	private boolean isWebViewReady = false;
	/**
	 * Makes startPortaDetection and stopPortaDetection idempotent, so repeated calls neither bind
	 * twice nor unbind an unbound manager.
	 */
	private boolean isBeaconDetectionOn = false;
	private boolean deviceSupportBLE = false;
	private boolean isBackFunctionWork = false;
	
	int soundId = 0;
	/**
	 * Stays null until the page requests initNativeService, so clearOfflineContent and zipDownload
	 * depend on that request coming first.
	 */
	private String appDataDir;
	
	/**
	 * Returns null below API 18. Otherwise it caches the adapter from the BluetoothManager system
	 * service on first use and returns the same instance afterwards.
	 */
	@SuppressLint("NewApi")
	private BluetoothAdapter getBluetoothAdapter() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w(TAG, "Not supported prior to API 18.");
            return null;
        }		
		if (bluetoothAdapter == null) {
			final BluetoothManager bluetoothManager =(BluetoothManager) getApplicationContext().getSystemService(this.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		return bluetoothAdapter;
	}	
	
	
	/**
	 * API Key for the app
	 */
	protected String APIKey = "";
	/**
	 * Message shown on the notification prompted
	 */
	protected String notificationText = "";
	/**
	 * Self-managed Spot entry point
	 */
	protected String customEndpoint = "https://endpoint.beacon-portal.example:8080";
	/**
	 * Whether the iBeacon uses the shared UUID
	 */
	protected boolean sharedUUID = true;
	/**
	 * If not shared UUID, the customized Major
	 */
	protected int customMajorId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout id is looked up by name at runtime through MResource instead of a generated
		// constant.
		setContentView( MResource.getIdByName(getApplication(), "layout", "activity_spot") );
		initUI();
		
		// fireWebjs posts through currentActivity, so nothing may call it before this assignment.
		currentActivity = this;
		
		iBeaconManager = IBeaconManager.getInstanceForApplication(this);
		locationMgr = (LocationManager) this.getSystemService(LOCATION_SERVICE);
								
		// BLE support is decided only by the system feature flag; it later chooses between binding
		// the beacon manager and reporting status -1 to the page.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			deviceSupportBLE = true;
        }
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    
	}
	@Override
	protected void onPause() {
	    super.onPause();
	}

	

	/**
	 * Start detection of iBeacon and Location from GPS
	 */
	protected void startPortaDetection() {
		
		if (!isBeaconDetectionOn) {
			
			isBeaconDetectionOn = true;
			
			String uriString = getIntent().getDataString();

			//Auto distribute porta://groupid,token
			if (uriString != null && uriString.length() >= "porta://login/".length() && uriString.substring(0, "porta://login/".length()).equals("porta://login/")) {

				String[] paras = uriString.substring("porta://login/".length()).split(",");
				// At least two comma-separated parts are required, and any parts after the second
				// are ignored. Each value goes through escapeJsString before it is spliced into
				// the script.
				if (paras.length > 1) {
					if (paras[0].equals("tokenpass")) {
						fireWebjs("portaBeaconAPI.passToken2frame("+SpotFragment14.escapeJsString(paras[1])+")");
					}
					else {
						fireWebjs("setUserFBUserid("+SpotFragment14.escapeJsString(paras[0])+","+SpotFragment14.escapeJsString(paras[1])+")");
					}
				}
			}

			fireWebjs("startBLEMonitor();");
			
			if (deviceSupportBLE == false) {
				fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
			}
			else {
				
				// Binding is asynchronous; ranging only begins later, in onIBeaconServiceConnect.
				iBeaconManager.bind(this);
			}
			

	        Criteria lowPowerCriteria = new Criteria();
	        lowPowerCriteria.setPowerRequirement(Criteria.POWER_LOW);
	        String lowPowerProvider = locationMgr.getBestProvider(lowPowerCriteria, true);
	        
	        if (lowPowerProvider != null) {
	        	// Asks for updates at most every 3000 ms and only after 100 m of movement, from an
	        	// enabled provider chosen for low power.
	        	locationMgr.requestLocationUpdates(lowPowerProvider, 3000, 100, this);
	        }
	        

	        String bestProvider = locationMgr.getBestProvider(new Criteria(), true);
	        // The default-criteria provider is registered only when it differs from the low-power
	        // one, so the same provider never sends duplicate callbacks.
	        if (bestProvider != null && !lowPowerProvider.equals(bestProvider)) {
	        	locationMgr.requestLocationUpdates(bestProvider, 3000, 100, this);
	        }
			isWebViewReady = true;
		}
		
	}
	
	protected void stopPortaDetection() {
		if (isBeaconDetectionOn) {
				
			isBeaconDetectionOn = false;
			
			// Unbinding mirrors the bind condition in startPortaDetection, because the manager was
			// bound only on BLE devices.
			if (deviceSupportBLE == true) {
				iBeaconManager.unBind(this);
			}
			locationMgr.removeUpdates(this);
			
			fireWebjs("stopBLEMonitor();");
		}
	}
	
	/**
	 * Initialize UI
	 */
	@SuppressLint("NewApi")
	protected void initUI() {
		// The placeholder is looked up again after every setContentView. The WebView itself is
		// built only once and re-attached afterwards, so page state survives a layout rebuild.
		webViewPlaceholder = (FrameLayout) findViewById( MResource.getIdByName(getApplication(), "id", "webViewPlaceholder") );
		//If webview is not init, init. Else, replace the old.
		if (webView == null) {
			webView = new WebView(this);
	        webView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
	        webView.getSettings().setSupportZoom(true); 
	        webView.getSettings().setBuiltInZoomControls(true); 
	        webView.setHorizontalScrollBarEnabled(false);
	        webView.setScrollbarFadingEnabled(true);
	        
	        webView.getSettings().setLoadsImagesAutomatically(true); 
	        webView.getSettings().setJavaScriptEnabled(true); 

	        String databasePath = getApplicationContext().getDir("database", MODE_PRIVATE).getPath(); 
	        webView.getSettings().setDatabasePath(databasePath); 
	        webView.getSettings().setDatabaseEnabled(true); 
	        webView.getSettings().setDomStorageEnabled(true); 

	        // viaduct URLs are handled natively and return true, file URLs load inside the
	        // WebView, and any other scheme falls through to an external browser intent.
	        webView.setWebViewClient(new WebViewClient() {

	    		@Override
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			try {
	    				URI resourceUrl = new URI(url);
	    				String schema = resourceUrl.getScheme();
	    				
	    				if (schema.equals("viaduct")) {
	    					// Keywords are searched anywhere after the first character and checked
	    					// in this order, so a URL containing more than one keyword takes the
	    					// first matching branch.
	    					if (url.indexOf("initNativeService") > 0) {
	    						isBackFunctionWork =false;

	    						PackageManager packageManager = getPackageManager();
	    						String packageName = getPackageName();
	    						PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
	    						// The default is the app's internal data directory. It is replaced
	    						// by the external storage root when that is mounted, and then
	    						// /spotData is appended.
	    						appDataDir = packageInfo.applicationInfo.dataDir;

	    						File dataDir = null;   
	    						if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){                     
	    							dataDir = Environment.getExternalStorageDirectory();
	    						}                       
	    						Log.w(TAG, "dataDir: " + dataDir);

	    						if (dataDir != null) {
	    							appDataDir = dataDir.getPath();
	    						}
	    						appDataDir = appDataDir + "/spotData"; 

	    						File sdcarddir = new File(appDataDir); 
	    						if(!sdcarddir.exists()){ 
	    							sdcarddir.mkdir();  
	    						}

	    						// Tells the page where offline content lives; the same base
	    						// directory is used by clearOfflineContent and zipDownload.
	    						fireWebjs("portaContentAPI.setOfflineBaseUrl('"+appDataDir+"')");
	    						initNativeService();
	    					}		    							
	    					else if (url.indexOf("setAndroidBack") > 0) {				    					

	    						// Only the exact text "true" after the prefix enables the page's
	    						// back handling; anything else disables it.
	    						if (url.substring("viaduct://setAndroidBack/".length()).equals("true")) {
	    							isBackFunctionWork = true;
	    						}
	    						else {
	    							isBackFunctionWork = false;
	    						}
	    					}	    							
	    					else if (url.indexOf("fbloginWeb") > 0) {	    						
	    						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.beacon-portal.example/facebookUserAuthentication_porta.html"));
	    						startActivity(browserIntent);	    							
	    					}		    						
	    					else if (url.indexOf("playSound") > 0) {
	    						// The parameter is only logged; no sound is played here.
	    						String para = url.substring("viaduct://playSound/".length());
	    						Log.v(TAG, "playSound: " + para);
	    						
	    					}		    						
	    					else if (url.indexOf("xcall") > 0) {
	    						String para = url.substring("viaduct://xcall/".length());
	    						Log.v(TAG, "xcall: " + para);
	    						// The rest of the URL is sent back to the page unchanged as a
	    						// script, so the page can schedule its own call through native
	    						// code.
	    						fireWebjs(para);
	    					}		    							
	    					else if (url.indexOf("clearOfflineContent") > 0) {
	    						// Deletes the offline directory tree, then recreates it empty so
	    						// later downloads have a target.
	    						File sdcarddir = new File(appDataDir); 
	    						deleteDirectory(sdcarddir);
	    						if(!sdcarddir.exists()){
	    							sdcarddir.mkdir();
	    						}
	    					}
	    					else if (url.indexOf("zipDownload") > 0) {
	    						// Expects "location,folder" after the prefix, for example a zip
	    						// location followed by "event1". The download and unpack run on a
	    						// background thread.
	    						String[] paraArray = url.substring("viaduct://zipDownload/".length()).split(",");
	    						new DownloadFileFromURL().execute(paraArray[0], paraArray[1]);
	    					}
	    					else if (url.indexOf("autoTriggerCallback") > 0) {
	    						String para = url.substring("viaduct://autoTriggerCallback/".length());
	    						didRangeBeaconContentWithEid(para);
	    					}
	    					else if (url.indexOf("callbackOrigin") > 0) {
	    						
	    						Log.w("SpotActivity", "callbackOrigin()");
	    						callbackOrigin();
	    					}
	    					else if (url.indexOf("turnBTon") > 0) {
	    						setBluetooth(true);
	    					}
	    					// Every viaduct URL is consumed here, including ones with no matching
	    					// keyword, so the WebView never tries to load it.
	    					return true;
	    				}
	    				else if (schema.equals("file")) {
	    					return false;
	    				}
	    			}
	    			catch (URISyntaxException e) {
	    				// If the URL cannot be parsed as a URI, it is left for the WebView to
	    				// load.
	    				return false;
	    			}
	    			catch (PackageManager.NameNotFoundException e) {
	    				e.printStackTrace();
	    			}
	    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			startActivity(browserIntent);
	    			return true;
	    		}

	        });
			webView.loadUrl("file:///android_asset/html5inc/index.html"); 
		}
		webViewPlaceholder.addView(webView);
	}
	/**
	 * Works depth-first: it clears the contents, then deletes the directory itself. The return
	 * value is only the result of deleting the given path, so a missing path returns false.
	 */
	private boolean deleteDirectory(File path) { 
		if (path.exists()) {
			File[] files = path.listFiles();     
			// When listFiles returns null, the method returns true without deleting the path.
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
	private boolean unpackZip(String targetPath, String zipFileName) throws IOException {
		
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			byte[] buffer = new byte[1024];  
			int count;
			
			String filename;
			is = new FileInputStream(zipFileName);
			zis = new ZipInputStream(new BufferedInputStream(is));          
			ZipEntry ze;
			// The trailing separator makes the prefix test reject sibling folders that share a
			// prefix, such as spotDataX when the target is spotData. targetPath must itself end
			// with a separator, because entry names are appended to it directly.
			String targetCanonicalPath = new File(targetPath).getCanonicalPath() + File.separator;
			
	
			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();
				
				// Skip entries that would end up outside the target directory
				if (!new File(targetPath + filename).getCanonicalPath().startsWith(targetCanonicalPath)) {
					continue;
				}
				
				// Need to create directories if not exists, or it will generate an Exception...
				if (ze.isDirectory()) {
			     File fmd = new File(targetPath + filename);
			     fmd.mkdirs();
			     continue;
				}
				
				// No parent folder is created for file entries here; it has to come from an
				// earlier directory entry or already exist.
				fout = new FileOutputStream(targetPath+filename); 
				
				while ((count = zis.read(buffer)) != -1) 
				{
					fout.write(buffer, 0, count);             
				}
				// Each entry's stream is closed inside the loop; the finally block covers the last
				// one if an exception interrupts the loop.
				fout.close();               
				zis.closeEntry();
				
			}
			zis.close();
			return true;
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			if (fout != null) fout.close();
			if (zis != null) zis.close();
		}
		
		 
	}
	/**
	 * Takes two parameters, the zip location and a folder name relative to appDataDir. It
	 * downloads to tmp.zip, unpacks the archive, and then reports status 1 or 0 to the page.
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
				String baseCanonicalPath = new File(appDataDir).getCanonicalPath();
				String targetCanonicalPath = new File(appDataDir + "/" + urlAndFolder[1]).getCanonicalPath();
				// With appDataDir at /x/spotData, a folder of "../other" resolves to /x/other and
				// is refused. The IOException lands in the catch below and reports status 0.
				if (!targetCanonicalPath.equals(baseCanonicalPath) && !targetCanonicalPath.startsWith(baseCanonicalPath + File.separator)) {
					throw new IOException("Target folder outside of data directory: " + urlAndFolder[1]);
				}
				URL url = new URL(urlAndFolder[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				Log.w(TAG, "zipDownload BG Start: " +urlAndFolder[0]+" / "+urlAndFolder[1]);
				conection.getContentLength();
	
				// download the file
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
	                      
				// Output stream
				OutputStream output = new FileOutputStream(appDataDir+"/tmp.zip");
	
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
				
				// The trailing slash is required, because unpackZip appends entry names directly
				// to the target path.
				unpackZip(appDataDir+"/"+urlAndFolder[1]+"/", appDataDir+"/tmp.zip");
				
				fireWebjs("portaContentAPI.setZipDownloadStatus(1);");
				
			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()));
				fireWebjs("portaContentAPI.setZipDownloadStatus(0);");
			}
			return null;
		} 
		@Override
		protected void onProgressUpdate(String... progress) {
		}
		@Override
		protected void onPostExecute(String result) {
		}
	}
	/**
	 * Set bluetooth on or off for Android
	 */
	public boolean setBluetooth(boolean enable) {
	    boolean isEnabled;
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    isEnabled = bluetoothAdapter.isEnabled();
	    if (enable && !isEnabled) {
	        isEnabled = bluetoothAdapter.enable(); 
	    }
	    else if(!enable && isEnabled) {
	        isEnabled = bluetoothAdapter.disable(); 
	    }
	    else {
	        return true;
	    }
	
	    return isEnabled;
	}
	/**
	 * Init native service, and fire local web 
	 */
	protected void initNativeService() {
		// Order matters: status, keys and endpoint reach the page first, then an empty beacon list
		// with the digest "empty", then the cover data, and detection starts last.
		if (deviceSupportBLE == false) {
			fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
		}
		fireWebjs("portaBeaconAPI.setAPIKey(\""+APIKey+"\");");
		fireWebjs("portaContentAPI.setAPIKey(\""+APIKey+"\");");
		fireWebjs("portaBeaconAPI.setCustomEndpoint(\""+customEndpoint+"\");");
		fireWebjs("portaBeaconAPI.updateBeaconList({data:[],digest:\"empty\"})");
		fireWebjs("portaContentAPI.showLocalEventData(coverData);");
		startPortaDetection();
	}
	protected void fireWebjs(String scriptString) {
		// WebView may only be used on the UI thread, so this method is the single path callable
		// from any thread, such as ranging callbacks or the download task.
		currentActivity.runOnUiThread(new ScriptRunnable(scriptString));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (webView != null) {
			// The WebView is detached from the old placeholder first, because a view can have only
			// one parent when initUI re-adds it.
			webViewPlaceholder.removeView(webView);
		}
		super.onConfigurationChanged(newConfig);
		setContentView( MResource.getIdByName(getApplication(), "layout", "activity_spot") );
		
		initUI();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's navigation state into the same bundle, so onRestoreInstanceState can
		// restore it.
		webView.saveState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}
	
	@Override 
	public void onIBeaconServiceConnect() {
		
		// The notifier is set before ranging starts, so no callback arrives without a handler.
		// Every callback first reports BLE status 2 when the adapter is enabled and 1 otherwise.
		iBeaconManager.setRangeNotifier(new RangeNotifier() {
			@Override public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {				
				
				boolean isBLEOpen = getBluetoothAdapter().isEnabled();
				if (isBLEOpen) {
					fireWebjs("portaBeaconAPI.setBLEStatus(2)");
				}
				else {
					fireWebjs("portaBeaconAPI.setBLEStatus(1)");
				}
				
				try {
					// Region UUIDs are uppercased to match the constants. UUID0 results are only
					// cached here, sorted by descending major and minor, and nothing is pushed to
					// the page.
					if (region.getProximityUuid().toUpperCase().equals(TARGET_BEACON_UUID0)) {
						Log.v(TAG, "firejs before: TARGET_BEACON_UUID0="+iBeacons.size());
						if (iBeacons.size() > 0) {
						
							IBeacon[] sortedBeacons = BeaconDataUtil.sortBeaconByMajorAndMinor(iBeacons, true);
							
							otherBeacons = BeaconDataUtil.beaconsToJSON(Arrays.asList(sortedBeacons));
							
						}
						else {
							otherBeacons = null;
						}
						
					}
					else if (region.getProximityUuid().toUpperCase().equals(TARGET_BEACON_UUID1) || region.getProximityUuid().toUpperCase().equals(TARGET_BEACON_UUID2)) {
						Log.v(TAG, "firejs before: TARGET_BEACON_UUID1=" + iBeacons.size()); 
						
						IBeacon[] sortedBeacons = BeaconDataUtil.sortBeaconByMajorAndMinor(iBeacons, true);
						
						JSONArray sortedArray = BeaconDataUtil.beaconsToJSON(Arrays.asList(sortedBeacons));
						
						String sortedJsonString;
						if (otherBeacons != null) {
							// With [0-5-1] cached and UUID1 beacons [1-3-2, 1-3-1], the page gets
							// data [0-5-1, 1-3-2, 1-3-1] plus the md5 of that exact string, so it
							// can detect changes.
							sortedJsonString = concatArray(otherBeacons, sortedArray).toString();
						}
						else {
							sortedJsonString = sortedArray.toString();
						}
						//update
						fireWebjs("portaBeaconAPI.updateBeaconList({data:"+sortedJsonString+",digest:\""+BeaconDataUtil.md5(sortedJsonString)+"\"});");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}

			
		});

		try { 
			// Null major and minor in a Region match any value. UUID0 is always ranged, and
			// sharedUUID chooses between UUID1 with any major and UUID2 limited to customMajorId.
			iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId0", TARGET_BEACON_UUID0, null, null)); 
			if (sharedUUID) {
				iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId1", TARGET_BEACON_UUID1, null, null)); 
			}
			else {
				iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId2", TARGET_BEACON_UUID2, customMajorId, null));
			}
		} catch (RemoteException e) {   }    
	

	}
	/**
	 * Copies elements in argument order, first array first, into a new array; the input arrays are
	 * left unchanged.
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

	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "GPS received:"+location.getAccuracy());
		// Accuracy, latitude and longitude are concatenated into the call as numeric literals.
		fireWebjs("portaBeaconAPI.updateCoordinate("+location.getAccuracy()+","+location.getLatitude()+","+location.getLongitude()+")");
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
	 * Override if the auto trigger callback from the web content is needed
	 * @param eid
	 */
	public void didRangeBeaconContentWithEid(String eid) {
		
	}
	/**
	 * Override if a customized callback is needed when returning to the origin
	 */
	public void callbackOrigin() {
		
	}
	/**
	 * When a tapBack is needed, add below into javascript:
	 * function tapBack() {
	 * 	window.location.href="viaduct://callbackOrigin/";
	 * }
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called. Without page back handling, back only runs
		// callbackOrigin, which does nothing by default, so the activity stays open.
		if (isBackFunctionWork) {
			fireWebjs("tapBack();");
		}
		else {
			callbackOrigin();
		}
	}
	private class ScriptRunnable implements Runnable  
	{
        private String script;
        public ScriptRunnable(String script) {
            this.script = script;
        }
        @Override
        public void run() {
        	// Loading a "javascript:" URL runs the script in the currently loaded page.
        	webView.loadUrl("javascript: "+script); 
        }
	}
}
