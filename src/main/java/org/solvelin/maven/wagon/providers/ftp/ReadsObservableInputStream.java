package org.solvelin.maven.wagon.providers.ftp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * It can not have two identical listeners
 */
public class ReadsObservableInputStream extends FilterInputStream {

	/**
	 * Because this is a set, adding the same listener twice registers it once. HashSet gives no
	 * notification order.
	 */
	Set listeners = new HashSet(1);

	public ReadsObservableInputStream(InputStream in) {
		super(in);
	}

	public void addReadListener(ReadsListener listener) {
		listeners.add(listener);
	}

	public void removeReadListener(ReadsListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Reads the next byte.
	 */ 
	public int read() throws IOException {
		int value = super.read();
		if (value != -1) {
			fireReadPerformed(new byte[] {(byte) value});
		}
		return value;
	}

	/**
	 * Reads some bytes from an input stream. FilterInputStream hands this on to
	 * read(b, 0, b.length), which tells the listeners.
	 */ 
	public int read(byte b[]) throws IOException {
		return super.read(b);
	}

	/**
	 * Reads up to len bytes of data from an input stream
	 */ 
	public int read(byte b[], int off, int len) throws IOException {
		int readLen = super.read(b, off, len);
		if (readLen > 0) {
			byte[] data = new byte[readLen];
			System.arraycopy(b, off, data, 0, readLen);
			fireReadPerformed(data);
		}
		return readLen;
	}

	/**
	 * Listeners run synchronously on the reading thread. An exception from one aborts the read and
	 * skips the remaining listeners.
	 */
	private void fireReadPerformed(byte[] data) {
		Iterator iterator = listeners.iterator();
		while( iterator.hasNext() ) {
			ReadsListener listener = (ReadsListener) iterator.next();
			listener.readPerformed(data);
		}
	}

	
}
