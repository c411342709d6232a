/*
 * Writes pictures with ImageIO into a temp directory, loads them through the viewer or
 * Pictures.load, and compares size and every pixel's RGB with a reference image. Pictures.turned
 * builds the reference for turns, mirrors and inversions. The BMP cases also cover each bit depth,
 * a top-down file, a larger header and one producer serving two consumers at once. JPEG is lossy,
 * so it is checked at one pixel only.
 */
package ach;

import static ach.Pictures.indexed;
import static ach.Pictures.load;
import static ach.Pictures.picture;
import static ach.Pictures.rgb;
import static ach.Pictures.turned;
import static org.junit.jupiter.api.Assertions.*;

import ach.image.EMemImageSource;
import ach.image.bmp.BmpImageProducer;
import app.dialog.file.Licence;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GIF, JPEG, BMP and PNG pictures as the viewer loads them, and the
 * turning, mirroring and inverting of the shown picture.
 */
class ImageFormatsTest {
    @TempDir
    File dir;

    /**
     * The licence is set once, for all tests in the class.
     */
    @BeforeAll
    static void behindTheLicence() {
        Licence.set(true);
    }

    /**
     * Fails unless the source's width, height and every pixel's RGB, alpha ignored, equal the
     * reference.
     */
    static void assertShows(BufferedImage expected, EMemImageSource src) throws Exception {
        assertEquals(expected.getWidth(), src.width);
        assertEquals(expected.getHeight(), src.height);
        assertArrayEquals(rgb(expected), rgb(src, src.width, src.height));
    }

    @Test
    void gifShownTurnedMirroredFlippedAndInverted() throws Exception {
        BufferedImage im = picture(60, 40, BufferedImage.TYPE_INT_RGB, 1);
        ImageIO.write(im, "gif", new File(dir, "a.gif"));
        // The options -R1 and -I start the view turned by 90 degrees and inverted, so the
        // reference is built the same way.
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "-R1 -I");
        try {
            assertShows(turned(turned(im, 6), 1), v.panel.imgSrc);
            v.key('I');
            assertShows(turned(im, 1), v.panel.imgSrc);
            v.click(v.panel.btnRot270);
            assertShows(im, v.panel.imgSrc);
            v.click(v.panel.btnRot180);
            assertShows(turned(im, 2), v.panel.imgSrc);
            v.click(v.panel.btnMirror);
            assertShows(turned(im, 5), v.panel.imgSrc);
            v.click(v.panel.btnFlip);
            assertShows(im, v.panel.imgSrc);
            v.click(v.panel.btnRot090);
            assertShows(turned(im, 1), v.panel.imgSrc);
        } finally {
            v.close();
        }
    }

    @Test
    void jpegShown() throws Exception {
        ImageIO.write(picture(90, 70, BufferedImage.TYPE_INT_RGB, 1), "jpg", new File(dir, "b.jpg"));
        EMemImageSource src = load(new File(dir, "b.jpg"), 1);
        assertEquals(90, src.width);
        // Pixel x 10, y 20 lies in the red rectangle, which spans x 4 to 33 and y 5 to 21.
        // Allowing for JPEG loss, the red byte must be above 200 and green and blue must stay low.
        int red = rgb(src, 90, 70)[20 * 90 + 10]; // inside the red rectangle
        assertTrue((red >> 16) > 200 && (red & 0xffff) < 0x3030, Integer.toHexString(red));
    }

    @Test
    void bmpOfEachDepthAndPngDecoded() throws Exception {
        BufferedImage[] images = {picture(45, 21, BufferedImage.TYPE_BYTE_BINARY, 1),
            indexed(45, 21, 4, false, 2), indexed(45, 21, 8, false, 3),
            picture(45, 21, BufferedImage.TYPE_3BYTE_BGR, 4)};
        // Expected bits per pixel, one for each image in order.
        int[] bits = {1, 4, 8, 24};
        for (int i = 0; i < images.length; i++) {
            File f = new File(dir, "b" + i + ".bmp");
            assertTrue(ImageIO.write(images[i], "bmp", f));
            EMemImageSource src = load(f, 1);
            // The source keeps the file's depth rather than widening it.
            assertEquals(bits[i], src.calcPixelSize());
            assertShows(images[i], src);
        }
        BufferedImage png = picture(33, 44, BufferedImage.TYPE_INT_RGB, 5);
        ImageIO.write(png, "png", new File(dir, "c.png"));
        assertShows(png, load(new File(dir, "c.png"), 1));
    }

    @Test
    void bmpTopDownWithALargerHeaderAndForTwoConsumers() throws Exception {
        BufferedImage im = picture(45, 21, BufferedImage.TYPE_3BYTE_BGR, 4);
        File f = new File(dir, "a.bmp");
        ImageIO.write(im, "bmp", f);
        byte[] b = Files.readAllBytes(f.toPath());
        // Bytes 10 to 13 of a BMP hold the pixel data offset. Each row of 45 three-byte pixels is
        // padded to a multiple of 4, so 135 bytes become 136.
        int offset = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(10), row = (45 * 3 + 3) / 4 * 4;
        byte[] topDown = b.clone(); // rows from the top, with a negative height
        // A negative height at byte 22 means rows run from the top, so the rows are copied in
        // reverse: row y goes to row 20 - y.
        ByteBuffer.wrap(topDown).order(ByteOrder.LITTLE_ENDIAN).putInt(22, -21);
        for (int y = 0; y < 21; y++)
            System.arraycopy(b, offset + y * row, topDown, offset + (20 - y) * row, row);
        File top = new File(dir, "top.bmp");
        Files.write(top.toPath(), topDown);
        assertShows(im, load(top, 1));
        byte[] v5 = new byte[b.length + 100]; // a header of 124 bytes, then 16 bytes before the pixels
        // Keeps the 14-byte file header and the 40-byte info header and moves the pixels 100 bytes
        // later. It then sets the new data offset and a header size of 124. The 84 added header
        // bytes plus the 16-byte gap make the 100.
        System.arraycopy(b, 0, v5, 0, 54);
        System.arraycopy(b, offset, v5, offset + 100, b.length - offset);
        ByteBuffer.wrap(v5).order(ByteOrder.LITTLE_ENDIAN).putInt(10, offset + 100).putInt(14, 124);
        Files.write(f.toPath(), v5);
        assertShows(im, load(f, 1));

        // Both grabbers start before either waits. The one producer must therefore serve two
        // consumers at the same time, and each must get every pixel.
        BmpImageProducer producer = new BmpImageProducer(null, top.getPath());
        PixelGrabber[] grabbers = {new PixelGrabber(producer, 0, 0, 45, 21, new int[45 * 21], 0, 45),
            new PixelGrabber(producer, 0, 0, 45, 21, new int[45 * 21], 0, 45)};
        for (PixelGrabber grabber : grabbers)
            grabber.startGrabbing();
        for (PixelGrabber grabber : grabbers) {
            assertTrue(grabber.grabPixels(5000));
            int[] pixels = (int[]) grabber.getPixels();
            for (int i = 0; i < pixels.length; i++)
                pixels[i] &= 0xffffff;
            assertArrayEquals(rgb(im), pixels);
        }
    }
}
