/*
 * Keeps the parsed geofence locations and registers the active ones with Google Play services
 * location APIs. updateGeofences parses the downloaded JSON, builds Geofence objects for locations
 * already started and not ended, and sets an alarm to GeofenceUpdateReceiver at each location's
 * start or end. register connects the shared GoogleApiClient, whose onConnected replaces the
 * registered geofences with the current list and starts or stops location updates. Per-location
 * notification counts live in the geofence preferences, which exist only after register or
 * clearHistory has run.
 */
package com.evvirel.vieshow.geofence;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GeofencingMonitor implements GoogleApiClient.ConnectionCallbacks,
		ResultCallback<Status> {

	public static final String GEOFENCE = "geofence";
	/**
	 * Built once by register or unregister and then reused by both; volatile so an instance
	 * created on one thread is seen by others.
	 */
	private volatile GoogleApiClient mGoogleApiClient;
	/**
	 * Holds the application context for onConnected, which does nothing once it has been
	 * collected.
	 */
	private WeakReference<Context> ctxRef;

	/**
	 * Ignores fixes; it is the handle by which location updates are requested and later removed.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}
	};
	private final List<GeofenceLocation> locations = new ArrayList<GeofenceLocation>();
	/**
	 * Only locations between their start and end dates, plus any added by addAndUpdate; this is
	 * the list sent to Play services.
	 */
	private final ArrayList<Geofence> geofences = new ArrayList<Geofence>();

	private SharedPreferences pref;

	private static final GeofencingMonitor _instance = new GeofencingMonitor();

	public static GeofencingMonitor getInstance() {
		return _instance;
	}

	private GeofencingMonitor() {

	}

	/**
	 * Linear search by id; returns null when no location matches.
	 */
	public synchronized GeofenceLocation findGeofenceLocation(String id) {
		for (GeofenceLocation location : locations) {
			if (location.id.equals(id)) {
				return location;
			}
		}
		return null;
	}

	/**
	 * Last JSON text parsed; passing the same text again does nothing.
	 */
	private String dataString;

	public synchronized void updateGeofences(Context ctx, String dataString) {
		if (dataString != null
				&& (this.dataString == null
						|| !this.dataString.equals(dataString))) {
			this.dataString = dataString;
			try {
				JSONArray ja = new JSONArray(dataString);
				// Locations are cleared before parsing, so a JSON or date error stops with only
				// the entries read so far, before geofences or alarms change.
				locations.clear();

				for (int i = 0; i < ja.length(); i++) {
					locations.add(new GeofenceLocation(ja.getJSONObject(i)));
				}

				if (geofences.size() > 0) {
					geofences.clear();
				}
				AlarmManager am = (AlarmManager) ctx
						.getSystemService(Context.ALARM_SERVICE);

				Date currentDate = new Date();
				for (GeofenceLocation gl : locations) {
					Intent intent = new Intent(ctx, GeofenceUpdateReceiver.class);
					intent.putExtra("id", gl.id);
					// Using the location hash as request code gives each location its own alarm,
					// and cancel removes any alarm left from an earlier list for the same
					// location.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							ctx, gl.hashCode(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(pendingIntent);
					// Ended locations get neither geofence nor alarm; started ones are watched now
					// and alarmed at their end; future ones are alarmed at their start, when
					// GeofenceUpdateReceiver adds them.
					if (!currentDate.after(gl.endDate)) {
						if (currentDate.after(gl.startDate)) {
							geofences.add(geofenceLocationToGeofence(gl));
							am.set(AlarmManager.RTC, gl.endDate.getTime(),
									pendingIntent);
						} else {
							am.set(AlarmManager.RTC, gl.startDate.getTime(),
									pendingIntent);
						}
					}
				}

				// Passing false stops register from reloading the cache file, which would call
				// back into this method.
				register(ctx, false);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	private Geofence geofenceLocationToGeofence(GeofenceLocation gl) {

		// Expiration is the time left until the end date; an end 90 minutes away gives 5,400,000
		// ms and logs 90 min.
		long expirationTime = gl.endDate.getTime()
				- System.currentTimeMillis();
		Log.e(getClass().getSimpleName(),
				"geofenceLocationToGeofence: "
						+ (expirationTime / 1000 / 60) + " min");
		// The request id is the location id, which is how transition events find their location
		// again through findGeofenceLocation.
		return new Geofence.Builder() // Set the request ID of the geofence.
										// This is a string to identify this
										// geofence
				.setRequestId(gl.id)

				// Set the circular region of this geofence.
				.setCircularRegion(gl.lat, gl.longi, gl.radius)

				// Set the expiration duration of the geofence.
				.setExpirationDuration(expirationTime)

				// Set the transition types of interest. Alerts are only
				// generated for these transition.
				.setTransitionTypes(
						Geofence.GEOFENCE_TRANSITION_ENTER
								| Geofence.GEOFENCE_TRANSITION_EXIT).build();
	}

	/**
	 * Appends without checking for an existing entry and re-registers; the cache file is not read
	 * because the list is no longer empty.
	 */
	public void addAndUpdate(Context ctx, GeofenceLocation gl) {
		geofences.add(geofenceLocationToGeofence(gl));

		register(ctx);
	}

	public void removeAndUpdate(Context ctx, GeofenceLocation gl) {
		// Removes the first geofence with this location's id and re-registers only when one was
		// removed.
		Iterator<Geofence> i = geofences.iterator();
		while (i.hasNext()) {
			Geofence g = i.next();
			if (g.getRequestId().equals(gl.id)) {
				i.remove();
				register(ctx, false);
				break;
			}
		}
	}

	public boolean register(Context ctx) {
		return register(ctx, true);
	}

	private boolean active;

	/**
	 * Skips only when the user has explicitly refused location; an unset choice counts as allowed.
	 * Returns whether Play services is available, not whether registration succeeded.
	 */
	private boolean register(Context ctx, boolean loadFromFile) {
		boolean skip = (!ApplicationSettings.getInstance().isAllowLocation() && ApplicationSettings
				.getInstance().isAllowLocationSet());
		if (skip) {
			Log.w(getClass().getSimpleName(),
					"!ApplicationSettings.getInstance().isAllowLocation()");
			return false;
		}
		final Context applicationContext = ctx.getApplicationContext();
		ctxRef = new WeakReference<Context>(applicationContext);
		if (pref == null)
			pref = applicationContext
					.getSharedPreferences(GEOFENCE, Context.MODE_PRIVATE);

		// With nothing to register, reloads the cached list as a length-prefixed modified UTF-8
		// string, which updateGeofences ignores if unchanged.
		if (geofences.size() == 0 && loadFromFile) {
			File f = new File(applicationContext.getCacheDir(), "gps_push.txt");
			if (f.exists()) {

				try {
					DataInputStream bin = new DataInputStream(
							new BufferedInputStream(new FileInputStream(f)));
					updateGeofences(applicationContext, bin.readUTF());
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(applicationContext);
		boolean isGooglePlayServicesAvailable;
		if (resultCode == ConnectionResult.SUCCESS) {

			if (mGoogleApiClient == null)
				mGoogleApiClient = new GoogleApiClient.Builder(
						applicationContext).addApi(LocationServices.API)
						.addConnectionCallbacks(this).build();

			// An already connected client gets onConnected called directly; otherwise connect
			// triggers it later.
			if (mGoogleApiClient.isConnected()) {
				onConnected(null);
			} else {
				mGoogleApiClient.connect();
			}

			isGooglePlayServicesAvailable = true;
		} else {
			Log.e(getClass().getSimpleName(),
					"register: isGooglePlayServicesAvailable=false, resultCode="
							+ resultCode);
			isGooglePlayServicesAvailable = false;
		}
		return isGooglePlayServicesAvailable;
	}

	/**
	 * The local callbacks run only when the client is already connected or is built here; a client
	 * built earlier by register reports its connection to this monitor's onConnected instead.
	 */
	public void unregister(final Context ctx) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);

		GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle bundle) {
				LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,
						getGeofencePendingIntent(ctx));
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, locationListener);
			}

			@Override
			public void onConnectionSuspended(int i) {
			}
		};

		if (resultCode == ConnectionResult.SUCCESS) {
			if (mGoogleApiClient == null)
				mGoogleApiClient = new GoogleApiClient.Builder(ctx)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(callbacks).build();

			if (mGoogleApiClient.isConnected()) {
				callbacks.onConnected(null);
			} else {
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Context ctx = ctxRef.get();
		if (ctx != null) {
			// When geofences were already added, all geofences under the shared PendingIntent are
			// removed before the current list is added, so entries dropped from the list stop
			// firing.
			if (active) {
				// Remove sterile geofences, which will be updated later
				LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,
						getGeofencePendingIntent(ctx))
						.setResultCallback(this);
				Log.e(getClass().getSimpleName(),
						"onConnected: removing sterile geofences");
			}
			if (geofences.size() > 0) {
				// Location updates are requested only on the first activation and removed when the
				// list becomes empty; active records which state applies.
				if (!active) {
					Log.e(getClass().getSimpleName(), "onConnected: activating");
					LocationRequest mLocationRequest = new LocationRequest();
					mLocationRequest
							.setInterval(AlarmManager.INTERVAL_HALF_HOUR);
					mLocationRequest
							.setFastestInterval(AlarmManager.INTERVAL_HALF_HOUR / 45);
					mLocationRequest
							.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					LocationServices.FusedLocationApi.requestLocationUpdates(
							mGoogleApiClient, mLocationRequest,
							locationListener);
				}
				Log.e(getClass().getSimpleName(), "onConnected: updating");
				LocationServices.GeofencingApi
						.addGeofences(mGoogleApiClient,
								getGeofencingRequest(geofences),
								getGeofencePendingIntent(ctx))
						.setResultCallback(this);
				active = true;
			} else {
				Log.e(getClass().getSimpleName(), "onConnected: inactivating");
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, locationListener);
				active = false;
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Reconnecting lets onConnected run again and re-add the geofences.
		mGoogleApiClient.connect();
	}

	private GeofencingRequest getGeofencingRequest(
			ArrayList<Geofence> geofences) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// A device already inside a geofence when it is added gets an enter transition right away.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(geofences);
		return builder.build();
	}

	private PendingIntent getGeofencePendingIntent(Context ctx) {
		Intent intent = new Intent(ctx, GeofenceTransitionsIntentService.class);
		// Request code 0 and the same explicit intent give the same PendingIntent each time, so
		// removeGeofences matches the one the geofences were added with.
		return PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onResult(Status status) {
		// Failures from adding or removing geofences are only logged.
		if (!status.isSuccess()) {
			Log.e("GeofecingUtil", "Setup Geofencing failed: " + status.getStatusMessage());
		}
	}

	public void incNotificationCount(GeofenceLocation gl) {
		// Read, increment and write under the location id; pref must already be set by register or
		// clearHistory.
		int count = pref.getInt(gl.id, 0);
		count++;
		pref.edit().putInt(gl.id, count).commit();
	}

	public int getNotificationCount(GeofenceLocation gl) {
		return pref.getInt(gl.id, 0);
	}

	public void clearHistory(Context ctx) {
		if (pref == null)
			pref = ctx.getSharedPreferences(GEOFENCE, Context.MODE_PRIVATE);
		// Clears every count; the download timestamp lives in the separate geofence_update
		// preferences and survives.
		pref.edit().clear().commit();
	}

	public static void cancelNotification(Context context, GeofenceLocation gl) {
		// Get the notification manager
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The location hash is the notification id, the same one sendNotification posts under.
		mNotificationManager.cancel(gl.hashCode());
	}

	public static void sendNotification(Context context, GeofenceLocation gl) {
		// Counts the notification before posting it, so shouldShow sees it on the next enter.
		gl.incNotificationCount();
		// Create an explicit content Intent that starts the main Activity
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra(GEOFENCE, gl);
		// The hash request code keeps one PendingIntent per location, and the location travels as
		// a Serializable extra under the geofence key.
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(
				context, gl.hashCode(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Get a notification builder
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		// Picks the older icon below Honeycomb and reuses the same resource as the large icon.
		int iconId = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.drawable.notif_old
				: R.drawable.notif;
		// Set the notification contents
		builder.setSmallIcon(iconId)
				.setLargeIcon(
				BitmapFactory.decodeResource(context.getResources(), iconId))
				.setColor(Color.RED).setContentTitle(gl.title)
				.setContentText(gl.msg)
				.setContentIntent(notificationPendingIntent)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setVibrate(new long[] { 200, 200, 200 });

		// Tapping dismisses the notification; posting under the location hash replaces any earlier
		// notification for the same location.
		builder.setAutoCancel(true);

		// Get an instance of the Notification manager
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Build the notification and post it
		mNotificationManager.notify(gl.hashCode(), builder.build());
	}
}
