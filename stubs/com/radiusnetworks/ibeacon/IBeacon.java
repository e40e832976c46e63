// Stand-in for the Radius Networks iBeacon library's IBeacon: one beacon seen by a ranging scan.
package com.radiusnetworks.ibeacon;

public class IBeacon {

	protected String proximityUuid;
	protected int major, minor, proximity;

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getProximity() {
		return proximity;
	}
}
