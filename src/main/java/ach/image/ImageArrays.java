package ach.image;

/**
 * Conversions between the pixel rows of the decoders and the arrays that
 * image consumers take: packed 1- and 4-bit rows to one byte a pixel,
 * BGR (BMP) and RGB (TIFF) byte rows to RGB ints.
 */
public class ImageArrays {

    // the 8 pixels of each byte value, most significant bit first
    private static byte[] bitTable = null;

    /**
     * Builds the lookup table that unpack1Bit() uses.
     */
    public static synchronized void init() {
        if (bitTable == null) {
            byte[] table = new byte[256 * 8];
            for (int value = 0; value < 256; value++)
                for (int bit = 0; bit < 8; bit++)
                    table[value * 8 + bit] = (byte) ((value >> (7 - bit)) & 1);
            bitTable = table;
        }
    }

    /**
     * Makes sure the lookup tables are there.
     */
    public static void prepare() {
        init();
    }

    /**
     * Unpacks 1-bit pixels (most significant bit first) to one byte a pixel.
     * @param src         the packed row
     * @param srcOffset   the index of the row's first byte
     * @param firstPixel  the first pixel to unpack, counted from srcOffset
     * @param dest        the unpacked pixels
     * @param destOffset  where the first unpacked pixel goes
     * @param count       the number of pixels
     */
    public static void unpack1Bit(byte[] src, int srcOffset, int firstPixel, byte[] dest, int destOffset, int count) {
        for (int i = 0, p = firstPixel; i < count; i++, p++)
            dest[destOffset + i] = bitTable[(src[srcOffset + (p >> 3)] & 255) * 8 + (p & 7)];
    }

    /**
     * Unpacks 4-bit pixels (high nibble first) to one byte a pixel.
     */
    public static void unpack4Bit(byte[] src, int srcOffset, int firstPixel, byte[] dest, int destOffset, int count) {
        for (int i = 0, p = firstPixel; i < count; i++, p++) {
            int b = src[srcOffset + (p >> 1)];
            dest[destOffset + i] = (byte) (((p & 1) == 0 ? b >> 4 : b) & 15);
        }
    }

    /**
     * Converts blue-green-red byte triples (BMP) to RGB ints.
     */
    public static void unpack24Bit(byte[] src, int srcOffset, int[] dest, int destOffset, int count) {
        for (int i = 0, s = srcOffset; i < count; i++, s += 3)
            dest[destOffset + i] = ((src[s + 2] & 255) << 16) | ((src[s + 1] & 255) << 8) | (src[s] & 255);
    }

    /**
     * Converts red-green-blue byte triples (TIFF) to RGB ints.
     */
    public static void expandRgb(byte[] src, int srcOffset, int[] dest, int destOffset, int count) {
        for (int i = 0, s = srcOffset; i < count; i++, s += 3)
            dest[destOffset + i] = ((src[s] & 255) << 16) | ((src[s + 1] & 255) << 8) | (src[s + 2] & 255);
    }
}
