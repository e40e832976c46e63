package com.evvirel.vieshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.evvirel.net.BookingDetailTask;
import com.evvirel.net.BookingFinalTask;
import com.evvirel.net.BookingPredataTask;
import com.evvirel.net.BookingSeatingCompleteTask;
import com.evvirel.net.BookingStep1Task;
import com.evvirel.net.BookingStep2Task;
import com.evvirel.net.DataRetrievalManager.DataType;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.InitialDataTask;
import com.evvirel.net.RecordRetrievalTask;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.widgets.SeatSurfaceView;

/** The app's own tasks against the server stand-in, queued as the screens queue them. */
public class ServerTasksTest extends AppTestCase {

	@Before
	public void loadInitialData() {
		app.capInit(new SparseArray<Object>()); // as the first activity does; InitialDataTask waits for it
		run(new InitialDataTask(app.getShowingMovieManager()));
	}

	/** Queues the task and waits for its result; a failure fails the test with its payload. */
	@SuppressWarnings("unchecked")
	private <R> R run(DataRetrievalTask<R> task) {
		final Object[] outcome = new Object[2];
		task.setOnCompletedListener(new DataRetrievalTask.OnCompletedListener<R>() {
			public void onSucceed(DataType id, R result) {
				outcome[1] = result;
				outcome[0] = Boolean.TRUE;
			}

			public void onFailed(DataType id, Object result) {
				outcome[1] = result;
				outcome[0] = Boolean.FALSE;
			}

			public void runOnUiThread(Runnable r) {
				new Handler(Looper.getMainLooper()).post(r);
			}
		});
		app.getNetworkManager().addTask(task);
		waitUntil(() -> outcome[0] != null);
		assertEquals("failed: " + outcome[1], Boolean.TRUE, outcome[0]);
		return (R) outcome[1];
	}

	@Test
	public void initialDataFillsTheMovieAndTheaterManagers() {
		assertEquals(3, app.getTheaterManager().size());
		assertEquals("1001", app.getTheaterManager().getById("101").getBookingId());
		assertEquals(4, app.getShowingMovieManager().size());
		assertNotNull(app.getShowingMovieManager().getById("晨光列車"));
		assertNotNull(app.getUpcomingMovieManager().getById("星際信差"));
	}

	@Test
	public void bookingStepsOneToFourMakeABookingThatRecordsReturn() {
		app.setUser("bob", "bob456", "0922333444");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		DataManager<BookingMovie> movies = run(new BookingPredataTask("101",
				new SimpleDateFormat("yyyyMMdd").format(day.getTime()), day));
		BookingMovie movie = movies.getByNameZh("晨光列車");
		BookingMovie.Session session = movie.getSessions().get(0);
		app.setBookingMovie(movie, session);

		ArrayList<BookingMovie.BookingMovieDetail> types = new ArrayList<BookingMovie.BookingMovieDetail>();
		for (BookingMovie.BookingMovieDetail d : run(new BookingDetailTask("101"))) {
			if (d.groupCode.equals(session.priceCode)) types.add(d);
		}
		types.get(0).ticketCounts = 2;
		app.setBookingMovieDetail(types);

		BookingStep1Task.TheaterArrangement seating = run(new BookingStep1Task("101", session.id));
		assertEquals(seating.transId, app.getTransId());
		run(new BookingStep2Task("101", session.id, types, types.get(0).ticketTypeDescZh + "2張", seating));

		// The seats the server set aside for the order (status 5), as the seat view preselects them.
		BookingStep1Task.TheaterArea area = seating.areas[0];
		List<SeatSurfaceView.Seat> seats = new ArrayList<SeatSurfaceView.Seat>();
		List<String> labels = new ArrayList<String>();
		for (int row = 0; row < area.seatingRows; row++) {
			for (int col = 0; col < area.seatStatus[row].length; col++) {
				if (area.seatStatus[row][col] != 5) continue;
				seats.add(ReflectionHelpers.callConstructor(SeatSurfaceView.Seat.class,
						ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
						ClassParameter.from(BookingStep1Task.TheaterArea.class, area),
						ClassParameter.from(int.class, area.areaNumber), ClassParameter.from(int.class, row),
						ClassParameter.from(int.class, col)));
				labels.add(area.rowIdStrs[row] + area.seatNumber[row][col]);
			}
		}
		assertEquals(2, seats.size());
		String[] chosen = run(new BookingSeatingCompleteTask("101", session.id, app.getTransId(), seats));
		assertArrayEquals(labels.toArray(), chosen);
		String[] booked = run(new BookingFinalTask("101", app.getTransId(), false));

		RecordRetrievalTask.Record record = null;
		for (RecordRetrievalTask.Record r : run(new RecordRetrievalTask())) {
			if (r.txnid.equals(booked[1])) record = r;
		}
		assertNotNull(record);
		assertEquals("101", record.theaterId);
		assertEquals(movie.getNameZh(), record.movieName);
		assertEquals("2", record.ticketCount);
		assertArrayEquals(chosen, record.seats);
	}
}
