// Stand-in for the Facebook Android SDK's FacebookSdk: the sign-in and share service is not rebuilt.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	private static boolean initialized;

	public static void sdkInitialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
