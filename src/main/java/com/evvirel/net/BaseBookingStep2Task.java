/*
 * Abstract task that posts step 2 of a booking and parses the seat reply with the
 * TheaterArrangement it was given. Subclasses supply the URL and extra form fields, and the fixed
 * session, cinema, transaction, description, step and API version fields are appended after them.
 * The status from parsing is kept for getError; success passes the arrangement to onSucceed, and
 * any other code goes to onFailed. Cancellation is checked before and after the post and reported
 * to the listener at most once.
 */
package com.evvirel.net;

import com.evvirel.download.Downloader;
import com.evvirel.download.OnDownloaded;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.BookingMovie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public abstract class BaseBookingStep2Task extends DataRetrievalTask<BookingStep1Task.TheaterArrangement> implements OnDownloaded {

    public final static int SUCCESS = 0;
    public final static int ERROR_GENERIC = 1;
    public final static int ERROR_NOT_ENOUGH_SEATS = 2;
    /**
     * Codes a caller may compare with getError; the stored value is whatever
     * BookingStep1Task.parseSeating returns.
     */
    public final static int ERROR_NOT_ENOUGH_TICKETS = 88;

    protected final String sessionId;
    protected final String theaterId;
    protected final ArrayList<BookingMovie.BookingMovieDetail> bookingList;
    protected final String ticketDesc;
    protected final BookingStep1Task.TheaterArrangement arrangements;
    /**
     * processCanceled cancels this only when a subclass has assigned it.
     */
    protected Downloader downloader;

    protected int error;

    public BaseBookingStep2Task(String theaterId, String sessionId, ArrayList<BookingMovie.BookingMovieDetail> bookingList,
            String ticketDesc, BookingStep1Task.TheaterArrangement arrangements) {
        super(DataRetrievalManager.DataType.ID_BOOKING_PROCESS, false);
        this.theaterId = theaterId;
        this.sessionId = sessionId;
        this.bookingList = bookingList;
        this.ticketDesc = ticketDesc;
        this.arrangements = arrangements;
    }

    protected abstract String getUrl();

    protected abstract void setupPost(List<NameValuePair> nvps);

    public int getError() {
        return error;
    }

    @Override
    public void onRun() {
        ApplicationSettings app = ApplicationSettings.getInstance();
        String url = getUrl();

        String result = null;

        try {
            if (isCanceled) {
                processCanceled();
                return;
            }

            if (isCanceled) {
                processCanceled();
                return;
            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Subclass fields are added first, so they come before the common fields in the
            // request body.
            setupPost(nvps);
            nvps.add(new BasicNameValuePair("session_id", sessionId));
            // theaterId must resolve through getById; a RuntimeException thrown here is caught
            // below and reported as a failure.
            nvps.add(new BasicNameValuePair("cinema_id", app.getTheaterManager().getById(theaterId).getBookingId()));
            nvps.add(new BasicNameValuePair("transid", arrangements.transId));
            nvps.add(new BasicNameValuePair("displaydata", ticketDesc));
            nvps.add(new BasicNameValuePair("step", "2"));
            nvps.add(new BasicNameValuePair("api_version", "2"));
            result = post(url, nvps);

            if (isCanceled) {
                processCanceled();
                return;
            }

            // parseSeating receives arrangements and returns a status; on SUCCESS that same
            // arrangements object becomes the result.
            error = BookingStep1Task.parseSeating(result, arrangements);
            if (error == BookingStep1Task.SUCCESS)
                onSucceed(arrangements);
            else {
                // The numeric code goes to the int overload of onFailed, while the catch blocks
                // below send a message that includes result, which is still null if post itself
                // threw.
                onFailed(error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            onFailed("IOException, result=" + result);
        } catch (JSONException e) { // json parsing
            e.printStackTrace();
            onFailed("JSONException, result=" + result);
        } catch (RuntimeException e) {
            e.printStackTrace();
            onFailed("JSONException, result=" + result);
        }
    }

    /**
     * cancelProcessed makes the listener hear about cancellation at most once, even though several
     * checkpoints and dataDownloaded can call this.
     */
    protected void processCanceled() {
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
