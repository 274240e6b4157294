/*
 * Builds a minimal mono ima4 CAF file in memory and reads it through CAFStream. It checks the
 * header fields taken from the desc chunk, then that the trailing remainder frames are cut from
 * the output, then the decoded samples against IMA ADPCM worked out by hand.
 */
package com.zenvira.whitenoise.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IMA4Decoder decoding a block the way CAFStream reads it from a CAF file. */
@RunWith(RobolectricTestRunner.class)
public class CAFStreamIma4Test {

    @After
    public void tearDown() {
        // The app built the engine singleton; drop it so the next test's app starts its own.
        WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    /** A mono ima4 CAF: desc, pakt (4 remainder frames) and a data chunk of one 34-byte block. */
    private static byte[] caf(byte[] block) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian values, which is the byte order that CAF chunk
        // headers and fields use.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("caff");
        out.writeShort(1);
        out.writeShort(0);
        out.writeBytes("desc");
        // The desc chunk body is 32 bytes: an 8-byte sample rate, the 4-byte format id and five
        // 4-byte ints.
        out.writeLong(32);
        out.writeDouble(22050);
        out.writeBytes("ima4");
        out.writeInt(0);   // format flags
        out.writeInt(34);  // bytes per packet
        out.writeInt(64);  // frames per packet
        out.writeInt(1);   // channels
        out.writeInt(0);   // bits per channel
        out.writeBytes("pakt");
        // The pakt chunk body is 24 bytes: two longs and two ints. No per-packet entries follow,
        // since ima4 packets have a fixed size.
        out.writeLong(24);
        out.writeLong(1);  // packets
        // 60 = 64 frames per packet - 0 priming frames - 4 remainder frames.
        out.writeLong(60); // valid frames
        out.writeInt(0);   // priming frames
        out.writeInt(4);   // remainder frames
        out.writeBytes("data");
        // The data chunk holds the 4-byte edit count plus the 34-byte block, 38 bytes in all.
        out.writeLong(4 + block.length);
        out.writeInt(0);   // edit count
        out.write(block);
        return bytes.toByteArray();
    }

    @Test
    public void decodesIma4BlockReadThroughCafStream() throws Exception {
        // 34 bytes = a 2-byte header + 32 bytes of 4-bit codes, which gives the 64 frames of one
        // packet.
        byte[] block = new byte[34];
        block[0] = 0x01;          // predictor 256 (top 9 bits), step index 0
        block[1] = 0x00;
        block[2] = 0x44;          // codes 4, 4 (low nibble first)
        block[3] = 0x0C;          // codes -4, 0; the remaining codes are 0

        CAFStream stream = new CAFStream(new ByteArrayInputStream(caf(block)));
        assertEquals(22050, stream.SamplesPerSec);
        assertEquals(1, stream.Channels);
        byte[] pcm = new byte[256];
        int read = stream.read(pcm, 0, pcm.length);
        // Only the 60 valid frames come out, at 2 bytes each: 120 bytes. The 4 remainder frames
        // are cut.
        assertEquals((64 - 4) * 2, read);
        // A further read after the last valid frame reports end of stream.
        assertEquals(-1, stream.read(pcm, read, pcm.length - read));

        // IMA ADPCM by hand: step 7 -> +7 (index 2, step 9) -> +10 (index 4, step 11) -> -12
        // (index 6, step 13), then code 0 adds step/8 while the index falls back to 0 (step 7, +0).
        short[] expected = {263, 273, 261, 262, 263, 264, 265, 266, 267, 267, 267};
        short[] samples = new short[expected.length];
        // The PCM comes out as little-endian 16-bit samples. The first 11 cover the three nonzero
        // codes and the index falling step by step (13, 12, ... 8, 7), each zero code adding 1
        // until the value settles at 267.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        assertArrayEquals(expected, samples);
        // read - 2 is the offset of the 60th and last sample. With step 7, each code 0 adds 7 >> 3
        // = 0, so the value stays at 267 to the end.
        assertEquals(267, ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(read - 2));
    }
}
