/*
 * Base for a setup worklet with a fixed id in the UI category, plus a preference flag that reads
 * true until setCompleted stores false.
 */
package com.evvirel.worklet.miscs;

import android.content.SharedPreferences;

import com.evvirel.worklet.Worklet;

public abstract class FirstTimeSetupWorklet extends Worklet {

	public static final String
		FIRST_TIME_SETUP="com.innostream.FIRST_TIME_SETUP";
	
	public static final int
		WORKLET_ID_SETUP=1000;
	
	
	public static boolean executeWorklet(SharedPreferences pref){
		return pref.getBoolean(FIRST_TIME_SETUP,true);
	}
	
	public static void setCompleted(SharedPreferences pref){
		// commit writes the flag synchronously before returning.
		pref.edit().putBoolean(FIRST_TIME_SETUP, false).commit();
	}
	
	public FirstTimeSetupWorklet() {
		super(WORKLET_ID_SETUP, Worklet.CATEGORY_UI_THREAD,Worklet.PRI_LOW);
	}
	
}
