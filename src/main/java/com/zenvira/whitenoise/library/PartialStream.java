/*
 * Exposes a window of size bytes starting at offset in another stream as its own InputStream. The
 * wrapped stream must support reset and report its full length from available(), as RAFStream
 * does, because both the bounds check and reset rely on them.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;

public class PartialStream extends InputStream {
    private static final String LOG_TAG = "PartialStream";
    private InputStream stream=null;
    private int offset, size, pos;

    /**
     * Example: with available() returning 1000, offset 900 and size 100 pass, but size 101 throws
     * because 1001 exceeds 1000.
     */
    public PartialStream(InputStream h, int offset, int size) throws IOException {

        stream = h;

        if(stream == null) {
            throw new IOException("Invalid file specified");
        }

        stream.reset();
        int st = stream.available();

        if(st == 0) {
            throw new IOException("File has invalid size");
        }

        this.offset = offset;
        this.size = size;
        pos = 0;

        if(offset < 0 || offset >= st) {
            throw new IOException("Illegal offset specified");
        }

        if(offset < 0 || (offset+size) > st) {
            throw new IOException("Illegal data size specified");
        }

        reset();
    }

    @Override
    public int read()
    {
        return -1;
    }

    /**
     * Rewinds the wrapped stream to its start, then skips to offset, so the window always restarts
     * at its first byte.
     */
    public void reset() throws IOException {
        stream.reset();
        stream.skip(offset);
        pos = 0;
    }

    /**
     * Caps each read at the bytes left in the window. With size 100 and pos 90, a request for 50
     * reads at most 10, and once pos reaches size it returns -1. A short read is logged but still
     * counted.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int amt = size-pos;

        if(amt <= 0) {
            return -1;
        }
        if(len > amt) {
            len = amt;
        }
        int tot = stream.read(b, off, len);
        if(tot != len) {
            Log.e(LOG_TAG, "Failed to read the full block of file");
        }
        if(tot >= 0) {
            pos += tot;
        }

        return tot;
    }
}
