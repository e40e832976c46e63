/*
 * Static helpers with no shared state. They count file sizes recursively, build intents that hand
 * text, e-mail and calendar events to other apps, and build URLs for a map image and a video
 * thumbnail. The intent helpers need a live Activity, because they start the target from it.
 */
package com.evvirel.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * Group 1 captures the v parameter up to the next & or #: for "watch?v=abc&t=5" it is "abc".
	 */
	private static final Pattern YOUTUBE_V = Pattern.compile("[?&]v=([^&#]+)");

	/**
	 * Bytes of a file, or of every file below a directory.
	 */
	public static long getTotalSize(File file) {
		if (file.isFile()) return file.length();
		long size = 0;
		// listFiles gives null for a missing path or an unreadable folder, which then counts as
		// zero bytes.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getTotalSize(f);
			}
		}
		return size;
	}

	/**
	 * Shares plain text through the app the user picks.
	 */
	public static void sendText(Activity activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser makes the system ask each time instead of using an app the user picked as
		// default.
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Opens an e-mail through the app the user picks; with no recipient the user fills one in.
	 */
	public static void sendEmail(Activity activity, String to, String subject, CharSequence body, String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This type limits the chooser to apps that handle e-mail messages.
		intent.setType("message/rfc822");
		if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * Opens the calendar's new-event screen filled with the event.
	 */
	public static void addCalendarEvent(Activity activity, long start, long durationMs, String title, String desc,
			String location) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
		// The end time is derived: start 1000 and durationMs 3600000 give an end of 3601000.
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start + durationMs);
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, desc);
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		activity.startActivity(intent);
	}

	/**
	 * Static map image of w × h pixels centred on and marking the place, from the static-map service.
	 */
	public static String getMapsUrl(float lat, float lng, int w, int h) {
		// The same "lat,lng" text is both the centre and the single marker, e.g. 1.5f and 2.25f
		// give "1.5,2.25".
		String center = lat + "," + lng;
		return "http://maps.googleapis.com/maps/api/staticmap?center=" + center + "&size=" + w + "x" + h
				+ "&markers=" + center;
	}

	/**
	 * The video id of a YouTube link: its v parameter ("watch?v=ID"), else its last path segment
	 * ("youtu.be/ID", "embed/ID").
	 */
	public static String getYoutubeVideoId(String url) {
		Matcher m = YOUTUBE_V.matcher(url);
		if (m.find()) return m.group(1);
		// Fallback: the query and fragment are cut off first, then the text after the last slash
		// is kept, so "youtu.be/abc?t=5" gives "abc"; with no slash the whole path comes back.
		String path = url.split("[?#]")[0];
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getYoutubeThumbnail(String url) {
		return "http://img.youtube.com/vi/" + getYoutubeVideoId(url) + "/0.jpg";
	}
}
