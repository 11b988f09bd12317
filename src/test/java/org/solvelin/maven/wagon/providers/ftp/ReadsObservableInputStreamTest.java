/*
 * Checks that a ReadsObservableInputStream passes listeners exactly the bytes each read returns.
 * It wraps a ten-byte ByteArrayInputStream and reads it with all three read forms. It then
 * collects everything the listener was given and compares it with the source.
 */
package org.solvelin.maven.wagon.providers.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ReadsObservableInputStreamTest {

    /**
     * Each of the three reads, up to and past the end of the stream: the listener sees just the
     * bytes that were read, each once.
     */
    @Test
    public void listenersSeeExactlyTheBytesRead() throws Exception {
        byte[] source = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        ReadsObservableInputStream in = new ReadsObservableInputStream(
                new ByteArrayInputStream(source));
        in.addReadListener(new ReadsListener() {
            public void readPerformed(byte[] data) {
                seen.write(data, 0, data.length);
            }
        });
        // The reads return 1, 3, 4 and 2 bytes, ten in total. The offset read takes four bytes
        // starting at index 2. The last three calls are at end of stream, return -1, and must add
        // nothing.
        assertEquals(1, in.read());
        assertEquals(3, in.read(new byte[3]));
        assertEquals(4, in.read(new byte[8], 2, 4));
        assertEquals(2, in.read(new byte[8]));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[8]));
        assertEquals(-1, in.read(new byte[8], 1, 3));
        // The collected bytes equal the source exactly. So no byte was reported twice, none was
        // skipped, and the reads at end of stream reported no bytes.
        assertArrayEquals(source, seen.toByteArray());
    }
}
