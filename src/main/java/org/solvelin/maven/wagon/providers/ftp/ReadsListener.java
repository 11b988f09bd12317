package org.solvelin.maven.wagon.providers.ftp;

/**
 * Callback for ReadsObservableInputStream, invoked once per read call that returned bytes, with
 * just those bytes.
 */
public interface ReadsListener {

	public void readPerformed(byte[] data);

}
