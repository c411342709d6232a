/*
 * Writes TIFF files with the JDK's ImageIO writer through the Pictures helpers, loads them with
 * Pictures.load, and compares each EMemImageSource pixel for pixel with the source image. The
 * cases cover bilevel compressions and fill orders, grey, palette and RGB depths, PackBits no-op
 * bytes, multi-page files, orientation, centimetre resolution, and the messages for files that
 * can't be shown. The class runs registered, and it also checks ImageInfo reuse and Gauge on their
 * own.
 */
package codec.image.tiff;

import static ach.Pictures.picture;
import static ach.Pictures.indexed;
import static ach.Pictures.load;
import static ach.Pictures.patchTag;
import static ach.Pictures.rgb;
import static ach.Pictures.tiff;
import static javax.imageio.plugins.tiff.BaselineTIFFTagSet.*;
import static org.junit.jupiter.api.Assertions.*;

import ach.Gauge;
import ach.Messages;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import app.dialog.file.Licence;

import java.awt.AWTException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TIFF files decoded through ImageInfo and TiffImageProducer, as the viewer
 * loads them, behind the licence.
 */
class TiffImageProducerTest {
    @TempDir
    File dir;

    @BeforeAll
    static void behindTheLicence() {
        // The class runs registered so that the TIFF loads aren't refused, and Gauge.visible is
        // cleared before any decoding starts.
        Licence.set(true);
        Gauge.visible = false;
    }

    /**
     * The size is compared before the pixels, so a wrong width fails plainly instead of as a
     * shifted array.
     */
    static void assertSamePicture(BufferedImage expected, EMemImageSource decoded) throws Exception {
        assertEquals(expected.getWidth(), decoded.width);
        assertEquals(expected.getHeight(), decoded.height);
        assertArrayEquals(rgb(expected), rgb(decoded, decoded.width, decoded.height));
    }

    @Test
    void bilevelCompressionsFillOrdersAndStrips() throws Exception {
        BufferedImage narrow = picture(203, 61, BufferedImage.TYPE_BYTE_BINARY, 1);
        BufferedImage wide = picture(2600, 9, BufferedImage.TYPE_BYTE_BINARY, 2); // runs over 1792 pixels
        String[] compressions = {null, "PackBits", "CCITT RLE", "CCITT T.4", "CCITT T.6"};
        // 5 compressions by 2 images by 2 fill orders by 2 strip heights, less the 4 reversed
        // PackBits cases, give 36 files, and each one overwrites bw.tif.
        for (String c : compressions)
            for (BufferedImage im : new BufferedImage[] {narrow, wide})
                for (int fillOrder = 1; fillOrder <= 2; fillOrder++)
                    for (int rows : new int[] {7, 1000}) {
                        if (fillOrder == 2 && "PackBits".equals(c))
                            continue; // the JDK writes no reversed PackBits
                        // With 7 rows per strip the narrow image has 9 strips and the wide one has
                        // 2, while 1000 rows puts each image in one strip. T4Options 4, the
                        // fill-bits flag of the TIFF standard, is set only in the 7-row case.
                        File f = tiff(new File(dir, "bw.tif"), new BufferedImage[] {im}, c,
                                TAG_FILL_ORDER, fillOrder, TAG_ROWS_PER_STRIP, rows, TAG_T4_OPTIONS, rows == 7 ? 4 : 0);
                        EMemImageSource src = load(f, 1);
                        // Every bilevel case must decode at one bit a pixel, and the compression
                        // name labels any failure.
                        assertEquals(1, src.calcPixelSize(), c);
                        assertSamePicture(im, src);
                    }
    }

    @Test
    void greyPaletteAndRgbImages() throws Exception {
        BufferedImage[] images = {
            indexed(37, 20, 4, true, 1), indexed(37, 20, 4, false, 2),
            picture(50, 30, BufferedImage.TYPE_BYTE_GRAY, 3), indexed(50, 30, 8, false, 4),
            picture(50, 30, BufferedImage.TYPE_3BYTE_BGR, 5), picture(50, 30, BufferedImage.TYPE_4BYTE_ABGR, 6)};
        // The expected depths, in order, are two 4-bit images, a grey and an 8-bit palette image
        // at 8, then 24-bit RGB and 32-bit with alpha.
        int[] bits = {4, 4, 8, 8, 24, 32};
        for (int i = 0; i < images.length; i++) {
            File f = tiff(new File(dir, "c" + i + ".tif"), new BufferedImage[] {images[i]}, "PackBits");
            if (i == 0)
                patchTag(f, TAG_PHOTOMETRIC_INTERPRETATION, 1); // the JDK writes a palette
            EMemImageSource src = load(f, 1);
            assertEquals(bits[i], src.calcPixelSize());
            assertSamePicture(images[i], src);
        }
    }

    @Test
    void packBitsSkipsTheNoOpHeader() throws Exception {
        // Under the PackBits rules, 128 is a no-op, 1 copies the next two bytes, and 0xff (-1)
        // repeats the next byte twice, so the output is 5, 6, 7, 7.
        PackBitsReader reader = new PackBitsReader(null, new ByteArrayInputStream(new byte[] {
            (byte) 128, 1, 5, 6, (byte) 128, (byte) 0xff, 7}));
        for (int expected : new int[] {5, 6, 7, 7})
            assertEquals(expected, reader.unpackNext());
    }

    @Test
    void anImageInfoResetToDefaultsLoadsTheNextImage() throws Exception {
        File first = tiff(new File(dir, "first.tif"), new BufferedImage[] {picture(40, 30, BufferedImage.TYPE_BYTE_BINARY, 1)}, null);
        File next = tiff(new File(dir, "next.tif"), new BufferedImage[] {picture(60, 20, BufferedImage.TYPE_BYTE_BINARY, 2)}, null);
        ImageInfo info = new ImageInfo();
        EMemImageSource[] loaded = new EMemImageSource[1];
        // The callback keeps the producer it is handed, so each createImageProducer call can be
        // checked by the width it loaded.
        info.setAsynchronousTools(java.awt.Toolkit.getDefaultToolkit(), (p, msg, ii) -> loaded[0] = (EMemImageSource) p, false);
        info.imgURL = first.toURI().toURL();
        info.createImageProducer();
        assertEquals(40, loaded[0].width);
        // After setDefaults the same ImageInfo must load the second file at its own width of 60.
        info.setDefaults();
        info.imgURL = next.toURI().toURL();
        info.createImageProducer();
        assertEquals(60, loaded[0].width);
    }

    @Test
    void aGaugeClosedByItsCancelButtonTakesFurtherValues() {
        Gauge gauge = new Gauge("Tiff Decoder", Messages.decoding, 0, 100, true);
        gauge.dispose(); // as its cancel button does, while the decoder goes on to its next row
        // Even after dispose, the gauge has to keep the value it is given.
        gauge.setValue(50);
        assertEquals(50, gauge.getValue());
    }

    @Test
    void pagesOfAMultiPageFile() throws Exception {
        BufferedImage[] pages = {picture(40, 30, BufferedImage.TYPE_BYTE_BINARY, 1),
            picture(60, 20, BufferedImage.TYPE_3BYTE_BGR, 2), picture(33, 44, BufferedImage.TYPE_BYTE_BINARY, 3)};
        File f = tiff(new File(dir, "pages.tif"), pages, "PackBits");
        for (int page = 1; page <= 3; page++) {
            EMemImageSource src = load(f, page);
            // Pages are numbered from 1, and each load reports all three pages as well as the page
            // it decoded.
            assertEquals(3, src.numPages);
            assertEquals(page, src.page);
            assertSamePicture(pages[page - 1], src);
        }
        assertEquals(3, load(f, 7).page); // held to the last page
    }

    @Test
    void orientationAndResolutionInCentimetres() throws Exception {
        BufferedImage im = picture(30, 20, BufferedImage.TYPE_3BYTE_BGR, 1);
        // Orientation 6 turns the 30 by 20 picture clockwise into 20 by 30: pixel (x, y) goes to
        // (19 - y, x), so the left top corner ends at the right top.
        BufferedImage right = new BufferedImage(20, 30, BufferedImage.TYPE_3BYTE_BGR); // turned clockwise
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 30; x++)
                right.setRGB(19 - y, x, im.getRGB(x, y));
        assertSamePicture(right, load(tiff(new File(dir, "o6.tif"), new BufferedImage[] {im}, null, TAG_ORIENTATION, 6), 1));
        // Orientation 8 turns it the other way: (x, y) goes to (y, 29 - x), so the left top corner
        // ends at the left bottom.
        BufferedImage left = new BufferedImage(20, 30, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 30; x++)
                left.setRGB(y, 29 - x, im.getRGB(x, y));
        assertSamePicture(left, load(tiff(new File(dir, "o8.tif"), new BufferedImage[] {im}, null, TAG_ORIENTATION, 8), 1));

        // Resolution unit 3 means centimetres in the TIFF standard, so each value is multiplied by
        // 2.54 and rounded: 80 gives 203.2, shown as 203, and 40 gives 101.6, shown as 102.
        EMemImageSource src = load(tiff(new File(dir, "cm.tif"), new BufferedImage[] {im}, null,
                TAG_RESOLUTION_UNIT, 3, TAG_X_RESOLUTION, 80, TAG_Y_RESOLUTION, 40), 1);
        assertEquals(203, src.horizDpi); // 80 pixels a centimetre
        assertEquals(102, src.vertDpi);
    }

    @Test
    void filesThatCantBeShownAnswerWithTheirMessage() throws Exception {
        // A PNG file with a .tif name must fail with AWTException rather than be decoded.
        File png = new File(dir, "png.tif");
        ImageIO.write(picture(10, 10, BufferedImage.TYPE_INT_RGB, 1), "png", png);
        assertThrows(AWTException.class, () -> load(png, 1));
        BufferedImage im = picture(20, 10, BufferedImage.TYPE_3BYTE_BGR, 1);
        // An LZW-compressed TIFF is refused with a message containing Messages.lzwUnsupported, and
        // a JPEG-compressed TIFF fails as well.
        AWTException lzw = assertThrows(AWTException.class, () -> load(tiff(new File(dir, "lzw.tif"), new BufferedImage[] {im}, "LZW"), 1));
        assertTrue(lzw.getMessage().contains(Messages.lzwUnsupported));
        assertThrows(AWTException.class, () -> load(tiff(new File(dir, "jpeg.tif"), new BufferedImage[] {im}, "JPEG"), 1));
    }
}
