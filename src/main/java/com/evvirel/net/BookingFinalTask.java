/*
 * Posts step 4 of a booking for a transaction, sending the member name and phone from settings and
 * a group flag. It returns the price and transaction id read from the JSON reply. On failure,
 * errorMsg is set to the exception kind before onFailed. Cancellation is checked before and after
 * the post and reported to the listener at most once.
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

public class BookingFinalTask extends DataRetrievalTask<String[]> implements OnDownloaded {

    private Downloader downloader;

    private final String theaterId, transId;
    private final boolean group;

    private int error;
    /**
     * IOException or JSONException after a failure; stays null after success or cancellation.
     */
    private String errorMsg;

    public BookingFinalTask(String theaterId, String transId, boolean group) {
        super(DataRetrievalManager.DataType.ID_BOOKING_FINAL, false);
        this.theaterId = theaterId;
        this.transId = transId;
        this.group = group;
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
                return;
            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("transid", transId));
            // theaterId must resolve through getById; onRun catches only IOException and
            // JSONException, so a RuntimeException here propagates.
            nvps.add(new BasicNameValuePair("cinema_id", app.getTheaterManager().getById(theaterId).getBookingId()));
            nvps.add(new BasicNameValuePair("step", "4"));
            nvps.add(new BasicNameValuePair("api_version", "2"));
            nvps.add(new BasicNameValuePair("member_id", app.getUserName()));
            nvps.add(new BasicNameValuePair("phone", app.getUserPhone()));
            // Y for a group booking, N otherwise.
            nvps.add(new BasicNameValuePair("group", group ? "Y" : "N"));
            String result = post(url, nvps);

            if (isCanceled) {
                processCanceled();
                return;
            }

            JSONObject jobj = new JSONObject(result);
            // Fixed order: index 0 is price and index 1 is txnid, both read as strings; a missing
            // key throws JSONException and fails the task.
            String[] results = new String[] { jobj.getString("price"), jobj.getString("txnid") };
            onSucceed(results);
        } catch (IOException e) {
            errorMsg = "IOException";
            e.printStackTrace();
            onFailed(errorMsg);
        } catch (JSONException e) { // json parsing
            errorMsg = "JSONException";
            e.printStackTrace();
            onFailed(errorMsg);
        }
    }

    /**
     * cancelProcessed keeps the listener from being told about cancellation more than once.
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
