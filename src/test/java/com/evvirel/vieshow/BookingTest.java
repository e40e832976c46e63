/*
 * End-to-end booking tests: location prompt, setup page, date, showtime, agreement and login,
 * tickets, seats, confirmation and the result screen, with some results checked directly against
 * the server through post(). The seat views are SurfaceViews, so a shadow captures their drawing.
 * Each label drawn is paired with the rectangle and paint colour drawn just before it, which tells
 * the tests where to tap and what colour a seat has. Every helper waits on the looper until the
 * expected fragment or dialog shows, so steps must follow the order the app presents its screens.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evvirel.net.BookingSeatingCompleteTask;
import com.evvirel.net.BookingStep1Task;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.frag.RecordsFragment;
import com.evvirel.vieshow.frag.ShowingFragment;
import com.evvirel.vieshow.frag.booking.BookingFinalFragment;
import com.evvirel.vieshow.frag.booking.BookingFragment;
import com.evvirel.vieshow.frag.booking.BookingSeatingFragment;
import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.booking.BookingTicketFragment;
import com.evvirel.vieshow.frag.info.TicketAgreementFragment;
import com.evvirel.widgets.SeatSurfaceView;
import com.fourmob.datetimepicker.date.DatePickerDialog;

/** Booking a ticket from the poster page's booking button to the result screen. */
@Config(shadows = BookingTest.ShadowSeatSurface.class)
public class BookingTest extends AppTestCase {

	/**
	 * Opaque ARGB colours compared with the paint colour recorded for a seat: free, chosen by this
	 * booking, and held by someone else.
	 */
	static final int FREE = 0xffcccccc, CHOSEN = 0xff34a2ff, TAKEN = 0xffff0000;

	/**
	 * The device's part for the seat views: a surface exists once a view is laid out and until it
	 * is gone, and each frame records where each seat label was drawn and the colour of the seat
	 * under it. It counts the frames asked for, and notes one asked for off the UI thread.
	 */
	@Implements(SurfaceView.class)
	public static class ShadowSeatSurface extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view, so getHolder always returns the same instance and a test
		 * can toggle its gone flag.
		 */
		final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		class Holder extends FakeSurfaceHolder {
			/**
			 * Replaced as a whole by each new frame's map; volatile because drawing may run on a
			 * thread other than the test's.
			 */
			volatile Map<String, int[]> seats = new HashMap<String, int[]>();
			volatile boolean gone, offUiThread;
			volatile int locks;

			@Override
			public Canvas lockCanvas() {
				// The OR makes the flag sticky: a single frame requested off the main looper's
				// thread keeps it true.
				offUiThread |= !Looper.getMainLooper().isCurrentThread();
				// Counted before the null return, so requests made while no surface exists show up
				// too.
				locks++;
				// A null canvas stands for no surface: after the surface is gone, or before layout
				// gives the view a size.
				if (gone || realView.getWidth() == 0 || realView.getHeight() == 0) return null;
				// Each frame gets its own map; it is published on the first label and filled in as
				// more labels are drawn.
				final Map<String, int[]> frame = new HashMap<String, int[]>();
				return new Canvas(Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888)) {
					int[] last;

					@Override
					public void drawRect(Rect r, Paint p) {
						// Holds left, top, right, bottom and colour; a label is paired with the
						// rectangle drawn just before it.
						last = new int[] { r.left, r.top, r.right, r.bottom, p.getColor() };
					}

					@Override
					public void drawText(String text, float x, float y, Paint p) {
						frame.put(text, last);
						seats = frame;
					}
				};
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		}
	}

	MainActivity main;

	View page() {
		return shownFragment(main).getView();
	}

	/** Waits until the screen shows and nothing loads, and returns its view. */
	View await(Class<? extends Fragment> kind) {
		// The view must exist as well as the fragment, and loading must have stopped, before the
		// page is used.
		waitUntil(() -> kind.isInstance(shownFragment(main)) && page() != null && !main.isLoading());
		return page();
	}

	/** Waits for the dialog with this text and answers it with the button id. */
	void answer(String zh, int button) {
		waitUntil(() -> zh.equals(dialogText(main)));
		click(dialog(main).getView(), button);
		settle();
	}

	void choose(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the item by its visible text; clicking it closes the list the way a tap does.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
		settle();
	}

	/** From the start page's poster booking button, answering whether to use the location. */
	View openSetup(Location at) {
		main = startMain();
		click(page(), R.id.poster_booking);
		// A null location answers no to the location prompt.
		answer(app.getString(R.string.dialog_enable_location), at == null ? R.id.no : R.id.yes);
		if (at != null) {
			// The fix is stamped with the current time just before it is delivered.
			at.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
		}
		return await(BookingSetupFragment.class);
	}

	static Location near(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	static Calendar tomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		return c;
	}

	/** Picks tomorrow in the date picker, as a tap on that day does. */
	void pickTomorrow() {
		click(page(), R.id.news);
		settle();
		// The picker's own wrapper fragment is found among all fragments; the platform picker
		// inside it is set directly.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof DatePickerDialog) {
				// Both Calendar and DatePicker number months from 0, so the fields pass straight
				// through.
				Calendar c = tomorrow();
				((android.app.DatePickerDialog) ((DatePickerDialog) f).getDialog()).getDatePicker()
						.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			}
		}
		await(BookingSetupFragment.class);
	}

	Button timeButton(String time) {
		ArrayList<View> found = new ArrayList<View>();
		page().findViewsWithText(found, time, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// A tag separates showtime buttons from other views with the same text.
			if (v instanceof Button && v.getTag() != null) return (Button) v;
		}
		return null;
	}

	/** Taps a showtime, agrees, logs in if asked, and returns the booking hub. */
	View startBooking(String time) {
		timeButton(time).performClick();
		click(await(TicketAgreementFragment.class), R.id.agreement_confirm_container);
		// Login is filled in only on the first booking; later bookings in the same test skip it.
		if (!app.isLoggedIn()) {
			waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null);
			settle();
			View form = main.getSupportFragmentManager().findFragmentByTag("login").getView();
			((EditText) form.findViewById(R.id.profile_name)).setText("alice");
			((EditText) form.findViewById(R.id.profile_password)).setText("alice123");
			((EditText) form.findViewById(R.id.profile_phone)).setText("0912345678");
			click(form, R.id.login_logout);
		}
		return await(BookingFragment.class);
	}

	/** Sets the count of the n-th ticket type on the ticket screen. */
	void ticketCount(int n, int count) {
		ArrayList<View> buttons = new ArrayList<View>();
		// Touchables come in layout order, so the n-th count button belongs to the n-th ticket
		// type.
		for (View v : page().getTouchables()) {
			if (v.getId() == R.id.booking_step_2_ticket_count) buttons.add(v);
		}
		buttons.get(n).performClick();
		// Relies on list item i meaning a count of i, for example item 6 for six tickets.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(count);
		settle();
	}

	/** Chooses this many full-price tickets from the hub and returns the hub. */
	View tickets(int count) {
		click(page(), R.id.booking_step_2);
		await(BookingTicketFragment.class);
		ticketCount(0, count);
		click(page(), R.id.booking_ok);
		return await(BookingFragment.class);
	}

	/** Waits until the seat screen shows seats in the zoom view, and dismisses the tutorial. */
	View seatScreen() {
		View v = await(BookingSeatingFragment.class);
		// More than ten labels means a full frame has drawn, not just the first few labels.
		waitUntil(() -> seats().size() > 10);
		// Redraws retried a second apart run while the UI thread idles; the last has drawn by now.
		settle();
		if (v.findViewById(R.id.tutotiral_booking_rules) != null) {
			((View) v.findViewById(R.id.tutotiral_booking_rules).getParent()).performClick();
		}
		return v;
	}

	View zoom() {
		return page().findViewById(R.id.booking_step_3_view_magnified);
	}

	Map<String, int[]> seats() {
		return ((ShadowSeatSurface) Shadow.extract(zoom())).holder.seats;
	}

	/** Taps the seat with this label in the zoom view, inside the part of it that shows. */
	void tapSeat(String label) {
		int[] r = seats().get(label);
		// Centre of the part of the seat that lies inside the view: left -20 and right 40 in a
		// 300-wide view give x = (0 + 40) / 2 = 20.
		int x = (Math.max(r[0], 0) + Math.min(r[2], zoom().getWidth())) / 2;
		int y = (Math.max(r[1], 0) + Math.min(r[3], zoom().getHeight())) / 2;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A down and an up at the same point with zero times make a tap.
			MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
			zoom().dispatchTouchEvent(e);
			e.recycle();
		}
		settle();
	}

	/** Touches the overview at 1/part of its height, which moves the zoom view there. */
	void showRows(View seating, float part) {
		View overview = seating.findViewById(R.id.booking_step_3_view);
		// A single ACTION_DOWN at height / part: part 3 lands a third of the way down, 1.2 about
		// five sixths.
		overview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, overview.getWidth() / 2, overview.getHeight() / part, 0));
		settle();
	}

	int colour(String label) {
		return seats().get(label)[4];
	}

	/** Confirms on the hub and returns the result screen. */
	View confirm() {
		click(page(), R.id.booking_step_4);
		return await(BookingFinalFragment.class);
	}

	/** The seats of the member's booking with this serial, as the server's records answer has them. */
	static String[] recordedSeats(String member, String serial) throws Exception {
		// The records answer is a JSON array; the seats are sorted so the comparison ignores their
		// order, and null means no booking has that serial.
		JSONArray records = new JSONArray(post("records", "memberid=" + member));
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			if (r.getString("TransactionRef").equals(serial)) {
				String[] seats = BookingSeatingCompleteTask.parseSeats(r.getString("seats"));
				Arrays.sort(seats);
				return seats;
			}
		}
		return null;
	}

	static int seatsAvailable(String cinema, String session) throws Exception {
		// The date sent is the second dash-separated field of the session id; -1 means no such
		// session.
		JSONArray movies = new JSONArray(post("showtimes", "cinema_id=" + cinema + "&date=" + session.split("-")[1]));
		for (int i = 0; i < movies.length(); i++) {
			JSONArray s = movies.getJSONObject(i).getJSONArray("Sessions");
			for (int j = 0; j < s.length(); j++) {
				if (s.getJSONObject(j).getString("Session_ID").equals(session)) return s.getJSONObject(j).getInt("Seats_Available");
			}
		}
		return -1;
	}

	@Test
	public void booksTwoSeatsFromThePosterPageToTheResult() throws Exception {
		// The nearest theater to the device is chosen.
		View setup = openSetup(near(25.012, 121.466));
		// The location near the riverside theater makes it the chosen one.
		assertTrue(text(setup, R.id.booking_top_menu_desc).startsWith("星光影城 河岸"));
		pickTomorrow();
		// The setup header carries the picked date as year年month月day日.
		assertTrue(text(page(), R.id.booking_top_menu_desc).contains(
				new SimpleDateFormat("yyyy年MM月dd日").format(tomorrow().getTime())));
		View hub = startBooking("19:00");
		assertEquals("晨光列車", text(hub, R.id.booking_movie));
		assertEquals("星光影城 河岸", text(hub, R.id.booking_theater));
		assertEquals("19:00", text(hub, R.id.booking_time));

		click(hub, R.id.booking_step_2);
		View tickets = await(BookingTicketFragment.class);
		assertEquals("全票", text(tickets, R.id.booking_step_2_ticket_name));
		click(tickets, R.id.booking_ok);
		answer("未選擇票數。", R.id.dialog_ok);
		// Six tickets of the first type plus one of the second go over the limit; both counts are
		// then lowered.
		ticketCount(0, 6);
		ticketCount(1, 1);
		answer("張數超過訂票上限。", R.id.dialog_ok);
		ticketCount(1, 0);
		ticketCount(0, 2);
		// Two full-price tickets total 540, so one costs 270.
		assertEquals("540元", text(tickets, R.id.booking_step_2_total));
		click(tickets, R.id.booking_ok);
		hub = await(BookingFragment.class);
		assertEquals("全票2張", text(hub, R.id.booking_ticket));
		assertEquals("總計540元", text(hub, R.id.booking_cost));

		click(hub, R.id.booking_step_3);
		View seating = seatScreen();
		// The server holds two seats for the tickets; a single free seat between the chosen is refused.
		assertEquals(2, seats().values().stream().filter(s -> s[4] == CHOSEN).count());
		// E5 and E7 leave E6 as a single gap, so confirming is refused.
		tapSeat("E5");
		tapSeat("E7");
		click(seating, R.id.booking_ok);
		answer("請勿在座位中間留下單數空位，謝謝！", R.id.dialog_ok);
		// A third seat drops the oldest choice, E5.
		tapSeat("E6");
		assertEquals(FREE, colour("E5"));
		assertEquals(CHOSEN, colour("E6"));
		assertEquals(CHOSEN, colour("E7"));
		click(seating, R.id.booking_ok);
		hub = await(BookingFragment.class);
		assertEquals("E排2個位子", text(hub, R.id.booking_seat));

		View result = confirm();
		String serial = text(result, R.id.booking_serial);
		// The screen lists seats in its own order; the server's list is sorted by recordedSeats.
		assertEquals("E7, E6", text(result, R.id.booking_seats));
		assertEquals("全票2張", text(result, R.id.booking_tickets));
		// 540 in ticket prices plus a 40 fee gives 580.
		assertEquals("票價:    540\n手續費: 40\n總價:    580\n票價已含娛樂稅", text(result, R.id.booking_total));
		assertEquals(Arrays.asList("E6", "E7"), Arrays.asList(recordedSeats("alice", serial)));

		// Reminder, calendar event and the records page.
		answer("恭喜您！訂票已完成。是否需要當天提醒您？", R.id.yes);
		answer("是否要為本片評分?", R.id.no);
		Calendar at = tomorrow();
		// For a 19:00 showing tomorrow, a reminder at 18:00 is expected, within a second.
		at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE), 18, 0, 0);
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()
				.stream().anyMatch(a -> Math.abs(a.triggerAtTime - at.getTimeInMillis()) < 1000));
		click(result, R.id.booking_calendar);
		Intent event = shadowOf(main).getNextStartedActivity();
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		assertEquals("晨光列車", event.getStringExtra(CalendarContract.Events.TITLE));
		click(result, R.id.booking_record);
		View records = await(RecordsFragment.class);
		ArrayList<View> found = new ArrayList<View>();
		waitUntil(() -> {
			// findViewsWithText appends to the list, so any match found in an earlier round keeps
			// it non-empty.
			records.findViewsWithText(found, serial, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
	}

	@Test
	public void aSecondBookingSendsItsOwnSeats() throws Exception {
		openSetup(null);
		pickTomorrow();
		View hub = startBooking("13:00");
		// A group voucher is entered by its coupon, in any case.
		click(hub, R.id.booking_step_2);
		View tickets = await(BookingTicketFragment.class);
		((EditText) tickets.findViewById(R.id.group_coupon)).setText("gv2024");
		click(tickets, R.id.group_submit);
		answer(app.getString(R.string.group_tickets_check_complete, "團體兌換券"), R.id.dialog_ok);
		ticketCount(0, 1);
		click(tickets, R.id.booking_ok);
		click(await(BookingFragment.class), R.id.booking_step_3);
		seatScreen();
		tapSeat("E5");
		tapSeat("E6");
		click(page(), R.id.booking_ok);
		await(BookingFragment.class);
		View result = confirm();
		// One voucher ticket at 330 plus the 40 fee gives 370.
		assertEquals("票價:    330\n手續費: 40\n總價:    370\n票價已含娛樂稅", text(result, R.id.booking_total));
		assertEquals(Arrays.asList("E5", "E6"), Arrays.asList(recordedSeats("alice", text(result, R.id.booking_serial))));
		answer("恭喜您！訂票已完成。是否需要當天提醒您？", R.id.no);
		click(result, R.id.booking_close);

		// Another theater from the list; the agreement is asked again and the login renewed silently.
		click(await(BookingSetupFragment.class), R.id.booking);
		choose("星光影城 河岸");
		startBooking("14:30");
		hub = tickets(2);
		// Leaving the seat screen without choosing keeps the hub before the seat step.
		click(hub, R.id.booking_step_3);
		seatScreen();
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		answer("是否確定離開訂票程序？", R.id.yes);
		hub = await(BookingFragment.class);
		// A visible seat step and a hidden seat-change step mean the hub still waits for seats.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.booking_step_3).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.booking_step_3b).getVisibility());
		click(hub, R.id.booking_step_3);
		seatScreen();
		tapSeat("G5");
		tapSeat("G6");
		click(page(), R.id.booking_ok);
		await(BookingFragment.class);
		result = confirm();
		assertEquals("星光影城 河岸\nStarlight Cinemas Riverside", text(result, R.id.booking_theater));
		assertEquals(Arrays.asList("G5", "G6"), Arrays.asList(recordedSeats("alice", text(result, R.id.booking_serial))));
	}

	@Test
	public void leavingTheHubBeforeConfirmingFreesTheHeldSeats() throws Exception {
		openSetup(null);
		pickTomorrow();
		startBooking("15:30");
		String session = app.getSession().id;
		tickets(2);
		// Two held seats leave 110 free; leaving the booking must give back both, for 112.
		assertEquals(110, seatsAvailable("1001", session));
		click(page(), R.id.close);
		answer(app.getString(R.string.booking_exit), R.id.yes);
		await(BookingSetupFragment.class);
		// Waits because the seats are released through the network worker, not at once.
		waitUntil(() -> seatsAvailable("1001", session) == 112);
	}

	@Test
	public void aShowingWithTooFewFreeSeatsOnlyShowsTheMessage() {
		View setup = openSetup(null);
		// This button opens the movie list for this theater.
		click(setup, R.id.favorite);
		choose("荒原之心");
		assertEquals("荒原之心", text(page(), R.id.booking1_name_zh));
		ArrayList<View> times = new ArrayList<View>();
		for (View v : page().getTouchables()) {
			if (v instanceof Button && v.getTag() != null) times.add(v);
		}
		// Takes the first showtime button, whatever its time.
		times.get(0).performClick();
		answer("抱歉，本場次可訂座位過少或已售完，可於影城櫃檯洽詢。", R.id.dialog_ok);
		assertTrue(shownFragment(main) instanceof BookingSetupFragment);
	}

	@Test
	public void seatsChosenAgainShowTheSeatsTakenMeanwhile() throws Exception {
		openSetup(null);
		pickTomorrow();
		startBooking("18:00");
		click(tickets(2), R.id.booking_step_3);
		seatScreen();
		tapSeat("E5");
		tapSeat("E6");
		click(page(), R.id.booking_ok);
		View hub = await(BookingFragment.class);

		// Meanwhile another member takes two seats of the showing.
		String session = "&cinema_id=1001&session_id=" + app.getSession().id;
		String trans = new JSONObject(post("booking", "step=1&member_id=bob" + session)).getString("transid");
		BookingStep1Task.TheaterArrangement taken = new BookingStep1Task.TheaterArrangement();
		BookingStep1Task.parseSeating(post("booking", "step=2&orderdata=|1|0001|2|28000|&transid=" + trans + session), taken);
		BookingStep1Task.TheaterArea area = taken.areas[0];
		ArrayList<String> bobs = new ArrayList<String>();
		for (int j = 0; j < area.seatingRows; j++) {
			for (int k = 0; k < area.seatStatus[j].length; k++) {
				// A label joins the row id and the seat number, so row F and seat 5 give F5.
				if (area.seatStatus[j][k] == 5) bobs.add(area.rowIdStrs[j] + area.seatNumber[j][k]);
			}
		}
		assertEquals(Arrays.asList("F5", "F6"), bobs);

		// Choosing the seats again shows the server's map: those seats are taken.
		click(hub, R.id.booking_step_3b);
		// Going back from the hub to the seat step asks for confirmation first.
		answer(app.getString(R.string.booking_prev_step), R.id.yes);
		View seating = seatScreen();
		assertEquals(TAKEN, colour("F5"));
		assertEquals(TAKEN, colour("F6"));
		tapSeat("F5");
		answer("此座位已被預訂!", R.id.dialog_ok);
		// Nor may a single free seat stay between a chosen and a taken seat.
		assertEquals(CHOSEN, colour("F7"));
		tapSeat("F7");
		tapSeat("E5");
		assertEquals(CHOSEN, colour("F8"));
		click(seating, R.id.booking_ok);
		answer("請勿在座位中間留下單數空位，謝謝！", R.id.dialog_ok);
	}

	@Test
	public void seatsOfAHallWithTwoAreasAreShownAndChosen() {
		openSetup(null);
		pickTomorrow();
		click(page(), R.id.favorite);
		choose("午夜偵探");
		startBooking("19:00");
		click(tickets(2), R.id.booking_step_3);
		View seating = seatScreen();
		// Hall 3's back rows E and F are a second area, wider than its front row; the server holds
		// E4 and E5 there.
		assertEquals(CHOSEN, colour("E4"));
		assertEquals(CHOSEN, colour("E5"));
		assertEquals(FREE, colour("E6"));
		// A seat of the front area drops the oldest chosen seat, in the back area.
		tapSeat("D5");
		assertEquals(FREE, colour("E4"));
		assertEquals(CHOSEN, colour("D5"));
		// Rows A and E are each the first row of their area, and each keeps its own label.
		showRows(seating, 3);
		tapSeat("A2");
		showRows(seating, 1.2f);
		tapSeat("E6");
		click(seating, R.id.booking_ok);
		assertEquals("A排1個位子, E排1個位子", text(await(BookingFragment.class), R.id.booking_seat));
	}

	@Test
	public void seatViewsDrawOnTheUiThreadAndWaitForANewSurface() throws Exception {
		openSetup(null);
		pickTomorrow();
		click(page(), R.id.favorite);
		choose("午夜偵探");
		startBooking("22:00");
		click(tickets(1), R.id.booking_step_3);
		seatScreen();
		SeatSurfaceView view = (SeatSurfaceView) zoom();
		ShadowSeatSurface.Holder holder = ((ShadowSeatSurface) Shadow.extract(view)).holder;
		// The first frames, asked for before the views had a size, were asked again on the UI thread.
		assertFalse(holder.offUiThread);
		// Once the surface is gone, a new centre asks for no more frames until a surface comes.
		holder.gone = true;
		view.surfaceDestroyed(holder);
		// A new zoom centre would normally ask for a frame.
		view.updateZoomCenter(0, 0);
		int locks = holder.locks;
		// Two and a half seconds covers more than two of the one-second redraw retries.
		Thread.sleep(2500);
		settle();
		assertEquals(locks, holder.locks);
		holder.gone = false;
		view.surfaceCreated(holder);
		// Creating the surface draws exactly one frame at once.
		assertEquals(locks + 1, holder.locks);
	}

	@Test
	public void aDayPickedInAShorterMonthStaysInThatMonth() {
		openSetup(null);
		BookingSetupFragment setup = (BookingSetupFragment) shownFragment(main);
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// The picker reports each tap once: the 31st, then the 15th of the next month.
		setup.onDateSet(null, year, Calendar.JANUARY, 31);
		setup.onDateSet(null, year, Calendar.FEBRUARY, 15);
		// The header must show February 15 of that year.
		assertTrue(text(page(), R.id.booking_top_menu_desc).contains(year + "年02月15日"));
	}

	@Test
	public void aFixThatCameWhileAwayPicksTheNearestTheaterOnReturn() {
		main = startMain();
		click(page(), R.id.poster_booking);
		answer(app.getString(R.string.dialog_enable_location), R.id.yes);
		await(BookingSetupFragment.class);
		// The fix arrives while the activity is paused and is acted on at resume.
		controller.pause();
		Location at = near(25.012, 121.466);
		at.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
		settle();
		controller.resume();
		waitUntil(() -> text(page(), R.id.booking_top_menu_desc).startsWith("星光影城 河岸"));
	}

	@Test
	public void aMoviePageRecreatedWithoutItsMovieInTheListsShowsTheMovie() {
		main = startMain();
		click(page(), R.id.poster_info);
		await(ShowingFragment.class);
		MovieData movie = app.getShowingMovieManager().getByNameZh("晨光列車");
		// The movie is removed from both lists, so only the recreated page's own state can show
		// it.
		app.getShowingMovieManager().remove(movie);
		app.getUpcomingMovieManager().remove(movie);
		controller.recreate();
		main = controller.get();
		assertEquals("晨光列車", text(await(ShowingFragment.class), R.id.showing_name_zh));
	}
}
