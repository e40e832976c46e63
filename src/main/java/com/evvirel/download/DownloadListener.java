/*
 * Callbacks for a download's outcome and progress; every one names its URL except the file-size
 * update.
 */
package com.evvirel.download;

public interface DownloadListener {
	void downloadFailed(String url);
	void downloadCompleted(String url);
	void downloadCanceled(String url);
	void updateFileSize(int size);
	void partialDownload(String url, int downloaded, int size);
	void downloadCompleted(String url, byte[] data);
}
