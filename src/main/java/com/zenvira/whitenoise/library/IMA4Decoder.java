/*
 * Turns each CAF packet into one 128-byte mono PCM buffer. setData splits the packet into 34-byte
 * channel blocks. decodeBlock runs the IMA ADPCM predictor over each block and adds its 64 samples
 * into mSum. setData then averages the sums and packs them into mOutput. Both arrays are reused,
 * so getData's result must be consumed before the next setData.
 */
package com.zenvira.whitenoise.library;

/**
 * Decodes Apple IMA4 ADPCM packets into 16-bit little-endian PCM, as CAFStream reads them. A block
 * is 34 bytes: a 2-byte big-endian header (top 9 bits the predictor, low 7 bits the step index)
 * and 32 bytes holding 64 4-bit codes, low nibble first. One block gives 64 samples (128 bytes).
 * A stereo packet holds one block per channel (68 bytes); its channels are averaged into the same
 * 64 mono samples, since the Java audio path plays mono.
 */
public class IMA4Decoder {

    public static final int BLOCK_SIZE = 34;
    public static final int SAMPLES_PER_BLOCK = 64;

    /**
     * Step-index change per 4-bit code. Only the low three bits matter, so codes 8 to 15 repeat 0
     * to 7.
     */
    private static final int[] INDEX_TABLE = {
        -1, -1, -1, -1, 2, 4, 6, 8,
        -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static final int[] STEP_TABLE = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private final int[] mSum = new int[SAMPLES_PER_BLOCK];
    private final byte[] mOutput = new byte[SAMPLES_PER_BLOCK * 2];

    public IMA4Decoder() {
    }

    /**
     * Decodes one packet: 34 bytes per channel. The result is read with getData().
     */
    public void setData(byte[] data) {
        // Only whole blocks count: 68 bytes give 2 channels, 35 give 1 with the extra byte
        // skipped, and null or under 34 bytes give 0, leaving 64 zero samples.
        int channels = data == null ? 0 : data.length / BLOCK_SIZE;
        java.util.Arrays.fill(mSum, 0);
        for (int c = 0; c < channels; c++) {
            decodeBlock(data, c * BLOCK_SIZE);
        }
        for (int i = 0; i < SAMPLES_PER_BLOCK; i++) {
            // Integer division truncates toward zero: channel samples -3 and 4 sum to 1, and 1 / 2
            // gives 0.
            int sample = channels > 1 ? mSum[i] / channels : mSum[i];
            // Low byte first: -2 is written as 0xfe, then 0xff.
            mOutput[i * 2] = (byte) (sample & 0xff);
            mOutput[i * 2 + 1] = (byte) ((sample >> 8) & 0xff);
        }
    }

    /**
     * The 64 decoded samples of the last packet, 16-bit little-endian (128 bytes). The array is
     * reused by the next setData().
     */
    public byte[] getData() {
        return mOutput;
    }

    private void decodeBlock(byte[] data, int offset) {
        int header = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
        // The predictor is the header's top 9 bits as a signed 16-bit value with the low 7 bits
        // zero: header 0x1234 gives predictor 0x1200 = 4608 and step index 0x34 = 52.
        int predictor = (short) (header & 0xff80);
        int index = header & 0x7f;
        if (index > 88) {
            index = 88;
        }

        for (int i = 0; i < SAMPLES_PER_BLOCK; i++) {
            int b = data[offset + 2 + (i >> 1)] & 0xff;
            int nibble = (i & 1) == 0 ? (b & 0x0f) : (b >> 4);

            int step = STEP_TABLE[index];
            // diff starts at step/8, then adds step/4, step/2 and step for code bits 0, 1 and 2,
            // and bit 3 negates it: step 7 with code 5 gives 0 + 1 + 7 = 8.
            int diff = step >> 3;
            if ((nibble & 1) != 0) diff += step >> 2;
            if ((nibble & 2) != 0) diff += step >> 1;
            if ((nibble & 4) != 0) diff += step;
            if ((nibble & 8) != 0) diff = -diff;

            predictor += diff;
            if (predictor > 32767) predictor = 32767;
            else if (predictor < -32768) predictor = -32768;

            // The index adapts after every code and is kept within 0 to 88 for the next STEP_TABLE
            // lookup.
            index += INDEX_TABLE[nibble];
            if (index < 0) index = 0;
            else if (index > 88) index = 88;

            mSum[i] += predictor;
        }
    }
}
