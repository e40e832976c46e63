/*
 * Polls a server text file for a push message and shows it as a notification. setupAlarm schedules
 * PushCheckReceiver about every four hours, each broadcast calls check, and check runs
 * downloadData on a new thread. downloadData compares the download with the copy kept in the cache
 * directory, stores it when it differs and reports whether it changed. sendNotification posts the
 * text under the fixed id NOTIFICATION, which cancelNotification clears.
 */
package com.evvirel.vieshow;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.evvirel.download.Downloader;
import com.squareup.okhttp.HttpUrl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

public class PushManager {
	public static final int NOTIFICATION = 1001;
	protected static final String LAST_NOTIF = "com.evvirel.vieshow.LAST_NOTIF";

	public static void setupAlarm(Context context) {
		// The application context is used so the alarm's PendingIntent does not hold the caller's
		// context.
		context = context.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PushCheckReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Any alarm with the same PendingIntent is cancelled first, so repeated calls leave a
		// single schedule.
		alarmManager.cancel(pendingIntent);
		
		// A start 100 ms in the past makes the first check due at once; RTC alarms do not wake the
		// device.
		alarmManager.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() - 100, TimeUnit.HOURS.toMillis(4), pendingIntent);
	}
	
	/**
	 * data is null only when an exception comes before it is decoded; newData is true only when
	 * the text is non-empty and differs from the cached copy, which is then overwritten.
	 */
	public static Result downloadData(Context context, String fname, String saveFileName) {
		String data = null;
		boolean newData = false;
		try {
			Downloader downloader = new Downloader(null, HttpUrl
					.parse(context.getResources().getString(R.string.url_base) + fname));
			downloader.download();
			byte[] bytes = downloader.getData();
			// A failed download or any status other than COMPLETE is treated as empty content.
			if (bytes == null || downloader.getStatus() != Downloader.COMPLETE) {
				bytes = "".getBytes();
			}
			data = new String(bytes, "UTF-8");

			String oldPush = "";
			DataInputStream bin;
			File file = new File(context.getCacheDir(), saveFileName);
			if (file.exists()) {
				try {
					bin = new DataInputStream(new BufferedInputStream(
							new FileInputStream(file)));
					try {
						// The cache file holds one writeUTF string; when reading fails, oldPush
						// stays "" and any non-empty download counts as new.
						oldPush = bin.readUTF();
					} finally {
						bin.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (!data.equals("") && !oldPush.equals(data)) {
				DataOutputStream dos;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					// writeUTF rejects text whose encoded form exceeds 65535 bytes with an
					// IOException, which is printed while newData is still set.
					dos.writeUTF(data);
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				newData = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return new Result(data, newData);
	}
	
	public static void check(final Context context) {
		// The download runs on its own thread so the receiver returns without waiting on the
		// network.
		new Thread() {
			public void run() {
				Result result = downloadData(context, context.getString(R.string.url_push), "push.txt");
				// Only a text that differs from the last one downloaded is shown, unless it
				// contains "<!DOCTYPE".
				if (result.newData && result.data != null && !result.data.trim().equals("") && !result.data.contains("<!DOCTYPE")) {
					sendNotification(context, result.data);
				}
			}
		}.start();
	}
	
	public static void cancelNotification(Context context) {
		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(NOTIFICATION);
	}

	public static void sendNotification(Context context, String msg) {
		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		int iconId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? R.drawable.notif : R.drawable.notif_old;

		Notification notification = new Notification(iconId, context.getString(R.string.app_name),
						System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification once it is tapped.
		notification.flags += Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, context.getString(R.string.app_notif), msg, contentIntent);
		// The fixed id means a newer push message replaces the previous one.
		nManager.notify(NOTIFICATION, notification);
	}

	/**
	 * Pairs the downloaded text with whether it differs from the cached copy.
	 */
	public static class Result {
		public final String data;
		public final boolean newData;
		
		public Result(String data, boolean newData) {
			this.data = data;
			this.newData = newData;
		}
	}
}
