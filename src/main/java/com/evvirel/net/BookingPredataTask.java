/*
 * Posts a theater's booking id and a date, then builds a DataManager of BookingMovie objects, each
 * holding its sessions, from the JSON array returned. Each session's time text becomes an HH:MM
 * display string and an absolute time in milliseconds offset from dateCal. If settings ask for it,
 * the reply is first rewritten by reparseJson. Cancellation is checked before the post, after it
 * and after parsing. It is reported to the listener at most once, and a parse error fails the
 * whole task with no partial result.
 */
package com.evvirel.net;

import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.BookingMovie;
import com.evvirel.vieshow.data.DataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingPredataTask extends DataRetrievalTask<DataManager<BookingMovie>> implements OnDownloaded {

    private final String theaterId, date;
    private final Calendar dateCal;

    public BookingPredataTask(String theaterId, String date, Calendar dateCal) {
        super(DataRetrievalManager.DataType.ID_BOOKING_PREDATA, true);
        this.theaterId = theaterId;
        this.date = date;
        this.dateCal = dateCal;
    }

    @Override
    public void onRun() {
        ApplicationSettings app = ApplicationSettings.getInstance();
        String url = app.getUrlBooking();
        try {
            if (isCanceled) {
                processCanceled();
                return;
            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("cinema_id", app.getTheaterManager().getById(theaterId).getBookingId()));
            nvps.add(new BasicNameValuePair("date", date));
            String result = post(url, nvps);

            // Applied only when settings enable it; its output must still parse as a JSON array.
            if (app.reparseJson())
                result = reparseJson(result);

            if (isCanceled) {
                processCanceled();
            } else {
                DataManager<BookingMovie> bookingMovieManager = new DataManager<BookingMovie>();
                try {
                    JSONArray jarray = new JSONArray(result);
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.getJSONObject(i);

                        BookingMovie bm = new BookingMovie(jobj.getString("Movie_ID"), jobj.getString("Movie_Name"),
                                jobj.getString("Movie_Name_2"), jobj.getString("Rating"), jobj.getString("Movie_HOCode"),
                                theaterId);

                        JSONArray ja2 = jobj.getJSONArray("Sessions");
                        for (int j = 0; j < ja2.length(); j++) {
                            JSONObject jo2 = ja2.getJSONObject(j);
                            BookingMovie.Session session = new BookingMovie.Session();
                            session.id = jo2.getString("Session_ID");
                            String time = jo2.getString("Time");
                            // The last two characters are dropped, then the final two digits are
                            // minutes and the rest hours. For example 143000 becomes 1430, giving
                            // 14 and 30 and the string 14:30, while 93000 gives 09:30.
                            time = time.substring(0, time.length() - 2);
                            int thr = Integer.parseInt(time.substring(0, time.length() - 2));
                            int tmin = Integer.parseInt(time.substring(time.length() - 2, time.length()));
                            session.timeStr = (thr < 10 ? "0" : "") + thr + ":" + (tmin < 10 ? "0" : "") + tmin;
                            // Offset from dateCal: 14:30 adds 870 minutes, or 52,200,000 ms. Hours
                            // up to 6 get another 86,400,000 ms, so 06:45 moves to the next day
                            // but 07:00 does not.
                            session.time = dateCal.getTimeInMillis() + (thr * 60 + tmin) * 60 * 1000;
                            // early-morning sessions belong to the following day
                            if (thr <= 6)
                                session.time += 86400 * 1000;
                            session.seats = jo2.getInt("Seats_Available");
                            bm.addSession(session);
                            session.priceCode = jo2.getString("Price_group_code");
                        }
                        // Sorted once all of the movie's sessions are added; the order is defined
                        // by BookingMovie.sort.
                        bm.sort();
                        bookingMovieManager.add(bm);
                    }
                } catch (JSONException e) { // json parsing
                    e.printStackTrace();
                    onFailed("JSONException");
                    return;
                }
                // Checked again after parsing, so a cancel that arrives during parsing still
                // suppresses onSucceed.
                if (isCanceled) {
                    processCanceled();
                    return;
                } else
                    onSucceed(bookingMovieManager);
            }
        } catch (IOException e) {
            e.printStackTrace();
            onFailed("IOException");
        }
    }

    /**
     * This task holds no downloader, so cancellation only notifies the listener, once, guarded by
     * cancelProcessed.
     */
    private void processCanceled() {
        if (listener != null && !cancelProcessed) {
            cancelProcessed = true;
            listener.onFailed(id, "processCanceled");
        }
    }

    @Override
    public void dataDownloaded(byte[] data, int len) throws IOException {
        if (isCanceled) {
            processCanceled();
        }
    }
}
