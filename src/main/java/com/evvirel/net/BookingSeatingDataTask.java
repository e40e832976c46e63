/*
 * Fetches the seat layout for an open booking transaction by posting step "21" with the session,
 * the cinema booking id and the transaction id. A reply with an "error" key fails with {code,
 * message}. Otherwise BookingStep1Task.parseSeating fills a fresh TheaterArrangement carrying this
 * transId, which goes to onSucceed on SUCCESS and to onFailed with the bare code otherwise.
 * Cancellation is checked before the post, after it and before parsing.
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

public class BookingSeatingDataTask extends DataRetrievalTask<BookingStep1Task.TheaterArrangement>
      implements
         OnDownloaded {

   private final String theaterId;
   private final String sessionId;
   private final String transId;
   private int error;
   private String errorMsg;
   private Downloader downloader;

   public BookingSeatingDataTask(String theaterId, String sessionId, String transId) {
      super(DataRetrievalManager.DataType.ID_BOOKING_SEATING, false);
      this.theaterId = theaterId;
      this.sessionId = sessionId;
      this.transId = transId;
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
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("session_id", sessionId));
            // Expects getById to return a theater for theaterId; the cinema id sent is that
            // theater's booking id, not theaterId itself.
            params.add(new BasicNameValuePair("cinema_id", app.getTheaterManager()
                  .getById(theaterId).getBookingId()));
            params.add(new BasicNameValuePair("transid", transId));
            params.add(new BasicNameValuePair("step", "21"));
            params.add(new BasicNameValuePair("api_version", "2"));

            String result = post(url, params);

            if (isCanceled) {
               processCanceled();
            } else {
               // Here the reply is only checked for an "error" key; parseSeating parses the whole
               // reply again and reads its "result" string.
               JSONObject jobj = new JSONObject(result);
               if (jobj.has("error")) {
                  error = jobj.getInt("error");
                  errorMsg = jobj.getString("message");
                  Object[] errorDetail = {Integer.valueOf(error), errorMsg};
                  onFailed(errorDetail);
               } else {
                  if (isCanceled) {
                     processCanceled();
                  } else {
                     BookingStep1Task.TheaterArrangement arrangement = new BookingStep1Task.TheaterArrangement();
                     arrangement.transId = transId;
                     // Kept in the field, so getError() also reports a parse result.
                     error = BookingStep1Task.parseSeating(result, arrangement);
                     // A reply whose first token is not GETSESSIONSEATDATA makes parseSeating
                     // return ERROR_NOT_ENOUGH_SEATS, which reaches onFailed without a message.
                     if (error == BookingStep1Task.SUCCESS) {
                        onSucceed(arrangement);
                     } else {
                        onFailed(error);
                     }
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
    * Same once-only cancellation report as the other booking tasks: cancel any set downloader,
    * then notify the listener if cancelProcessed is still false.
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
    * Only watches for cancellation while a download is in progress.
    */
   @Override
   public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
      if (isCanceled) {
         processCanceled();
      }
   }

}
