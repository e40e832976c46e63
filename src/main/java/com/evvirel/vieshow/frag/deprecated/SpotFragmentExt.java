/*
 * Reacts to Spot beacon callbacks. When a beacon content id is ranged and settings allow iBeacon,
 * it shows MainActivity.spotViewFragment. callbackOrigin hides that fragment again.
 */
package com.evvirel.vieshow.frag.deprecated;

import android.os.Bundle;
import android.util.Log;

import com.evvirel.foundation.ExtendedActivity;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;

import tw.soltatra.spot.SpotFragment;

public class SpotFragmentExt extends SpotFragment{
	/**
	 * Set after the first show, so later ranging callbacks commit no further show transaction;
	 * callbackOrigin does not clear it.
	 */
	private boolean shown;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		APIKey = "YOUR_SPOT_API_KEY";
		sharedUUID = true;
	}
	

	
	@Override
	public void didRangeBeaconContentWithEid(String eid) {
		if (!ApplicationSettings.getInstance().enableIBeacon()) {
			Log.e("SpotFragmentExt",
					"ApplicationSettings.getInstance().enableIBeacon() == false");
		} else {
			if (!shown) {
				shown = true;
				((ExtendedActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction().show(MainActivity.spotViewFragment)
						.commit();
			}
		}
	}
	@Override
	public void callbackOrigin() {
		getFragmentManager().beginTransaction().hide(MainActivity.spotViewFragment).commit();
	}
}
