/*
 * Installs process-level strict checks: both the calling thread's policy and the VM policy detect
 * every kind of violation, and a violation is only logged.
 */
package com.evvirel.config;

/**
 * Turns on android.os.StrictMode for the whole process, logging every violation.
 */
public class StrictMode {

	public static void strictMode() {
		android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder()
				.detectAll().penaltyLog().build());
		android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder()
				.detectAll().penaltyLog().build());
	}
}
