package com.evvirel.net;

import android.util.Log;

import com.evvirel.net.DataRetrievalManager.DataType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Task retrieving data off the UI thread; it may be canceled before it is finished.
 * Unique tasks register per data type, and a new one is only registered once the
 * previous task of the same type has completed.
 */
public abstract class DataRetrievalTask<R> implements Runnable {
	/**
	 * Registry of the latest registered unique task per data type. An entry is replaced only after
	 * that task has set its completed flag.
	 */
	private static final EnumMap<DataType, DataRetrievalTask> uniqueTasks = new EnumMap<DataType, DataRetrievalTask>(DataType.class);

	protected final DataType id;
	protected OnCompletedListener<R> listener;
	protected boolean isCanceled, isUnique;
	protected boolean cancelProcessed;
	/**
	 * Set by onSucceed/onFailed on the task's thread. Read by run() and by constructors of later
	 * tasks of the same type.
	 */
	private final AtomicBoolean completed = new AtomicBoolean();
	
	/**
	 * Failure payload sent when onFailed gets null, or when run() catches a RuntimeException.
	 */
	protected Object failedResult = "failedResult";
	
	public interface OnCompletedListener<R> {
		void onSucceed(DataType id, R result);
		void onFailed(DataType id, Object result);
		
		void runOnUiThread(Runnable runnable);
	}

	/**
	 * A unique task registers itself unless the registered task of the same type is still
	 * incomplete. In that case only a warning is logged and the registry keeps the earlier task,
	 * but this object is still created.
	 */
	public DataRetrievalTask(DataType id, boolean isUnique) {
		this.id = id;
		this.isUnique = isUnique;
		if (isUnique) {
			DataRetrievalTask<R> task = uniqueTasks.get(id);
			if (task != null && !task.completed.get()) {
				Log.w("DataRetrievalTask", "DataRetrievalTask: blocked operation for "
						+ getTaskName(id));
			} else {
				uniqueTasks.put(id, this);
			}
		}
	}

	/** Set the isCanceled flag to ask the task to stop returning data */
	public void cancel() {
		// Only sets the flag; subclasses poll it between steps and nothing is interrupted here.
		isCanceled = true;
	}

	/**
	 * Set a listener using Activity.runOnUiThread() to handle the completion of the task
	 * with the data operation automatically happening off thread and the listener method
	 * running on the UI thread.
	 */
	public void setOnCompletedListener(OnCompletedListener<R> listener) {
		this.listener = listener;
	}
	
	/**
	 * Reparse the json to get a valid data string in order to parse it to a JSONObject.
	 * 
	 * @param result The data string to parse.
	 * @return The data string which can be parsed to a JSONObject.
	 */
	protected String reparseJson(String result){
		StringBuilder properString = new StringBuilder("");
		char [] chars = result.toCharArray();
		for(int i=0 ; i<chars.length ; i++){
			// Compares UTF-16 code units. A leading U+FEFF is dropped, 'A' (0x41) is kept, and
			// surrogate halves (0xD800-0xDFFF) lie below the limit, so characters outside the BMP
			// survive.
			if(chars[i] < 0xfde8 ) // drop characters from U+FDE8 upwards
				properString.append(chars[i]);
		}
		
		return properString.toString();
	}

	public abstract void onRun();

	public final void run() {
		try {
			// Runs below normal priority: 5 - 2 = 3.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2);
			onRun();
			// If onRun returns without reporting, a failure with failedResult is sent. A cancel
			// that processCanceled already reported is not reported again.
			if (!completed.get() && !cancelProcessed) onFailed(null);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Called directly on this worker thread, not through runOnUiThread; the exception is
			// then rethrown to the caller.
			if (listener != null) listener.onFailed(id, failedResult);
			throw e;
		}
	}

	/**
	 * Returns null for any type not listed.
	 */
	public static String getTaskName(DataType id) {
		String taskName = null;
		switch (id) {

		case ID_LOG_INOUT:
			taskName = "ID_LOG_INOUT";
			break;

		case ID_LOG_INOUT_MEMBER:
			taskName = "ID_LOG_INOUT_MEMBER";
			break;

		case ID_LOG_INOUT_NONMEMBER:
			taskName = "ID_LOG_INOUT_NONMEMBER";
			break;

		case ID_RETRIEVE_INITIAL:
			taskName = "ID_RETRIEVE_INITIAL";
			break;

		case ID_BOOKING_PREDATA:
			taskName = "ID_BOOKING_PREDATA";
			break;

		case ID_BOOKING_DETAIL:
			taskName = "ID_BOOKING_DETAIL";
			break;

		case ID_BOOKING_PROCESS:
			taskName = "ID_BOOKING_PROCESS";
			break;

		case ID_BOOKING_SEATING:
			taskName = "ID_BOOKING_SEATING";
			break;

		case ID_BOOKING_FINAL:
			taskName = "ID_BOOKING_FINAL";
			break;

		case ID_BOOKING_CANCEL:
			taskName = "ID_BOOKING_CANCEL";
			break;

		case ID_RETRIEVE_EVENTS:
			taskName = "ID_RETRIEVE_EVENTS";
			break;

		case ID_RETRIEVE_RECORDS:
			taskName = "ID_RETRIEVE_RECORDS";
			break;

		case ID_CANCEL_BOOKING:
			taskName = "ID_CANCEL_BOOKING";
			break;

		case ID_ALL_RATINGS:
			taskName = "ID_ALL_RATINGS";
			break;
			
		case ID_MOVIE_RATING:
			taskName = "ID_MOVIE_RATING";
			break;

		case ID_RATE_MOVIE:
			taskName = "ID_RATE_MOVIE";
			break;
			
		default:
			break;
		}
		return taskName;
	}

	public void onSucceed(final R result) {
		// Marked completed before posting, so a new unique task of this type can register at once.
		// Without a listener only the flag changes.
		completed.set(true);
		if (listener != null) {
			listener.runOnUiThread(new Runnable() {
				public void run() {
					listener.onSucceed(id, result);
				}
			});
		}
	}

	public void onFailed(final Object result) {
		completed.set(true);
		if (listener != null) {
			listener.runOnUiThread(new Runnable() {
				public void run() {
					try{
						// A null result is replaced by failedResult, and an IllegalStateException
						// from the listener is only logged.
						if (result == null) listener.onFailed(id, failedResult);
						else listener.onFailed(id, result);
					}catch(IllegalStateException e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	protected String post(String url, List<NameValuePair> params) throws IOException {
		return post(url, params, null);
	}
	
	protected String post(String url, List<NameValuePair> params, DataOutputStream dout) throws IOException {		
		HttpPost request = new HttpPost(url);
		// Parameters are form-encoded as UTF-8.
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(request);
		InputStream is = httpResponse.getEntity().getContent();
		
		// read the response json string
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int bytesRead;
		// Copies the body in 1024-byte chunks, also writing each chunk to dout when given. dout is
		// neither flushed nor closed here; the caller owns it.
		while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
			os.write(buf, 0, bytesRead);
			if (dout != null) dout.write(buf, 0, bytesRead);
		}
		
		// Decodes with the platform default charset.
		String result = os.toString();
		os.close();
		is.close();
		return result;
	}
}
