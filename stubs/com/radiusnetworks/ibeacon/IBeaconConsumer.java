// Stand-in for the Radius Networks iBeacon library's IBeaconConsumer: told when the beacon service is bound.
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
	void onIBeaconServiceConnect();
}
