/*
 * Sends the chosen seats for an open booking transaction to the booking endpoint as step 3 and
 * turns the reply into seat labels. onRun reads ticket counts per type from ApplicationSettings
 * and pairs them, in order, with the seats in bookedlist to build the orderdata string. It then
 * posts it and either reports the server's error code and message or passes the array from
 * parseSeats to onSucceed. Cancellation is checked before the post, after it and before parsing,
 * and is reported once through processCanceled.
 */
package com.evvirel.net;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.widgets.SeatSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSeatingCompleteTask extends DataRetrievalTask<String[]>
      implements
         OnDownloaded {

   private final String theaterId;
   private final String sessionId;
   private final String transId;
   /**
    * Set only when the reply carries an "error" key; it stays 0 on success and on IO or JSON
    * failure.
    */
   private int error;
   private String errorMsg;
   private Downloader downloader;
   /**
    * Seats in the order the orderdata loop consumes them; it must hold at least the sum of all
    * ticketCounts, since each ticket takes the next seat by index.
    */
   private final List<SeatSurfaceView.Seat> bookedlist;

   public BookingSeatingCompleteTask(String theaterId, String sessionId, String transId,
         List<SeatSurfaceView.Seat> bookedlist) {
      super(DataRetrievalManager.DataType.ID_BOOKING_SEATING, false);
      this.theaterId = theaterId;
      this.sessionId = sessionId;
      this.transId = transId;
      this.bookedlist = bookedlist;
   }

   public int getError() {
      return error;
   }

   public String getErrorMsg() {
      return errorMsg;
   }

   @Override
   public void onRun() {
      ApplicationSettings app = ApplicationSettings.getInstance();
      String url = app.getUrlBookingProcess();

      try {
         if (isCanceled) {
            processCanceled();
         } else {
            final ArrayList<BookingMovie.BookingMovieDetail> bmds = app.getBookingMovieDetail();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("session_id", sessionId));
            params.add(new BasicNameValuePair("cinema_id", app.getTheaterManager()
                  .getById(theaterId).getBookingId()));
            params.add(new BasicNameValuePair("transid", transId));

            // Index into bookedlist that advances once per ticket across all ticket types, so
            // seats are handed to types in list order.
            int count = 0;
            StringBuilder sb = new StringBuilder();
            // Produces "|N", then "|areaCat|areaId|rowId|gridSeatNum" per ticket, then a final
            // '|'. For example, one type with ticketCounts 2 and two seats gives
            // "|2|C|a1|r1|g1|C|a2|r2|g2|". N is bookedlist.size(), not the ticket total.
            sb.append('|');
            sb.append(bookedlist.size());
            for (int j = 0; j < bmds.size(); j++) {
               if (bmds.get(j).ticketCounts > 0) {
                  for (int i = 0; i < bmds.get(j).ticketCounts; i++) {
                     sb.append('|');
                     sb.append(bmds.get(j).areaCat);
                     sb.append('|');
                     SeatSurfaceView.Seat seat = bookedlist.get(count);
                     sb.append(seat.areaId);
                     sb.append('|');
                     // Row id and grid number come from the seat's area arrays, indexed by its row
                     // and column, which are the values parseSeating filled in.
                     sb.append(seat.area.rowIds[seat.seatRow]);
                     sb.append('|');
                     sb.append(seat.area.gridSeatNum[seat.seatRow][seat.seatColumn]);
                     count++;
                  }
               }
            }
            sb.append('|');
            params.add(new BasicNameValuePair("orderdata", sb.toString()));
            params.add(new BasicNameValuePair("step", "3"));
            params.add(new BasicNameValuePair("api_version", "2"));
            String result = post(url, params);

            if (isCanceled) {
               processCanceled();
            } else {
               JSONObject jobj = new JSONObject(result);
               // A reply with an "error" key fails with an Object[] of {Integer code, message};
               // getError and getErrorMsg return the same values afterwards.
               if (jobj.has("error")) {
                  error = jobj.getInt("error");
                  errorMsg = jobj.getString("message");
                  Object[] errorDetail = {Integer.valueOf(error), errorMsg};
                  onFailed(errorDetail);
               } else {
                  String seatsResult = jobj.getString("result");
                  if (isCanceled) {
                     processCanceled();
                  } else {
                     String[] finalSeats = parseSeats(seatsResult);
                     onSucceed(finalSeats);
                  }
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
    * Reads a '|' separated string. It skips one token, reads the ticket count and skips one more,
    * then for each ticket skips three tokens and joins the next two. For
    * "X|2|Y|a|b|c|D|5|a|b|c|E|6" it returns {"D5", "E6"}. Any exception, such as too few tokens or
    * a non-numeric count, yields the one-element array {""} rather than null.
    */
   public static String[] parseSeats(final String result) {
      String[] seats = null;
      try {
         StringTokenizer st = new StringTokenizer(result, "|");
         st.nextToken();
         int numTickets = Integer.parseInt(st.nextToken());
         st.nextToken();
         seats = new String[numTickets];
         for (int i = 0; i < numTickets; i++) {
            st.nextToken();
            st.nextToken();
            st.nextToken();
            seats[i] = st.nextToken() + st.nextToken();
         }
      } catch (Throwable t) {
         t.printStackTrace();
         seats = new String[] {""};
      }

      return seats;
   }

   /**
    * Cancels the downloader if one is set and tells the listener at most once, guarded by
    * cancelProcessed, because several checkpoints in onRun and dataDownloaded can reach here.
    */
   private void processCanceled() {
      if (downloader != null) {
         downloader.cancel();
      }
      if (listener != null && !cancelProcessed) {
         cancelProcessed = true;
         listener.onFailed(id, "processCanceled");
      }
   }

   /**
    * Download callback used only to notice cancellation; the bytes themselves are ignored.
    */
   @Override
   public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
      if (isCanceled) {
         processCanceled();
      }
   }

}
