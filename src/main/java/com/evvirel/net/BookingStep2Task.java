/*
 * Supplies the booking-process URL and the ticket-type order data for the second booking step. The
 * constructor passes theater, session, ticket list, description and seat arrangement on to
 * BaseBookingStep2Task.
 */
package com.evvirel.net;

import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.BookingMovie;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BookingStep2Task extends BaseBookingStep2Task {

   public BookingStep2Task(String theaterId, String sessionId,
         ArrayList<BookingMovie.BookingMovieDetail> bookingList, String ticketDesc,
         BookingStep1Task.TheaterArrangement arrangements) {
      super(theaterId, sessionId, bookingList, ticketDesc, arrangements);
   }

   @Override
   protected String getUrl() {
      return ApplicationSettings.getInstance().getUrlBookingProcess();
   }

   @Override
   protected void setupPost(List<NameValuePair> params) {
      // Builds "|T|", where T counts the types with tickets, then "type|count|price|" for each
      // such type, with the price times 100. For type A with 2 tickets and type B with 0, the
      // result is "|1|A|2|", then A's scaled price and '|'.
      int i;
      StringBuilder sb = new StringBuilder();
      sb.append('|');
      int typeCount = 0;
      for (i = 0; i < bookingList.size(); i++) {
         if (bookingList.get(i).ticketCounts > 0) {
            typeCount++;
         }
      }
      sb.append(typeCount);
      sb.append('|');
      for (i = 0; i < bookingList.size(); i++) {
         BookingMovie.BookingMovieDetail bmd = bookingList.get(i);
         if (bmd.ticketCounts > 0) {
            sb.append(bmd.ticketType);
            sb.append('|');
            sb.append(bmd.ticketCounts);
            sb.append('|');
            // The group surcharge replaces the ticket price only when the ticket is a group
            // redemption and the surcharge is positive.
            if (bmd.groupRedemption && bmd.groupSurcharge > 0) {
               sb.append(bmd.groupSurcharge * 100);
            } else {
               sb.append(bmd.ticketPrice * 100);
            }
            sb.append('|');
         }
      }
      params.add(new BasicNameValuePair("orderdata", sb.toString()));
   }
}
