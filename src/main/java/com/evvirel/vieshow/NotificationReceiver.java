/*
 * Posts and clears status-bar reminders for booked showings, keyed by a transaction id. onReceive
 * looks up the stored alarm for the "txnid" extra through NotificationChecker and, when one
 * exists, hands its movie, theater and time to sendNotification. Both sendNotification and
 * cancelNotification use txnid.hashCode() as the notification id, so cancelling needs the same
 * txnid that was sent.
 */
package com.evvirel.vieshow;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		String txnid = intent.getStringExtra("txnid");
		NotificationChecker.Alarm alarm = NotificationChecker.getAlarm(txnid);
		if (alarm == null) {
			// An unknown txnid is only logged and no notification is posted.
			Log.i(this.getClass().getSimpleName(), "onReceive() alarm with txnid=" + intent.getStringExtra("txnid") + " not found");
		} else {
			// The alarm time is moved forward by 1000*60*60 ms, one hour, before being shown as
			// HH:mm; an alarm time of 13:00 displays as 14:00.
			sendNotification(context, alarm.movieName, alarm.theaterName, alarm.time + 1000*60*60, txnid);
		}
	}
	
	public static void cancelNotification(Context context, String txnid) {
		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(txnid.hashCode());
	}

	@SuppressLint("SimpleDateFormat")
	public static void sendNotification(Context context, String movieName, String theaterName, long time, String txnid) {
		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent
		// that just reopens MainActivity on a fresh task.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		int iconId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? R.drawable.notif
				: R.drawable.notif_old;

		Notification notification = new Notification(iconId,
				context.getString(R.string.app_name),
				System.currentTimeMillis());
		// Hide the notification after its selected
		notification.flags += Notification.FLAG_AUTO_CANCEL;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		notification.setLatestEventInfo(context,
				sdf.format(new Date(time)) + " " + movieName,
				"請於30分鐘前至" + theaterName + "取票",
				contentIntent);
		// Sending again for the same txnid replaces the earlier reminder, and a null txnid throws
		// NullPointerException here and in cancelNotification.
		nManager.notify(txnid.hashCode(), notification);
	}
}
