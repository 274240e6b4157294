package com.zenvira.whitenoise.common;

import android.content.Context;

import com.zenvira.library.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a wnd pack from a stream that must support reset(), such as a raw resource stream. Header
 * fields are little-endian 32-bit ints.
 */
public class WhiteNoiseData {

	public static final String 	LOG_TAG = "WhiteNoiseData";
	
	public static final int 	WND_VERSION = 2;
	public static final int 	WND_FLAGS_NONE = 0x0;
	public static final int 	WND_FLAGS_EXPORT = 0x1;
	
	public static final int		WND_FORMAT_PCM = 0x1;
	public static final int		WND_FORMAT_CAF = 0x2;
	
	/** Represents a pack header for wnd files */
	public class WNDFileHeader {
		public int 	magic;			// Always 'wnd '
		public int  version;		// File format version
		public int	sounds;			// Number of sounds (can also be derived from size of sound headers)
		public int 	flags;			// Flags for wnd file (see wnd flag defs)
		public long	checksum;		// Checksum of the wnd file
	};
	
	/** Represents a sound header for wnd files */
	public class WNDSoundHeader {
		public int format; 			// WND_FORMAT_PCM or WND_FORMAT_CAF
		public int bits;			// BITS Per Sample
		public int channels;		// Number of channels
		public int rate;			// Rate
		public int offset;			// Offset to sound data
		public int dataSize;		// Size of sound data
		public int soundSize;		// Sound size used to compute the duration
	};
	
	private static final int 	SIZEOF_INT = 4;
	private Context 			mContext;
	private InputStream 		mInputStream;
	private int					mFileSize;
	private WNDFileHeader		mPackHeader = new WNDFileHeader();
	private ArrayList<WNDSoundHeader> mSoundHeaders = new ArrayList<WNDSoundHeader>();
	
	/** Reverses the byte order of an int */
	private static int reversedInt(int v) {
		int b0,b1,b2,b3;
		b0 = v & 0xff;
		// The byte order of the int is swapped, so 0x11223344 becomes 0x44332211.
		b1 = ((v & 0xff00) << 8) & 0xff0000;
		b2 = ((v & 0xff0000) >> 8) & 0xff00;
		b3 = (v >> 24) & 0xff;
		return (b0 << 24) | (b1) | (b2) | (b3);
	}
	
	/** Converts a signed int to an unsigned long */
	private static long toUnsigned(int signed) {
		// For example, -1 becomes 4294967295.
		return (signed & 0xFFFFFFFFL); 
	}
	
	/** Returns the magic number as a string */
	private String getMagicString() {
		// The magic is read little-endian, so it is reversed here to restore the file's byte order
		// before converting it to text. Trim removes the trailing space of the magic.
		int magic = reversedInt(mPackHeader.magic);
		byte[] bytes = { (byte) (magic >>> 24), (byte) (magic >>> 16),
				(byte) (magic >>> 8), (byte) magic };
		return new String(bytes).trim();
	}
	
	/** Decodes the input stream for the WND header values. */
	private void _decodeFileStream() throws IOException {
		// available() is used as the file size. The size checks and the checksum both depend on
		// this value.
		mFileSize = mInputStream.available();
		
		// Read the file header
		mPackHeader.magic = readInt( mInputStream );
		mPackHeader.version = readInt( mInputStream );
		mPackHeader.sounds = readInt( mInputStream );
		mPackHeader.flags = readInt( mInputStream );
		mPackHeader.checksum = toUnsigned( readInt( mInputStream ) );
		
		// Validation runs before any sound headers are read, so the sound count it checks has not
		// yet been bounds-checked.
		if( !isValid() ) {
			throw new IllegalArgumentException("Failed to read wnd file. It may be corrupt.");
		} 
		
		// The sound headers must fit inside the file
		if( mPackHeader.sounds < 0 || (long)mPackHeader.sounds * 7 * SIZEOF_INT > mFileSize ) {
			throw new IllegalArgumentException("Failed to read wnd file. It may be corrupt.");
		}
		
		// Read the sound headers
		for( int i = 0; i < mPackHeader.sounds; i++ ) {
			WNDSoundHeader soundInfo = new WNDSoundHeader();
			soundInfo.format = readInt( mInputStream );
			soundInfo.bits = readInt( mInputStream );
			soundInfo.channels = readInt( mInputStream );
			soundInfo.rate = readInt( mInputStream );
			soundInfo.offset = readInt( mInputStream );
			soundInfo.dataSize = readInt( mInputStream );
			soundInfo.soundSize = readInt( mInputStream );  
			mSoundHeaders.add( soundInfo );
		}
	
		// The stream is rewound so that later reads in getBytesForSound can reset to the file
		// start.
		mInputStream.reset();
		
	}
	
	/** Reads the next 4 bytes as a little endian int value from the input stream */
	private int readInt( InputStream stream ) {
		try {
			byte[] data = new byte[SIZEOF_INT];
			if( stream.read(data, 0, SIZEOF_INT) == SIZEOF_INT ) {
				return (data[0] & 0xFF) | 
					   ((data[1] & 0xFF) << 8) |
					   ((data[2] & 0xFF) << 16) |
					   ((data[3] & 0xFF) << 24);
	
			}
		} catch( Exception ex ) {
			Log.e(LOG_TAG, "Failed to read int from stream: " + ex.getMessage() );
		}
		// -1 is returned for both a short read and an error, so callers cannot tell these apart
		// from a stored value of -1.
		return -1;
	}
	
	/** Closes the backing stream */
	public void close() {
		try {
			if( mInputStream != null ) {
				mInputStream.close();
				mInputStream = null;
			}
		} catch( Exception ex ) {
			Log.e(LOG_TAG, "Failed to close stream: " + ex.getMessage());
		}
	}
	
	/** Creates a stream object that uses a byte array from the white noise file */
	public InputStream createStreamForSound( int soundIndex ) {
		byte[] data = getBytesForSound( soundIndex );
		if( data == null ) {
			return null;
		}
		
		ByteArrayInputStream stream = new ByteArrayInputStream( data );
		return stream;
		
	}
	
	/** Returns a reference to the backing stream */
	public InputStream getBackingStream() {
		return mInputStream;
	}
	
	/** Returns the raw byte data for the sound at the specified index or null on failure */
	public byte[] getBytesForSound(int soundIndex) {
		
		try {
			
			if( soundIndex < 0 || soundIndex >= mSoundHeaders.size() ) {
				Log.e(LOG_TAG, "Failed to read data from white noise file because of illegal index");
				return null;
			}
			
			// Seek to sound data
			WNDSoundHeader soundInfo = mSoundHeaders.get( soundIndex );
			// Offset and size are added in long arithmetic so that their sum cannot overflow past
			// the file size check.
			if( soundInfo.offset < 0 || soundInfo.dataSize < 0 ||
					(long)soundInfo.offset + (long)soundInfo.dataSize > mFileSize ) {
				Log.e(LOG_TAG, "Failed to read audio data. Offset: " + soundInfo.offset + " data size: " + soundInfo.dataSize + " file size: " + mFileSize );
				return null;
			}
			byte[] data = new byte[(int)(soundInfo.dataSize)];
			
			// Reset the stream to the starting point
			mInputStream.reset();
			
			// Jump to start of audio data (skip may skip fewer bytes than requested so we keep iterating)
			int offsetBytesSkipped = 0;
			while( offsetBytesSkipped < soundInfo.offset ) {
				long skipped = mInputStream.skip(soundInfo.offset - offsetBytesSkipped);
				if( skipped <= 0 ) {
					// When skip makes no progress, a single byte is read to tell end of stream
					// apart from a stall.
					if( mInputStream.read() == -1 ) {
						Log.e(LOG_TAG, "Failed to read audio data. Reached end of stream at: " + offsetBytesSkipped );
						return null;
					}
					skipped = 1;
				}
				offsetBytesSkipped += skipped;
			}
	
			// Read the sound data off the stream
			int bytesToRead = soundInfo.dataSize;
			int bytesRead = 0;
			while( bytesRead < bytesToRead ) {
				int n = mInputStream.read(data, bytesRead, bytesToRead - bytesRead);
				if( n < 0 ) {
					break;
				}
				bytesRead += n;
			}
			
			// Make sure we read the requested amount
			if( bytesRead != bytesToRead ) {
				Log.e(LOG_TAG, "Failed to read audio data. Read: " + bytesRead + " data size: " + soundInfo.dataSize );
				return null;
			}
			
			return data;
			
		} catch( IOException ex ) {
			Log.e(LOG_TAG, "Failed to read audio data! " + ex.getMessage() );
		}
		
		return null;
		
	}
	
	/** Returns the checksum declared for a white noise file */
	public int getChecksum() {
		// The checksum is stored as an unsigned long, and the cast restores the original 32-bit
		// value.
		return (int)mPackHeader.checksum;
	}

	/** Returns the duration of the sound at the specified index. */
	public double getDuration( int soundIndex ) {
		
		if( soundIndex < 0 || soundIndex >= mSoundHeaders.size() ) {
			Log.e(LOG_TAG, "Failed to read data from white noise file because of illegal index");
			return 0.0d;
		}
		
		WNDSoundHeader soundInfo = mSoundHeaders.get(soundIndex);
		double duration = 0;
		
		// Abort early if we have illegal divisors
		if( soundInfo.soundSize == 0 ) return duration;
		if( soundInfo.channels == 0 ) return duration;
		if( soundInfo.bits == 0 ) return duration;
		
		// Duration equals frames divided by rate. For example, 176400 bytes at 2 channels, 16 bits
		// and 44100 Hz gives 1.0 s. The rate is not checked for zero, so a zero rate gives
		// Infinity or NaN.
		duration = (double)soundInfo.soundSize / soundInfo.channels / (soundInfo.bits/8) / soundInfo.rate;
		return duration;
	}
	
	/** Returns the raw file header contents */
	public WNDFileHeader getFileHeader() {
		return mPackHeader;
	}
	
	/** Returns the number of bytes available in the stream when it was decoded */
	public long getFileSize() {
		return mFileSize;
	}
	
	/** Returns the flags for the wnd file. See the WND_FLAGS definitions */
	public int getFlags() {
		return mPackHeader.flags;
	}
	
	/** Returns the magic number for the wnd pack */
	public int getMagic() {
		return mPackHeader.magic;
	}
	
	/** Returns a sound header at the specified index */
	public WNDSoundHeader getSound( int index ) {
		return mSoundHeaders.get(index);
	}
	
	/** Returns the number of sound files in the white noise file */
	public int getSoundCount() {
		return mSoundHeaders.size();
	}
	
	/** Returns the version of the wnd file */
	public int getVersion() {
		return mPackHeader.version;
	}
	
	/** Returns true if the decoded wnd file looks valid */
	public boolean isValid() {
		
		// Validate the magic number
		if( !getMagicString().equalsIgnoreCase("wnd") ) {
			return false; 
		}
		
		boolean result = false;
		// The product is computed in long but only the low 32 bits are compared, as an unsigned
		// value.
		long crc = mFileSize * mPackHeader.magic * (mPackHeader.sounds + 1) * (mPackHeader.flags + 1) * mPackHeader.version;
		if( toUnsigned( (int)crc ) == mPackHeader.checksum ) {
			result = true;
		}
		
		return result;
		
	}
	
	/** Constructs a new white noise wrapper using an input stream. */
	public WhiteNoiseData(Context context, InputStream stream) throws IOException {
		mContext = context;
		if( mContext == null ) {
			throw new IllegalArgumentException("Invalid Context.");
		}
		if( stream == null ) {
			throw new IllegalArgumentException("Invalid Stream.");
		}
		
		mInputStream = stream;
		_decodeFileStream();
	}
	
	/** Constructs a new white noise wrapper using a stream from a res/raw file. */
	public WhiteNoiseData(Context context, int id) throws IllegalArgumentException, IOException {
		mContext = context;
		if( mContext == null ) {
			throw new IllegalArgumentException("Invalid context.");
		}
		
		mInputStream = mContext.getResources().openRawResource( id );
		_decodeFileStream();
	}
	
}
