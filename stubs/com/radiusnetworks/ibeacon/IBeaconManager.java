// Stand-in for the Radius Networks iBeacon library's IBeaconManager (a device service): binding
// connects at once, and as there is no Bluetooth scanner, ranging never sees a beacon.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.RemoteException;

public class IBeaconManager {

	private static IBeaconManager instance;

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (instance == null)
			instance = new IBeaconManager();
		return instance;
	}

	public void bind(IBeaconConsumer consumer) {
		// Runs before bind returns; the library calls it later, once its service is bound.
		consumer.onIBeaconServiceConnect();
	}

	public void unBind(IBeaconConsumer consumer) {
	}

	public void setRangeNotifier(RangeNotifier notifier) {
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
	}
}
