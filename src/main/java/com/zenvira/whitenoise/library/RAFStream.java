package com.zenvira.whitenoise.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * InputStream over a RandomAccessFile. available() returns the whole file length, and skip moves
 * forward from the current position, so reset followed by skip(n) lands at byte n.
 */
public class RAFStream extends InputStream {
	
	private RandomAccessFile mRAF;
	
	public RAFStream(RandomAccessFile raf) {
		mRAF = raf;
	}
	
	public RAFStream(File path) throws FileNotFoundException {
		mRAF = new RandomAccessFile(path, "r");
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
	
	/**
	 * Always seeks to byte 0. There is no mark to return to.
	 */
	@Override
	public void reset() throws IOException {
		mRAF.seek(0);
	}
	
	@Override
	public long skip(long count) throws IOException {
		mRAF.seek(mRAF.getFilePointer() + count);
		return count;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		
		return mRAF.read(b, off, len);
		
	}

	
}
