package com.evvirel.download;

import android.util.Log;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

/**
 * Downloads one resource fully into memory. Observers are notified only on completion, cancel or
 * error.
 */
public class Downloader extends Observable{
	/**
	 * Size of the read buffer in bytes. The URL path fills it completely before copying it out.
	 */
	public static final int MAX_ONE_TIME_READ_SIZE = 8092;
	
	public static final int DOWNLOADING =0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;
	
	//source url to download from
	private final URI uri;
	private final URL url;
	private final HttpUrl httpUrl;
	private final OnDownloaded onDownloaded;
	
	//size of the file
	private int size;
	private int downloaded;
	
	private int status;
	
	private String errorMsg;
	private Throwable errorExp;
	
	//the file to be used.
	private File save;
	
	private byte[] data;
	
	public Downloader(OnDownloaded onDownloaded, URL url){
		this.onDownloaded = onDownloaded;
		this.uri = null;
		this.url = url;
		httpUrl = null;
		
		size = -1;
		downloaded = 0;
		status = DOWNLOADING;
	}
	public Downloader(OnDownloaded onDownloaded, HttpUrl httpUrl){
		this.onDownloaded = onDownloaded;
		this.uri = null;
		this.url = null;
		this.httpUrl = httpUrl;

		size = -1;
		downloaded = 0;
		status = DOWNLOADING;
	}
	
	public String getUrl(){ return url != null ? url.toString() : httpUrl.toString();}
	public int getSize(){ return size;}
	/**
	 * Hundredths of a percent: 5,000 of 10,000 bytes gives 10000 * 5000 / 10000 = 5000. The long
	 * cast keeps the product from overflowing int. 0 while the size is unknown.
	 */
	public int getProgress(){ return size > 0 ? (int)(((long)10000 * (long)downloaded) / size) : 0;}
	public int getStatus(){return status;}
	
	public void cancel(){
		status = CANCELLED;
		
		stateChanged();
	}
	
	private void error(String error, Throwable exp){
		errorMsg = error;
		errorExp = exp;
		status = ERROR;
		
		if(exp == null){
			Log.e("Downloader", "error="+error);
		}else{
			exp.printStackTrace();
		}
		
		stateChanged();
	}
	
	public Throwable getErrorException() {
		return errorExp;
	}
	
	public void download(){
		// A url set by the constructor takes precedence over httpUrl.
		if(url != null){
			downloadUrl(url);
		}else if(uri != null){
			downloadUrl(HttpUrl.get(uri));
		}else{
			downloadUrl(httpUrl);
		}
	}
	
	private void downloadUrl(HttpUrl url_){
		Request request;
		Response response;

		OutputStream output = null;
		try{
			//use OkHttp 3rd party library
			OkHttpClient client = new OkHttpClient();
			// Each call builds a new client, so the Stetho interceptor is added once per client.
			client.networkInterceptors().add(new StethoInterceptor());
			request = new Request.Builder()
					.url(url_)
					.build();

			response = client.newCall(request).execute();

			// bytes() holds the whole body in memory, so its length is the size.
			data = response.body().bytes();
			size = downloaded = data.length;
			if(status == CANCELLED){
				return;
			}

			if(save != null){
				output = new BufferedOutputStream(new FileOutputStream(save));
				output.write(data, 0, data.length);
				output.close();
				output = null;
			}

			if(onDownloaded != null){
				// Runs in the calling thread, before status becomes COMPLETE.
				onDownloaded.dataDownloaded(data, downloaded);
			}

			status = COMPLETE;

			stateChanged();

		}catch(Exception e){
			// Any failure, including a file write error, ends as ERROR and notifies observers
			// once.
			error("Exception", e);
			e.printStackTrace();
		}finally{
			if(output != null){
				try{
					output.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}



	private void downloadUrl(URL url_){
		BufferedInputStream input = null;
		
		byte[] BUFFER = new byte[MAX_ONE_TIME_READ_SIZE];

		try{
			// Declare the URL connection variable.
			URLConnection urlConn;

			// Open connection to URL.
			urlConn = url_.openConnection();
			// Requests an uncompressed body so that Content-Length matches the bytes counted,
			// which the check below compares.
			urlConn.setRequestProperty("Accept-Encoding", "identity");

			int length = size = urlConn.getContentLength();
			
			input = new BufferedInputStream(urlConn.getInputStream(), BUFFER.length);

			ByteArrayOutputStream bout = new ByteArrayOutputStream(BUFFER.length);

			int buffpos = 0;

			// Read server response, collecting each full buffer in memory.
			while (status != CANCELLED) {
				// A read may return fewer bytes than asked. buffpos tracks the fill, so the buffer
				// is copied out only when full.
				int read = input.read(BUFFER, buffpos, BUFFER.length - buffpos);
				if(read == -1){
					break;
				}
				buffpos += read;
				if(buffpos == BUFFER.length){
					bout.write(BUFFER, 0, buffpos);
					downloaded += buffpos;
					buffpos = 0;
				}
			}
			// A cancelled download ends here, with no data and its status kept.
			if(status == CANCELLED){
				return;
			}
			
			//Write the remaining data to bout
			bout.write(BUFFER, 0, buffpos);
			data = bout.toByteArray();
			downloaded += buffpos;
			

			// Call the onDownloaded interface to notify the caller that it's
			// complete.
			if(onDownloaded != null){
				// The listener receives the data before the length check, so it can see a body
				// that then ends as ERROR.
				onDownloaded.dataDownloaded(data, downloaded);
			}

			// A length of -1 (unknown) or 0 skips the check.
			if ((length > 0) && (length != downloaded)) {
				throw new IOException("File length does not match, specified="+length+", retrieved="+downloaded);
			}

			input.close();
			
			status = COMPLETE;

			stateChanged();

		} catch (Exception e) {
			error("Exception", e);
			e.printStackTrace();
		} finally {
			// Close the input stream.
			try {
				if(input != null) input.close();
			} catch (Exception ignore) {
			}
		}
	}

	//notify the observers
	private void stateChanged(){
		// notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers();
	}
	
	public byte[] getData(){
		return data;
	}
}
