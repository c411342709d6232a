/*
 * Builds deterministic test images and writes them as GIF and multi-page TIFF with the JDK's
 * writers. It also loads them the way the viewer does and computes reference pixels to compare
 * against. Tests call slides or tiff to fill a temp directory, then read the files with load or
 * the viewer. They compare with rgb of the source image, passed through turned when the view is
 * turned or inverted. Each pixel list these helpers return has alpha masked off, so comparisons
 * cover only RGB.
 */
package ach;

import ach.image.EMemImageSource;
import ach.image.ImageInfo;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Test pictures, written with the JDK's image writers, and their pixels.
 */
public class Pictures {

    /**
     * A picture with runs of many lengths: stripes, a rectangle, an oval and
     * a diagonal, different for each seed.
     */
    public static BufferedImage picture(int w, int h, int type, int seed) {
        // The content depends only on size, type and seed, so equal calls give equal pixels.
        BufferedImage im = new BufferedImage(w, h, type);
        draw(im, seed);
        return im;
    }

    public static BufferedImage indexed(int w, int h, int bits, boolean grey, int seed) {
        // Palette of 2^bits entries: red rises from 0 to 255, green falls, and blue is i * 97 cut
        // to a byte. For grey, all three take the red value. With 16 entries, entry 1 is red 17,
        // green 238, blue 97.
        int n = 1 << bits;
        byte[] r = new byte[n], g = new byte[n], b = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = (byte) (i * 255 / (n - 1));
            g[i] = grey ? r[i] : (byte) (255 - i * 255 / (n - 1));
            b[i] = grey ? r[i] : (byte) (i * 97);
        }
        IndexColorModel cm = new IndexColorModel(bits, n, r, g, b);
        // 8 bits gives an indexed byte image; fewer bits give a packed binary image using this
        // palette.
        BufferedImage im = new BufferedImage(w, h, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED
                : BufferedImage.TYPE_BYTE_BINARY, cm);
        // Diagonal bands 7 pixels wide and 5 high, shifted by the seed and wrapped to the palette
        // size. For example, x 14, y 10 and seed 2 with 16 entries pick 2 + 2 + 2 = 6.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.getRaster().setSample(x, y, 0, (x / 7 + y / 5 + seed) % n);
        return im;
    }

    private static void draw(BufferedImage im, int seed) {
        int w = im.getWidth(), h = im.getHeight();
        Graphics2D g = im.createGraphics();
        // On a bilevel image each colour ends up black or white, so the shapes still make runs.
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.red);
        g.fillRect(3 + seed, 5, w / 3, h / 4);
        g.setColor(Color.blue);
        g.fillOval(w / 2, h / 2, w / 3, h / 3);
        g.setColor(Color.black);
        // The step grows by one every 40 pixels and the stroke lengths vary with x % 17, so run
        // lengths differ across the picture.
        for (int x = seed % 5; x < w; x += 3 + x / 40)
            g.drawLine(x, h / 3, x, h / 3 + 10 + x % 17);
        g.drawLine(0, 0, w - 1, h - 1);
        g.fillRect(w / 4, h - 6, w / 2 + seed, 3);
        g.dispose();
    }

    /**
     * Writes the viewer's test pictures: a.gif (300 x 200), b.gif (120 x 90)
     * and p.tif, three bilevel pages 40, 50 and 60 pixels wide.
     */
    public static void slides(File dir) throws Exception {
        ImageIO.write(picture(300, 200, BufferedImage.TYPE_INT_RGB, 1), "gif", new File(dir, "a.gif"));
        ImageIO.write(picture(120, 90, BufferedImage.TYPE_INT_RGB, 2), "gif", new File(dir, "b.gif"));
        tiff(new File(dir, "p.tif"), new BufferedImage[] {picture(40, 30, BufferedImage.TYPE_BYTE_BINARY, 1),
            picture(50, 30, BufferedImage.TYPE_BYTE_BINARY, 2), picture(60, 30, BufferedImage.TYPE_BYTE_BINARY, 3)},
                "CCITT T.6");
    }

    /**
     * Writes a TIFF file.
     * @param compression  the JDK's compression name, null for none
     * @param fields       extra tags, as pairs of tag number and value
     */
    public static File tiff(File file, BufferedImage[] pages, String compression, int... fields) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        // Deleted first, since the output stream writes over an existing file without shortening
        // it.
        file.delete();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Without a compression name, the writer's default compression applies.
        if (compression != null) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
        }
        // A write sequence puts each page into its own directory within one file.
        writer.prepareWriteSequence(null);
        for (int i = 0; i < pages.length; i++) {
            // Default metadata for this page's image type, turned into a directory so tags can be
            // added, then back into metadata for the write.
            IIOMetadata md = writer.getDefaultImageMetadata(
                    new javax.imageio.ImageTypeSpecifier(pages[i]), param);
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(md);
            BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
            // Fields come in pairs, and each number must be a baseline tag. A resolution is
            // written as the rational value/1, a tag that allows SHORT goes through the int
            // constructor, and any other is written as one LONG.
            for (int f = 0; f < fields.length; f += 2) {
                TIFFTag tag = base.getTag(fields[f]);
                if (fields[f] == BaselineTIFFTagSet.TAG_X_RESOLUTION || fields[f] == BaselineTIFFTagSet.TAG_Y_RESOLUTION)
                    dir.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_RATIONAL, 1,
                            new long[][] {{fields[f + 1], 1}}));
                else if (tag.isDataTypeOK(TIFFTag.TIFF_SHORT))
                    dir.addTIFFField(new TIFFField(tag, fields[f + 1]));
                else
                    dir.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_LONG, 1, new long[] {fields[f + 1]}));
            }
            writer.writeToSequence(new IIOImage(pages[i], null, dir.getAsMetadata()), param);
        }
        // Ends the sequence before the stream closes, so the file is complete.
        writer.endWriteSequence();
        out.close();
        return file;
    }

    /**
     * Loads a page through ImageInfo, the way ImagePanel.loadImage() does.
     */
    public static EMemImageSource load(File file, int page) throws AWTException {
        ImageInfo info = new ImageInfo();
        info.imgName = file.getPath();
        info.page = page;
        ImageProducer[] producer = new ImageProducer[1];
        // The callback stores the producer, and the next steps rely on it having run by the time
        // createImageProducer returns.
        info.setAsynchronousTools(Toolkit.getDefaultToolkit(), (p, msg, ii) -> producer[0] = p, false);
        info.createImageProducer();
        // A memory source is returned as it is. Any other producer is wrapped, and the loop waits
        // until the wrapper is complete or reports an error.
        if (producer[0] instanceof EMemImageSource)
            return (EMemImageSource) producer[0];
        EMemImageSource src = new EMemImageSource(producer[0], false);
        while (!src.isComplete() && src.errorMsg == null)
            Thread.onSpinWait();
        return src;
    }

    /**
     * @return the picture turned: 1 by 90 degrees clockwise, 2 by 180, 3 by
     *         270; 4 mirrored, 5 flipped, 6 inverted
     */
    public static BufferedImage turned(BufferedImage im, int how) {
        int w = im.getWidth(), h = im.getHeight();
        // Turns by 90 or 270 degrees swap width and height.
        BufferedImage t = new BufferedImage(how % 2 == 1 && how < 4 ? h : w, how % 2 == 1 && how < 4 ? w : h,
                BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = im.getRGB(x, y);
                switch (how) {
                    // Clockwise: pixel 0,0 goes to h - 1, 0, the top right.
                    case 1: t.setRGB(h - 1 - y, x, c); break;
                    case 2: t.setRGB(w - 1 - x, h - 1 - y, c); break;
                    case 3: t.setRGB(y, w - 1 - x, c); break;
                    case 4: t.setRGB(w - 1 - x, y, c); break;
                    case 5: t.setRGB(x, h - 1 - y, c); break;
                    // Any other value, 6 included, inverts every bit of the colour.
                    default: t.setRGB(x, y, ~c);
                }
            }
        return t;
    }

    /**
     * @return the RGB of each pixel the producer serves
     */
    public static int[] rgb(ImageProducer producer, int w, int h) throws InterruptedException {
        int[] pixels = new int[w * h];
        PixelGrabber grabber = new PixelGrabber(producer, 0, 0, w, h, pixels, 0, w);
        // Waits at most 10 seconds for every pixel.
        if (!grabber.grabPixels(10000))
            throw new IllegalStateException("pixels not served");
        // Drops alpha, so producers with and without it compare alike.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }

    /**
     * @return the RGB of each pixel; of a grey image its samples, as a file keeps them
     */
    public static int[] rgb(BufferedImage im) {
        int[] pixels = im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        // getRGB converts grey through the colour space, so the raw samples are used instead,
        // repeated in all three bytes: 0x80 gives 0x808080.
        if (im.getType() == BufferedImage.TYPE_BYTE_GRAY)
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = im.getRaster().getSample(i % im.getWidth(), i / im.getWidth(), 0) * 0x010101;
        return pixels;
    }

    /**
     * Sets a SHORT tag of the first directory of a TIFF file the JDK wrote.
     */
    public static File patchTag(File file, int tag, int value) throws Exception {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()));
        // Read big-endian, the buffer's default, so this fits files in that byte order. Bytes 4 to
        // 7 give the offset of the first directory.
        int ifd = b.getInt(4);
        // The directory starts with a two-byte entry count, then 12-byte entries. Byte 8 of an
        // entry begins the value field, whose first two bytes hold a big-endian SHORT. Every entry
        // with the tag is changed.
        for (int i = 0, n = b.getShort(ifd); i < n; i++)
            if (b.getShort(ifd + 2 + i * 12) == tag)
                b.putShort(ifd + 2 + i * 12 + 8, (short) value);
        java.nio.file.Files.write(file.toPath(), b.array());
        return file;
    }
}
