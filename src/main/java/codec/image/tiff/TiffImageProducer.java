/*
 * Reads TIFF data from a file or a byte buffer, follows its chain of image directories to the
 * requested page, and decodes uncompressed, PackBits or CCITT fax strips into pixels. Parsing
 * (parseImage and the read helpers it calls) fills an ImageInfo and also instance fields such as
 * byte order, base offset and strip layout, which decodeImage then relies on, so a parse must come
 * before each decode on the same instance. The static getImageProducer methods decode the whole
 * image at once into an EMemImageSource and apply the orientation tag. As an ImageProducer, each
 * added consumer is handed to a thread of its own, which parses the source again and sends rows
 * one at a time. A shared lock lets only one such decode run at a time, because the read position
 * and parse results are held in fields.
 */
package codec.image.tiff;

import ach.Gauge;
import ach.Messages;
import app.dialog.file.FileUtils;
import app.dialog.file.pr;
import ach.image.DecoderException;
import ach.image.EMemImageSource;
import ach.image.ImageArrays;
import ach.image.ImageInfo;
import ach.image.UnknownFileFormatException;
import ach.types.Rational;

import java.awt.AWTException;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

/**
 * Decodes TIFF images and serves them as an ImageProducer.
 * @see ImageProducer
 */
public class TiffImageProducer implements ImageProducer, Runnable {
    /**
     * Tag numbers that findEntry looks for among the directory entries read by readIfd.
     */
    private static final short NEW_SUBFILE_TYPE = 254;
    private static final short SUBFILE_TYPE = 255;
    private static final short IMAGE_WIDTH = 256;
    private static final short IMAGE_LENGTH = 257;
    private static final short BITS_PER_SAMPLE = 258;
    private static final short COMPRESSION = 259;
    private static final short PHOTOMETRIC_INTERPRETATION = 262;
    private static final short FILL_ORDER = 266;
    private static final short IMAGE_DESCRIPTION = 270;
    private static final short STRIP_OFFSETS = 273;
    private static final short ORIENTATION = 274;
    private static final short SAMPLES_PER_PIXEL = 277;
    private static final short ROWS_PER_STRIP = 278;
    private static final short STRIP_BYTE_COUNTS = 279;
    private static final short X_RESOLUTION = 282;
    private static final short Y_RESOLUTION = 283;
    private static final short PLANAR_CONFIGURATION = 284;
    private static final short GRAY_RESPONSE_UNIT = 290;
    private static final short GRAY_RESPONSE_CURVE = 291;
    private static final short RESOLUTION_UNIT = 296;
    private static final short SOFTWARE = 305;
    private static final short ARTIST = 315;
    private static final short PREDICTOR = 317;
    private static final short COLOR_MAP = 320;

    /**
     * Byte size of one value for each field type code 0 to 5; readIfd drops entries whose type
     * falls outside this table and multiplies count by size to tell whether the value field holds
     * the data itself or an offset to it.
     */
    private static final byte[] BYTES_PER_TYPE = {0, 1, 0, 2, 4, 8};

    // fields
    private TiffEntry[] entries;
    /**
     * Number of usable slots in entries; readIfd lowers it when it drops an entry, and findEntry
     * searches only this many.
     */
    private int entryCount = 0;
    /**
     * Absolute position of the directory that advanceIfd reads next; zero makes advanceIfd do
     * nothing.
     */
    private int ifdOffset = 0;
    /**
     * First holds the position of the first directory, then the raw next-directory pointer stored
     * by each readIfd call, which the page loop in parseImage follows.
     */
    private int firstIfdOffset = 0;
    /**
     * Position of the TIFF header inside the data, zero for a plain TIFF; directory pointers,
     * out-of-line value offsets and strip offsets are all shifted by it.
     */
    private int baseOffset = 0;
    private int pendingOffset = 0;
    /**
     * Byte order used by readShort and readInt; parseImage sets it from the first two header
     * bytes.
     */
    private boolean littleEndian = true;
    private RandomAccessFile file = null;
    private ByteArrayStream memStream = null;
    /**
     * Chooses between file and memStream in every read and seek helper; readFile sets it true and
     * readStream false.
     */
    private boolean fromFile = true;
    /**
     * Rows in each strip, clamped by readBasicTags to the range 1 to the image height.
     */
    private int rowsPerStrip;
    private int stripsPerPlane;
    /**
     * Indexed from 1: slot 0 stays unused, so strip k sits at index k, and the array has one slot
     * more than the number of strips.
     */
    private int[] stripByteCounts;
    /**
     * Indexed from 1 like stripByteCounts; decodeImage adds 1 to its zero-based strip number and
     * the strip counter for compressed data starts at 1.
     */
    private int[] stripOffsets;
    /**
     * Orientation tag value; createImageSource mirrors or rotates for 2, 3, 4, 6 and 8 and leaves
     * any other value as decoded.
     */
    private int orientation = 1;
    private int delay;
    /**
     * A value of 2 makes decodeImage reverse the bits of every byte of uncompressed and PackBits
     * rows; the fax decoder receives it as well.
     */
    private short fillOrder;
    /**
     * Source used when serving consumers: prepareImageInfo takes data if set, otherwise url if
     * set, and reads filePath only when both are null.
     */
    private String filePath = null;
    private URL url = null;
    private byte[] data = null;
    /**
     * Page number counted from 1; constructors keep 1 when given zero or less.
     */
    private int page = 1;

    /**
     * A <code>Vector</code> of consumers that will receive pixels from
     * the image with which this <code>TiffImageProducer</code> is
     * created.
     */
    private Vector consumers = new Vector();
    /**
     * Non-null only between addConsumer storing a consumer and run() taking it, so at most one
     * handover is pending at a time.
     */
    private ImageConsumer consumer = null; // handed over to the thread that serves it
    private final Object decodeLock = new Object();
    private InputStream inputStream = null;
    private DataInputStream dataInput = null;
    /**
     * Text of the last exception caught by requestTopDownLeftRightResend.
     */
    private String errorMessage = null;
    /**
     * Lookup table mapping each byte value to the same bits in reverse order, built once when the
     * class loads.
     */
    private static byte[] REVERSE_BITS = buildReverseBitTable();
    private static int licenseStatus = -1;
    /**
     * Prefix of the warnings printed when an out-of-range directory pointer or entry type is
     * ignored.
     */
    private static String WARNING_PREFIX = "Warning: TIFF header contains invalid ";

    /**
     * Used by the static factory methods, which pass the source straight to readFile or
     * readStream.
     */
    public TiffImageProducer() {
        licenseStatus = pr.checkRegistered(null);
    }

    /**
     * Only stores the source for later consumer requests; nothing is read until a consumer is
     * added.
     */
    public TiffImageProducer(URL url, String filePath, int page) {
        this.filePath = filePath;
        this.url = url;
        this.data = null;
        if (page > 0)
            this.page = page;
        licenseStatus = pr.checkRegistered(null);
    }

    /**
     * The byte array is kept by reference and wrapped in a new ByteArrayStream for every consumer
     * request.
     */
    public TiffImageProducer(byte[] data, int page) {
        this.filePath = null;
        this.url = null;
        this.data = data;
        if (page > 0)
            this.page = page;
        licenseStatus = pr.checkRegistered(null);
    }

    /**
     * Restores the parse fields to their starting values; rowsPerStrip of Integer.MAX_VALUE means
     * one strip until a ROWS_PER_STRIP tag says otherwise, and readBasicTags clamps it to the
     * height.
     */
    void resetState(ImageInfo fi) {
        entryCount = 0;
        ifdOffset = 0;
        firstIfdOffset = 0;
        baseOffset = 0;
        pendingOffset = 0;
        fi.setDefaults();
        rowsPerStrip = Integer.MAX_VALUE;
        stripsPerPlane = 1;
        delay = 1000;
        fillOrder = 1;
    }

    /**
     * Loops because a single read may return fewer bytes than asked; each pass asks only for the
     * remainder, and a negative count means the data ended early, reported as an IOException.
     */
    void readFully(byte[] buffer, int bytesToRead)
            throws IOException {
        int offset = 0;
        int numread = 0;
        do {
            if (fromFile) {
                numread = file.read(buffer, offset, bytesToRead - offset);
            } else {
                numread = memStream.read(buffer, offset, bytesToRead - offset);
            }
            if (numread < 0)
                throw new IOException("Unexpected end of file");
            offset += numread;
        } while (offset < bytesToRead);
    }

    void readFully(byte[] buffer)
            throws IOException {
        readFully(buffer, buffer.length);
    }

    /**
     * Returns 0 to 255; the file path lets RandomAccessFile signal the end, while the memory path
     * checks position against size and throws itself.
     */
    private int readByte()
            throws IOException {
        int i = 0;

        if (fromFile) {
            i = file.readUnsignedByte();
        } else {
            if (memStream.position() < memStream.size()) {
                i = memStream.read();
            } else {
                throw new IOException("End of file");
            }
        }

        return i;
    }

    /**
     * Assembles an unsigned 16-bit value in the current byte order: bytes 0x34 then 0x12 give
     * 0x1234 when little-endian and 0x3412 when big-endian.
     */
    private int readShort()
            throws IOException {
        int b1;
        int b2;

        if (fromFile) {
            b1 = file.readUnsignedByte();
            if (littleEndian) {
                b2 = file.readUnsignedByte();
                return (b2 << 8) + b1;
            } else {
                return (b1 << 8) + file.readUnsignedByte();
            }
        } else {
            b1 = memStream.read();
            if (littleEndian) {
                b2 = memStream.read();
                return (b2 << 8) + b1;
            } else {
                return (b1 << 8) + memStream.read();
            }
        }
    }

    /**
     * Reads four bytes through readFully so the result does not depend on the source, then
     * combines them in the current byte order: bytes 01 02 03 04 give 0x04030201 little-endian and
     * 0x01020304 big-endian.
     */
    private int readInt()
            throws IOException {
        byte[] buffer = new byte[4];
        readFully(buffer);
        // Addition binds tighter than shift, so the first term is ((b3 << 8) + b2) << 16, placing
        // the two high bytes in the upper half.
        if (littleEndian)
            return (((buffer[3] & 255) << 8) + (buffer[2] & 255) << 16) + ((buffer[1] & 255) << 8) + (buffer[0] & 255);
        else
            return (((buffer[0] & 255) << 8) + (buffer[1] & 255) << 16) + ((buffer[2] & 255) << 8) + (buffer[3] & 255);
    }

    /**
     * Forward moves in memory skip the gap; any other move calls reset() and then skips the full
     * target position, counting from where reset() leaves the stream.
     */
    void seekTo(long position)
            throws IOException {
        if (fromFile) {
            file.seek(position);
        } else {
            if (memStream.position() < position)
                memStream.skip(position - memStream.position());
            else {
                memStream.reset();
                memStream.skip(position);
            }
        }
    }

    /**
     * Current absolute position in whichever source fromFile selects; advanceIfd uses it to jump
     * over the entries.
     */
    long getPosition()
            throws IOException {
        if (fromFile)
            return file.getFilePointer();
        return memStream.position();
    }

    long getLength()
            throws IOException {
        if (fromFile)
            return file.length();
        return memStream.size();
    }

    /**
     * Moves ifdOffset one directory along the chain without keeping its entries: it reads the
     * entry count, jumps over 12 bytes per entry and reads the pointer that follows. A pointer at
     * or beyond the data length is reported and turned into zero, so a broken link still counts
     * its directory but ends the walk there.
     */
    void advanceIfd()
            throws IOException {
        if (ifdOffset == 0)
            return;
        seekTo(ifdOffset);
        entryCount = readShort();
        seekTo(getPosition() + (entryCount * 12));
        ifdOffset = readInt() + baseOffset;
        if (ifdOffset >= getLength()) {
            System.err.println(WARNING_PREFIX + "pointer");
            ifdOffset = 0;
        }
    }

    /**
     * The caller must seek to the directory first. Each 12-byte entry is tag, type, count and a
     * 4-byte value field; values are normalised so the first inline short or byte lands in the low
     * bits in either byte order, which later code reads with & 0xffff and >> 16.
     */
    void readIfd()
            throws IOException {
        entryCount = readShort();
        entries = new TiffEntry[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entries[i] = new TiffEntry();
            entries[i].tag = (short) readShort();
            entries[i].type = (short) readShort();
            entries[i].count = readInt();
            entries[i].value = readInt();
            // An unknown type code is skipped: i and entryCount step back together, so the next
            // entry overwrites this slot and the array keeps no gap.
            if (entries[i].type < 0 || entries[i].type >= BYTES_PER_TYPE.length) {
                i--;
                entryCount--;
                System.err.println(WARNING_PREFIX + "tag");
                continue;
            }
            // When the data needs more than four bytes the field holds an offset instead, made
            // absolute here by adding baseOffset.
            if (entries[i].count * BYTES_PER_TYPE[entries[i].type] > 4)
                entries[i].value += baseOffset;
            // readInt read the value field as one big-endian int, which leaves inline data
            // left-justified; for one short stored as 00 05 00 00 the int is 0x00050000 and
            // swapping halves gives 5, and inline bytes are reversed the same way.
            if (!littleEndian) {
                if (entries[i].count * BYTES_PER_TYPE[entries[i].type] <= 4) {
                    int n = entries[i].value;
                    switch (entries[i].type) {
                        case 1:				//byte
                            entries[i].value = (((n >> 24) & 0xff) + ((n >> 8) & 0xff00) + ((n << 8) & 0xff0000) + (n << 24));
                            break;
                        case 3:				//short
                            entries[i].value = (n >> 16) + (n << 16);
                            break;
                        //other types don't need to be handled
                    }
                }
            }
            // A single short uses only two of the four bytes, so masking drops whatever the other
            // two held: a field holding 0x12340005 keeps 5.
            if (entries[i].type == 3 && entries[i].count == 1) {
                entries[i].value = entries[i].value & 0xffff;
            }
        }
        // The raw pointer is stored without baseOffset; parseImage adds it, and a pointer at or
        // past the data length is reported and treated as the end of the chain.
        firstIfdOffset = readInt();
        if (firstIfdOffset >= getLength()) {
            System.err.println(WARNING_PREFIX + "pointer");
            firstIfdOffset = 0;
        }
    }

    /**
     * Returns the first entry with the tag in the current directory, or null; only the first
     * entryCount slots are searched.
     */
    TiffEntry findEntry(short tag) {
        for (int i = 0; i < entryCount; i++)
            if (entries[i].tag == tag) return entries[i];
        return null;
    }

    /**
     * Reads bytes from the entry's value taken as a position, stopping at a NUL byte or a read
     * error; a missing tag or a failed seek gives an empty string.
     */
    String readAscii(short tag) {
        StringBuffer sb = new StringBuffer("");
        TiffEntry entry = findEntry(tag);
        if (entry == null)
            return sb.toString();
        try {
            seekTo(entry.value); // readIfd() added the base offset to a text of more than 4 bytes
        } catch (IOException e) {
            return "";
        } catch (NullPointerException e) {
            return "";
        }
        char c;
        try {
            c = (char) readByte();
        } catch (IOException e) {
            c = '\0';
        }
        while (c != '\0') {
            sb.append(c);
            try {
                c = (char) readByte();
            } catch (IOException e) {
                c = '\0';
            }
        }
        return sb.toString();
    }

    /**
     * Width and height are required, and a directory without either is rejected as unknown format;
     * resolutions come out as dots per inch where the unit is known.
     */
    void readResolution(ImageInfo fi)
            throws UnknownFileFormatException {
        boolean seekFailed;

        TiffEntry entry = findEntry(IMAGE_WIDTH);
        if (entry != null)
            fi.width = entry.value;
        else
            throw new UnknownFileFormatException();
        entry = findEntry(IMAGE_LENGTH);
        if (entry != null)
            fi.height = entry.value;
        else
            throw new UnknownFileFormatException();
        // Unit 2 is used when the tag is absent; only unit 3 changes the values below.
        entry = findEntry(RESOLUTION_UNIT);
        int resolutionUnit;
        if (entry != null)
            resolutionUnit = entry.value;
        else
            resolutionUnit = 2;

        // The X resolution is a rational stored at the entry's offset: a 4-byte numerator followed
        // by a 4-byte denominator.
        entry = findEntry(X_RESOLUTION);
        if (entry != null) {
            seekFailed = false;
            try {
                seekTo(entry.value);
            } catch (IOException e) {
                seekFailed = true;
            }
            if (!seekFailed)
                try {
                    fi.xResolution.numerator = readInt();
                } catch (IOException e) {
                }
            try {
                fi.xResolution.denominator = readInt();
            } catch (IOException e) {
            }
        } else {
            // Without an X resolution tag the image is taken as 96 per unit.
            fi.xResolution.numerator = 96;
            fi.xResolution.denominator = 1;
        }
        // When no Y tag exists, Y becomes a new Rational copied from X, so the unit scaling below
        // multiplies each object once and not the same object twice.
        entry = findEntry(Y_RESOLUTION);
        if (entry != null) {
            seekFailed = false;
            try {
                seekTo(entry.value);
            } catch (IOException e) {
                seekFailed = true;
            }
            if (!seekFailed) {
                try {
                    fi.yResolution.numerator = readInt();
                } catch (IOException e) {
                }
            }
            try {
                fi.yResolution.denominator = readInt();
            } catch (IOException e) {
            }
        } else
            fi.yResolution = new Rational(fi.xResolution.numerator, fi.xResolution.denominator);
        // Per-centimeter values become per-inch by multiplying by 254/100: 118/1 becomes
        // 29972/100, about 299.7.
        switch (resolutionUnit) {
            case 3: //centimeter
                fi.xResolution.numerator *= 254;
                fi.xResolution.denominator *= 100;
                fi.yResolution.numerator *= 254;
                fi.yResolution.denominator *= 100;
                break;
            //inch and none would not require changes
        }
    }

    /**
     * Fills compression, predictor, photometric type, sample layout and row size, and sets the
     * rowsPerStrip, stripsPerPlane, fillOrder and orientation fields that decodeImage uses;
     * fi.height must already be set by readResolution.
     */
    void readBasicTags(ImageInfo fi)
            throws IOException, UnknownFileFormatException {
        TiffEntry entry = findEntry(COMPRESSION);
        if (entry != null) fi.compression = entry.value;

        entry = findEntry(PREDICTOR);
        if (entry != null) fi.predictor = (short) entry.value;

        entry = findEntry(PHOTOMETRIC_INTERPRETATION);
        if (entry != null) fi.photometricInt = (short) entry.value;

        entry = findEntry(ROWS_PER_STRIP);
        if (entry != null) rowsPerStrip = entry.value;
        // A missing, zero, negative or oversized value means the whole image is one strip.
        if (rowsPerStrip > fi.height || rowsPerStrip <= 0)
            rowsPerStrip = fi.height;
        // Rounds up so a short last strip still counts: height 100 with 30 rows per strip gives 4
        // strips, the last holding 10 rows.
        stripsPerPlane = (fi.height + rowsPerStrip - 1) / rowsPerStrip;

        entry = findEntry(SAMPLES_PER_PIXEL);
        if (entry != null) fi.samplesPerPixel = (short) entry.value;

        entry = findEntry(BITS_PER_SAMPLE);
        // With several samples the sizes sit at an offset, and every one must equal the first or
        // the image is rejected; so 8,8,8 passes while 5,6,5 fails.
        if (entry != null) {
            if (entry.count != 1) {
                seekTo(entry.value);
                fi.bitsPerSample = (short) readShort();
                for (int i = 2; i <= entry.count; i++) {
                    if (readShort() != fi.bitsPerSample)
                        throw new UnknownFileFormatException(fi.imgName);
                }
            } else
                fi.bitsPerSample = (short) entry.value;
        }

        // For palette and gray images the level count spans all samples of a pixel: 4 bits and 1
        // sample give 15, 8 bits give 255; other types use one sample, so 8-bit RGB gives 255.
        if (fi.photometricInt == ImageInfo.PALETTECOL || fi.photometricInt == ImageInfo.GRAYWHITE0 || fi.photometricInt == ImageInfo.GRAYBLACK0)
            fi.maxGrayLevel = (short) ((1 << (fi.bitsPerSample * fi.samplesPerPixel)) - 1);
        else
            fi.maxGrayLevel = (short) ((1 << fi.bitsPerSample) - 1);

        entry = findEntry(PLANAR_CONFIGURATION);
        if (entry != null) fi.planarConfig = (short) entry.value;
        // Only planar RGB is decoded plane by plane; every other combination is read as one
        // interleaved plane.
        if (fi.planarConfig == 2 && fi.photometricInt == ImageInfo.RGB)
            fi.samplePlanes = fi.samplesPerPixel;
        else
            fi.samplePlanes = 1;

        entry = findEntry(FILL_ORDER);
        if (entry != null) fillOrder = (short) entry.value;

        // Bytes per row of one plane, rounded up to whole bytes: width 10 at 1 bit gives 2,
        // interleaved 8-bit RGB of width 10 gives 30, and planar RGB of width 10 gives 10 per
        // plane.
        fi.bytesPerRow = ((fi.width * fi.samplesPerPixel / fi.samplePlanes * fi.bitsPerSample) + 7) / 8;

        entry = findEntry(ORIENTATION);
        if (entry != null) orientation = (short) entry.value;

    }

    /**
     * Missing text tags come back as empty strings.
     */
    void readTextTags(ImageInfo fi) {
        fi.artist = readAscii(ARTIST);
        fi.software = readAscii(SOFTWARE);
        fi.imageDescription = readAscii(IMAGE_DESCRIPTION);
    }

    /**
     * Gives the darkness of a level: unchanged when 0 is black, mirrored against maxGrayLevel
     * otherwise, so with 255 levels a value of 0 becomes 255.
     */
    private int invertGray(ImageInfo fi, int n) {
        if (fi.photometricInt == ImageInfo.GRAYBLACK0)
            return n;
        else
            return fi.maxGrayLevel - n;
    }

    private double log10(double x) {
        return Math.log(x) / Math.log(10.);
    }

    /**
     * Builds a linear response curve when the file has none; the curve runs from 0 to twice 10 to
     * the power grayRespUnit, with larger values for darker levels. maxGrayLevel must be nonzero
     * because it is the divisor.
     */
    void defaultGrayCurve(ImageInfo fi) {
        try {
            Thread.sleep(0);
        } catch (InterruptedException e) {
        }
        double response = fi.grayRespUnit * Math.log(10.);
        int pow10 = (int) Math.round(Math.exp(response));
        // With unit 2, pow10 is 100 and maxGrayLevel 255; for a black-zero image level 0 gets 200
        // and level 255 gets 0, while a white-zero image gets the reverse.
        for (int i = 0; i <= fi.maxGrayLevel; i++)
            fi.grayRespCurve[i] = (short) ((pow10 + pow10) * (fi.maxGrayLevel - invertGray(fi, i)) / fi.maxGrayLevel);
    }

    private double pow10(double x) {
        return Math.exp(x * Math.log(10.));
    }

    /**
     * Turns the response curve into a gray palette, with R, G and B equal for every level; curve
     * values from 0 to twice pow10 map linearly onto palette values 255 down to 0.
     */
    void buildPalette(ImageInfo fi) {
        int pow10 = (int) Math.round(Math.exp(fi.grayRespUnit * Math.log(10.)));
        for (int i = 0; i <= fi.maxGrayLevel; i++) {
            // Example with pow10 100: a curve value of 200 gives 2 - 2 = 0 and palette 0, a value
            // of 0 gives 2 and palette 255, and 100 gives round(127.5) = 128.
            double scaledPalette = (2 - (double) fi.grayRespCurve[i] / pow10);
            int intPalette = (int) Math.round(255.0 * scaledPalette / 2);
            // Where the curve falls and the computed value is within one of the level index, the
            // index itself is used, so a plain linear ramp maps each level exactly to itself
            // despite rounding.
            if (i > 0 && (fi.grayRespCurve[i] < fi.grayRespCurve[i - 1]) && Math.abs(intPalette - i) <= 1)
                intPalette = i;
            if (intPalette > 255)
                intPalette = 255;
            else if (intPalette < 0)
                intPalette = 0;
            fi.rgbPalette[i * 3 + 0] = (byte) intPalette;
            fi.rgbPalette[i * 3 + 1] = (byte) intPalette;
            fi.rgbPalette[i * 3 + 2] = (byte) intPalette;
        }
    }

    /**
     * Uses the stored curve when present and the default one otherwise, then always rebuilds the
     * palette from it.
     */
    void readGrayResponse(ImageInfo fi)
            throws IOException {
        TiffEntry entry = findEntry(GRAY_RESPONSE_UNIT);
        if (entry != null)
            fi.grayRespUnit = (short) entry.value;
        double response = fi.grayRespUnit * Math.log(10.);
        int pow10 = (int) Math.round(Math.exp(response));
        entry = findEntry(GRAY_RESPONSE_CURVE);
        if (entry != null) {
            // More than two shorts are stored out of line at the entry's offset; one or two fit in
            // the value field, already normalised by readIfd to low half first.
            if (entry.count * 2 > 4) {
                seekTo(entry.value);
                for (int j = 0; j < entry.count; j++)
                    fi.grayRespCurve[j] = (short) readShort();
            } else {
                fi.grayRespCurve[0] = (short) (entry.value & 0xffff);
                fi.grayRespCurve[1] = (short) (entry.value >> 16);
            }
        } else
            defaultGrayCurve(fi);
        buildPalette(fi);
    }

    /**
     * Reads n+1 16-bit entries of one color channel, each taking (n+1)*2 bytes, and keeps their
     * high bytes as 8-bit palette values in slot channelNum of each RGB triple; the 2048-byte
     * buffer holds at most 1024 entries.
     */
    void readColorMapChannel(ImageInfo fi, int n, int channelNum)
            throws IOException {
        byte[] mapping = new byte[2048];
        int sum = 0;
        int byteValue = 0;

        readFully(mapping, (n + 1) * 2);
        // The high byte comes second in little-endian data and first in big-endian data.
        for (int i = 0; i <= n; i++) {
            if (littleEndian) {
                byteValue = mapping[i + i + 1] & 255;
                sum += byteValue;
            } else {
                byteValue = mapping[i + i] & 255;
                sum += byteValue;
            }
            fi.rgbPalette[i * 3 + channelNum] = (byte) byteValue;
        }
        // all high bytes zero: the map holds 8-bit values, use the low bytes
        if (sum == 0) {
            if (littleEndian) {
                for (int i = 0; i <= n; i++)
                    fi.rgbPalette[i * 3 + channelNum] = (byte) (mapping[i + i] & 255);
            } else {
                for (int i = 0; i <= n; i++)
                    fi.rgbPalette[i * 3 + channelNum] = (byte) (mapping[i + i + 1] & 255);
            }
        }
    }

    /**
     * The map holds all red entries, then all green, then all blue, so the three channel reads
     * follow each other from one seek. A missing map or one whose size does not match the level
     * count rejects the image.
     */
    void readColorMap(ImageInfo fi)
            throws IOException, UnknownFileFormatException {
        TiffEntry entry = findEntry(COLOR_MAP);
        if (entry != null) {
            seekTo(entry.value);
            // Extra entries are ignored: for 8-bit data the count is capped at 768, giving n =
            // 255, which must equal maxGrayLevel; a shorter map fails the check.
            entry.count = Math.min((fi.maxGrayLevel + 1) * 3, entry.count);
            int n = entry.count / 3 - 1;
            if (n != fi.maxGrayLevel)
                throw new UnknownFileFormatException(fi.imgName);
            readColorMapChannel(fi, n, 0);
            readColorMapChannel(fi, n, 1);
            readColorMapChannel(fi, n, 2);
        } else
            throw new UnknownFileFormatException(fi.imgName);
    }

    /**
     * Fills stripByteCounts and stripOffsets, both indexed from 1; stripsPerPlane and samplePlanes
     * from readBasicTags must already be set.
     */
    void readStripOffsets(ImageInfo fi)
            throws IOException, UnknownFileFormatException {
        TiffEntry entry = findEntry(STRIP_BYTE_COUNTS);
        // Without a byte-count tag every strip is assumed full: rowsPerStrip times bytesPerRow,
        // even for a shorter last strip.
        if (entry == null) {
            int len = stripsPerPlane * fi.samplePlanes;
            stripByteCounts = new int[len + 1];
            for (int i = 1; i <= len; i++) stripByteCounts[i] = rowsPerStrip * fi.bytesPerRow;
        } else {
            stripByteCounts = new int[entry.count + 1];
            // Out-of-line arrays are read as 4-byte values for type 4 and as 2-byte values
            // otherwise.
            if (entry.count * BYTES_PER_TYPE[entry.type] > 4) {
                seekTo(entry.value);
                if (entry.type == 4) {
                    for (int i = 1; i <= entry.count; i++)
                        stripByteCounts[i] = readInt();
                } else {
                    for (int i = 1; i <= entry.count; i++)
                        stripByteCounts[i] = readShort();
                }
            } else {
                // Inline data holds at most two shorts or one long; readIfd put the first short in
                // the low half and the second in the high half.
                switch (entry.type) {
                    case 3: //unsigned short integer
                        stripByteCounts[1] = entry.value & 0xffff;
                        if (entry.count > 1)
                            stripByteCounts[2] = entry.value >> 16;
                        break;
                    case 4: //unsigned long integer (always on right side)
                        stripByteCounts[1] = entry.value;
                        break;
                    //other types are ignored
                }
            }
        }

        entry = findEntry(STRIP_OFFSETS);
        if (entry != null) {
            // Fewer offsets than strips in all planes rejects the image, since decoding would
            // index past the array.
            if (entry.count < stripsPerPlane * fi.samplePlanes)
                throw new UnknownFileFormatException(fi.imgName);
            stripOffsets = new int[entry.count + 1];
            // Out-of-line offsets are shifted by baseOffset as they are read; inline ones are
            // shifted below.
            if (entry.count * BYTES_PER_TYPE[entry.type] > 4) {
                seekTo(entry.value);
                if (entry.type == 4) {
                    for (int i = 1; i <= entry.count; i++)
                        stripOffsets[i] = readInt() + baseOffset;
                } else
                    for (int i = 1; i <= entry.count; i++)
                        stripOffsets[i] = readShort() + baseOffset;
            } else {
                switch (entry.type) {
                    case 3: //unsigned short integer
                        stripOffsets[1] = entry.value & 0xffff;
                        if (entry.count > 1)
                            stripOffsets[2] = (entry.value >> 16) + baseOffset;
                        break;
                    case 4: //unsigned long integer (always on right side)
                        stripOffsets[1] = entry.value;
                        break;
                    //other types are ignored
                }
                stripOffsets[1] += baseOffset;
            }
        }
    }

    /**
     * Reads the header at the current position, locates any wrapped TIFF, counts the pages, reads
     * the directory of the requested page and fills fi with geometry, color model and strip
     * layout.
     */
    void parseImage(ImageInfo fi)
            throws IOException, UnknownFileFormatException {
        littleEndian = true;
        baseOffset = 0;
        // The first short is read little-endian because littleEndian was just reset; two special
        // first values mark TIFF data wrapped inside a larger file.
        int tag = readShort();
        if (tag == 53445) {
            // embedded TIFF whose offset is stored at byte 20
            if (readShort() == 50899) {
                seekTo(20);
                baseOffset = readInt();
                seekTo(baseOffset);
                tag = readShort();
            }
        } else if (tag == 23117) {
            // TIFF data located by the length stored in the last two bytes
            seekTo(getLength() - 2);
            // The final short gives the length of the TIFF part, which ends just before those two
            // bytes: data length 1000 with a stored 800 gives a base of 198.
            baseOffset = (int) getLength() - readShort() - 2;
            seekTo(baseOffset);
            tag = readShort();
        }
        // After any wrapper is handled, only one first value selects little-endian; every other
        // value is taken as big-endian, and the magic check below rejects data matching neither.
        littleEndian = tag == 18761;
        if (littleEndian) {
            fi.subFormat = ImageInfo.INTEL;
        } else {
            fi.subFormat = ImageInfo.MOTOROLA;
        }
        // The value 42 after the byte-order mark identifies TIFF; anything else is rejected,
        // naming the URL for memory data and the file name otherwise.
        int magic = readShort();
        if (magic != 42) {
            if (file == null) {
                throw new UnknownFileFormatException(String.valueOf(fi.imgURL));
            } else
                throw new UnknownFileFormatException(fi.imgName);
        }
        // check to see if the user has registered and if the time is still in the trial period
        licenseStatus = pr.checkRegistered(null);
        Date currDate = new Date(System.currentTimeMillis());
        Date limitDate = new Date(2009 - 1900, 0, 31);
        // Decoding stops with the trialExpired message when licenseStatus is below 1 and the
        // current time is past limitDate.
        if (licenseStatus < 1 && currDate.after(limitDate))
            throw new IOException(Messages.trialExpired);

        fi.imgFormat = ImageInfo.ifTIF;
        // The header's directory pointer follows the magic number; it is relative to the TIFF
        // header, hence the added base.
        ifdOffset = readInt() + baseOffset;
        firstIfdOffset = ifdOffset;
        fi.numPages = 0;
        Vector counted = new Vector(); // a chain that points back to a directory ends there
        // Counts pages by walking the chain once; a zero pointer leaves ifdOffset equal to
        // baseOffset, which ends the loop, and so does an offset already seen. Three chained
        // directories give numPages 3.
        do {
            counted.addElement(new Integer(ifdOffset));
            advanceIfd();
            fi.numPages++;
        } while (ifdOffset > baseOffset && !counted.contains(new Integer(ifdOffset)));

        // Resets the walk; the page loop below uses firstIfdOffset, which readIfd overwrites with
        // each next pointer.
        ifdOffset = firstIfdOffset;
        int img = 0;
        if (fi.page < 1)
            fi.page = 1;
        // Reads directories until the requested one or the last; asking for page 5 of a 3-page
        // file reads 3 directories and sets fi.page to 3, so the last page is decoded.
        do {
            seekTo(firstIfdOffset);
            readIfd();
            if (firstIfdOffset != 0)
                firstIfdOffset += baseOffset;
            img++;
        } while (img < fi.page && firstIfdOffset > 0);
        fi.page = img;

        // readResolution must run before readBasicTags, which needs fi.height for the strip
        // layout, and all tag readers work on the entries of the last directory read.
        readTextTags(fi);
        readResolution(fi);
        readBasicTags(fi);
        // Gray images get an 8-bit indexed palette; with a stored response curve the image is
        // relabelled as palette color so later code treats the built palette as a color map.
        if (fi.photometricInt == ImageInfo.GRAYWHITE0 || fi.photometricInt == ImageInfo.GRAYBLACK0) {
            readGrayResponse(fi);
            if (findEntry(GRAY_RESPONSE_CURVE) != null)
                fi.photometricInt = ImageInfo.PALETTECOL;
            fi.colorModel = new IndexColorModel(8, fi.maxGrayLevel + 1, fi.rgbPalette, 0, false);
        } else switch (fi.photometricInt) {
            // Palette images must carry a matching color map, otherwise readColorMap rejects them.
            case ImageInfo.PALETTECOL:
                readColorMap(fi);
                fi.colorModel = new IndexColorModel(8, fi.maxGrayLevel + 1, fi.rgbPalette, 0, false);
                break;
            // The masks take the low three bytes of each int as red, green and blue, matching the
            // ints that decodeImage builds with expandRgb.
            case ImageInfo.RGB:
            case ImageInfo.CMYK:
                fi.colorModel = new DirectColorModel(fi.bitsPerSample * fi.samplesPerPixel, 0xff0000, 0xff00, 0xff);
                break;
            default:
                if (file == null) {
                    throw new UnknownFileFormatException(String.valueOf(fi.imgURL));
                } else
                    throw new UnknownFileFormatException(fi.imgName);
        }
        // Read last because the count checks need stripsPerPlane and samplePlanes from
        // readBasicTags.
        readStripOffsets(fi);
    }

    /**
     * Parses only header and directories and closes the file afterwards, even on failure;
     * decodeImage opens it again by fi.imgName.
     */
    public ImageInfo readFile(String imageFileName, int page) throws IOException, UnknownFileFormatException {
        ImageInfo fi = new ImageInfo();
        fi.page = page;
        try {
            file = new RandomAccessFile(imageFileName, "r");
        } catch (IOException e) {
            throw new IOException(Messages.cannotOpenFile + ": " + imageFileName);
        }
        fromFile = true;
        try {
            fi.imgName = imageFileName;
            parseImage(fi);
        } finally {
            file.close();
        }
        return fi;
    }

    /**
     * Keeps memStream in the field so that decodeImage later reads the pixel data from the same
     * stream.
     */
    ImageInfo readStream(URL url, ByteArrayStream memStream, int page) throws IOException, UnknownFileFormatException {
        ImageInfo fi = new ImageInfo();
        fi.page = page;
        this.memStream = memStream;
        fi.imgURL = url;
        fromFile = false;
        parseImage(fi);
        return fi;
    }

    /**
     * For each byte the loop moves its bits out from the top and feeds each into bit 7 of the
     * result, which then shifts right, so the first bit taken ends at bit 0: 0x01 maps to 0x80 and
     * 0x0F to 0xF0.
     */
    static byte[] buildReverseBitTable() {
        byte[] reverse = new byte[256];
        int kOffset;
        for (int k = 0; k < 256; k++) {
            kOffset = k;
            int kReverse = 0;
            for (int iteration = 0; iteration < 8; iteration++) {
                kReverse >>= 1;
                if ((kOffset & 0x80) != 0)
                    kReverse += 128;
                kOffset <<= 1;
            }
            reverse[k] = (byte) kReverse;
        }
        return reverse;
    }

    /**
     * Reverses the bits of each byte in place, from offset up to but not including offset +
     * length.
     */
    public static void reverseBitOrder(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            data[i] = REVERSE_BITS[data[i] & 255];
        }
    }

    /**
     * With ic null the whole image is decoded into fi's pixel arrays and a cancellable progress
     * gauge is shown; with a consumer each row is sent at once and only one row is buffered.
     * Compression is checked first, then buffers are sized from the bits per pixel, then rows are
     * read strip by strip for each plane.
     */
    void decodeImage(ImageInfo fi, ImageConsumer ic)
            throws IOException, UnknownFileFormatException, DecoderException {
        int index = 0;
        byte[] uncompressedRow;

        // 1 = none, 2 = CCITT 1D, 3 = Group 3 fax, 4 = Group 4 fax, 5 = LZW, 32773 = PackBits
        switch (fi.compression) {
            case ImageInfo.UNCOMPRESSED:
            case ImageInfo.CCITTG3:
            case ImageInfo.CCITTFAXG3:
            case ImageInfo.CCITTFAXG4:
            case ImageInfo.PACKBITS:
                break;
            case ImageInfo.LZW:
                throw new UnknownFileFormatException(Messages.lzwUnsupported);
            default:
                throw new UnknownFileFormatException(Messages.unsupportedCompression);
        }
        // Bits per pixel combine all samples: 3 samples of 8 bits give 24, one sample of 1 bit
        // gives 1.
        byte bitsPerPixel = (byte) (fi.samplesPerPixel * fi.bitsPerSample);
        if (ic == null) {
            // Depths 1 and 4 stay packed, one row of bytesPerRow bytes each; 8 bits use one byte
            // per pixel and 24 or 32 bits one int per pixel.
            if (bitsPerPixel == 1 || bitsPerPixel == 4)
                fi.packedPixels = new byte[fi.bytesPerRow * fi.height];
            else if (bitsPerPixel == 8)
                fi.bytePixels = new byte[fi.width * fi.height];
            else if (bitsPerPixel == 24 || bitsPerPixel == 32)
                fi.intPixels = new int[fi.width * fi.height];
            else
                throw new UnknownFileFormatException(Messages.unsupportedPixelDepth);
        } else {
            // Consumer rows are unpacked to one byte per pixel, so every depth up to 8 shares a
            // row buffer of width bytes.
            if (bitsPerPixel <= 8)
                fi.bytePixels = new byte[fi.width];
            else if (bitsPerPixel == 24 || bitsPerPixel == 32)
                fi.intPixels = new int[fi.width];
            else
                throw new UnknownFileFormatException(Messages.unsupportedPixelDepth);
        }

        try {
            // readFile closed the file after parsing, so decoding opens it again; memory data goes
            // on from memStream.
            if (fromFile) {
                try {
                    file = new RandomAccessFile(fi.imgName, "r");
                } catch (IOException e) {
                    throw new IOException(Messages.cannotOpenFile + ": " + fi.imgName);
                }
            } else {
                file = null;
            }
            ImageArrays.init();
            Gauge pd = null;
            if (ic == null) {
                // The gauge counts rows over all planes and runs on its own thread; the short
                // sleep gives it time to appear.
                pd = new Gauge("Tiff Decoder", Messages.decoding + "...", 0, fi.samplePlanes * fi.height, true);
                (new Thread(pd)).start();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }
            }
            try {
                seekTo(stripOffsets[1]); // start at first strip
                PackBitsReader packBits = null;
                FaxDecoder faxDecoder = null;
                if (fi.compression == ImageInfo.PACKBITS)
                    packBits = new PackBitsReader(file, memStream);
                if (fi.compression == ImageInfo.CCITTG3 || fi.compression == ImageInfo.CCITTFAXG3 || fi.compression == ImageInfo.CCITTFAXG4) {
                    faxDecoder = new FaxDecoder(fi.width, fi.height, false, file, memStream, fi.compression, fillOrder);
                }
                for (short plane = 0; plane < fi.samplePlanes; plane++) {
                    int strip = 0;
                    uncompressedRow = new byte[fi.bytesPerRow];
                    for (int y = 0; y < fi.height; y++) {
                        switch (fi.compression) {
                            case ImageInfo.UNCOMPRESSED:
                                // Uncompressed rows are found directly: with 30 rows per strip,
                                // row 65 of plane 0 is in strip 65/30 + 1 = 3 at 5 rows times
                                // bytesPerRow past its start.
                                index = stripsPerPlane * plane + y / rowsPerStrip + 1;
                                seekTo(stripOffsets[index] + y % rowsPerStrip * fi.bytesPerRow);
                                readFully(uncompressedRow);
                                if (fillOrder == 2) reverseBitOrder(uncompressedRow, 0, fi.bytesPerRow);
                                break;
                            case ImageInfo.PACKBITS:
                                // Compressed strips are read in order, so at each strip start the
                                // reader seeks to it and clears the decoder's state before
                                // unpacking bytesPerRow bytes per row.
                                if (y % rowsPerStrip == 0) {
                                    strip++;
                                    seekTo(stripOffsets[stripsPerPlane * plane + strip]);
                                    packBits.reset();
                                }
                                for (int i = 0; i < fi.bytesPerRow; i++) {
                                    uncompressedRow[i] = (byte) (packBits.unpackNext() & 0xff);
                                }
                                if (fillOrder == 2) reverseBitOrder(uncompressedRow, 0, fi.bytesPerRow);
                                break;
                            case ImageInfo.CCITTG3:
                            case ImageInfo.CCITTFAXG3:
                                if (y % rowsPerStrip == 0) {
                                    strip++;
                                    seekTo(stripOffsets[stripsPerPlane * plane + strip]);
                                    // The decoder is told how many rows this strip holds: height
                                    // 100 with 30 rows per strip gives 30 for the first three
                                    // strips and min(30, 10) = 10 for the fourth.
                                    faxDecoder.startStrip(Math.min(rowsPerStrip, fi.height - (strip - 1) * rowsPerStrip));
                                }
                                // For whole-image decoding the fax row goes straight into the
                                // packed array at row y; for a consumer it is unpacked and sent
                                // here, which is why the depth switch below skips fax rows.
                                if (ic == null)
                                    faxDecoder.decodeRow(y % rowsPerStrip, fi.packedPixels, y * fi.bytesPerRow);
                                else if (isConsumer(ic)) {
                                    faxDecoder.decodeRow(y % rowsPerStrip, uncompressedRow, 0);
                                    ImageArrays.unpack1Bit(uncompressedRow, 0, 0, fi.bytePixels, 0, fi.width);
                                    ic.setPixels(0, y, fi.width, 1, fi.colorModel, fi.bytePixels, 0, fi.width);
                                }
                                break;
                            case ImageInfo.CCITTFAXG4:
                                if (y % rowsPerStrip == 0) {
                                    strip++;
                                    seekTo(stripOffsets[stripsPerPlane * plane + strip]);
                                    faxDecoder.startStrip(Math.min(rowsPerStrip, fi.height - (strip - 1) * rowsPerStrip));
                                }
                                if (ic == null)
                                    faxDecoder.decodeRowT6(y % rowsPerStrip, fi.packedPixels, y * fi.bytesPerRow);
                                else if (isConsumer(ic)) {
                                    faxDecoder.decodeRowT6(y % rowsPerStrip, uncompressedRow, 0);
                                    ImageArrays.unpack1Bit(uncompressedRow, 0, 0, fi.bytePixels, 0, fi.width);
                                    ic.setPixels(0, y, fi.width, 1, fi.colorModel, fi.bytePixels, 0, fi.width);
                                }
                                break;
                            default:
                                throw new UnknownFileFormatException(Messages.unsupportedCompression);
                        }
                        // Copies the finished row into the whole-image arrays at row y.
                        if (ic == null) {
                            switch (bitsPerPixel) {
                                case 1:
                                    // fax rows were already decoded into the packed array
                                    if (fi.compression >= ImageInfo.CCITTG3 && fi.compression <= ImageInfo.CCITTFAXG4)
                                        break;
                                    System.arraycopy(uncompressedRow, 0, fi.packedPixels, y * fi.bytesPerRow, fi.bytesPerRow);
                                    break;
                                case 4:
                                    System.arraycopy(uncompressedRow, 0, fi.packedPixels, y * fi.bytesPerRow, fi.bytesPerRow);
                                    break;
                                case 8:
                                    System.arraycopy(uncompressedRow, 0, fi.bytePixels, y * fi.width, fi.width);
                                    break;
                                case 24:
                                    // expandRgb turns three bytes per pixel into ints for the
                                    // whole row; the 32-bit case below calls it once per pixel
                                    // with a 4-byte stride.
                                    ImageArrays.expandRgb(uncompressedRow, 0, fi.intPixels, y * fi.width, fi.width);
                                    break;
                                case 32: // the fourth sample of a pixel is left out
                                    for (int i = 0; i < fi.width; i++)
                                        ImageArrays.expandRgb(uncompressedRow, i * 4, fi.intPixels, y * fi.width + i, 1);
                                    break;
                            }
                            // Updates the gauge every 16 rows and yields so its thread can draw.
                            if (pd != null && y % 16 == 0) {
                                pd.setValue(plane * fi.height + y);
                                Thread.yield(); // don't monopolize CPU time
                            }
                            // Cancelling in the gauge ends the decode with an IOException, which
                            // clears the pixel arrays below.
                            if (pd != null && pd.cancelled)
                                throw new IOException(Messages.cancelled);
                        } else {
                            // consumer was removed: stop this plane
                            if (!isConsumer(ic))
                                break;
                            // Each row is unpacked into the reused row buffer and sent as a single
                            // scanline at row y.
                            switch (bitsPerPixel) {
                                case 1:
                                    if (fi.compression >= ImageInfo.CCITTG3 && fi.compression <= ImageInfo.CCITTFAXG4)
                                        break;
                                    ImageArrays.unpack1Bit(uncompressedRow, 0, 0, fi.bytePixels, 0, fi.width);
                                    ic.setPixels(0, y, fi.width, 1, fi.colorModel, fi.bytePixels, 0, fi.width);
                                    break;
                                case 4:
                                    ImageArrays.unpack4Bit(uncompressedRow, 0, 0, fi.bytePixels, 0, fi.width);
                                    ic.setPixels(0, y, fi.width, 1, fi.colorModel, fi.bytePixels, 0, fi.width);
                                    break;
                                case 8:
                                    // 8-bit rows need no conversion and are sent from the row
                                    // buffer itself.
                                    ic.setPixels(0, y, fi.width, 1, fi.colorModel, uncompressedRow, 0, fi.width);
                                    break;
                                case 24:
                                    ImageArrays.expandRgb(uncompressedRow, 0, fi.intPixels, 0, fi.width);
                                    ic.setPixels(0, y, fi.width, 1, fi.colorModel, fi.intPixels, 0, fi.width);
                                    break;
                                case 32:
                                    for (int i = 0; i < fi.width; i++)
                                        ImageArrays.expandRgb(uncompressedRow, i * 4, fi.intPixels, i, 1);
                                    ic.setPixels(0, y, fi.width, 1, fi.colorModel, fi.intPixels, 0, fi.width);
                                    break;
                            }
                        }
                    }
                    uncompressedRow = null;
                }
            } finally {
                // Always closes the gauge and the file; for memory data the stream field is
                // dropped, so a new parse must set it again before the next decode.
                if (pd != null) {
                    pd.dispose();
                }
                if (fromFile)
                    file.close();
                else
                    memStream = null;
            }
        }
        catch (IOException e) {
            // On failure no partial pixel arrays are left in fi.
            fi.bytePixels = null;
            fi.intPixels = null;
            throw e;
        }
    }

    /**
     * Decodes the whole image and wraps it in an EMemImageSource; indexed images below 8 bits stay
     * packed, other indexed images use bytes and direct-color images ints, with resolutions
     * rounded to whole numbers. Every decoding failure is rethrown as AWTException.
     */
    ImageProducer createImageSource(ImageInfo fi)
            throws AWTException {
        EMemImageSource is;
        ImageProducer createImage = null;
        try {
            decodeImage(fi, null);
            if (fi.colorModel instanceof IndexColorModel) {
                int bpp = fi.calcPixelSize();
                if (bpp < 8) {
                    is = new EMemImageSource(fi.width, fi.height, fi.colorModel, fi.packedPixels,
                            bpp, 0, fi.bytesPerRow, (int) Math.round(fi.xResolution.toDouble()), (int) Math.round(fi.yResolution.toDouble()));
                } else {
                    is = new EMemImageSource(fi.width, fi.height, fi.colorModel, fi.bytePixels, 0, fi.width,
                            (int) Math.round(fi.xResolution.toDouble()), (int) Math.round(fi.yResolution.toDouble()));
                }
            } else {
                is = new EMemImageSource(fi.width, fi.height, fi.colorModel, fi.intPixels, 0, fi.width,
                        (int) Math.round(fi.xResolution.toDouble()), (int) Math.round(fi.yResolution.toDouble()));
            }
            // Mirrors and the 180-degree turn change the source in place, while the 90 and 270
            // turns return a new source, which replaces is.
            if (orientation == 2) //mirror
                is.mirrorHorizontal();
            else if (orientation == 3) //rotate 180
                is.rotate180();
            else if (orientation == 4) //mirror vertical
                is.flipVertical();
            else if (orientation == 6) //rotate 90
                is = is.getRotated090();
            else if (orientation == 8) //rotate 270
                is = is.getRotated270();
            // Page count and chosen page are copied so callers can learn what the file holds.
            is.numPages = fi.numPages;
            is.page = fi.page;
            createImage = is;
        } catch (IOException e) {
            throw new AWTException(e.toString());
        } catch (UnknownFileFormatException ufe) {
            throw new AWTException(ufe.toString());
        } catch (DecoderException ex) {
            throw new AWTException(ex.toString());
        }
        return createImage;
    }

    /**
     * A null url reads the file path; otherwise the URL's bytes are loaded into memory first and
     * parsed from there.
     */
    public static ImageProducer getImageProducer(URL url, String filePath, int page) throws AWTException {
        TiffImageProducer tip = new TiffImageProducer();
        ImageInfo fi;
        ImageProducer toReturn = null;
        try {
            if (url == null) {
                fi = tip.readFile(filePath, page);
            } else {
                byte[] data = FileUtils.readBytes(url, true);
                fi = tip.readStream(url, new ByteArrayStream(data), page);
            }
            toReturn = tip.createImageSource(fi);
        } catch (MalformedURLException mex) {
            throw new AWTException(mex.toString());
        } catch (IOException e) {
            throw new AWTException(e.toString());
        } catch (UnknownFileFormatException ime) {
            throw new AWTException(ime.toString());
        }
        return toReturn;
    }

    public static ImageProducer getImageProducer(String filePath, int page) throws AWTException {
        return getImageProducer(null, filePath, page);
    }

    public static ImageProducer getImageProducer(URL url, int page) throws AWTException {
        return getImageProducer(url, null, page);
    }

    /**
     * Parses and decodes the given bytes with no URL, so format errors name a null URL.
     */
    public static ImageProducer getImageProducer(byte[] data, int page) throws AWTException {
        TiffImageProducer tip = new TiffImageProducer();
        ImageInfo fi;
        ImageProducer toReturn = null;
        try {
            fi = tip.readStream(null, new ByteArrayStream(data), page);
            toReturn = tip.createImageSource(fi);
        } catch (IOException e) {
            throw new AWTException(e.toString());
        } catch (UnknownFileFormatException ime) {
            throw new AWTException(ime.toString());
        }
        return toReturn;
    }

    /**
     * Registers the specified consumer on this <code>TiffImageProducer</code>'s list
     * of consumers and starts decoding for it on a new thread.
     *
     * @param ic the consumer to be registered
     */
    public synchronized void addConsumer(ImageConsumer ic) {
        // Adding the same consumer twice is ignored, so one consumer never gets two decodes at
        // once.
        if (consumers.contains(ic))
            return;
        consumers.addElement(ic);
        while (consumer != null) // the last one is not yet taken by its thread
            try {
                // wait() releases this monitor, letting the previous thread's run() enter, take
                // its consumer and notify.
                wait();
            } catch (InterruptedException e) {
            }
        // Each consumer gets its own thread, so addConsumer returns without decoding.
        consumer = ic;
        (new Thread(this)).start();
    }

    /**
     * Thread body started by addConsumer: it first takes the handed-over consumer under this
     * object's lock, then decodes for it under decodeLock.
     */
    public void run() {
        ImageConsumer ic;
        synchronized (this) { // takes the consumer that addConsumer() hands over
            ic = consumer;
            consumer = null;
            notifyAll();
        }
        if (ic != null)
            synchronized (decodeLock) { // one decoding at a time: the file and its state are fields
                requestTopDownLeftRightResend(ic);
            }
    }

    /**
     * Checked before each call to the consumer and before each row, so removing a consumer stops
     * further output for it.
     */
    public synchronized boolean isConsumer(ImageConsumer ic) {
        return consumers.contains(ic);
    }

    /**
     * Once removed, the isConsumer checks in the decode path make it stop sending to this
     * consumer.
     */
    public synchronized void removeConsumer(ImageConsumer ic) {
        if (isConsumer(ic)) {
            consumers.removeElement(ic);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
                inputStream = null;
            }
        }
    }

    /**
     * Registers the consumer; decoding then runs on the thread that addConsumer starts.
     */
    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    /**
     * Sends dimensions, color model and hints, then every row, then STATICIMAGEDONE; if the
     * consumer is still registered after that it receives IMAGEERROR and is removed, so each
     * registration ends with the consumer taken off the list.
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        try {
            ImageInfo info = prepareImageInfo(ic);
            if (isConsumer(ic))
                decodeImage(info, ic);
            if (isConsumer(ic)) {
                ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
                if (isConsumer(ic)) {
                    ic.imageComplete(ImageConsumer.IMAGEERROR);
                    removeConsumer(ic);
                }
            }
        } catch (Exception e) {
            // Any failure is recorded for getErrorMessage and reported to the consumer as
            // IMAGEERROR before it is removed.
            errorMessage = e.toString();
            if (isConsumer(ic)) {
                ic.imageComplete(ImageConsumer.IMAGEERROR);
                removeConsumer(ic);
            }
        }
    }

    /**
     * Parses the source again for this consumer and sends its dimensions and color model; returns
     * null without reading if the consumer was removed already.
     */
    private ImageInfo prepareImageInfo(ImageConsumer ic) throws AWTException {
        ImageInfo info = null;

        if (isConsumer(ic)) {
            try {
                // The file path is used only when neither url nor data is set; otherwise the bytes
                // come from data or are fetched from the URL.
                if (url == null && filePath != null && data == null)
                    info = readFile(filePath, page);
                else {
                    ByteArrayStream is;
                    if (data != null) {
                        is = new ByteArrayStream(data);
                    } else {
                        is = new ByteArrayStream(FileUtils.readBytes(url, false));
                    }
                    info = readStream(url, is, page);
                }
            } catch (MalformedURLException mex) {
                throw new AWTException(mex.toString());
            } catch (IOException e) {
                throw new AWTException(e.toString());
            } catch (UnknownFileFormatException ime) {
                throw new AWTException(ime.toString());
            }
            // Registration is checked again because the consumer may be removed on another thread
            // during parsing.
            if (isConsumer(ic)) {
                ic.setDimensions(info.width, info.height);
                if (isConsumer(ic))
                    ic.setColorModel(info.colorModel);
            }
        }
        // Rows are sent whole, top to bottom, once each, for a single frame, as these hints tell
        // the consumer.
        if (isConsumer(ic)) {
            ic.setHints(ImageConsumer.COMPLETESCANLINES
                    | ImageConsumer.SINGLEFRAME
                    | ImageConsumer.SINGLEPASS);
        }
        return info;
    }

    /**
     * Null until a consumer decode fails; afterwards it holds the text of the last failure.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
