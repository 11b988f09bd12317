package org.solvelin.maven.wagon.providers.ftp;

/**
 * Callback for ReadsObservableInputStream, invoked once per read call with the buffer involved.
 */
public interface ReadsListener {

	public void readPerformed(byte[] data);

}
