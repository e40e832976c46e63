package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.net.LogInOutTask;
import com.evvirel.vieshow.frag.RecordsFragment;

/** Booking records of a logged-in member: current and history tabs, cancelling, the cached list. */
public class RecordsTest extends AppTestCase {

	@Test
	public void currentBookingIsCancelledAndItsSeatsFreed() throws Exception {
		MainActivity main = openRecords();
		View page = shownFragment(main).getView();
		View tutorial = (View) page.findViewById(R.id.tutotiral_records_new).getParent();
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		ListView list = rows(page);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("深海迴聲", text(row, R.id.record_movie_name));
		assertEquals("F6, F7", text(row, R.id.record_seats));
		String txnid = text(row, R.id.record_txnid);
		page.findViewById(R.id.records_history).performClick();
		settle();
		assertEquals("晨光列車", text(list.getChildAt(0), R.id.record_movie_name));
		page.findViewById(R.id.records_current).performClick();
		settle();

		Calendar show = Calendar.getInstance();
		show.add(Calendar.DATE, 1);
		show.set(Calendar.HOUR_OF_DAY, 20);
		show.set(Calendar.MINUTE, 0);
		NotificationChecker.add(app, txnid, show.getTimeInMillis(), "深海迴聲", "星光影城 東區");
		NotificationReceiver.sendNotification(app, "深海迴聲", "星光影城 東區", show.getTimeInMillis(), txnid);
		String session = "S2-" + new SimpleDateFormat("yyyyMMdd").format(show.getTime()) + "-2000";
		int free = freeSeats(session);

		View del = list.getChildAt(0).findViewById(R.id.record_del);
		assertEquals(View.GONE, del.getVisibility());
		deleteMode(main);
		del = list.getChildAt(0).findViewById(R.id.record_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		settle();
		dialog(main).getView().findViewById(R.id.yes).performClick();
		waitUntil(() -> list.getChildCount() == 0 && !main.isLoading());

		assertEquals(free + 2, freeSeats(session));
		assertNull(NotificationChecker.getAlarm(txnid));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void refusedCancelShowsOneError() throws Exception {
		MainActivity main = openRecords();
		ListView list = rows(shownFragment(main).getView());
		String txnid = text(list.getChildAt(0), R.id.record_txnid);
		post("step=100&txnid=" + txnid + "&member_id=alice"); // cancelled elsewhere meanwhile
		deleteMode(main);
		list.getChildAt(0).findViewById(R.id.record_del).performClick();
		settle();
		dialog(main).getView().findViewById(R.id.yes).performClick();
		waitUntil(() -> !main.isLoading());
		settle();
		int dialogs = 0;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && f.isAdded()) dialogs++;
		}
		assertEquals(1, dialogs);
	}

	@Test
	public void withoutNetworkTheCachedListShows() {
		MainActivity main = openRecords();
		String txnid = text(rows(shownFragment(main).getView()).getChildAt(0), R.id.record_txnid);
		server.stop();
		server = null;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		app.switchPage(10);
		controller.pause().resume();
		settle();
		View page = shownFragment(main).getView();
		assertTrue(shownFragment(main) instanceof RecordsFragment);
		assertEquals(txnid, text(rows(page).getChildAt(0), R.id.record_txnid));
		assertEquals(getString(R.string.error_network_zh), text(dialog(main).getView(), R.id.dialog_zh));
	}

	static void dump() {
			try {
			java.lang.reflect.Field f = com.evvirel.net.DataRetrievalManager.class.getDeclaredField("runningTasks");
			f.setAccessible(true);
			System.out.println("RUNNING " + f.get(com.evvirel.net.DataRetrievalManager.getInstance()));
			java.util.Map<?, ?> m = (java.util.Map<?, ?>) f.get(com.evvirel.net.DataRetrievalManager.getInstance());
			for (Object o : m.values()) { com.evvirel.net.DataRetrievalFuture df = (com.evvirel.net.DataRetrievalFuture) o; System.out.println("FUT done=" + df.isDone() + " canc=" + df.isCancelled() + " " + df.getFuture()); }
			java.lang.reflect.Field g = com.evvirel.net.DataRetrievalManager.class.getDeclaredField("futuresToTasks");
			g.setAccessible(true);
			System.out.println("F2T " + g.get(com.evvirel.net.DataRetrievalManager.getInstance()));
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (t.getKey().getName().startsWith("pool")) { System.out.println("THREAD " + t.getKey().getName()); for (StackTraceElement el : t.getValue()) System.out.println("   " + el); }
			}
			} catch (Exception x) { x.printStackTrace(); }
	}
	@Override protected MainActivity startMain() {
		try { return super.startMain(); } catch (AssertionError e) { dump(); throw e; }
	}

	/** Logs alice in as the profile page does, then opens the records page. */
	private MainActivity openRecords() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		MainActivity main = startMain();
		app.setUser("alice", "alice123", "0912345678");
		new LogInOutTask(true).run();
		assertTrue(app.isLoggedIn());
		app.switchPage(10);
		controller.pause().resume();
		settle();
		assertTrue(shownFragment(main) instanceof RecordsFragment);
		return main;
	}

	/** Taps the delete-mode action, which the page adds after its info button. */
	private static void deleteMode(MainActivity main) {
		((ViewGroup) main.findViewById(R.id.actionbar_actions)).getChildAt(1).performClick();
		settle();
	}

	private static ListView rows(View page) {
		final ListView list = (ListView) page.findViewById(R.id.records_list);
		try {
		waitUntil(() -> list.getChildCount() > 0);
		} catch (AssertionError e) {
			System.out.println("LIST count=" + list.getAdapter().getCount() + " h=" + list.getHeight() + " shown=" + list.isShown() + " att=" + list.isAttachedToWindow());
			try {
			java.lang.reflect.Field f = com.evvirel.net.DataRetrievalManager.class.getDeclaredField("runningTasks");
			f.setAccessible(true);
			System.out.println("RUNNING " + f.get(com.evvirel.net.DataRetrievalManager.getInstance()));
			java.util.Map<?, ?> m = (java.util.Map<?, ?>) f.get(com.evvirel.net.DataRetrievalManager.getInstance());
			for (Object o : m.values()) { com.evvirel.net.DataRetrievalFuture df = (com.evvirel.net.DataRetrievalFuture) o; System.out.println("FUT done=" + df.isDone() + " canc=" + df.isCancelled() + " " + df.getFuture()); }
			java.lang.reflect.Field g = com.evvirel.net.DataRetrievalManager.class.getDeclaredField("futuresToTasks");
			g.setAccessible(true);
			System.out.println("F2T " + g.get(com.evvirel.net.DataRetrievalManager.getInstance()));
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (t.getKey().getName().startsWith("pool")) { System.out.println("THREAD " + t.getKey().getName()); for (StackTraceElement el : t.getValue()) System.out.println("   " + el); }
			}
			} catch (Exception x) { x.printStackTrace(); }
			throw e;
		}
		return list;
	}

	private static DialogFragment dialog(MainActivity main) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private String getString(int id) {
		return app.getString(id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Free seats of a session, from the server's answer to booking step 1. */
	private static int freeSeats(String session) throws Exception {
		return new JSONObject(post("step=1&session_id=" + session)).getInt("seats");
	}

	private static String post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/booking").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return body.toString("UTF-8");
	}
}
