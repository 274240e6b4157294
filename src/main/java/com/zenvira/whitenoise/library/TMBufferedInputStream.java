package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BufferedInputStream whose reset rewinds the wrapped stream instead of returning to a mark in its
 * own buffer.
 */
public class TMBufferedInputStream extends BufferedInputStream {

    public static String TAG = "TMBufferedInputStream";

    public TMBufferedInputStream(InputStream in, int size) {
        super(in, size);
        Log.d(TAG, "Allocating buffered input stream with size: " + size);
        // Position 0 acts as the mark, and a limit of 0 keeps no mark beyond the buffer.
        markpos = 0;
        marklimit = 0;
    }

    public TMBufferedInputStream(InputStream in) {
        super(in);
        markpos = 0;
        marklimit = 0;
    }

    /**
     * Rewinds the source itself. With RAFStream, for example, this seeks to byte 0.
     */
    @Override
    public void reset() throws IOException {
        in.reset();
    }

}
