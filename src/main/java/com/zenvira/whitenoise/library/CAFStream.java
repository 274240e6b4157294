/*
 * Finds where IMA4 audio sits in a CAF file, or takes that layout from a .wnd sound header, then
 * serves decoded PCM through read(byte[], int, int). The parsing constructor walks the chunks to
 * collect the sample rate, channel count, data offset, data size and trailing remainder, works out
 * the decoded length, and ends with reset() to seek to the data. Reads refill outBuffer one
 * BlockAlign-sized packet at a time through IMA4Decoder. position counts output bytes against
 * length, and filePosition tracks input bytes against the data range.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

/**
 * Decodes IMA4 ADPCM audio into 16-bit mono PCM on read. Each packet (a 34-byte block per channel)
 * decodes to a 128-byte output block.
 */
public class CAFStream extends InputStream {
	
	private static final String TAG = "CAFStream";
	
	public short Channels = 0;
	public int SamplesPerSec = 0;
	
	private int remainder = 0;
	private short BlockAlign = 0;
	private InputStream fstream;
	private int DataPosition = 0;
	private int DataSize = 0;
	private int length = 0;
	private int position = 0;
	
	private int blocklen = 0;
	private int filePosition = 0;
	
	/**
	 * A read returning zero or less marks the stream depleted, which ends the constructor's chunk
	 * loop; bytes left unfilled stay zero.
	 */
	private byte[] ReadBytes(int len) {
		try {
			byte[] bytesRead = new byte[len];
			int thisread = fstream.read(bytesRead);
			if (thisread <= 0) depletedStream = true;
			else filePosition += thisread;

			return bytesRead;
		}
		catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * ByteBuffer reads big-endian by default, which matches CAF's byte order; ReadUInt32 yields
	 * the same signed int as ReadInt32.
	 */
	private double ReadFloat64() {
		return ByteBuffer.wrap(ReadBytes(8)).getDouble();
	}

	private String ReadID() {
		byte[] bytesRead = ReadBytes(4);
		return new String(bytesRead);
	}

	private int ReadInt32() {
		return ByteBuffer.wrap(ReadBytes(4)).getInt();
	}

	private long ReadInt64() {
		return ByteBuffer.wrap(ReadBytes(8)).getLong();
	}

	private int ReadUInt32() {
		return ByteBuffer.wrap(ReadBytes(4)).getInt();
	}
	
	private static final int ID_DESC = 0;
	private static final int ID_PAKT = 1;
	private static final int ID_DATA = 2;
	private static int convertId(String id) {
		if (id.equals("desc")) return ID_DESC;
		if (id.equals("pakt")) return ID_PAKT;
		if (id.equals("data")) return ID_DATA;
		return -1;
	}
	
	boolean depletedStream = false;
	public CAFStream(InputStream stream) throws InvalidParameterException {
		
		fstream = stream;
		if (!ReadID().equals("caff"))
			throw new InvalidParameterException("Invalid caff header");

		// Skips the 2-byte version and 2-byte flags that follow the "caff" type.
		skip(4);
		DataSize = 0;
		while (!depletedStream) {
			switch (convertId(ReadID())) {
            case ID_DESC:
                // The desc chunk must be 32 bytes: a float64 sample rate, the format ID, 12 bytes
                // of format flags plus bytes and frames per packet, channels per frame, then 4
                // bytes of bits per channel.
                if (ReadInt64() != 32)
                    throw new InvalidParameterException("invalid desc size");

                SamplesPerSec = (int) ReadFloat64();
                Log.d(TAG, "SamplesPerSec = " + SamplesPerSec);
                if (!ReadID().equals("ima4"))
                    throw new InvalidParameterException("ima4 not found");
                skip(12);

                Channels = (short) ReadUInt32();
                if (Channels < 1 || Channels > 2) {
                    throw new InvalidParameterException("illegal channel info found");
                }

                // Each IMA4 packet takes 34 bytes per channel, so mono packets are 34 bytes and
                // stereo packets 68.
                BlockAlign = (short) (34 * Channels);
                skip(4);
                break;
            case ID_PAKT:
                if (ReadInt64() != 24) {
                    throw new InvalidParameterException("invalid pakt size");
                }

                // Skips the packet count, valid frame count and priming frames to reach the
                // remainder frame count.
                skip(20);
                remainder = ReadInt32();
                break;
            case ID_DATA:
                // The declared size includes a 4-byte edit count, which is skipped so that
                // DataPosition points at the first packet.
                long lDataSize = ReadInt64() - 4;
                DataSize = (int) lDataSize;
                skip(4);
                DataPosition = filePosition;
                skip(DataSize);
                break;
            default:
                // Unknown chunks are skipped by their declared size.
                skip((int) ReadInt64());
                break;
			}
		}
		
		Log.d(TAG, "Finished reading stream, position = " + filePosition);
		if (DataPosition == 0 || DataSize == 0)
			throw new InvalidParameterException("No data");

		int blocks = DataSize / BlockAlign;
		blocklen = 128;

		// With 3400 mono data bytes there are 100 packets decoding to 12800 bytes; a remainder of
		// 10 frames trims 20 bytes, leaving 12780.
		length = blocks * blocklen - remainder * 2;
		Log.d(TAG, "Uncompressed Length: " + length);

		decoder = new IMA4Decoder();

		this.reset();
	}
	
	public CAFStream(WhiteNoiseData.WNDSoundHeader header, InputStream stream) {
		Channels = (short)header.channels;
		SamplesPerSec = (int)header.rate;
		DataSize = (int)header.dataSize;
		DataPosition = (int)header.offset;
		BlockAlign = (short)(34 * Channels);
		
		int blocks = DataSize / BlockAlign;
		blocklen = 128;

		length = (int)header.soundSize;
		// Here length comes straight from the header, and remainder becomes the padding bytes the
		// last packet decodes beyond it. filePosition starts at 0 and nothing seeks, so reads
		// begin wherever fstream currently is until reset() is called.
		remainder = blocks * blocklen - length;
		fstream = stream;
		filePosition = 0;
		decoder = new IMA4Decoder();
	}

	byte[] inBuffer = new byte[34];
	byte[] outBuffer = null;
	int outPos = 0;
	
	private IMA4Decoder decoder;

	private void readBuffer() throws Exception {

		// inBuffer is resized to the channel-dependent packet size. A short read, or reading past
		// DataPosition + DataSize, throws, and read() turns that into a partial count or -1.
		if (inBuffer.length != BlockAlign) inBuffer = new byte[BlockAlign];
		if (fstream.read(inBuffer) != inBuffer.length)
			throw new Exception("file stream ran out while reading");

		filePosition += inBuffer.length;

		if (filePosition > DataPosition + DataSize)
			throw new Exception("file stream exceeded data range");

		decoder.setData(inBuffer);
		outBuffer = decoder.getData();

		if (outBuffer.length != blocklen)
			throw new Exception("Decoded block was not correct length");

		outPos = 0;
	}

	private void skip(int n) {
		
		try {
			// Loops because InputStream.skip may skip fewer bytes than asked. It stops when skip
			// returns 0 or less, and filePosition advances only by the bytes actually skipped.
			int s = (int)fstream.skip(n);
			while (s < n) {
				int k = (int)fstream.skip(n - s);
				if (k <= 0) break;
				s += k;
			}
			filePosition += s;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public int read() throws IOException {
		return 0;
	}
	
	@Override
	public void reset() {
		position = 0;
		// Dropping outBuffer makes the next read decode a fresh packet from DataPosition.
		outBuffer = null;
		outPos = 0;
		
		try {
			fstream.reset();
			fstream.skip(DataPosition);
			filePosition = DataPosition;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public int read(byte[] buffer, int off, int len) {
		
		// Clamps len to the decoded bytes still left. With len 200 and 28 bytes left in outBuffer,
		// the loop copies 28, decodes a packet and copies 128, then decodes another and copies 44.
		int size = len < length - position ? len : length - position;
		if (size <= 0) return -1;
		
		int pos = 0;
		try {
			while (pos < size) {
				if (outBuffer == null || outPos >= outBuffer.length) {
					readBuffer();
				}

				int copy = size - pos < outBuffer.length - outPos ? size - pos : outBuffer.length - outPos;
				System.arraycopy(outBuffer, outPos, buffer, off + pos, copy);
				pos += copy;
				outPos += copy;
			}
			position += pos;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			position += pos;
			return pos > 0 ? pos : -1;
		}
		
		// Returns the requested size once every byte has been copied. If decoding failed partway,
		// only the bytes actually copied are reported.
		return size;
	}
}
