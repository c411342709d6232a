/*
 * Checks EMemImageSource against BufferedImage copies. Each picture is wrapped the way the
 * decoders hand data over, then changed or cut out. Its pixels are read back as RGB and compared
 * with the same change made on the BufferedImage. Packed 1-bit, packed 4-bit, 8-bit indexed and
 * int RGB data all go through the transform and region checks. Bilevel scaling, unskewing and
 * taking pixels over from another ImageProducer are tested apart.
 */
package ach.image;

import static ach.Pictures.indexed;
import static ach.Pictures.picture;
import static ach.Pictures.rgb;
import static ach.Pictures.turned;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

import org.junit.jupiter.api.Test;

/**
 * Transforms, regions and scaled copies of packed 1- and 4-bit, 8-bit
 * indexed and RGB images in memory.
 */
class EMemImageSourceTest {

    /** The image in memory the way the decoders hand it over. */
    static EMemImageSource source(BufferedImage im, int xDpi, int yDpi) {
        int w = im.getWidth(), h = im.getHeight();
        // Int RGB data is passed with a scanline of w ints.
        if (im.getType() == BufferedImage.TYPE_INT_RGB)
            return new EMemImageSource(w, h, im.getColorModel(), ((DataBufferInt) im.getRaster().getDataBuffer()).getData(),
                    0, w, xDpi, yDpi);
        byte[] data = ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
        // Byte data picks a constructor by pixel size. 8-bit rows are w bytes; packed rows round
        // up to whole bytes, so 29 pixels at 4 bits take (116 + 7) / 8 = 15 bytes, and at 1 bit
        // take 4.
        int bits = im.getColorModel().getPixelSize();
        if (bits == 8)
            return new EMemImageSource(w, h, im.getColorModel(), data, 0, w, xDpi, yDpi);
        return new EMemImageSource(w, h, im.getColorModel(), data, bits, 0, (w * bits + 7) / 8, xDpi, yDpi);
    }

    /**
     * All are 29 by 17. The odd width leaves padding bits at the end of each packed row, so the
     * row stride must be honoured.
     */
    static BufferedImage[] images() {
        return new BufferedImage[] {picture(29, 17, BufferedImage.TYPE_BYTE_BINARY, 1),
            indexed(29, 17, 4, false, 2), indexed(29, 17, 8, false, 3), picture(29, 17, BufferedImage.TYPE_INT_RGB, 4)};
    }

    /**
     * Compares the size and every pixel as RGB.
     */
    static void assertSame(BufferedImage expected, EMemImageSource src) throws Exception {
        assertEquals(expected.getWidth(), src.width);
        assertEquals(expected.getHeight(), src.height);
        assertArrayEquals(rgb(expected), rgb(src, src.width, src.height));
    }

    @Test
    void turnMirrorFlipInvert() throws Exception {
        for (BufferedImage im : images()) {
            // Unequal horizontal and vertical resolutions show that a quarter turn swaps them.
            EMemImageSource src = source(im, 200, 100);
            EMemImageSource right = src.getRotated090();
            assertSame(turned(im, 1), right);
            assertEquals(100, right.horizDpi);
            assertSame(turned(im, 3), src.getRotated270());
            // Each in-place change is undone before the next, since 180-degree turns, mirrors and
            // flips are their own inverses, so each comparison starts from the untouched picture.
            src.rotate180();
            assertSame(turned(im, 2), src);
            src.rotate180();
            src.mirrorHorizontal();
            assertSame(turned(im, 4), src);
            src.mirrorHorizontal();
            src.flipVertical();
            assertSame(turned(im, 5), src);
            src.flipVertical();
            src.invert();
            assertSame(turned(im, 6), src);
        }
        // An 8-bit grey picture is inverted by hand, each sample becoming 255 less itself.
        BufferedImage grey = picture(29, 17, BufferedImage.TYPE_BYTE_GRAY, 5), inverted = picture(29, 17, BufferedImage.TYPE_BYTE_GRAY, 5);
        for (int i = 0; i < 29 * 17; i++)
            inverted.getRaster().setSample(i % 29, i / 29, 0, 255 - grey.getRaster().getSample(i % 29, i / 29, 0));
        EMemImageSource src = source(grey, 96, 96);
        src.invert();
        assertArrayEquals(rgb(source(inverted, 96, 96), 29, 17), rgb(src, 29, 17));
    }

    @Test
    void regionsAndScaledCopies() throws Exception {
        for (BufferedImage im : images()) {
            EMemImageSource src = source(im, 96, 96);
            // Regions are checked for all four kinds; the scaled copy skips bilevel data, whose
            // scaled pixels are grey mixes, as the next test shows.
            assertSame(im.getSubimage(3, 2, 20, 11), src.extractMemImgRegion(3, 2, 20, 11));
            if (im.getType() == BufferedImage.TYPE_BYTE_BINARY)
                continue;
            // scaled: each new pixel takes the pixel of the region it starts in
            BufferedImage scaled = new BufferedImage(13, 31, BufferedImage.TYPE_INT_RGB);
            // For example, i = 12 maps to 3 + 240 / 13 = 21, and j = 30 maps to 2 + 330 / 31 = 12,
            // the last pixels of the region.
            for (int j = 0; j < 31; j++)
                for (int i = 0; i < 13; i++)
                    scaled.setRGB(i, j, im.getRGB(3 + i * 20 / 13, 2 + j * 11 / 31));
            EMemImageSource copy = src.extractMemImgRegion(3, 2, 20, 11, 13, 31);
            assertSame(scaled, copy);
            // The resolution scales with the width: 96 * 13 / 20 = 62.4, kept as 62.
            assertEquals(62, copy.horizDpi);
        }
    }

    @Test
    void bilevelScaledDownKeepsItsLines() throws Exception {
        BufferedImage lines = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_BINARY);
        for (int i = 0; i < 40; i++)
            lines.setRGB(i, 21, 0xffffff); // one white line on black
        // Scaling 40 rows to 10 makes each output row cover four source rows, so row 5 covers rows
        // 20 to 23, white row 21 among them.
        int[] pix = rgb(source(lines, 96, 96).extractMemImgRegion(0, 0, 40, 40, 10, 10), 10, 10);
        assertEquals(0x3f3f3f, pix[5 * 10 + 3]); // the row that covers it is a quarter white
        // Row 6 covers rows 24 to 27, all black.
        assertEquals(0, pix[6 * 10 + 3]);
    }

    @Test
    void unskewScalesTheLowResolution() throws Exception {
        BufferedImage fax = picture(40, 10, BufferedImage.TYPE_BYTE_BINARY, 1);
        // A 204 by 98 dpi picture is stretched vertically to equal resolutions: 10 * 204 / 98 =
        // 20.8 gives 21 rows, still at 1 bit per pixel.
        EMemImageSource src = source(fax, 204, 98).unskew();
        assertEquals(40, src.width);
        assertEquals(21, src.height);
        assertEquals(204, src.vertDpi);
        assertEquals(1, src.calcPixelSize());
    }

    @Test
    void takesOverAnotherProducer() throws Exception {
        BufferedImage im = picture(21, 13, BufferedImage.TYPE_INT_RGB, 1);
        // Takes its pixels from the BufferedImage's producer, and the test polls isComplete until
        // the copy is filled.
        EMemImageSource copy = new EMemImageSource(im.getSource(), true);
        while (!copy.isComplete())
            Thread.sleep(10);
        assertSame(im, copy);
        // A missing file ends with an error message and the copy never completes.
        EMemImageSource missing = new EMemImageSource(
                EMemImageSource.getToolkitImageProducer_VerGreater12(Toolkit.getDefaultToolkit(), "no such.gif", null), true);
        while (missing.errorMsg == null)
            Thread.sleep(10);
        assertFalse(missing.isComplete());

        ImageConsumer[] taker = new ImageConsumer[1];
        ImageProducer failing = new ImageProducer() { // fails once told to
            public void addConsumer(ImageConsumer ic) {
                // Keeps the consumer so the test can report the outcome itself.
                taker[0] = ic;
            }
            public boolean isConsumer(ImageConsumer ic) {
                return taker[0] == ic;
            }
            public void removeConsumer(ImageConsumer ic) {
            }
            public void startProduction(ImageConsumer ic) {
                addConsumer(ic);
            }
            public void requestTopDownLeftRightResend(ImageConsumer ic) {
            }
        };
        // A PixelGrabber waits on the copy while production is open. IMAGEERROR sent to the kept
        // consumer must reach the grabber as an ERROR status, and grabPixels is bounded to two
        // seconds.
        EMemImageSource loading = new EMemImageSource(failing, false);
        PixelGrabber waiting = new PixelGrabber(loading, 0, 0, 10, 10, new int[100], 0, 10);
        waiting.startGrabbing();
        taker[0].imageComplete(ImageConsumer.IMAGEERROR);
        waiting.grabPixels(2000);
        assertNotEquals(0, waiting.getStatus() & ImageObserver.ERROR);
    }
}
