/*
 * Holds one download request (type, id, uri, caching and streaming-save settings) with the
 * Downloader currently working on it, and passes that downloader's progress to a DownloadListener.
 * setDownloader registers the job as an observer, so each downloader notification reaches update,
 * which forwards getSize() to the listener. Callers reset and increment the failure counter.
 */
package com.evvirel.download;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class Job implements Observer {
	private String type;
	private String id;
	private String uri;
	private File streamingSaveFile;
	private boolean cacheThis;
	private boolean streamingSave;
	private DownloadListener listener;
	private Downloader downloader;
	private int failedCount;
	
	public Job(DownloadListener listener, String type, String id, String uri,
			boolean cacheThis, boolean streamingSave) {
		super();
		this.listener = listener;
		this.type = type;
		this.id = id;
		this.uri = uri;
		this.cacheThis = cacheThis;
		this.streamingSave = streamingSave;
	}
	
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	public DownloadListener getListener() {
		return listener;
	}

	public boolean hasListener() {
		return listener != null;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setToCache(boolean toCache) {
		this.cacheThis = toCache;
	}
	
	public boolean toCache() {
		return cacheThis;
	}
	
	/**
	 * Registers this job as an observer of the given downloader; a null argument throws
	 * NullPointerException after the field is set.
	 */
	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
		downloader.addObserver(this);
	}
	
	public Downloader getDownloader() {
		return downloader;
	}
	
	/**
	 * The observable is cast to Downloader, so a notification from any other Observable throws
	 * ClassCastException; with no listener, notifications are dropped.
	 */
	public void update(Observable observable, Object data) {
		if(listener != null) {
			listener.updateFileSize(((Downloader)observable).getSize());
		}
	}
	
	public void setStreamingSave(boolean streamingSave) {
		this.streamingSave = streamingSave;
	}

	public boolean isStreamingSave() {
		return this.streamingSave;
	}

	public void setStreamingSaveFile(File streamingSaveFile) {
		this.streamingSaveFile = streamingSaveFile;
	}
	
	public File getStreamingSaveFile() {
		return streamingSaveFile;
	}
	
	public void resetFailedCount() {
		failedCount = 0;
	}
	
	public void incFailedCount() {
		failedCount += 1;
	}
	
	public int getFailedCount() {
		return failedCount;
	}
	
	/**
	 * The listener is told first, even when no downloader is attached; clearing the field means a
	 * second cancel only repeats that notification.
	 */
	public void cancel() {
		if(listener != null) listener.downloadCanceled(this.getId());
		if(downloader != null) {
			downloader.cancel();
			downloader = null;
		}
	}
}
