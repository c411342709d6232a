package codec.image.tiff;

import ach.image.DecoderException;
import app.dialog.file.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * Decodes the CCITT coded rows of a TIFF strip: modified Huffman
 * (compression 2, each row on a byte boundary), T.4 group 3 fax
 * (compression 3, rows after EOL codes) and T.6 group 4 fax (compression 4,
 * every row coded against the row above).
 * A row is decoded into packed bits, 1 = black, most significant bit first.
 */
class FaxDecoder {
    // run length codes of ITU-T T.4: terminating codes 0..63, make-up codes 64..1728
    private static final String[] WHITE_TERMINATING = {
        "00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111",
        "10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101",
        "101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100",
        "0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010",
        "00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000",
        "00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
        "00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000",
        "01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100"};
    private static final String[] WHITE_MAKEUP = {
        "11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
        "01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100", "011010101",
        "011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000", "010011001",
        "010011010", "011000", "010011011"};
    private static final String[] BLACK_TERMINATING = {
        "0000110111", "010", "11", "10", "011", "0011", "0010", "00011",
        "000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
        "0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000",
        "00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101", "000001101000", "000001101001",
        "000001101010", "000001101011", "000011010010", "000011010011", "000011010100", "000011010101", "000011010110", "000011010111",
        "000001101100", "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
        "000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111", "000000111000", "000000100111",
        "000000101000", "000001011000", "000001011001", "000000101011", "000000101100", "000001011010", "000001100110", "000001100111"};
    private static final String[] BLACK_MAKEUP = {
        "0000001111", "000011001000", "000011001001", "000001011011", "000000110011", "000000110100", "000000110101", "0000001101100",
        "0000001101101", "0000001001010", "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
        "0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101", "0000001011010",
        "0000001011011", "0000001100100", "0000001100101"};
    // make-up codes 1792..2560 of both colors
    private static final String[] EXTENDED_MAKEUP = {
        "00000001000", "00000001100", "00000001101", "000000010010", "000000010011", "000000010100", "000000010101",
        "000000010110", "000000010111", "000000011100", "000000011101", "000000011110", "000000011111"};

    // code (length << 16 | bits) -> run length, for white [0] and black [1]
    private static final Hashtable[] RUN_CODES = {
        buildCodes(WHITE_TERMINATING, WHITE_MAKEUP), buildCodes(BLACK_TERMINATING, BLACK_MAKEUP)};

    // 2-dimensional coding modes besides the vertical offsets -3..3
    private static final int PASS = 10;
    private static final int HORIZONTAL = 11;

    private int width;
    private boolean twoDimensional; // T.4 rows may be coded 2-dimensionally
    private RandomAccessFile file;
    private ByteArrayStream memStream;
    private int compression;
    private boolean reverseBits;

    private byte[] buffer = new byte[4096];
    private int bufferLength;
    private int bufferPos;
    /**
     * peek asks for at most 13 bits and bits come in bytes, so at most 20 are pending. That fits
     * in an int, and older bits are masked off.
     */
    private int bits;       // bits read ahead, the lowest bitCount of them not yet used
    private int bitCount;
    private int pastEnd;    // bytes asked for beyond the end of the data

    // changing elements (positions where the color changes) of the row above and this row
    private int[] reference;
    private int referenceCount;
    private int[] changes;
    private int changeCount;

    /**
     * @param width           pixels a row
     * @param height          rows of the image
     * @param twoDimensional  T.4 (compression 3) rows may be coded
     *                        2-dimensionally, as TIFF's T4Options bit 0 says
     * @param file            the TIFF file, or null when read from memStream
     * @param memStream       the TIFF data in memory
     * @param compression     2, 3 or 4
     * @param fillOrder       2: the bits of each byte come least significant first
     */
    FaxDecoder(int width, int height, boolean twoDimensional, RandomAccessFile file,
            ByteArrayStream memStream, int compression, short fillOrder) {
        this.width = width;
        this.twoDimensional = twoDimensional;
        this.file = file;
        this.memStream = memStream;
        this.compression = compression;
        reverseBits = fillOrder == 2;
        // Up to width changes plus the two sentinels that decode2D puts after them.
        reference = new int[width + 2];
        changes = new int[width + 2];
    }

    private static Hashtable buildCodes(String[] terminating, String[] makeup) {
        Hashtable codes = new Hashtable();
        for (int i = 0; i < terminating.length; i++)
            addCode(codes, terminating[i], i);
        for (int i = 0; i < makeup.length; i++)
            addCode(codes, makeup[i], (i + 1) * 64);
        for (int i = 0; i < EXTENDED_MAKEUP.length; i++)
            addCode(codes, EXTENDED_MAKEUP[i], 1792 + i * 64);
        return codes;
    }

    private static void addCode(Hashtable codes, String code, int run) {
        // The length goes into the key because codes with leading zeros differ only by length. For
        // example, "0111" is 4 << 16 | 7 and "111" would be 3 << 16 | 7.
        codes.put(new Integer(code.length() << 16 | Integer.parseInt(code, 2)), new Integer(run));
    }

    /**
     * A new strip of the given number of rows starts at the current position
     * of the file or stream.
     */
    void startStrip(int rows) {
        bufferLength = bufferPos = 0;
        bitCount = 0;
        pastEnd = 0;
        // With no changes, the sentinels alone make the row above all white.
        referenceCount = 0; // the row above the first is white
    }

    /**
     * Decodes a row of compression 2 or 3.
     */
    void decodeRow(int rowInStrip, byte[] dest, int offset) throws IOException, DecoderException {
        if (compression == 2) {
            // Pending bits are read in whole bytes, so bitCount % 8 is the rest of the current
            // byte. For example, 13 pending bits become 8.
            bitCount -= bitCount % 8; // rows start on a byte boundary
            decode1D();
        } else {
            skipEOL();
            // With 2-dimensional coding, the bit after the EOL says how the row is coded: 1 for
            // one-dimensional, 0 for coded against the row above.
            if (twoDimensional && readBit() == 0)
                decode2D();
            else
                decode1D();
        }
        finishRow(dest, offset);
    }

    /**
     * Decodes a row of compression 4.
     */
    void decodeRowT6(int rowInStrip, byte[] dest, int offset) throws IOException, DecoderException {
        decode2D();
        finishRow(dest, offset);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // bit reader

    private int nextByte() throws IOException, DecoderException {
        if (bufferPos >= bufferLength) {
            bufferLength = file != null ? FileUtils.readInto(file, buffer) : FileUtils.readInto(memStream, buffer);
            bufferPos = 0;
            if (bufferLength <= 0) {
                bufferLength = 0;
                // Zero bytes are returned a few times past the end, so that reading ahead near the
                // end of the data still works. More than 8 means the data really ends too soon.
                if (++pastEnd > 8)
                    throw new DecoderException("CCITT data ends before the image");
                return 0;
            }
            // The bit order is reversed once for each filled buffer, so every later read sees the
            // most significant bit first.
            if (reverseBits)
                TiffImageProducer.reverseBitOrder(buffer, 0, bufferLength);
        }
        return buffer[bufferPos++] & 255;
    }

    private int peek(int n) throws IOException, DecoderException {
        while (bitCount < n) {
            bits = (bits << 8) | nextByte();
            bitCount += 8;
        }
        // For example, with bitCount 10 and n 3, this returns bits 9..7 and leaves them pending.
        // The caller consumes them by lowering bitCount.
        return (bits >>> (bitCount - n)) & ((1 << n) - 1);
    }

    private int readBit() throws IOException, DecoderException {
        int bit = peek(1);
        bitCount--;
        return bit;
    }

    /**
     * Skips fill bits and EOL codes.
     */
    private void skipEOL() throws IOException, DecoderException {
        int next;
        // A 12-bit value of 1 is an EOL code (eleven 0s and a 1), and 12 bits are dropped. A value
        // of 0 is fill, and one bit is dropped at a time.
        while ((next = peek(12)) <= 1)
            bitCount -= next == 1 ? 12 : 1;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // rows

    /**
     * @return a run of the given color (0 white, 1 black): make-up codes and
     *         the terminating code
     */
    private int readRun(int color) throws IOException, DecoderException {
        int total = 0;
        int run;
        do {
            int code = 0;
            Integer value = null;
            // Bits are added one at a time until a code of that length matches, which relies on
            // the codes being prefix-free. The longest codes are 13 bits.
            for (int length = 1; value == null; length++) {
                if (length > 13)
                    throw new DecoderException("Invalid CCITT run code");
                code = (code << 1) | readBit();
                value = (Integer) RUN_CODES[color].get(new Integer(length << 16 | code));
            }
            run = value.intValue();
            total += run;
        } while (run >= 64);
        return total;
    }

    private void addChange(int pos) throws DecoderException {
        // Changes must stay within the row and must not go backwards.
        if (pos > width || changeCount == changes.length || (changeCount > 0 && pos < changes[changeCount - 1]))
            throw new DecoderException("Invalid CCITT row");
        // A change at exactly width only ends the row and is not stored.
        if (pos < width)
            changes[changeCount++] = pos;
    }

    /**
     * A row of runs of alternating colors, starting with white.
     */
    private void decode1D() throws IOException, DecoderException {
        changeCount = 0;
        int color = 0;
        // The first run is white, so a row that starts black begins with a white run of 0.
        for (int a0 = 0; a0 < width; color ^= 1) {
            a0 += readRun(color);
            addChange(a0);
        }
    }

    /**
     * @return the next coding mode: a vertical offset -3..3, PASS or HORIZONTAL
     */
    private int readMode() throws IOException, DecoderException {
        // The mode codes are 1 for V0, 01x for VR1/VL1, 001 for horizontal, 0001 for pass, 00001x
        // for VR2/VL2 and 000001x for VR3/VL3.
        if (readBit() == 1)
            return 0;
        if (readBit() == 1)
            return readBit() == 1 ? 1 : -1;
        if (readBit() == 1)
            return HORIZONTAL;
        if (readBit() == 1)
            return PASS;
        if (readBit() == 1)
            return readBit() == 1 ? 2 : -2;
        if (readBit() == 1)
            return readBit() == 1 ? 3 : -3;
        // Seven 0 bits, which include an EOL, are not a mode here.
        throw new DecoderException("Unsupported CCITT coding mode");
    }

    /**
     * A row coded against the row above.
     */
    private void decode2D() throws IOException, DecoderException {
        // Two sentinels at width, so looking up b1 and b2 past the last change lands on the row
        // end.
        reference[referenceCount] = reference[referenceCount + 1] = width;
        changeCount = 0;
        // a0 starts before the row, so a change at position 0 in the row above still counts as
        // right of a0.
        int a0 = -1;
        int color = 0;
        int k = 0; // the first changing element of the row above right of a0
        while (a0 < width) {
            while (k < referenceCount && reference[k] <= a0)
                k++;
            // b1 changes to the color opposite to that of a0
            int b = (k & 1) == color ? k : k + 1;
            int b1 = reference[b];
            // Clamped to the second sentinel.
            int b2 = reference[Math.min(b + 1, referenceCount + 1)];
            int mode = readMode();
            if (mode == PASS) {
                // A pass moves a0 under b2 and keeps the color, and records no change.
                a0 = b2;
            } else if (mode == HORIZONTAL) {
                // The starting position -1 counts as 0 for the first horizontal run.
                int a1 = Math.max(a0, 0) + readRun(color);
                int a2 = a1 + readRun(color ^ 1);
                addChange(a1);
                addChange(a2);
                a0 = a2;
            } else {
                int a1 = b1 + mode;
                if (a1 < 0 || a1 < a0)
                    throw new DecoderException("Invalid CCITT row");
                addChange(a1);
                a0 = a1;
                color ^= 1;
            }
        }
    }

    /**
     * Writes the row's black runs into dest; the row becomes the reference.
     */
    private void finishRow(byte[] dest, int offset) {
        // Each change at an even index starts a black run up to the next change, or to the row
        // end. For example, changes {3, 5} in a row set bits 3 and 4, so the first byte is 0x18.
        int bytesPerRow = (width + 7) / 8;
        for (int i = 0; i < bytesPerRow; i++)
            dest[offset + i] = 0;
        for (int i = 0; i < changeCount; i += 2) {
            int end = i + 1 < changeCount ? changes[i + 1] : width;
            for (int x = changes[i]; x < end; x++)
                dest[offset + (x >> 3)] |= (byte) (0x80 >> (x & 7));
        }
        // The arrays are swapped instead of copied, and the old reference becomes the buffer for
        // the next row.
        int[] row = reference;
        reference = changes;
        referenceCount = changeCount;
        changes = row;
    }
}
