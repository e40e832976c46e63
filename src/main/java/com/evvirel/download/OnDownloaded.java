package com.evvirel.download;

import java.io.IOException;

/**
 * Implementations must use only the first read bytes of temp.
 */
public interface OnDownloaded {
	/**
	 * Called with a chunk of downloaded data.
	 * 
	 * @param temp
	 *            buffer holding the data.
	 * @param read
	 *            number of valid bytes in the buffer.
	 * @throws IOException 
	 */
	public void dataDownloaded(byte[] temp, int read) throws IOException;
}
