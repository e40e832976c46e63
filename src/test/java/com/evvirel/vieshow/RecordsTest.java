/*
 * Robolectric tests of the records page. openRecords logs the seeded member in and opens the page,
 * rows waits for the list to fill, and confirmCancel drives delete mode, a row's cancel button and
 * the confirmation. A cancel is checked against the stub server's free seat count, the reminder
 * alarm and the posted notification. Further tests cover a cancel the server refuses, the cached
 * list shown while offline, and both record parsers dropping an incomplete record.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvirel.net.LogInOutTask;
import com.evvirel.net.RecordRetrievalTask;
import com.evvirel.net.paybooking.NewRecordRetrievalTask;
import com.evvirel.vieshow.frag.RecordsFragment;

import stubserver.CinemaServer;

/** Booking records of a logged-in member: current and history tabs, cancelling, the cached list. */
public class RecordsTest extends AppTestCase {

	/** Each test starts from the seed's bookings, since cancelling changes the server's state. */
	@Before
	public void freshServer() throws Exception {
		server.stop();
		// The field is reassigned so later stop calls reach the new instance.
		server = CinemaServer.start(18080);
	}

	@Test
	public void currentBookingIsCancelledAndItsSeatsFreed() throws Exception {
		MainActivity main = openRecords();
		View page = shownFragment(main).getView();
		// The tutorial overlay is the parent of tutotiral_records_new, and one tap hides it.
		View tutorial = (View) page.findViewById(R.id.tutotiral_records_new).getParent();
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		final ListView list = rows(page);
		// Only one booking is current: the seeded upcoming one with two seats.
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("深海迴聲", text(row, R.id.record_movie_name));
		assertEquals("F6, F7", text(row, R.id.record_seats));
		// The transaction id keys the alarm, the notification and the cancel below.
		String txnid = text(row, R.id.record_txnid);
		// The history tab shows the past booking in the same ListView. Switching back to current
		// restores the row used below.
		page.findViewById(R.id.records_history).performClick();
		settle();
		assertEquals("晨光列車", text(list.getChildAt(0), R.id.record_movie_name));
		page.findViewById(R.id.records_current).performClick();
		settle();

		// the booking's reminder and its notification, as the booking result and the alarm set them
		Calendar show = Calendar.getInstance();
		show.add(Calendar.DATE, 1);
		show.set(Calendar.HOUR_OF_DAY, 20);
		show.set(Calendar.MINUTE, 0);
		NotificationChecker.add(app, txnid, show.getTimeInMillis(), "深海迴聲", "星光影城 東區");
		NotificationReceiver.sendNotification(app, "深海迴聲", "星光影城 東區", show.getTimeInMillis(), txnid);
		// The session id embeds the show's date in yyyyMMdd form. Its free seats are read before
		// cancelling.
		String session = "S2-" + new SimpleDateFormat("yyyyMMdd").format(show.getTime()) + "-2000";
		int free = freeSeats(session);

		// Outside delete mode, the row's cancel button is hidden.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.record_del).getVisibility());
		confirmCancel(main, list);
		// The row disappears and loading ends once the cancel round trip has finished.
		waitUntil(() -> list.getChildCount() == 0 && !main.isLoading());

		// The two cancelled seats, F6 and F7, return to the session's free count.
		assertEquals(free + 2, freeSeats(session));
		// Cancelling removes both the stored alarm for this transaction and the posted
		// notification.
		assertNull(NotificationChecker.getAlarm(txnid));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void refusedCancelShowsOneError() throws Exception {
		final MainActivity main = openRecords();
		ListView list = rows(shownFragment(main).getView());
		// This cancels the booking on the server first, so the app's own cancel is refused. The
		// error must appear in exactly one added dialog fragment.
		post("booking", "step=100&txnid=" + text(list.getChildAt(0), R.id.record_txnid) + "&member_id=alice"); // cancelled elsewhere
		confirmCancel(main, list);
		waitUntil(() -> !main.isLoading());
		settle();
		int dialogs = 0;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && f.isAdded()) dialogs++;
		}
		assertEquals(1, dialogs);
	}

	@Test
	public void withoutNetworkTheCachedListShowsUntilItReturns() throws Exception {
		MainActivity main = openRecords();
		String txnid = text(rows(shownFragment(main).getView()).getChildAt(0), R.id.record_txnid);
		// With the server stopped and no active network, a resume must fall back to the cached
		// list and show the network error dialog.
		server.stop();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network info is kept so it can be restored below.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		controller.pause().resume();
		settle();
		final ListView list = rows(shownFragment(main).getView());
		assertEquals(txnid, text(list.getChildAt(0), R.id.record_txnid));
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(app.getString(R.string.error_network_zh), text(dialog.getView(), R.id.dialog_zh));

		server = CinemaServer.start(18080);
		// The booking is cancelled before the network returns, so the next resume must fetch an
		// empty list and drop the cached row.
		post("booking", "step=100&txnid=" + txnid + "&member_id=alice");
		shadowOf(cm).setActiveNetworkInfo(online);
		controller.pause().resume();
		waitUntil(() -> list.getChildCount() == 0);
	}

	@Test
	public void aRecordLackingAFieldIsDroppedAndTheOthersKept() throws Exception {
		JSONArray records = new JSONArray(post("records", "memberid=alice"));
		// Removing seats from the first record must leave both parsers one record short, with the
		// other records kept.
		records.getJSONObject(0).remove("seats");
		assertEquals(records.length() - 1, RecordRetrievalTask.parseRecords(records.toString()).size());
		assertEquals(records.length() - 1, NewRecordRetrievalTask.parseRecords(records.toString()).size());
	}

	/** Logs alice in as the profile page does, then opens the records page. */
	private MainActivity openRecords() {
		MainActivity main = startMain();
		app.setUser("alice", "alice123", "0912345678");
		// run is called directly, and the login must already hold when it returns.
		new LogInOutTask(true).run();
		assertTrue(app.isLoggedIn());
		assertTrue(openPage(main, 10) instanceof RecordsFragment);
		return main;
	}

	/** Delete mode (the action after the info button), the row's cancel button, then yes. */
	private static void confirmCancel(MainActivity main, ListView list) {
		((ViewGroup) main.findViewById(R.id.actionbar_actions)).getChildAt(1).performClick();
		// Each settle lets delete mode, and later the dialog, appear before the next lookup.
		settle();
		View del = list.getChildAt(0).findViewById(R.id.record_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		settle();
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
				.findViewById(R.id.yes).performClick();
	}

	private static ListView rows(View page) {
		final ListView list = (ListView) page.findViewById(R.id.records_list);
		// Waits for at least one row, so callers can read child 0.
		waitUntil(() -> list.getChildCount() > 0);
		return list;
	}

	/** Free seats of a session, from the server's answer to booking step 1. */
	private static int freeSeats(String session) throws Exception {
		// The step 1 answer is a JSON object whose seats field holds the count.
		return new JSONObject(post("booking", "step=1&session_id=" + session)).getInt("seats");
	}
}
