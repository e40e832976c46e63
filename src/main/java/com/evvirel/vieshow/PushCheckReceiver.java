/*
 * Receives the repeating alarm from PushManager.setupAlarm and starts a push-message check.
 */
package com.evvirel.vieshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushCheckReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PushManager.check(context);
	}

}
