package ach;

import static ach.Pictures.indexed;
import static ach.Pictures.load;
import static ach.Pictures.picture;
import static ach.Pictures.rgb;
import static ach.Pictures.turned;
import static org.junit.jupiter.api.Assertions.*;

import ach.image.EMemImageSource;
import app.dialog.file.Licence;

import java.awt.image.BufferedImage;
import java.io.File;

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

    @BeforeAll
    static void behindTheLicence() {
        Licence.set(true);
    }

    static void assertShows(BufferedImage expected, EMemImageSource src) throws Exception {
        assertEquals(expected.getWidth(), src.width);
        assertEquals(expected.getHeight(), src.height);
        assertArrayEquals(rgb(expected), rgb(src, src.width, src.height));
    }

    @Test
    void gifShownTurnedMirroredFlippedAndInverted() throws Exception {
        BufferedImage im = picture(60, 40, BufferedImage.TYPE_INT_RGB, 1);
        ImageIO.write(im, "gif", new File(dir, "a.gif"));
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
        int red = rgb(src, 90, 70)[20 * 90 + 10]; // inside the red rectangle
        assertTrue((red >> 16) > 200 && (red & 0xffff) < 0x3030, Integer.toHexString(red));
    }

    @Test
    void bmpOfEachDepthAndPngDecoded() throws Exception {
        BufferedImage[] images = {picture(45, 21, BufferedImage.TYPE_BYTE_BINARY, 1),
            indexed(45, 21, 4, false, 2), indexed(45, 21, 8, false, 3),
            picture(45, 21, BufferedImage.TYPE_3BYTE_BGR, 4)};
        int[] bits = {1, 4, 8, 24};
        for (int i = 0; i < images.length; i++) {
            File f = new File(dir, "b" + i + ".bmp");
            assertTrue(ImageIO.write(images[i], "bmp", f));
            EMemImageSource src = load(f, 1);
            assertEquals(bits[i], src.calcPixelSize());
            assertShows(images[i], src);
        }
        BufferedImage png = picture(33, 44, BufferedImage.TYPE_INT_RGB, 5);
        ImageIO.write(png, "png", new File(dir, "c.png"));
        assertShows(png, load(new File(dir, "c.png"), 1));
    }
}
