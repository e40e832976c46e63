/*
 * Downloads the member's booking records, saves the raw reply to a cache file and parses it into
 * Record objects. onRun posts the member name and overwrites the RECORD_CACHE file in the data
 * directory with the reply as UTF-8. It then parses the reply with parseRecords and stores the
 * list on ApplicationSettings as temporary records. The list goes to onSucceed unless the task was
 * canceled meanwhile. parseRecords is static and takes the reply as a string, so it needs no task
 * instance.
 */
package com.evvirel.net;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evvirel.config.Config;
import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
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
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class RecordRetrievalTask extends DataRetrievalTask<ArrayList<RecordRetrievalTask.Record>> implements OnDownloaded  {
	private Downloader downloader;
	private int error;

	/**
	 * Plain holder for one booking; parseRecords fills its fields, and theaterId stays null when
	 * no theater matches.
	 */
	public static class Record {
		public String transId;
		public String txnid;
		public String bookingDate;
		public Date bookingDateDate;
		public String movieDate;
		public Date movieDateDate;
		public boolean isHistory;
		public String movieTime;
		public String theaterName;
		public String theaterId;
		public String movieName;
		public String ticketCount;
		public String ticket;
		public String service;
		public String total;
		public String[] seats;
	}
	
	
	public RecordRetrievalTask() {
		super(DataRetrievalManager.DataType.ID_RETRIEVE_RECORDS, true);
	}

	public int getError() { return error; }

	@Override
	public void onRun() {
		ApplicationSettings app = ApplicationSettings.getInstance();
		String url = app.getUrlRecords();
		try {
			if(isCanceled)
				processCanceled();
			else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("memberid", app.getUserName()));

				String result = post(url, params);
				
		    	if(isCanceled)
		    		processCanceled();
		    	else {
		    		int startIdx = 0;
		    		
		    		File f = new File(app.getDataDir(), Config.RECORD_CACHE);
		    		// The file is deleted and rewritten on each successful download, so it holds
		    		// the latest reply.
		    		if(f.exists()) f.delete();
		    		// A failure while writing the cache is also an IOException, so it is reported
		    		// as "IOException" and no records are parsed.
		    		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		    		result = result.substring(startIdx, result.length() - startIdx);
		    		byte[] data = result.getBytes("UTF-8");
					dout.write(data, 0, data.length);
					dout.close();

	    			ArrayList<Record> records = parseRecords(result);

					// Stored before the cancellation check, so a cancel at this point still leaves
					// the new list on ApplicationSettings.
					app.setTempRecords(records);
					
					if(isCanceled)
			    		processCanceled();
					else {
						onSucceed(records);
			    	}
				}
			
		    	
		    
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
	 * A record that throws a RuntimeException, or a JSONException from a missing field, is logged
	 * and dropped. A response that is not an array of objects aborts the whole parse.
	 */
	public static ArrayList<Record> parseRecords(String result) throws JSONException {
		ArrayList<Record> records = new ArrayList<Record>();
		JSONArray jarray = new JSONArray(result);
		
		// Both formats are local, so each call gets its own instances.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HHmm");
		long curTime = System.currentTimeMillis();
		for(int i=0; i<jarray.length(); ++i) {
			try {
			JSONObject jobj = jarray.getJSONObject(i);
			Record rec = new Record();
			rec.transId = jobj.getString("TransIdTemp");
			rec.txnid = jobj.getString("TransactionRef");
			rec.theaterName = jobj.getString("cinema_name");
			rec.movieName = jobj.getString("movie_name");
			rec.bookingDate = jobj.getString("order_date");
			rec.movieDate = jobj.getString("movie_date");
			rec.movieTime = jobj.getString("movie_time");
			try {
				rec.bookingDateDate = sdf1.parse(rec.bookingDate);
				// movieTime drops its last two characters, for example "193000" becomes "1930". A
				// showing earlier than the time captured before the loop marks the record as
				// history. A parse failure leaves the remaining Date fields null and isHistory
				// false.
				rec.movieDateDate = sdf2.parse(rec.movieDate+" "+rec.movieTime.substring(0, rec.movieTime.length()-2));
				if(rec.movieDateDate.getTime() < curTime)
					rec.isHistory = true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			rec.ticketCount = jobj.getString("tickets");

			// Without a "<<" marker the theater is found by name. The first theater whose Chinese
			// name or description contains theaterName wins, and the search holds the manager's
			// lock.
			if(rec.ticketCount.indexOf("<<") < 0) {
				
				TheaterDataManager manager = ApplicationSettings.getInstance().getTheaterManager();
				synchronized(manager) {
					for(int j=0; j<manager.size(); ++j) {
						TheaterData th = manager.getByIndex(j);
						if(th.getNameZh().contains(rec.theaterName)|| th.getDesc().contains(rec.theaterName)) {
							rec.theaterId = th.getId();
							break;
						}
					}
				}
			}
			else {
				// A marked count carries the theater id, for example "2<<T01>>" gives theaterId
				// "T01" and ticketCount "2".
				rec.theaterId = rec.ticketCount.substring(rec.ticketCount.indexOf("<<")+2, rec.ticketCount.indexOf(">>"));
				rec.ticketCount = rec.ticketCount.substring(0, rec.ticketCount.indexOf("<<"));
			}
			
			// "|"-separated: three leading fields are skipped, the following amounts are divided by 100
			String prices = jobj.getString("prices");
			StringTokenizer st = new StringTokenizer(prices, "|");
			st.nextToken();
			st.nextToken();
			st.nextToken();

			// For example "a|b|c|1200|2400|0|300" gives tickets 24, food 0 and service 3, so total
			// reads "27 元". Integer division drops any remainder.
			int firstPrice = Integer.parseInt(st.nextToken()) / 100;
			int tickets = Integer.parseInt(st.nextToken()) / 100;
			int food = Integer.parseInt(st.nextToken()) / 100;
			int service = Integer.parseInt(st.nextToken()) / 100;
			rec.ticket = tickets+" 元";
			rec.service = service+" 元";
			rec.total = tickets+food+service+" 元";
			rec.seats = BookingSeatingCompleteTask.parseSeats(jobj.getString("seats"));
			
			records.add(rec);
			}
			catch(RuntimeException | JSONException runtimeExp) {
				Log.e("RecordRetrievalTask", "parseRecords FAILED: "+jarray.getJSONObject(i));
				runtimeExp.printStackTrace();
			}
		}
    	
		return records;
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
