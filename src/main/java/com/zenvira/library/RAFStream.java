/*
 * Presents a RandomAccessFile as an InputStream, so code that takes a stream can read the file,
 * jump back to its start with reset() and get its size from length().
 */
package com.zenvira.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFStream extends InputStream
{
	private RandomAccessFile mRAF;

	/**
	 * Opens the file read-only and throws FileNotFoundException if it cannot be opened.
	 */
	public RAFStream(File file) throws FileNotFoundException {
		mRAF = new RandomAccessFile(file, "r");
	}
	
    /**
     * The stream takes over the given file: close() closes it, and reads start at its current file
     * pointer.
     */
    public RAFStream(RandomAccessFile raf) {
        mRAF = raf;
    }
	
	@Override
	public int available() throws IOException {
		return (int)mRAF.length();
	}

	@Override
	public void close() throws IOException {
		mRAF.close();
	}
	
	public long length() throws IOException {
	    return mRAF.length();
	}
	
	@Override
	public int read() throws IOException {
		return 0;
	}

	@Override
	public void reset() throws IOException {
		// Ignores any mark and always returns to byte 0.
		mRAF.seek(0);
	}

	/**
	 * Moves forward from the current position and reports the full count as skipped.
	 */
	@Override
	public long skip(long byteCount) throws IOException {
		mRAF.seek(mRAF.getFilePointer() + byteCount);
		return byteCount;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// Reads from the current file pointer and returns -1 at end of file, as RandomAccessFile
		// does.
		return mRAF.read(buffer, byteOffset, byteCount);
	}

}
