/*
 * Declares a download service that checks connectivity, queues jobs, owns a storage directory and
 * keeps a byte cache keyed by URL and last-modified value.
 */
package com.evvirel.download;

import java.io.File;

public interface DownloadManager {
	/**
	 * Type codes passed to isConnected(int).
	 */
	public static final int CON_TYPE_MOBILE = 0;
	public static final int CON_TYPE_WIFI = 1;
	
	boolean isConnected();
	boolean isConnected(int type);
	boolean hasJobs();
	Job getNextJob();
	int getJobsCount();
	void addJob(Job job);
	byte[] getCache(String url, String lastModified);
	boolean isCached(String url, String lastModified);
	void addCache(String url, String lastModified, byte[] data);
	void release();
	boolean setStorage(File dir);
	File getStorage();
	boolean hasValidStorage();
	
}
