package com.evvirel.vieshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlarmManager;
import android.content.Context;

import com.evvirel.vieshow.frag.PosterFragment;
import com.evvirel.vieshow.geofence.GeofenceDownloadReceiver;

/** What the Application keeps across a restart, what it starts, and the page it switches back to. */
public class ApplicationSettingsTest extends AppTestCase {

	/** The Application as a new process creates it, on the same device storage. */
	private ApplicationSettings restarted() {
		return new ApplicationSettings() {
			{
				attachBaseContext(app.getBaseContext());
			}
		};
	}

	@Test
	public void favouritesLoginAndLocationAnswerSurviveARestart() {
		assertFalse(app.isAllowLocationSet());
		app.addFavorite(2, "101", "", 0);
		app.addFavorite(2, "102", "星光影城 河岸", 1);
		app.removeFavorite(2, "101");
		app.setUser("alice", "alice123", "0912345678");
		app.setLoggedIn(true);
		app.setAllowLocation(false);

		ApplicationSettings again = restarted();
		String[][] favourites = again.getFavorite(2);
		assertEquals(1, favourites.length);
		assertArrayEquals(new String[] { "102", "星光影城 河岸", "1" }, favourites[0]);
		assertTrue(again.isLoggedIn());
		assertEquals("alice", again.getUserName());
		assertEquals("alice123", again.getUserPass());
		assertEquals("0912345678", again.getUserPhone());
		assertTrue(again.isAllowLocationSet());
		assertFalse(again.isAllowLocation());
	}

	@Test
	public void theatersComeBackFromTheCacheAfterARestart() {
		startMain();
		int count = app.getTheaterManager().size();
		assertTrue(count > 0);

		ApplicationSettings again = restarted();
		again.init();
		assertEquals(count, again.getTheaterManager().size());
		assertEquals("星光影城 東區", again.getTheaterManager().getById("101").getNameZh());
	}

	@Test
	public void refusedPageSwitchRestoresThePage() {
		MainActivity main = startMain();
		int page = app.getCurrentPage();
		app.setVersion(Integer.MAX_VALUE, 1); // a ticket update is out: booking is refused
		openPage(main, 0);
		assertEquals(page, app.getCurrentPage());
		assertTrue(shownFragment(main) instanceof PosterFragment);
	}

	@Test
	public void creatingTheApplicationSchedulesReminderPushAndGeofenceAlarms() {
		long showtime = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3);
		NotificationChecker.add(app, "1001000009", showtime, "晨光列車", "星光影城 東區");
		// A reboot: no alarm is set and the new process holds no reminders yet.
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(manager).getScheduledAlarms()) {
			manager.cancel(a.operation);
		}
		ReflectionHelpers.<List<?>>getStaticField(NotificationChecker.class, "alarms").clear();

		ApplicationSettings again = restarted();
		again.onCreate();
		again.init();
		HashMap<String, ScheduledAlarm> alarms = new HashMap<String, ScheduledAlarm>();
		for (ScheduledAlarm a : shadowOf(manager).getScheduledAlarms()) {
			alarms.put(shadowOf(a.operation).getSavedIntent().getComponent().getClassName(), a);
		}
		assertEquals(3, alarms.size());
		assertEquals(showtime - TimeUnit.HOURS.toMillis(1), alarms.get(NotificationReceiver.class.getName()).triggerAtTime);
		assertEquals(TimeUnit.HOURS.toMillis(4), alarms.get(PushCheckReceiver.class.getName()).interval);
		assertEquals(TimeUnit.HOURS.toMillis(12), alarms.get(GeofenceDownloadReceiver.class.getName()).interval);
		NotificationChecker.remove(app, "1001000009");
	}
}
