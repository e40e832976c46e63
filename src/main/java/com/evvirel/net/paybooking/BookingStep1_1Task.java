/*
 * Posts booking step 1_1 to the paybooking URL with the member's name and password, the card
 * number when one is set, the session time and the requested ticket counts as a JSON array. A
 * reply with an "error" key stores the code and reports it through onFailed(int); otherwise a list
 * of TicketType values is passed to onSucceed. Cancellation is checked before and after the post,
 * and processCanceled reports it to the listener at most once.
 */
package com.evvirel.net.paybooking;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.vieshow.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking step 1_1. It retrieves the available counts per card brand.
 */
public class BookingStep1_1Task extends DataRetrievalTask<ArrayList<BookingStep1_1Task.TicketType>> implements OnDownloaded{

	public static enum CardBrand {
		COBRAND,
		GENERALLY;

		/**
		 * Exactly "COBRAND" gives COBRAND; any other text, including "cobrand", gives GENERALLY.
		 */
		public static CardBrand parse(String type) {
			return type.equals("COBRAND")? COBRAND : GENERALLY;
		}
		
		@Override
		public String toString() {
			// Returns the constant's own name, so parse(toString()) gives back the same constant.
			return this == COBRAND? "COBRAND" : "GENERALLY";
		}
	}
	
	/**
	 * Immutable pair of a card brand and its day quantity.
	 */
	public static class TicketType {
		public final CardBrand brand;
		public final int dayQty;

		public TicketType(CardBrand brand, int dayQty) {
			this.brand = brand;
			this.dayQty = dayQty;
		}
	}
	
	static final int SUCCESS = 0;
	public static final int ERROR_GENERIC = 1;
	public static final int ERROR_NOT_ENOUGH_SEATS = 2;
	
	private final String sessionTime;
	/**
	 * Sent in array order: counts {2, 0, 1} become ticket_type_code "[2,0,1]".
	 */
	private final int[] ticketTypes;
	private Downloader downloader;
	private int error;
	
	
	
	/**
	 * Create booking task for step 1_1.
	 * @param sessionTime session time
	 * @param ticketTypes Counts by types 
	 */
	public BookingStep1_1Task(String sessionTime, int[] ticketTypes){
		super(DataRetrievalManager.DataType.ID_BOOKING_PROCESS, false);
		this.sessionTime = sessionTime;
		this.ticketTypes = ticketTypes;
	}
	
	public int getError() {
		return error;
	}
	
	@Override
	public void onRun() {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		String url = settings.getUrlPaybooking();
		try{
			if (isCanceled){
				processCanceled();
				return;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("member_id", settings.getUserName()));
			params.add(new BasicNameValuePair("member_pass", settings.getUserPass()));
			String card = settings.getUserCard();
			// The card number is sent only when it is non-null and non-empty.
			if (card != null && !card.equals("")) {
				params.add(new BasicNameValuePair("cardnumber", card));
			}
			
			params.add(new BasicNameValuePair("session_time", sessionTime));
			JSONArray json = new JSONArray();
			for(int i = 0; i < ticketTypes.length; ++i) {
				json.put(ticketTypes[i]);
			}
			params.add(new BasicNameValuePair("ticket_type_code", json.toString()));
			
			params.add(new BasicNameValuePair("step", "1_1"));
			params.add(new BasicNameValuePair("api_version", "2"));
			
			String result = post(url, params);
			
			if (isCanceled){
				processCanceled();
				return;
			}

			JSONObject jobj = new JSONObject(result); 
			
			if(jobj.has("error")) {
				// Kept for getError; it stays 0 after a successful reply.
				error = jobj.getInt("error");
				onFailed(error);
			} else {
				ArrayList<TicketType> ticketTypes = new ArrayList<TicketType>();
				
				final int len = jobj.length();
				for(int i = 0; i < len; ++i) {
					TicketType tt = new TicketType(CardBrand.parse(jobj.getString("???")), jobj.getInt("???")); 
					ticketTypes.add(tt);
				}
				
				onSucceed(ticketTypes);
			}
		} catch (IOException e) {
			// I/O and JSON failures are reported as text messages, while server errors go out as
			// the numeric code.
			e.printStackTrace();
			onFailed("IOException");
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("JSONException");
		}
	}
	
	private void processCanceled() {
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
