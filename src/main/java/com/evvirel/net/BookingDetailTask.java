/*
 * Downloads the ticket types for one theater's booking id and parses them into BookingMovieDetail
 * entries. The URL comes from settings, with $1$ replaced by the booking id. Downloader calls back
 * through dataDownloaded during the transfer, so cancellation can be seen mid-download. The body
 * is parsed from its first '[' as a JSON array of rows giving ticket type, English and Chinese
 * descriptions, group code, price and area category, plus group fields when present.
 */
package com.evvirel.net;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.BookingMovie;
import com.squareup.okhttp.HttpUrl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BookingDetailTask extends DataRetrievalTask<ArrayList<BookingMovie.BookingMovieDetail>> implements
        OnDownloaded {

    private Downloader downloader;
    private final String theaterId;

    public BookingDetailTask(String theaterId) {
        super(DataRetrievalManager.DataType.ID_BOOKING_DETAIL, false);
        this.theaterId = theaterId;
    }

    @Override
    public void onRun() {
        ApplicationSettings app = ApplicationSettings.getInstance();
        String url = app.getUrlBookingTheater();
        url = url.replace("$1$", app.getTheaterManager().getById(theaterId).getBookingId());

        // Kept in the field so processCanceled can cancel it while download is running.
        downloader = new Downloader(this, HttpUrl.parse(url));

        if (isCanceled) {
            processCanceled();
            return;
        }

        downloader.download();

        if (isCanceled) {
            processCanceled();
            return;
        }

        byte[] data = downloader.getData();
        // Cleared once the data is taken, so a later cancel check has no download left to cancel.
        downloader = null;
        int startIdx = 0;
        try {
            int i = 0;
            // Example: a body beginning xx[[ gives startIdx 2. With no '[' startIdx stays 0, the
            // whole body is parsed, and JSONArray then throws JSONException.
            for (; i < data.length; i++) { // skip to the start of the json array
                if (data[i] == '[') {
                    startIdx = i;
                    break;
                }
            }
            String str = new String(data, startIdx, data.length - startIdx, "UTF-8");
            JSONArray jarray = new JSONArray(str);
            ArrayList<BookingMovie.BookingMovieDetail> resultList = new ArrayList<BookingMovie.BookingMovieDetail>();
            for (i = 0; i < jarray.length(); i++) {
                JSONArray ja2 = jarray.getJSONArray(i);
                BookingMovie.BookingMovieDetail bmd = new BookingMovie.BookingMovieDetail();
                for (int j = 0; j < ja2.length(); j++) {
                    bmd.ticketType = ja2.getString(0);
                    bmd.ticketTypeDescEn = ja2.getString(1);
                    bmd.ticketTypeDescZh = ja2.getString(2);
                    bmd.groupCode = ja2.getString(3);
                    // Prices arrive in hundredths and integer division drops the remainder, so
                    // 12550 becomes 125.
                    bmd.ticketPrice = ja2.getInt(4) / 100;
                    bmd.areaCat = ja2.getString(5);

                    // Longer rows must carry indices 6 to 8; only the exact string Y at index 6
                    // sets groupRedemption, and the surcharge is truncated the same way as the
                    // price.
                    if (ja2.length() > 6) {
                        bmd.groupRedemption = ja2.getString(6).equals("Y");
                        bmd.groupBarcode = ja2.getString(7);
                        bmd.groupSurcharge = ja2.getInt(8) / 100;
                    }
                }

                resultList.add(bmd);
            }
            onSucceed(resultList);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onFailed("UnsupportedEncodingException");
        } catch (JSONException e) { // json parsing
            e.printStackTrace();
            onFailed("JSONException");
        }
    }

    /**
     * Cancels any running download and notifies the listener at most once, guarded by
     * cancelProcessed.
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
    public void dataDownloaded(byte[] data, int len) throws IOException {
        if (isCanceled) {
            processCanceled();
        }
    }
}
