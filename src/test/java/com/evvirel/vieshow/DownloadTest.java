/*
 * Runs Downloader and Downloader2 on the test thread against the server's events URL and checks
 * status, URL, progress, what reaches the listener, pause and resume into a file, and the error
 * from a refused connection.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.evvirel.download.Downloader;
import com.evvirel.download.Downloader2;
import com.squareup.okhttp.HttpUrl;

/** The two downloaders, fetching the events list from the server stand-in. */
public class DownloadTest extends AppTestCase {

	@Test
	public void downloaderGivesUrlAndProgressAndACancelStaysCancelled() throws Exception {
		String url = app.getUrlEvents();
		// No listener is given; the download runs to the end inside download() and the status is
		// COMPLETE when it returns.
		Downloader d = new Downloader(null, HttpUrl.parse(url));
		d.download();
		assertEquals(Downloader.COMPLETE, d.getStatus());
		assertEquals(url, d.getUrl());
		assertEquals(10000, d.getProgress());

		final AtomicInteger delivered = new AtomicInteger();
		Downloader cancelled = new Downloader((data, read) -> delivered.incrementAndGet(), new URL(url));
		// Cancelled before it starts: download() ends as CANCELLED with no data and never calls
		// the listener.
		cancelled.cancel();
		cancelled.download();
		assertEquals(Downloader.CANCELLED, cancelled.getStatus());
		assertNull(cancelled.getData());
		assertEquals(0, delivered.get());
	}

	@Test
	public void downloader2FetchesAUriPausesResumesAndReportsAFailedResume() throws Exception {
		String url = app.getUrlEvents();
		final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		Downloader2 fromUri = new Downloader2((data, read) -> streamed.write(data, 0, read), new URI(url), true);
		fromUri.download();
		assertTrue(streamed.size() > 1024);
		// Everything handed to the listener adds up to getSize, so no chunk is lost or sent twice.
		assertEquals(fromUri.getSize(), streamed.size());

		// paused on the first chunk; resuming fetches the whole file again
		File save = new File(app.getCacheDir(), "events.json");
		final AtomicBoolean paused = new AtomicBoolean();
		// The one-element array lets the lambda reach the downloader, which is not yet assigned
		// when the lambda is made.
		final Downloader2[] d = new Downloader2[1];
		d[0] = new Downloader2((data, read) -> {
			// getAndSet pauses only on the first chunk; later chunks, including those after
			// resume, pass through.
			if (!paused.getAndSet(true)) d[0].pause();
		}, new URL(url), save, true);
		d[0].download();
		assertEquals(Downloader2.PAUSED, d[0].getStatus());
		assertTrue(d[0].getDownloaded() < d[0].getSize());
		d[0].resume();
		assertEquals(d[0].getSize(), d[0].getDownloaded());
		// The saved file is exactly getSize long after resume, so the whole file is written again
		// rather than added to the part saved before the pause.
		assertEquals(d[0].getSize(), save.length());
		assertEquals(url, d[0].getUrl());

		// A connection to port 1 on loopback is expected to be refused; resume on a download that
		// never started must then report ERROR and keep the exception.
		Downloader2 refused = new Downloader2(null, new URL("http://127.0.0.1:1/events"), save, false);
		refused.resume();
		assertEquals(Downloader2.ERROR, refused.getStatus());
		assertNotNull(refused.getErrorException());
	}
}
