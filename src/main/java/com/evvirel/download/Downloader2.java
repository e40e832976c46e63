package com.evvirel.download;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

/**
 * Streams one URL straight to the save file and can pass each chunk to the listener as it arrives.
 */
public class Downloader2 extends Observable{
	public static final int MAX_ONE_TIME_READ_SIZE = 8092;
	
	public static final int DOWNLOADING =0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;
	
	/**
	 * Indexed by the status codes above, so both must keep the same order.
	 */
	public static final String[] STATUSES = {"Downloading", "Paused", "Complete", "Cancelled", "Error"};
	
	//source url to download from
	private final URI uri;
	private final URL url;
	private final OnDownloaded onDownloaded;
	
	//size of the file
	private int size;
	private int downloaded;
	
	private int status;
	
	private String errorMsg;
	private Throwable errorExp;
	
	private final boolean streaming;
	
	//the file to be used.
	private File save;
	
	public Downloader2(OnDownloaded onDownloaded, URL url, File save, boolean streaming){
		this.onDownloaded = onDownloaded;
		this.uri = null;
		this.url = url;
		this.save = save;
		this.streaming = streaming;
		
		size = -1;
		downloaded = 0;
		status = DOWNLOADING;
	}
	public Downloader2(OnDownloaded onDownloaded, URI uri, boolean streaming){
		this.onDownloaded = onDownloaded;
		this.uri = uri;
		this.url = null;
		this.streaming = streaming;
		
		size = -1;
		downloaded = 0;
		status = DOWNLOADING;
	}
	
	public String getUrl(){ return url != null ? url.toString() : uri.toString();}
	public int getSize(){ return size;}
	public int getDownloaded(){return downloaded;}
	/**
	 * size is -1 until download() reads Content-Length, and it stays -1 when the server sends no
	 * length; progress is then 0.
	 */
	public int getProgress(){ return size > 0 ? (int)(((long)10000 * (long)downloaded) / size) : 0;}
	public int getStatus(){return status;}
	
	public void pause(){
		status = PAUSED;
		
		stateChanged();
	}
	
	/**
	 * Restarts download() from the first byte. FileOutputStream truncates the save file.
	 */
	public void resume(){
		status = DOWNLOADING;
		
		stateChanged();
		//start downloading again
		try {
			download();
		} catch (IOException e) {
			e.printStackTrace();
			errorMsg = e.toString();
			errorExp = e;
			status = ERROR;
			stateChanged();
		}
	}
	
	public void cancel(){
		status = CANCELLED;
		
		stateChanged();
	}
	
	public String getErrorMessage(){
		return errorMsg;
	}
	
	public Throwable getErrorException() {
		return errorExp;
	}
	
	public void download() throws IOException{
		// This connection only supplies the length. openStream() below makes a second request for
		// the data.
		URL url = this.url != null ? this.url : uri.toURL();
		URLConnection connection = url.openConnection();
		connection.connect();

		//store the file size
		size = connection.getContentLength();
		downloaded = 0;

		//prepare for download and writing; without a save file the data only goes to the listener
		InputStream input = new BufferedInputStream(url.openStream());
		OutputStream output = save != null ? new BufferedOutputStream(new FileOutputStream(save)) : null;

		byte data[] = new byte[1024];
		int count;

		// A pause or cancel is seen only after a chunk is written, so one more 1024-byte read can
		// follow it.
		do{
			if((count = input.read(data)) == -1){
				break;
			}
			//store bytes to file immediately
			downloaded += count;
			if(output != null) output.write(data, 0, count);
			
			//pass data to the listener right away, if in streaming mode.
			if(streaming && onDownloaded != null) onDownloaded.dataDownloaded(data, count);
			
			//stop when paused or cancelled by user.
		}while(status == DOWNLOADING);

		if(output != null){
			output.flush();
			output.close();
		}
		input.close();
		
		// A cancelled download leaves a partial file, so the file is removed.
		if(status == CANCELLED && save != null){
			save.delete();
		}
	}
	
	private void stateChanged(){
		setChanged();
		notifyObservers();
	}
}
