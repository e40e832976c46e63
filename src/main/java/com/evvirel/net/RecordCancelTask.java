/*
 * Asks the booking service to cancel one booked transaction. onRun posts the transaction id, the
 * theater's booking id, a fixed step value and the member name, then reads the JSON reply. An
 * error key fails with the server's message and stores the code. A result of "success" succeeds
 * with the transaction id, and any other reply fails with the transaction id.
 */
package com.evvirel.net;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordCancelTask extends DataRetrievalTask<String> implements OnDownloaded  {
	private Downloader downloader;
	private int error;
	private final String theaterId;
	private final String txnid;
	public RecordCancelTask(String theaterId, String txnid) {
		super(DataRetrievalManager.DataType.ID_BOOKING_CANCEL, false);
		this.theaterId = theaterId;
		this.txnid = txnid;
	}

	/**
	 * Returns the code from the last error reply, or 0 if none was received.
	 */
	public int getError() { return error; }

	@Override
	public void onRun() {
		ApplicationSettings app = ApplicationSettings.getInstance();
		String url = app.getUrlBookingProcess();
		try {
			if(isCanceled)
				processCanceled();
			else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("txnid", txnid));
				// theaterId must be known to the theater manager, whose entry supplies the booking
				// id sent as cinema_id.
				params.add(new BasicNameValuePair("cinema_id", app.getTheaterManager().getById(theaterId).getBookingId()));
				params.add(new BasicNameValuePair("step", "100"));
				
				params.add(new BasicNameValuePair("member_id", app.getUserName()));

				String result = post(url, params);
				

				try {
					JSONObject jobj = new JSONObject(result);
					if(jobj.has("error")) {
						error = jobj.getInt("error");
						onFailed(jobj.getString("message"));
						return;
					}
					else if(jobj.has("result") && jobj.getString("result").equals("success")) {
						onSucceed(txnid);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				onFailed(txnid);

			} 
		} catch (IOException e) {
			e.printStackTrace();
			onFailed("IOException");
		}
		
	}

    private void processCanceled() {
    	if(downloader != null)
    		downloader.cancel();
    	if(listener != null && !cancelProcessed){
    		cancelProcessed = true;
    		listener.onFailed(id, "processCanceled");
    	}
    }

    public void dataDownloaded(byte[] buf, int n) throws IOException {
    	if(isCanceled)
    		processCanceled();
    }

}
