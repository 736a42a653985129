/*
 * Compresses 16-bit PCM into 4-bit adaptive codes, one nibble per sample, using a predictor and
 * step size carried from sample to sample. encode resets that state and writes a header, then
 * feeds each sample through encodeNibble. encodeNibble picks a code and updates the predictor and
 * step exactly as a decoder would rebuild them from the code, so both sides stay in step. The
 * fields therefore hold the state of one encode run at a time.
 */
package game;

// ADPCM encoder: 16-bit little-endian samples in, 4-bit codes out
public class AdpcmEncoder {

    /**
     * 89 step sizes; the clamp of stepIndex to 0..88 keeps every lookup in range.
     */
    static int stepTable[] = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
        2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026,
        4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
        9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
        20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * Step-index change for each code. The second half repeats the first, so the sign bit has no
     * effect; magnitudes 0 to 3 lower the index by one and 4 to 7 raise it by 2 to 8.
     */
    static int indexTable[] = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    private int predictor;
    private int stepIndex;
    private int step;

    /**
     * Tracing step 7, predictor 0, sample 10 and gain 1: 10 ≥ 7 sets bit 4 and leaves 3, and 3 ≥ 3
     * sets bit 2 and leaves 0, giving code 6. The rebuilt delta is 0 + 3 + 7 = 10, so the
     * predictor becomes 10, stepIndex rises by 6 and step becomes 13.
     */
    private int encodeNibble(int sample, float gain) {
        int code;
        int delta;
        // The scaled sample is clamped to the 16-bit range before the predictor is subtracted.
        delta = (int)(sample * gain);

        if(delta < -32768) {
            delta = -32768;
        }

        delta = delta > 32767 ? 32767 : delta;
        delta -= predictor;

        if(delta < 0) {
            code = 8;
            delta = -delta;
        }
        else {
            code = 0;
        }

        int threshold, bit, i;

        threshold = step;
        bit = 4;
        for(i = 0; i < 3; ++i) {
            if(delta >= threshold) {
                code |= bit;
                delta -= threshold;
            }
            threshold >>= 1;
            bit >>= 1;
        }

        // Rebuilds the quantized difference from the code alone, starting from step/8 for
        // rounding, so the predictor tracks the decoder's value rather than the exact input.
        delta = step >> 3;
        if((code & 0x2) > 0) {
            delta += step >> 1;
        }

        if((code & 0x1) > 0) {
            delta += step >> 2;
        }

        if((code & 0x4) > 0) {
            delta += step;
        }

        if((code & 8) > 0) {
            delta = -delta;
        }

        predictor += delta;

        if(predictor < -32768) {
            predictor = -32768;
        }

        if(predictor > 32767) {
            predictor = 32767;
        }

        stepIndex += indexTable[code];
        if(stepIndex > 88) {
            stepIndex = 88;
        }
        if(stepIndex < 0) {
            stepIndex = 0;
        }

        step = stepTable[stepIndex];

        return code;
    }

    private short readShort(byte arr[], int i) {
        return (short)((arr[i] & 0xff) | ((arr[i + 1] & 0xff) << 8));
    }

    /**
     * Writes d big-endian, most significant byte at i, which is the opposite byte order to
     * readShort and writeShort.
     */
    private void writeInt(byte arr[], int i, int d) {
        arr[i + 0x3] = (byte)(0xff & d);
        arr[i + 0x2] = (byte)((0xff00 & d) >> 8);
        arr[i + 0x1] = (byte)((0xff0000 & d) >> 16);
        arr[i + 0x0] = (byte)((~0xffffff & d) >> 24);
    }

    private void writeShort(byte arr[], int i, int s) {
        arr[i + 0] = (byte)(s & 0xFF);
        arr[i + 1] = (byte)((s & 0xFF00) >> 8);
    }

    // Output: big-endian sample rate, first sample as little-endian short, then two codes per byte
    public byte[] encode(byte pcm[], int sampleRate, float gain) {
        // The 6-byte header is followed by one byte per two 16-bit samples. For example, 1000
        // input bytes give 256 output bytes. The input needs at least 2 bytes, and sampleRate is
        // only written, not used for sizing.
        int outputLength = (pcm.length / 4) +2 + 4;
        byte output[] = new byte[outputLength];
        int offset = 0;

        // The first sample is stored raw in the header as the starting predictor, and it is also
        // encoded again as the first nibble because offset is still 0 when the loop begins.
        predictor = readShort(pcm, offset);

        writeInt(output, 0, sampleRate);
        writeShort(output, 4, predictor);

        // Matches stepTable[0], the step a decoder starts from.
        stepIndex = 0;
        step = 7;

        int i = 6;
        while(i < output.length) {
            // The earlier sample of each pair goes into the high nibble.
            int code = encodeNibble(readShort(pcm, offset), gain) << 4;
            offset += 2;
            code |= encodeNibble(readShort(pcm, offset), gain);
            offset += 2;
            output[i] = (byte)code;
            i++;
        }

        return output;
    }
}
