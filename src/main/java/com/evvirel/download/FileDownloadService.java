package com.evvirel.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * This service is for putting downloading task on background regardless of the
 * Activity lifecycle.
 * 
 */
abstract class FileDownloadService extends Service {
	/**
	 * Each read fills at most 32 KB. Progress is redrawn every 20 reads, so roughly every 640 KB
	 * on a full-speed stream.
	 */
	public static final int BYTES_BUFFER_SIZE = 1024 * 32;
	public static final int SERVICE_ID = 1052932;
	/**
	 * Shared by every instance. onCreate starts a task only while this is false, and onDestroy
	 * clears it.
	 */
	protected static boolean isRunning = false;
	private final IBinder binder = new FileDownloadBinder();
	private NotificationManager notificationManager;
	private AsyncDownloadTask task = null;

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onCreate() {
		// An onCreate while the flag is already set creates no task and no notification manager.
		if (!isRunning) {
			isRunning = true;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			task = new AsyncDownloadTask();
			task.execute();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Downloading starts in onCreate, not here. START_STICKY asks the system to recreate the
		// service if it is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the worker thread, and the download loop also polls isCancelled
		// between reads.
		if (task != null) {
			if (!task.isCancelled())
				task.cancel(true);
		}
		isRunning = false;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Get a custom view showing the progress of downloading files, or null to
	 * use the default text notification.
	 * 
	 * @param currentNumFile
	 *            index of current downloading file.
	 * @param totalNumFiles
	 *            total number of file to be downloaded.
	 * @param currentReceivedBytes
	 *            number of bytes received from server.
	 * @param totalNumBytes
	 *            size in bytes of the current file.
	 */
	protected RemoteViews getProgressView(int currentNumFile,
			int totalNumFiles, int currentReceivedBytes, int totalNumBytes) {
		// Returning null makes the download loop post the plain text notification.
		return null;
	}

	/**
	 * Show notification.
	 * 
	 * @param ticker
	 *            notification text to display to user.
	 * @param title
	 *            notification content title.
	 * @param body
	 *            notification content body.
	 */
	protected void showNotification(String ticker, String title, String body) {
		Notification notification = new Notification(getNotificationIcon(),
				ticker, System.currentTimeMillis());
		// Both overloads post under SERVICE_ID, so each notice replaces the previous one instead
		// of stacking.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getIntentForLatestInfo()),
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notification.setLatestEventInfo(getApplicationContext(), title, body,
				pendingIntent);
		notification.flags = getNotificationFlag();
		notificationManager.notify(SERVICE_ID, notification);
	}

	protected void showNotification(RemoteViews remoteView, String ticker) {
		Notification notification = new Notification(getNotificationIcon(),
				ticker, System.currentTimeMillis());
		notification.contentView = remoteView;
		notification.contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getIntentForLatestInfo()),
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notification.flags = getNotificationFlag();
		notificationManager.notify(SERVICE_ID, notification);
	}

	/**
	 * Get a map which stores pair of file source and destination. The files in
	 * the map will be downloaded by this service. NOTE: This method will be
	 * called before any downloading started (in onPreExecute).
	 */
	protected abstract HashMap<String, String> getTargetFiles();

	/**
	 * Get the activity class which will be used for showing the latest
	 * download information and progress.
	 */
	protected abstract Class<?> getIntentForLatestInfo();

	/**
	 * Callback function which is invoked when the downloading of target files
	 * has finished.
	 * 
	 * @param numDownloadedFiles
	 *            number of successfully downloaded files.
	 * @param failedFiles
	 *            map storing pair of file source and destination of those files
	 *            which failed to download.
	 */
	protected abstract void onFinishDownload(int numDownloadedFiles,
			HashMap<String, String> failedFiles);

	protected abstract int getNotificationIcon();

	protected abstract int getNotificationFlag();

	/**
	 * Milliseconds. These apply only to the download connection, not to the size request in
	 * getFileSizeAtURL.
	 */
	protected int getConnectTimeout() {
		return 1000;
	}

	protected int getReadTimeout() {
		return 1000;
	}

	/**
	 * Fetches every target one after another on a single background thread. The pre, post and
	 * cancel callbacks run on the main thread.
	 */
	private class AsyncDownloadTask extends AsyncTask<Void, Void, Void> {

		private int numTotalFiles = 0;
		private int successCount = 0;
		private HashMap<String, String> targetFiles = null;
		private HashMap<String, String> failedFiles = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			successCount = 0;
			// Called once on the main thread. A null map throws here, and the total count is fixed
			// from this map's size.
			targetFiles = getTargetFiles();
			numTotalFiles = targetFiles.size();
			failedFiles = new HashMap<String, String>();
		}

		/**
		 * Returns -1 when the length header is absent or the request throws, including for a URL
		 * that is not HTTP.
		 */
		public int getFileSizeAtURL(URL url) {
			int filesize = -1;
			try {
				HttpURLConnection http = (HttpURLConnection) (url)
						.openConnection();
				filesize = http.getContentLength();
				http.disconnect();
			} catch (Exception e) {
			}
			return filesize;
		}

		@Override
		protected Void doInBackground(Void... params) {

			for (Map.Entry<String, String> entry : targetFiles.entrySet()) {
				String remoteFilepath = entry.getKey();
				String localFilepath = entry.getValue();
				try
				{
					if(this.isCancelled()) {
						break;
					}
					URL url = new URL(remoteFilepath);
					// Get file size first
					int filesize = getFileSizeAtURL(url);
					int counter = 0;
					// A file whose size is unknown or zero is marked failed without downloading
					// it, and no failure notice is shown for it.
					if (filesize > 0) {
						URLConnection conn = url.openConnection();
						conn.setConnectTimeout(getConnectTimeout());
						conn.setReadTimeout(getReadTimeout());
						BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
						FileOutputStream fos = new FileOutputStream(new File(localFilepath));
						byte[] buffer = new byte[BYTES_BUFFER_SIZE];
						int bytesRead = 0;
						int bytesReadTotal = 0;
						boolean isCancelled = false;
						while (true)
						{
							// Cancellation is checked before each read and after each write, so a
							// cancel stops within one chunk. The partly written file is left on
							// disk.
							if((isCancelled = this.isCancelled()) == true) {
								break;
							}
							bytesRead = bis.read(buffer);
							if (bytesRead == -1) {
								break;
							}
							bytesReadTotal += bytesRead;
							fos.write(buffer, 0, bytesRead);
							if((isCancelled = this.isCancelled()) == true) {
									break;
								}
							// Show downloading progress
							if (counter++ % 20 == 0) {
								// The file index is 1-based and counts successes only, so after a
								// failure the next file shows the same number again.
								RemoteViews progressView = getProgressView(successCount + 1,
										numTotalFiles,
										bytesReadTotal,
										filesize);

								if (progressView == null){
									String titleString = String.format(
											"Download Progress (%d / %d)",
											successCount + 1, numTotalFiles);
									String contentString = String.format("%s / %s",
											getStringByteSize(bytesReadTotal),
											getStringByteSize(filesize));
									// A progress update is not posted once the task is cancelled.
									if((isCancelled = this.isCancelled()) == false)
										showNotification("Downloading File(s)", titleString,
												contentString);
								}

								else{
									if((isCancelled = this.isCancelled()) == false)
										showNotification(progressView, "Downloading File(s)");
								}
							}
						}
						fos.close();
						bis.close();
						// Returning here skips the remaining files. The task then ends through
						// onCancelled, not onPostExecute.
						if (isCancelled) {
							return null;
						} else {
							successCount++;
						}
					} else {
						failedFiles.put(remoteFilepath, localFilepath);
					}
				} catch (Throwable e) {
					// getName keeps the text after the last slash, so the notice shows the last
					// segment of the URL.
					String notifContentString = String.format("Failed: %s", new File(remoteFilepath).getName());
					showNotification("Download Failed", "Download Progress", notifContentString);
					failedFiles.put(remoteFilepath, localFilepath);
				}
				if(this.isCancelled()) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			showNotification("Download Cancelled", "Download Progress",
					"Cancelled");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The subclass callback runs before the final notice is posted.
			onFinishDownload(successCount, failedFiles);
			String notificationText = "Finished";
			// The failure count is derived by subtraction. For example, 5 targets with 3 successes
			// shows "Finished (2 download(s) failed)".
			if (successCount != numTotalFiles) {
				notificationText = String.format(
						"Finished (%d download(s) failed)", numTotalFiles
								- successCount);
			}
			showNotification("Download Finished", "Download Progress",
					notificationText);
		}
	}

	/**
	 * The bounds are strict. 1024 shows "1024 B", 1536 shows "1.5 KB", and 1048576 shows "1024.0
	 * KB".
	 */
	protected String getStringByteSize(int nBytes) {
		if (nBytes > 1048576) // 1024^2
		{
			return String.format("%.1f MB", nBytes / 1048576f);
		} else if (nBytes > 1024) {
			return String.format("%.1f KB", nBytes / 1024f);
		} else {
			return String.format("%d B", nBytes);
		}
	}

	/**
	 * Gives clients in the same process the service instance itself. getService is
	 * package-private.
	 */
	public class FileDownloadBinder extends Binder {
		FileDownloadService getService() {
			return FileDownloadService.this;
		}
	}
}
