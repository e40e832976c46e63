/*
 * Runs booking step 1 and also provides a parser for a seat map. onRun posts the member id, the
 * session id, the theater's booking id from the theater manager and any card number to the
 * booking-process URL. A reply with "seats" and "transid" becomes a TheaterArrangement, and its
 * transaction id is also stored in the shared settings. parseSeating is static and separate from
 * onRun: it reads the pipe-delimited string in a reply's "result" field into the rows, columns and
 * areas of a given arrangement.
 */
package com.evvirel.net.paybooking;

import android.util.Log;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.BookingStep1Task;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.vieshow.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking step 1: retrieves the available seats and the transaction id.
 */
public class NewBookingStep1Task extends DataRetrievalTask<BookingStep1Task.TheaterArrangement> implements OnDownloaded {

	static final int SUCCESS = 0;
	public static final int ERROR_GENERIC = 1;
	public static final int ERROR_NOT_ENOUGH_SEATS = 2;
	private final String theaterId, sessionId;
	private Downloader downloader;
	private int error;

	public NewBookingStep1Task(String theaterId, String sessionId) {
		super(DataRetrievalManager.DataType.ID_BOOKING_PROCESS, false);
		this.theaterId = theaterId;
		this.sessionId = sessionId;
	}

	public int getError() {
		return error;
	}

	@Override
	public void onRun() {
		ApplicationSettings app = ApplicationSettings.getInstance();
		String url = app.getUrlBookingProcess();
		try {
			if (isCanceled) {
				processCanceled();
				return;
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("member_id", app.getUserName()));
			params.add(new BasicNameValuePair("session_id", sessionId));
			params.add(new BasicNameValuePair("cinema_id", app.getTheaterManager().getById(theaterId).getBookingId()));

			String card = app.getUserCard();
			if (card != null && !card.equals("")) {
				params.add(new BasicNameValuePair("cardnumber", card));
			}

			params.add(new BasicNameValuePair("step", "1"));
			params.add(new BasicNameValuePair("api_version", "2"));

			String result = post(url, params);
			
			if (isCanceled) {
				processCanceled();
				return;
			}

			JSONObject jobj = new JSONObject(result);
			if (jobj.has("error")) {
				error = jobj.getInt("error");
				// The server's error code is kept for getError and passed on through
				// onFailed(int).
				onFailed(error);
			} else {
				BookingStep1Task.TheaterArrangement arrangement = new BookingStep1Task.TheaterArrangement();
				arrangement.availableSeats = jobj.getInt("seats");
				arrangement.transId = jobj.getString("transid");
				app.setTransId(arrangement.transId);
				onSucceed(arrangement);
			}
		} catch (IOException e) {
			e.printStackTrace();
			onFailed("IOException");
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("JSONException");
		}
	}

	/**
	 * Returns SUCCESS once every area is read. Missing tokens, non-numeric fields, bad grid digits
	 * or seats shorter than seven characters throw unchecked exceptions instead; only
	 * JSONException is declared.
	 */
	public static int parseSeating(String result, BookingStep1Task.TheaterArrangement arrangement) throws JSONException {
		int error = SUCCESS;
		JSONObject jobj = new JSONObject(result);
		String seatingData = jobj.getString("result");
		StringTokenizer st = new StringTokenizer(seatingData, "|");
		// Any first token other than "GETSESSIONSEATDATA" returns ERROR_NOT_ENOUGH_SEATS at once.
		if (!st.nextToken().equals("GETSESSIONSEATDATA")) {
			// The arrangement is left unfilled.
			return ERROR_NOT_ENOUGH_SEATS;
		}
		// The four tokens after the tag are read and discarded; rows, columns and the area count
		// follow them.
		st.nextToken();
		st.nextToken();
		st.nextToken();
		st.nextToken();
		arrangement.rows = Integer.parseInt(st.nextToken());
		arrangement.columns = Integer.parseInt(st.nextToken());
		arrangement.numAreas = Integer.parseInt(st.nextToken());

		arrangement.areas = new BookingStep1Task.TheaterArea[arrangement.numAreas];
		for (int i = 0; i < arrangement.numAreas; i++) {
			arrangement.areas[i] = new BookingStep1Task.TheaterArea();

			arrangement.areas[i].areaNumber = Integer.parseInt(st.nextToken());
			arrangement.areas[i].areaCategoryCode = st.nextToken();
			arrangement.areas[i].areaYStart = Integer.parseInt(st.nextToken());
			arrangement.areas[i].areaXStart = Integer.parseInt(st.nextToken());
			arrangement.areas[i].selectable = st.nextToken().equals("Y");
			arrangement.areas[i].desc = st.nextToken();
			// StringTokenizer drops empty fields between adjacent '|', so an empty value here
			// comes from a whitespace-only field; it is skipped, and the next token holds the row
			// count.
			String temp = st.nextToken().trim();
			if (temp.length() == 0) {
				temp = st.nextToken().trim();
			}
			arrangement.areas[i].seatingRows = Integer.parseInt(temp);
			arrangement.areas[i].rowIds = new int[arrangement.areas[i].seatingRows];
			arrangement.areas[i].rowIdStrs = new String[arrangement.areas[i].seatingRows];
			arrangement.areas[i].gridSeatNum = new int[arrangement.areas[i].seatingRows][];
			arrangement.areas[i].seatStatus = new int[arrangement.areas[i].seatingRows][];
			arrangement.areas[i].seatNumber = new String[arrangement.areas[i].seatingRows][];
			// Each row supplies three tokens: a numeric row id, the row id text and a
			// space-separated list of seats.
			for (int j = 0; j < arrangement.areas[i].seatingRows; j++) {
				arrangement.areas[i].rowIds[j] = Integer.parseInt(st.nextToken());

				arrangement.areas[i].rowIdStrs[j] = st.nextToken();

				String seats = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(seats, " ");
				int seatCount = st2.countTokens();
				arrangement.areas[i].gridSeatNum[j] = new int[seatCount];
				arrangement.areas[i].seatStatus[j] = new int[seatCount];
				arrangement.areas[i].seatNumber[j] = new String[seatCount];

				int k = 0;
				while (st2.hasMoreTokens()) {
					String seat = st2.nextToken();
					int t = seat.length() - 7; // the last 7 chars hold grid index and status
					// For seat "a121F00003", t is 3, which gives seat number "A12", grid digits
					// '1' and 'F', and status character '3'; the four characters between the grid
					// index and the status are not read.
					arrangement.areas[i].seatNumber[j][k] = seat.substring(0, t).trim().toUpperCase();
					// grid index: two base-62 digits
					int index = 0;
					// Digits map 0-9 to 0-9, A-Z to 10-35 and a-z to 36-61, and the first digit is
					// weighted by 62, so '1','F' give 62 + 15 = 77 and the range is 0 to 3843.
					char digit = seat.charAt(t);
					if (digit >= 'A' && digit <= 'Z') {
						index = 62 * (digit - 'A' + 10);
					} else if (digit >= 'a' && digit <= 'z') {
						index = 62 * (digit - 'a' + 36);
					} else if (digit >= '0' && digit <= '9') {
						index = 62 * (digit - '0');
					} else {
						throw new IllegalArgumentException();
					}

					digit = seat.charAt(t + 1);
					if (digit >= 'A' && digit <= 'Z') {
						index += digit - 'A' + 10;
					} else if (digit >= 'a' && digit <= 'z') {
						index += digit - 'a' + 36;
					} else if (digit >= '0' && digit <= '9') {
						index += digit - '0';
					} else {
						// The offending character and its code are logged before the
						// IllegalArgumentException; a bad first digit throws without logging.
						Log.i("BookingStep1Task", "parseSeating: '" + digit + "'" + "(" + (int) digit + ") ");
						throw new IllegalArgumentException();
					}
					arrangement.areas[i].gridSeatNum[j][k] = index;

					arrangement.areas[i].seatStatus[j][k] = Integer.parseInt(seat.substring(t + 6, t + 7));

					k++;
				}
			}
		}

		return error;
	}
	
	/**
	 * cancelProcessed limits the listener to one cancellation notice.
	 */
	private void processCanceled(){
		if (downloader != null){
			downloader.cancel();
		}
		if (listener != null && !cancelProcessed){
			cancelProcessed = true;
			listener.onFailed(id, "processCanceled");
		}
	}

	@Override
	public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
		if (isCanceled){
			processCanceled();
		}
	}

}
