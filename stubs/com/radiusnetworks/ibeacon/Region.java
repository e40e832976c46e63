// Stand-in for the Radius Networks iBeacon library's Region: the beacons to range, by UUID and ids.
package com.radiusnetworks.ibeacon;

public class Region {

	private final String proximityUuid;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		// uniqueId, major and minor are dropped here, though the library's Region keeps them.
		this.proximityUuid = proximityUuid;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}
}
