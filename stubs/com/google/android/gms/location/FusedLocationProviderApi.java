// Stand-in for Google Play services' fused location provider: it hands on to the platform
// LocationManager, taking the newest last-known fix of the enabled providers and forwarding their
// updates to the listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		Location last = null;
		LocationManager lm = manager(client);
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			// The newest last-known fix wins here, whatever its accuracy; Play services returns
			// its own fused location instead.
			if (l != null && (last == null || l.getTime() > last.getTime()))
				last = l;
		}
		return last;
	}

	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, forward);
		// Only the request's interval is used here; its priority and fastest interval, which Play
		// services honours, have no effect.
		LocationManager lm = manager(client);
		// The passive provider repeats the fixes of the others, so it is left out.
		for (String provider : lm.getProviders(true))
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
				lm.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null)
			manager(client).removeUpdates(forward);
	}
}
