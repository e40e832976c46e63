/*
 * Ends a booking transaction by posting step "99" with the transaction id, the cinema booking id
 * and the member name. The reply is not read: any completed post counts as success and onSucceed
 * gets null, while an IOException fails with "IOException". A cancellation before or after the
 * post is reported once instead.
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

public class BookingTerminateTask extends DataRetrievalTask<Void>
      implements
         OnDownloaded {

   private int error;
   private final String transId;
   private final String theaterId;
   private Downloader downloader;

   public BookingTerminateTask(String theaterId, String transId) {
      super(DataRetrievalManager.DataType.ID_BOOKING_CANCEL, false);
      this.theaterId = theaterId;
      this.transId = transId;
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
         } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("transid", transId));
            params.add(new BasicNameValuePair("cinema_id", app.getTheaterManager()
                  .getById(theaterId).getBookingId()));
            params.add(new BasicNameValuePair("step", "99"));
            params.add(new BasicNameValuePair("member_id", app.getUserName()));

            // The response body is discarded, and unlike the other steps no api_version parameter
            // is sent.
            post(url, params);

            if (isCanceled) {
               processCanceled();
            } else {
               onSucceed(null);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
         onFailed("IOException");
      }
   }

   /**
    * Cancels a set downloader and notifies the listener once, guarded by cancelProcessed.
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
    * Only used to notice cancellation while data arrives.
    */
   @Override
   public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
      if (isCanceled) {
         processCanceled();
      }
   }

}
