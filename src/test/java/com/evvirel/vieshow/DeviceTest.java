/*
 * Checks the app's background paths on Robolectric: show reminders and their notifications, their
 * return after a reboot, the periodic push check, geofence registration and transitions, and the
 * twelve-hour geofence list download. Statics and singletons outlive a test in the shared JVM, so
 * every test begins with freshProcess, which uses reflection to null or empty the fields of
 * GeofencingMonitor, GeofenceTransitionsIntentService, NotificationChecker and the Play-services
 * GeofencingApi. Alarms are found by the receiver class their PendingIntent names and fired by
 * hand through ShadowAlarmManager. Notifications are then read from ShadowNotificationManager by
 * id. Work on other threads is awaited with waitUntil before assertions.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.info.HelpFragment;
import com.evvirel.vieshow.geofence.GeofenceDownloadReceiver;
import com.evvirel.vieshow.geofence.GeofenceLocation;
import com.evvirel.vieshow.geofence.GeofenceTransitionsIntentService;
import com.evvirel.vieshow.geofence.GeofencingMonitor;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

public class DeviceTest extends AppTestCase {

	private static Object field(Object owner, String name) throws Exception {
		// Takes either an instance or a Class (for a static field); getDeclaredField sees only
		// fields declared on that exact class, so a field inherited from a superclass throws
		// NoSuchFieldException.
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	private static void setField(Object owner, String name, Object value) throws Exception {
		// Instance fields only, with the same exact-class lookup as field.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/**
	 * What a new process on a new device starts with: the app's in-memory lists and the
	 * Play-services stand-in empty (the JVM keeps them from test to test).
	 */
	static void freshProcess() throws Exception {
		// Nulling the client and preferences and clearing the location lists makes the monitor
		// rebuild them as on a first start.
		GeofencingMonitor monitor = GeofencingMonitor.getInstance();
		for (String name : new String[] { "dataString", "mGoogleApiClient", "pref" })
			setField(monitor, name, null);
		setField(monitor, "active", false);
		((List<?>) field(monitor, "locations")).clear();
		((List<?>) field(monitor, "geofences")).clear();
		((Collection<?>) field(GeofenceTransitionsIntentService.class, "visiting")).clear();
		((List<?>) field(NotificationChecker.class, "alarms")).clear();
		((Map<?, ?>) field(LocationServices.GeofencingApi, "registered")).clear();
	}

	/** The geofences that the Play-services stand-in watches for the app. */
	@SuppressWarnings("unchecked")
	static List<GeofenceLocation> registered() throws Exception {
		List<GeofenceLocation> out = new ArrayList<GeofenceLocation>();
		// Collects the geofences of every registration in the map and turns each request id back
		// into the monitor's GeofenceLocation.
		for (List<Geofence> list : ((Map<?, List<Geofence>>) field(LocationServices.GeofencingApi, "registered")).values())
			for (Geofence g : list)
				out.add(GeofencingMonitor.getInstance().findGeofenceLocation(g.getRequestId()));
		return out;
	}

	@Before
	public void newProcess() throws Exception {
		freshProcess();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The alarm whose broadcast goes to the receiver, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
		// Matches on the class name of the component in the PendingIntent's saved intent and
		// returns the first match; a null result is how tests prove an alarm was cancelled.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	private static String title(Notification n) {
		// toString throws NullPointerException when the notification has no title extra.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * A show tomorrow keeps the reminder, one hour earlier, in the future at any time of day: run
	 * at 23:30, tomorrowAt(20) is 20:00 next day and the alarm 19:00 next day.
	 */
	private static long tomorrowAt(int hour) {
		Calendar c = Calendar.getInstance();
		// The day is added first; Calendar rolls the month and year over when needed, and the time
		// fields are then zeroed.
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void reminderAlarmShowsShowTimeAnHourBefore() {
		long show = tomorrowAt(20);
		NotificationChecker.add(app, "1001000007", show, "晨光列車", "星光影城 東區");
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(NotificationReceiver.class);
		// The reminder is set 60 * 60 * 1000 = 3,600,000 ms before the show.
		assertEquals(show - 60 * 60 * 1000, alarm.triggerAtTime);
		alarms().fireAlarm(alarm);
		settle();
		// The notification id is the hashCode of the id string given to NotificationChecker.add.
		Notification n = notifications().getNotification("1001000007".hashCode());
		assertEquals("20:00 晨光列車", title(n));
		assertEquals("請於30分鐘前至星光影城 東區取票", text(n));
	}

	@Test
	public void rebootBringsReminderBack() throws Exception {
		long show = tomorrowAt(21);
		NotificationChecker.add(app, "1001000008", show, "荒原之心", "星光影城 東區");
		// the reboot: the alarm is gone, and so is the process
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarmFor(NotificationReceiver.class).operation);
		// freshProcess clears NotificationChecker's in-memory alarm list, so the alarm found after
		// the boot broadcast must come from state that survived outside memory.
		freshProcess();
		assertNull(alarmFor(NotificationReceiver.class));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(NotificationReceiver.class);
		assertEquals(show - 60 * 60 * 1000, alarm.triggerAtTime);
		alarms().fireAlarm(alarm);
		settle();
		assertEquals("21:00 荒原之心", title(notifications().getNotification("1001000008".hashCode())));
	}

	/** Fires the push check's alarm and waits until the check has ended. */
	private void pushCheck() {
		// Fires the push alarm, then polls every live thread until none has a class whose name
		// starts with PushManager's, which also covers nested classes such as PushManager$1.
		alarms().fireAlarm(alarmFor(PushCheckReceiver.class));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getClass().getName().startsWith(PushManager.class.getName()))
						return false;
				return true;
			}
		});
	}

	@Test
	public void pushAlarmShowsServerMessageThatOpensApp() throws Exception {
		startMain();
		// Starting the app schedules the push check as already due, so firing it runs a check at
		// once.
		assertTrue(alarmFor(PushCheckReceiver.class).triggerAtTime <= System.currentTimeMillis());
		pushCheck();
		Notification n = notifications().getNotification(PushManager.NOTIFICATION);
		assertEquals(server.settings.getString("push"), text(n));
		// Tapping the push notification opens MainActivity, as the component of its content intent
		// shows.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushTextIsNotifiedOnceUntilItChanges() throws Exception {
		startMain();
		pushCheck();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		pushCheck();
		assertNull(notifications().getNotification(PushManager.NOTIFICATION));
		String push = server.settings.getString("push");
		// The server text is changed only for this check and restored in finally, so a failure
		// here does not carry the changed text into later tests.
		server.settings.put("push", "午夜場加映，今晚見！");
		try {
			pushCheck();
		} finally {
			server.settings.put("push", push);
		}
		assertEquals("午夜場加映，今晚見！", text(notifications().getNotification(PushManager.NOTIFICATION)));
	}

	@Test
	public void pushChecksStopWhileNotificationsAreOff() throws Exception {
		MainActivity main = startMain();
		// Page 19 is the settings page; turning notifications off asks first, and the push alarm
		// is gone once yes is pressed.
		View page = openPage(main, 19).getView();
		click(page, R.id.setting_notif);
		settle();
		click(dialog(main).getView(), R.id.yes);
		assertNull(alarmFor(PushCheckReceiver.class));
		// Turning them on again needs no dialog and schedules the push alarm anew; pushCheck would
		// fail on a null alarm otherwise.
		click(page, R.id.setting_notif);
		pushCheck();
		assertEquals(server.settings.getString("push"), text(notifications().getNotification(PushManager.NOTIFICATION)));
	}

	private static Intent transition(int type, GeofenceLocation gl) {
		// Builds the extras that GeofencingEvent reads: the transition type and a one-element
		// array of request ids.
		return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, type)
				.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] { gl.id });
	}

	private static void handle(Intent intent) {
		// handleIntent runs the service's work on the test thread, so its notification is posted
		// when this returns.
		Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
	}

	private static GeofenceLocation registeredAt(int theaterBookingId) throws Exception {
		for (GeofenceLocation gl : registered())
			if (gl.theaterBookingId == theaterBookingId)
				return gl;
		return null;
	}

	/**
	 * Geofences are registered in the background after start; the tests expect exactly two, at
	 * theaters 1001 and 1002.
	 */
	private void waitForGeofences() {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return registered().size() == 2;
			}
		});
	}

	@Test
	public void enteringTheaterGeofenceNotifiesAndOpensBookingThere() throws Exception {
		MainActivity main = startMain();
		waitForGeofences();
		// a movie's gallery is open: two pages on the back stack
		click(main.findViewById(R.id.lay_frag), R.id.poster_info);
		settle();
		click(shownFragment(main).getView(), R.id.showing_pics_bg);
		settle();
		GeofenceLocation east = registeredAt(1001);
		handle(transition(Geofence.GEOFENCE_TRANSITION_ENTER, east));
		// The geofence notification's id is the GeofenceLocation's hashCode.
		Notification n = notifications().getNotification(east.hashCode());
		assertEquals("星光影城 東區就在附近", title(n));
		assertEquals("今晚來看晨光列車吧！", text(n));

		// Delivers the tap to the running activity through onNewIntent, with the activity stopped
		// as it would be behind the notification shade.
		controller.pause().stop();
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		controller.restart().resume();
		settle();
		BookingSetupFragment booking = (BookingSetupFragment) shownFragment(main);
		// The booking page is opened with display type 5 and data id 101.
		assertEquals(5, booking.getArguments().getInt("com.evvirel.ARG_DISPLAY_TYPE"));
		assertEquals("101", booking.getArguments().getString("com.evvirel.ARG_DATA_ID"));
		String desc = ((TextView) booking.getView().findViewById(R.id.booking_top_menu_desc)).getText().toString();
		assertTrue(desc, desc.startsWith("離您最近的影城：星光影城 東區"));
		// the booking page took the place of the pages that were open
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Enters the geofence and tells whether that posted its notification. */
	private boolean enterNotifies(GeofenceLocation gl) {
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// All notifications were cancelled just before, so any notification found here was posted
		// by this enter.
		handle(transition(Geofence.GEOFENCE_TRANSITION_ENTER, gl));
		return notifications().getNotification(gl.hashCode()) != null;
	}

	@Test
	public void geofenceNotifiesWhenAllowedOncePerVisitUpToItsCount() throws Exception {
		startMain();
		waitForGeofences();
		GeofenceLocation east = registeredAt(1001), river = registeredAt(1002);
		// Three rules in turn: nothing while notifications are not allowed, one notification per
		// visit (an exit must come between two enters), and for river no more than one in all.
		app.setAllowNotification(false);
		assertFalse(enterNotifies(east));
		// The exit ends the muted visit, so the next enter counts as a new one.
		handle(transition(Geofence.GEOFENCE_TRANSITION_EXIT, east));
		app.setAllowNotification(true);
		assertTrue(enterNotifies(east));
		assertFalse(enterNotifies(east));
		handle(transition(Geofence.GEOFENCE_TRANSITION_EXIT, east));
		assertTrue(enterNotifies(east));
		// the river geofence may show once
		assertTrue(enterNotifies(river));
		handle(transition(Geofence.GEOFENCE_TRANSITION_EXIT, river));
		assertFalse(enterNotifies(river));
	}

	@Test
	public void geofenceWithPageOpensItWhenAppStartsFromNotification() throws Exception {
		startMain();
		waitForGeofences();
		GeofenceLocation river = registeredAt(1002);
		assertTrue(enterNotifies(river));
		Intent tap = shadowOf(notifications().getNotification(river.hashCode()).contentIntent).getSavedIntent();
		// The activity is destroyed and a new one built from the tap intent, so the page is opened
		// on a cold start and not through onNewIntent.
		controller.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownFragment(MainActivity.instance) instanceof HelpFragment;
			}
		});
		WebView web = (WebView) shownFragment(main).getView().findViewById(R.id.help_webview);
		// The help page loads the event page of river's geofence, E2, under url_base.
		assertEquals(app.getString(R.string.url_base) + "page/event?id=E2", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void geofenceListIsDownloadedAtMostEveryTwelveHours() throws Exception {
		startMain();
		waitForGeofences();
		File cache = new File(app.getCacheDir(), "gps_push.txt");
		// The delete succeeding proves the download at startup wrote the cache file.
		assertTrue(cache.delete());
		alarms().fireAlarm(alarmFor(GeofenceDownloadReceiver.class));
		settle();
		// A fire soon after the last update downloads nothing, so the file stays gone.
		assertFalse(cache.exists());
		// twelve hours later
		app.getSharedPreferences("geofence_update", 0).edit().putLong("last_update", System.currentTimeMillis() - 12 * 60 * 60 * 1000).commit();
		// With last_update 43,200,000 ms back, at least twelve hours have passed when this alarm
		// fires, so the list is fetched and the file written again.
		alarms().fireAlarm(alarmFor(GeofenceDownloadReceiver.class));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new File(app.getCacheDir(), "gps_push.txt").exists();
			}
		});
	}
}
