/*
 * Fetches the signed-in member's booking records and turns them into Record objects. onRun posts
 * the member id and phone to the records URL and overwrites a cache file with the raw response. It
 * then parses the response with parseRecords, stores the list in ApplicationSettings and reports
 * success. Cancellation is checked before the post, after it and after parsing. processCanceled
 * guards with cancelProcessed so the listener gets at most one failure from it.
 */
package com.evvirel.net.paybooking;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.net.BookingSeatingCompleteTask;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.RecordRetrievalTask;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.data.TheaterDataManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class NewRecordRetrievalTask extends DataRetrievalTask<ArrayList<RecordRetrievalTask.Record>> implements OnDownloaded {

	
	private Downloader downloader;
	
	public NewRecordRetrievalTask() {
		super(DataRetrievalManager.DataType.ID_RETRIEVE_RECORDS, true);
	}
	
	private int error;
	
	public int getError() {
		return error;
	}
	@Override
	public void onRun() {
		ApplicationSettings app = ApplicationSettings.getInstance();
		String url = app.getUrlRecords();
		
		try {
			if(isCanceled) {
				processCanceled();
			} else {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("memberid", app.getUserName()));
				params.add(new BasicNameValuePair("phone", app.getUserPhone()));
				
				String result = post(url, params);
				
				if(isCanceled) {
					processCanceled();
				} else {
					// Any older cache is deleted first, so the file holds only this response,
					// written as UTF-8 bytes.
					File cacheFile = new  File(app.getDataDir(), Config.RECORD_CACHE);
					if(cacheFile.exists()) 
						cacheFile.delete();
					
					DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
					
					int startIdx = 0;

					result = result.substring(startIdx, result.length() - startIdx);
					
					byte buf[] = result.getBytes("UTF-8");
					dout.write(buf, 0, buf.length);
								
					dout.close();
								
					ArrayList<RecordRetrievalTask.Record> records = parseRecords(result);
					
					// The records are stored before the last cancellation check, so a run
					// cancelled at this point still leaves them in the settings.
					app.setTempRecords(records);
					
					if(isCanceled) {
						processCanceled();
					} else {
						onSucceed(records);
					}
				}
			}
		} catch(IOException exp) {
			exp.printStackTrace();
			
			onFailed("IOException");
		} catch(JSONException exp) {
			exp.printStackTrace();
			
			onFailed("JSONException");
		} 
	}
	
	/**
	 * Reads a JSON array and builds one Record per entry that parses fully. Entries that throw are
	 * logged and left out, so the list may be shorter than the array or empty.
	 */
	public static ArrayList<RecordRetrievalTask.Record> parseRecords(String result) throws JSONException {
		ArrayList<RecordRetrievalTask.Record> records = new ArrayList<RecordRetrievalTask.Record>();
		
		JSONArray jarray = new JSONArray(result);		
		JSONObject jobj;
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HHmm");
		
		long curTime = System.currentTimeMillis();
		
		for(int i = 0; i < jarray.length(); i++) {
			try {
				jobj = jarray.getJSONObject(i);
				
				RecordRetrievalTask.Record rec = new RecordRetrievalTask.Record();
				
				// 交易識別碼
				rec.transId = jobj.getString("TransIdTemp");
				rec.txnid = jobj.getString("TransactionRef");
				
				rec.theaterName = jobj.getString("cinema_name");
				rec.movieName = jobj.getString("movie_name");				
				
				rec.bookingDate = jobj.getString("order_date");
				rec.movieDate = jobj.getString("movie_date");
				rec.movieTime = jobj.getString("movie_time");
				
				try {
					rec.bookingDateDate = sdf1.parse(rec.bookingDate);
					// The last two characters of movie_time are dropped to fit HHmm. For example,
					// "193000" becomes "1930" and is joined to the yyyyMMdd date.
					rec.movieDateDate = sdf2.parse(rec.movieDate + " " + rec.movieTime.substring(0, (rec.movieTime.length() - 2)));
					
					// A showing that began before this parse started is marked as history.
					if(rec.movieDateDate.getTime() < curTime) {
						rec.isHistory = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}	
				
				
				rec.ticketCount = jobj.getString("tickets");
				
				// The ticket count may carry the theater id as "<<id>>"; otherwise look it up by name
				if(rec.ticketCount.indexOf("<<") < 0) {
					TheaterDataManager manager = ApplicationSettings.getInstance().getTheaterManager();
					
					// The lock keeps the list stable while it is searched. The first theater whose
					// Chinese name or description contains the record's theater name wins. If none
					// matches, theaterId stays unset.
					synchronized (manager) {
						for(int j = 0; j < manager.size(); j++) {
							TheaterData th = manager.getByIndex(j);
							
							if(th.getNameZh().contains(rec.theaterName) || th.getDesc().contains(rec.theaterName)) {
								rec.theaterId = th.getId();
								break;
							}
						}
					}
				} else {
					// For example, "2<<15>>" gives theaterId "15" and ticketCount "2".
					rec.theaterId = rec.ticketCount.substring(rec.ticketCount.indexOf("<<") + 2, rec.ticketCount.indexOf(">>"));
					
					rec.ticketCount = rec.ticketCount.substring(0, rec.ticketCount.indexOf("<<"));					
				}
				
				
				String prices = jobj.getString("prices");
				
				// The prices are split on '|' and the first three fields are skipped. The next
				// four are whole amounts divided by 100 with integer division. For example,
				// "a|b|c|25000|50000|0|2000" gives ticket 500, service 20 and total 520. Fewer
				// than seven fields throws NoSuchElementException, which is caught below.
				StringTokenizer st = new StringTokenizer(prices, "|");
				
				st.nextToken(); st.nextToken(); st.nextToken();
				
				int firstPrice = Integer.parseInt(st.nextToken()) / 100;					
				int tickets = Integer.parseInt(st.nextToken()) / 100;
				int food = Integer.parseInt(st.nextToken()) / 100;
				int service = Integer.parseInt(st.nextToken()) / 100;
				
				rec.ticket = tickets + " 元";
				rec.service = service + " 元";;
				rec.total = (tickets + food + service) + " 元";
				
				rec.seats = BookingSeatingCompleteTask.parseSeats(jobj.getString("seats"));
				
				records.add(rec);
			} catch(RuntimeException | JSONException runtimeExp) {
				Log.e("RecordRetrievalTask", "parseRecords FAILED: " + jarray.getJSONObject(i));
				runtimeExp.printStackTrace();
			}
		}
		
		return records;
	}
	
	/**
	 * Stops the downloader if one is set, then reports the cancel as a failure.
	 */
	private void processCanceled() {
		if(downloader != null)
			downloader.cancel();
		
		if(listener != null && !cancelProcessed) {
			cancelProcessed = true;
			
			listener.onFailed(id, "processCanceled");
		}
	}
	
	@Override
	public void dataDownloaded(byte[] fdata, int flen) throws IOException {
		if(this.isCanceled) {
			processCanceled();
			
			return;
		}
	}
}
