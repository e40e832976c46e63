/*
 * Application base with two one-shot setup steps. init loads the settings preferences, records
 * whether this is the first launch, clears that flag and clamps the display density, while capInit
 * records analytics and tablet flags from a capability array. Guard flags turn repeated calls into
 * no-ops.
 */
package com.evvirel.foundation;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.evvirel.vieshow.R;

public abstract class BaseApplication extends Application {
	public static final int CAP_STRICT = 0x2; // Boolean
	public static final int CAP_ANALYTICS = 0x3; // Boolean

	protected static final String PREF = "com.evvirel.settings";
	protected static final String FIRST_INIT = "BaseApplication.FIRST_INIT";

	protected boolean analytics, capInited, firstInit, isTabletVersion;
	protected SharedPreferences pref;
	private int dpi;
	protected volatile boolean inited;

	@SuppressWarnings("deprecation")
	public void init() {
		if(!inited) {
			pref = getSharedPreferences(PREF, Context.MODE_PRIVATE);
			// The key defaults to true when missing, so only the first run reads true; the commit
			// below makes every later run read false.
			firstInit = pref.getBoolean(FIRST_INIT, true);
			if(firstInit) {
				// Remove the flag
				pref.edit().putBoolean(FIRST_INIT, false).commit();
			}

			DisplayMetrics dm = getResources().getDisplayMetrics();

			dpi = dm.densityDpi;
			// Densities above xhigh are clamped, so for example 480 dpi (DENSITY_XXHIGH) makes
			// getDpi() return 320.
			switch (dpi) {
			case DisplayMetrics.DENSITY_XXHIGH:
				dpi = DisplayMetrics.DENSITY_XHIGH;
				break;

			case DisplayMetrics.DENSITY_XXXHIGH:
				dpi = DisplayMetrics.DENSITY_XHIGH;
				break;
			}
			inited = true;
		}
	}

	public void capInit(SparseArray<Object> cap) {
		if(!capInited) {
			Boolean analyticsValue = (Boolean)cap.get(CAP_ANALYTICS);
			// A missing key counts as false.
			analytics = analyticsValue != null && analyticsValue;
			if(cap.get(CAP_STRICT) != null && (Boolean)cap.get(CAP_STRICT)) {
			}
			// Any nonzero screen_type resource marks the tablet build.
			isTabletVersion = getResources().getInteger(R.integer.screen_type) != 0;
			capInited = true;
		}
	}


	public boolean isInited() {
		return inited;
	}

	public boolean isCapInited() {
		return capInited;
	}

	public boolean isFirstInit() {
		return firstInit;
	}

	public boolean isTabletVersion() {
		return isTabletVersion;
	}

	public boolean isAnalytics() {
		return analytics;
	}

	protected int getDpi() {
		return dpi;
	}
}
