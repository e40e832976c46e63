/*
 * Sends the ordered food for an existing client and transaction to the booking-process URL. onRun
 * checks isCanceled, builds the pipe-delimited order string from foodList, and posts it with the
 * step, API version and ids. It checks isCanceled again before reading the reply. A reply with an
 * "error" key ends in onFailed with the server message, and any other reply ends in
 * onSucceed(null). I/O, JSON or runtime exceptions end in onFailed with the raw reply appended.
 */
package com.evvirel.net.paybooking;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.BookingFood;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BookingFoodTask 送出餐點
 */
public class BookingFoodTask extends DataRetrievalTask<Void> implements OnDownloaded{

	/**
	 * Step 3_1: sends the food order for an existing transaction. A reply with an "error" field
	 * stores its code in error and fails with the server message.
	 */
	private final ArrayList<BookingFood> foodList;
	private Downloader downloader;
	private final String clientId;
	private final String transId;
	private int error;
	
	
	
	/**
	 * Create booking task to submit the food order.
	 * @param clientId client id
	 * @param transId    transId
	 * @param foodList ordered food
	 */
	public BookingFoodTask(String clientId, String transId, ArrayList<BookingFood> foodList){
		super(DataRetrievalManager.DataType.ID_BOOKING_PROCESS, false);
		this.clientId = clientId;
		this.transId = transId;
		this.foodList = foodList;
	}
	
	public int getError() {
		return error;
	}
	
	@Override
	public void onRun() {
		// Declared outside the try so the failure messages can include the reply; it is still null
		// when post itself throws.
		String result = null;
		ApplicationSettings settings = ApplicationSettings.getInstance();
		String url = settings.getUrlBookingProcess(); 
		try{
			if (isCanceled){
				processCanceled();
				return;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// 排除 member_id , member_pass 欄位
			params.add(new BasicNameValuePair("step", "3_1"));
			params.add(new BasicNameValuePair("api_version", "2"));
			
			// The format is "|n|" followed by "id|count|price|" per item; items A x2 at 100 and B
			// x1 at 50 give "|2|A|2|100|B|1|50|", and an empty list gives "|0|".
			StringBuffer orderStr = new StringBuffer();
			orderStr.append('|');
			orderStr.append(foodList.size());
			orderStr.append('|');
			for (int i = 0; i < foodList.size(); i++) {
				BookingFood bf = foodList.get(i);
				orderStr.append(bf.getId());
				orderStr.append('|');
				orderStr.append(bf.getCount());
				orderStr.append('|');
				orderStr.append(bf.getPrice());
				orderStr.append('|');
			}
			
			params.add(new BasicNameValuePair("order", orderStr.toString()));
			params.add(new BasicNameValuePair("clientId", clientId));
			params.add(new BasicNameValuePair("transId", transId));
			
			result = post(url, params);

			if (isCanceled){
				processCanceled();
				return;
			}

			JSONObject jobj = new JSONObject(result);
			if (jobj.has("error")) {
				// Stored before onFailed so a listener can read it through getError; it stays 0
				// when the reply has no "error" key.
				error = jobj.getInt("error");
				onFailed(jobj.getString("message"));
				return;
			}
			onSucceed(null);

		} catch (IOException e) {
			e.printStackTrace();
			onFailed("IOException, result=" + result);
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("JSONException, result=" + result);
		} catch (RuntimeException e) {
			e.printStackTrace();
			onFailed("JSONException, result=" + result);
		}
	}
	
	/**
	 * Guards with cancelProcessed so the listener is told of the cancellation at most once,
	 * whether the call comes from onRun or from dataDownloaded.
	 */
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
