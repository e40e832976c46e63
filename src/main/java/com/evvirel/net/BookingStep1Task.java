/*
 * Starts a booking by posting step "1" with the session, the cinema booking id and the member
 * name, and parses the server's seat map for later steps. onRun reads the available seat count and
 * a transaction id from the reply and stores the id in ApplicationSettings. It then hands a
 * TheaterArrangement holding both to onSucceed. parseSeating is a static parser, also called by
 * BookingSeatingDataTask, that fills the layout size and the per-area seat grids of a
 * TheaterArrangement from the '|' separated "result" string.
 */
package com.evvirel.net;

import android.util.Log;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingStep1Task
      extends
         DataRetrievalTask<BookingStep1Task.TheaterArrangement>
      implements
         OnDownloaded {

   /**
    * Return codes of parseSeating; SUCCESS is package-private, while the two error codes are
    * public.
    */
   static final int SUCCESS = 0;
   public static final int ERROR_GENERIC = 1;
   public static final int ERROR_NOT_ENOUGH_SEATS = 2;

   private final String theaterId;
   private final String sessionId;
   /**
    * Holds the server's error code when the reply has an "error" key, and 0 otherwise.
    */
   private int error;
   private Downloader downloader;

   public BookingStep1Task(String theaterId, String sessionId) {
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
         } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("session_id", sessionId));
            params.add(new BasicNameValuePair("cinema_id", app.getTheaterManager()
                  .getById(theaterId).getBookingId()));
            params.add(new BasicNameValuePair("member_id", app.getUserName()));
            params.add(new BasicNameValuePair("step", "1"));
            params.add(new BasicNameValuePair("api_version", "2"));

            String result = post(url, params);

            if (isCanceled) {
               processCanceled();
            } else {
               JSONObject jobj = new JSONObject(result);
               if (jobj.has("error")) {
                  error = jobj.getInt("error");
                  // Unlike the seating tasks, failure here carries only the Integer code and no
                  // message.
                  onFailed(Integer.valueOf(error));
               } else {
                  TheaterArrangement arrangement = new TheaterArrangement();
                  arrangement.availableSeats = jobj.getInt("seats");
                  arrangement.transId = jobj.getString("transid");
                  // Saved in application settings so later steps can reuse the transaction; the
                  // same id also travels in the arrangement.
                  app.setTransId(arrangement.transId);
                  onSucceed(arrangement);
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
    * Requires a JSON object with a "result" string and throws JSONException otherwise.
    * StringTokenizer drops empty tokens, so adjacent '|' yield nothing and every position below
    * counts only non-empty fields. Tokens that run out or fail to parse raise
    * NoSuchElementException, NumberFormatException or IllegalArgumentException, which are not
    * caught here.
    */
   public static int parseSeating(final String result, TheaterArrangement arrangement)
         throws JSONException {
      JSONObject jobj = new JSONObject(result);
      String str = jobj.getString("result");
      StringTokenizer st = new StringTokenizer(str, "|");
      // Only a first token of GETSESSIONSEATDATA is parsed; any other marker returns
      // ERROR_NOT_ENOUGH_SEATS without touching arrangement.
      if (st.nextToken().equals("GETSESSIONSEATDATA")) {
         // Four fields after the marker are skipped unread before the layout size.
         st.nextToken();
         st.nextToken();
         st.nextToken();
         st.nextToken();

         arrangement.rows = Integer.parseInt(st.nextToken());
         arrangement.columns = Integer.parseInt(st.nextToken());
         arrangement.numAreas = Integer.parseInt(st.nextToken());
         // Each area takes seven header fields and then three fields per seating row: a numeric
         // row id, a row label and a space separated list of seat tokens.
         arrangement.areas = new TheaterArea[arrangement.numAreas];
         for (int areaIdx = 0; areaIdx < arrangement.numAreas; areaIdx++) {
            arrangement.areas[areaIdx] = new TheaterArea();
            arrangement.areas[areaIdx].areaNumber = Integer.parseInt(st.nextToken());
            arrangement.areas[areaIdx].areaCategoryCode = st.nextToken();
            arrangement.areas[areaIdx].areaYStart = Integer.parseInt(st.nextToken());
            arrangement.areas[areaIdx].areaXStart = Integer.parseInt(st.nextToken());
            arrangement.areas[areaIdx].selectable = st.nextToken().equals("Y");
            arrangement.areas[areaIdx].desc = st.nextToken();
            // StringTokenizer does not drop a token made only of whitespace, so a blank token here
            // is skipped and the next one is taken as the row count.
            str = st.nextToken().trim();
            if (str.length() == 0) {
               str = st.nextToken().trim();
            }
            arrangement.areas[areaIdx].seatingRows = Integer.parseInt(str);

            arrangement.areas[areaIdx].rowIds = new int[arrangement.areas[areaIdx].seatingRows];
            arrangement.areas[areaIdx].rowIdStrs = new String[arrangement.areas[areaIdx].seatingRows];
            arrangement.areas[areaIdx].gridSeatNum = new int[arrangement.areas[areaIdx].seatingRows][];
            arrangement.areas[areaIdx].seatStatus = new int[arrangement.areas[areaIdx].seatingRows][];
            arrangement.areas[areaIdx].seatNumber = new String[arrangement.areas[areaIdx].seatingRows][];

            for (int j = 0; j < arrangement.areas[areaIdx].seatingRows; j++) {
               arrangement.areas[areaIdx].rowIds[j] = Integer.parseInt(st.nextToken());
               arrangement.areas[areaIdx].rowIdStrs[j] = st.nextToken();
               String seatsStr = st.nextToken();

               StringTokenizer st2 = new StringTokenizer(seatsStr, " ");
               // Row arrays are sized by that row's number of seat tokens, so rows in one area can
               // differ in length.
               int numSeatsForRow = st2.countTokens();
               arrangement.areas[areaIdx].gridSeatNum[j] = new int[numSeatsForRow];
               arrangement.areas[areaIdx].seatStatus[j] = new int[numSeatsForRow];
               arrangement.areas[areaIdx].seatNumber[j] = new String[numSeatsForRow];

               int col = 0;
               while (st2.hasMoreTokens()) {
                  str = st2.nextToken();
                  // Each seat token ends in seven fixed characters: two grid digits, four unread
                  // characters and one status digit, and everything before them is the seat
                  // number. For a 10-character token, initLength is 3, chars 0-2 give the seat
                  // number, chars 3-4 the grid value and char 9 the status. A token shorter than
                  // seven characters makes substring throw.
                  int initLength = str.length() - 7;
                  arrangement.areas[areaIdx].seatNumber[j][col] = str
                        .substring(0, initLength).trim().toUpperCase();
                  // two base-62 digits give the grid position of the seat
                  int index;
                  int val;
                  // Digits map 0-9 to 0-9, A-Z to 10-35 and a-z to 36-61, high digit first. So
                  // "1A" gives 1*62 + 10 = 72, and the largest pair, "zz", gives 3843.
                  char c = str.charAt(initLength);
                  if (c >= 'A' && c <= 'Z') {
                     val = c - 'A' + 10;
                  } else if (c >= 'a' && c <= 'z') {
                     val = c - 'a' + 36;
                  } else if (c >= '0' && c <= '9') {
                     val = c - '0';
                  } else {
                     throw new IllegalArgumentException();
                  }
                  val *= 62;

                  c = str.charAt(initLength + 1);
                  if (c >= 'A' && c <= 'Z') {
                     val += c - 'A' + 10;
                  } else if (c >= 'a' && c <= 'z') {
                     val += c - 'a' + 36;
                  } else if (c >= '0' && c <= '9') {
                     val += c - '0';
                  } else {
                     // Only the second digit logs the offending character before throwing.
                     Log.i("BookingStep1Task", "parseSeating: '" + c + "'(" + (int) c
                           + ") ");
                     throw new IllegalArgumentException();
                  }

                  arrangement.areas[areaIdx].gridSeatNum[j][col] = val;
                  // initLength + 6 is the token's last character, read as a one-digit status; a
                  // non-digit there throws NumberFormatException.
                  index = initLength + 6;
                  arrangement.areas[areaIdx].seatStatus[j][col] = Integer
                        .parseInt(str.substring(index, index + 1));

                  col++;
               }
            }
         }
         return SUCCESS;
      }

      return ERROR_NOT_ENOUGH_SEATS;
   }

   /**
    * Cancels a set downloader and reports the cancellation to the listener only once.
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

   @Override
   public void dataDownloaded(byte[] buffer, int maxRead) throws IOException {
      if (isCanceled) {
         processCanceled();
      }
   }

   /**
    * Carries step 1's transId and availableSeats and parseSeating's rows, columns, numAreas and
    * areas; each producer fills only its own fields.
    */
   public static class TheaterArrangement implements Serializable {

      private static final long serialVersionUID = 6771698381862149019L;
      public String transId;
      public int availableSeats;
      public int rows;
      public int columns;
      public int numAreas;
      public TheaterArea[] areas;
   }

   /**
    * One seating area. rowIds, rowIdStrs and the outer dimension of the three 2-D arrays all have
    * length seatingRows, and the inner arrays of a row share that row's seat count, so [row][col]
    * names the same seat in each.
    */
   public static class TheaterArea implements Serializable {

      private static final long serialVersionUID = -7498076588330137618L;
      public int areaNumber;
      public String areaCategoryCode;
      public int areaYStart;
      public int areaXStart;
      public boolean selectable;
      public String desc;
      public int seatingRows;
      public int[] rowIds;
      public String[] rowIdStrs;
      public String[][] seatNumber;
      public int[][] gridSeatNum;
      public int[][] seatStatus;
   }

}
