package ach.image;

import ach.DemoLocal;
import ach.Gauge;
import ach.Messages;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One page of an image in memory, served to image consumers the way
 * java.awt.image.MemoryImageSource serves them.
 * The pixels are kept as packed 1-, 2- or 4-bit indices (a fax page stays
 * small), 8-bit indices or ints, in the color model given. The page can be
 * rotated, mirrored, flipped and inverted, and regions of it can be taken,
 * optionally scaled.
 * An EMemImageSource can also take its pixels from another image producer
 * (a GIF or JPEG of the toolkit, a scaled instance):
 * see EMemImageSource(ImageProducer, boolean).
 */
public class EMemImageSource implements ImageProducer, ImageConsumer, Runnable {
    public int width;
    public int height;
    public int horizDpi;
    public int vertDpi;
    public int page = 1;
    public int numPages = 1;
    public Rectangle printArea = null;
    public boolean useProdGauge = false;
    /**
     * Volatile, as are initialized and complete: other threads poll them while the pixels are
     * taken over.
     */
    public volatile String errorMsg = null;

    private ColorModel model;
    private int bits;       // bits a pixel: 1, 2, 4, 8 (in bytes) or 32 (in ints)
    private byte[] bytes;
    private int[] ints;
    private int offset;
    private int scan;       // array elements a row

    private ImageProducer source = null; // the producer whose pixels are taken over
    private volatile boolean initialized = true;
    private volatile boolean complete = true;
    private Vector consumers = new Vector();

    /**
     * An image of packed pixels (1, 2 or 4 bits a pixel, most significant first).
     */
    public EMemImageSource(int w, int h, ColorModel cm, byte[] packed, int bitsPerPixel,
            int offset, int scanBytes, int xDpi, int yDpi) {
        width = w;
        height = h;
        model = cm;
        bits = bitsPerPixel;
        bytes = packed;
        this.offset = offset;
        scan = scanBytes;
        horizDpi = xDpi;
        vertDpi = yDpi;
    }

    /**
     * An image of one byte a pixel.
     */
    public EMemImageSource(int w, int h, ColorModel cm, byte[] pix, int offset, int scan,
            int xDpi, int yDpi) {
        this(w, h, cm, pix, 8, offset, scan, xDpi, yDpi);
    }

    /**
     * An image of one int a pixel.
     */
    public EMemImageSource(int w, int h, ColorModel cm, int[] pix, int offset, int scan,
            int xDpi, int yDpi) {
        this(w, h, cm, null, 32, offset, scan, xDpi, yDpi);
        // Set after this(...), which takes only a byte array.
        ints = pix;
    }

    /**
     * Takes the pixels of another producer into memory.
     * isInitialized(), isComplete() and errorMsg tell how far that got,
     * abort() stops it.
     * @param producer               the producer to consume
     * @param startAdditionalThread  start the production in a new thread,
     *                               else in this one
     */
    public EMemImageSource(ImageProducer producer, boolean startAdditionalThread) {
        source = producer;
        // Until imageComplete(), added consumers only wait; they get the pixels then.
        initialized = complete = false;
        // 96 dpi unless the producer is an EMemImageSource, whose size, resolution and pages are
        // copied.
        horizDpi = vertDpi = 96;
        if (producer instanceof EMemImageSource) {
            EMemImageSource m = (EMemImageSource) producer;
            width = m.width;
            height = m.height;
            horizDpi = m.horizDpi;
            vertDpi = m.vertDpi;
            page = m.page;
            numPages = m.numPages;
        }
        // In this thread, a complete EMemImageSource delivers all its pixels before the
        // constructor returns.
        if (startAdditionalThread)
            new Thread(this).start();
        else
            run();
    }

    public void run() {
        source.startProduction(this);
    }

    /**
     * The producer of a GIF or JPEG file or URL, decoded by the JDK.
     */
    public static ImageProducer getToolkitImageProducer_VerGreater12(Toolkit toolkit,
            String name, URL url) {
        if (url != null)
            return toolkit.createImage(url).getSource();
        return toolkit.createImage(name).getSource();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Stops taking over the pixels of the producer.
     */
    public void abort() {
        // No more pixels arrive. errorMsg ends the polling of waiting threads; an earlier message
        // is kept.
        if (source != null)
            source.removeConsumer(this);
        if (errorMsg == null)
            errorMsg = Messages.operationCancelled;
    }

    /**
     * @return the bits a pixel, as ImageInfo.calcPixelSize()
     */
    public int calcPixelSize() {
        if (model instanceof IndexColorModel) {
            int ds = ((IndexColorModel) model).getMapSize();
            int bs = 0;
            // Palette size to bits, rounded down: 256 gives 8, 16 gives 4, 2 gives 1, 200 gives 7.
            while (ds > 1) {
                ds /= 2;
                bs++;
            }
            return bs;
        }
        return model.getPixelSize();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // pixel access

    int getPixel(int x, int y) {
        if (bits == 32)
            return ints[offset + y * scan + x];
        int bit = x * bits;
        // Most significant bits first. At 2 bits, x 5 is bit 10: byte 1, shifted right by 4,
        // masked with 3.
        return (bytes[offset + y * scan + (bit >> 3)] >> (8 - bits - (bit & 7))) & ((1 << bits) - 1);
    }

    void setPixel(int x, int y, int value) {
        if (bits == 32) {
            ints[offset + y * scan + x] = value;
            return;
        }
        int bit = x * bits;
        int i = offset + y * scan + (bit >> 3);
        int shift = 8 - bits - (bit & 7);
        // Same position as in getPixel(). Value bits beyond the field are dropped by the mask.
        int mask = ((1 << bits) - 1) << shift;
        bytes[i] = (byte) ((bytes[i] & ~mask) | ((value << shift) & mask));
    }

    /**
     * A new, empty image of the same kind.
     */
    private EMemImageSource blank(int w, int h, int xDpi, int yDpi) {
        EMemImageSource m;
        if (bits == 32)
            m = new EMemImageSource(w, h, model, new int[w * h], 0, w, xDpi, yDpi);
        else
            m = new EMemImageSource(w, h, model, new byte[(w * bits + 7) / 8 * h], bits,
                    0, (w * bits + 7) / 8, xDpi, yDpi);
        m.page = page;
        m.numPages = numPages;
        return m;
    }

    private void takePixels(EMemImageSource m) {
        // Only the storage is taken, so only transformations that keep width and height may use
        // it.
        bytes = m.bytes;
        ints = m.ints;
        offset = m.offset;
        scan = m.scan;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // transformations

    /**
     * A turned or mirrored copy.
     * @param mode  0 mirror horizontally, 1 rotate 90 degrees clockwise,
     *              2 rotate 180, 3 rotate 270 clockwise, 4 flip vertically
     */
    private EMemImageSource turned(int mode) {
        EMemImageSource m;
        // A quarter turn swaps the size and the two resolutions.
        if (mode == 1 || mode == 3)
            m = blank(height, width, vertDpi, horizDpi);
        else
            m = blank(width, height, horizDpi, vertDpi);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int v = getPixel(x, y);
                switch (mode) {
                    case 0 :
                        m.setPixel(width - 1 - x, y, v);
                        break;
                    case 1 :
                        // Clockwise: (x, y) goes to (height-1-y, x). The top-left pixel lands at
                        // the top right.
                        m.setPixel(height - 1 - y, x, v);
                        break;
                    case 2 :
                        m.setPixel(width - 1 - x, height - 1 - y, v);
                        break;
                    case 3 :
                        // (x, y) goes to (y, width-1-x). The top-left pixel lands at the bottom
                        // left.
                        m.setPixel(y, width - 1 - x, v);
                        break;
                    default :
                        m.setPixel(x, height - 1 - y, v);
                }
            }
        return m;
    }

    public void mirrorHorizontal() {
        takePixels(turned(0));
    }

    public void rotate180() {
        takePixels(turned(2));
    }

    public void flipVertical() {
        takePixels(turned(4));
    }

    /**
     * @return a copy turned by 90 degrees clockwise
     */
    public EMemImageSource getRotated090() {
        return turned(1);
    }

    /**
     * @return a copy turned by 270 degrees clockwise
     */
    public EMemImageSource getRotated270() {
        return turned(3);
    }

    /**
     * Inverts the image: the colors of a palette, else each pixel.
     */
    public void invert() {
        if (model instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel) model;
            int n = icm.getMapSize();
            byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
            icm.getReds(r);
            icm.getGreens(g);
            icm.getBlues(b);
            icm.getAlphas(a);
            for (int i = 0; i < n; i++) {
                r[i] = (byte) ~r[i];
                g[i] = (byte) ~g[i];
                b[i] = (byte) ~b[i];
            }
            // For a palette only the colors are inverted; the alphas stay.
            model = new IndexColorModel(icm.getPixelSize(), n, r, g, b, a);
        } else if (ints == null) { // the samples of another model (grey)
            for (int y = 0; y < height; y++)
                for (int i = offset + y * scan, end = i + (width * bits + 7) / 8; i < end; i++)
                    bytes[i] ^= 0xff;
        } else {
            for (int y = 0; y < height; y++)
                for (int x = 0, i = offset + y * scan; x < width; x++, i++)
                    ints[i] ^= 0xffffff;
        }
    }

    /**
     * @return a copy scaled along one axis so that both resolutions are equal
     */
    public EMemImageSource unskew() {
        int w = width;
        int h = height;
        // The axis with the lower resolution is enlarged. At 200 x 100 dpi, 1728 x 1100 pixels
        // become 1728 x 2200 at 200 dpi.
        if (horizDpi > vertDpi)
            h = (int) Math.round((double) height * horizDpi / vertDpi);
        else
            w = (int) Math.round((double) width * vertDpi / horizDpi);
        EMemImageSource m = extractMemImgRegion(0, 0, width, height, w, h);
        // Set exactly, without the rounding of the scaled copy.
        m.horizDpi = m.vertDpi = Math.max(horizDpi, vertDpi);
        return m;
    }

    /**
     * @return a copy of a region
     */
    public EMemImageSource extractMemImgRegion(int x, int y, int w, int h) {
        // There are no bounds checks; the region must lie inside the image.
        EMemImageSource m = blank(w, h, horizDpi, vertDpi);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                m.setPixel(i, j, getPixel(x + i, y + j));
        return m;
    }

    /**
     * @return a copy of a region, scaled to the given size. A bilevel image
     *         that is scaled down gets the average color of the pixels each
     *         new pixel covers, so that thin lines stay visible.
     */
    public EMemImageSource extractMemImgRegion(int x, int y, int w, int h, int destW, int destH) {
        // The resolution follows the scale: 200 dpi scaled from 1000 to 500 pixels gives 100.
        int xDpi = (int) Math.round((double) horizDpi * destW / w);
        int yDpi = (int) Math.round((double) vertDpi * destH / h);
        // Source boundaries of each new column and row. w 10 into destW 4 gives 0, 2, 5, 7, 10.
        // The long product can't overflow.
        int[] x0 = new int[destW + 1];
        int[] y0 = new int[destH + 1];
        for (int i = 0; i <= destW; i++)
            x0[i] = x + (int) ((long) i * w / destW);
        for (int j = 0; j <= destH; j++)
            y0[j] = y + (int) ((long) j * h / destH);
        // Only 1-bit images scaled down on either axis are averaged. They must have an
        // IndexColorModel.
        if (calcPixelSize() == 1 && (destW < w || destH < h)) {
            int[] palette = new int[((IndexColorModel) model).getMapSize()];
            ((IndexColorModel) model).getRGBs(palette);
            int[] pix = new int[destW * destH];
            for (int j = 0; j < destH; j++)
                for (int i = 0; i < destW; i++) {
                    int r = 0, g = 0, b = 0, n = 0;
                    // At least one source pixel, even on an axis that is enlarged, so that n is
                    // never 0.
                    for (int sy = y0[j]; sy < Math.max(y0[j + 1], y0[j] + 1); sy++)
                        for (int sx = x0[i]; sx < Math.max(x0[i + 1], x0[i] + 1); sx++) {
                            int c = palette[getPixel(sx, sy)];
                            r += (c >> 16) & 255;
                            g += (c >> 8) & 255;
                            b += c & 255;
                            n++;
                        }
                    // The result is opaque RGB: a 2 x 2 block with one black and three white
                    // pixels gives grey 191.
                    pix[j * destW + i] = 0xff000000 | (r / n << 16) | (g / n << 8) | (b / n);
                }
            EMemImageSource m = new EMemImageSource(destW, destH, ColorModel.getRGBdefault(),
                    pix, 0, destW, xDpi, yDpi);
            m.page = page;
            m.numPages = numPages;
            return m;
        }
        // Otherwise nearest neighbor: the top-left source pixel of each block. Enlarging repeats
        // pixels.
        EMemImageSource m = blank(destW, destH, xDpi, yDpi);
        for (int j = 0; j < destH; j++)
            for (int i = 0; i < destW; i++)
                m.setPixel(i, j, getPixel(x0[i], y0[j]));
        return m;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ImageProducer

    public synchronized void addConsumer(ImageConsumer ic) {
        if (consumers.contains(ic))
            return;
        consumers.addElement(ic);
        // While the pixels are still being taken over, the consumer waits for imageComplete().
        if (complete)
            produce(ic);
    }

    public synchronized boolean isConsumer(ImageConsumer ic) {
        return consumers.contains(ic);
    }

    public synchronized void removeConsumer(ImageConsumer ic) {
        consumers.removeElement(ic);
    }

    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    public synchronized void requestTopDownLeftRightResend(ImageConsumer ic) {
        if (complete && isConsumer(ic))
            produce(ic);
    }

    private void produce(ImageConsumer ic) {
        ic.setDimensions(width, height);
        ic.setProperties(new Hashtable());
        ic.setColorModel(model);
        // Whole rows from top to bottom in one pass.
        ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        int status = ImageConsumer.STATICIMAGEDONE;
        Gauge gauge = null;
        if (useProdGauge)
            gauge = new Gauge(DemoLocal.s_Printing, DemoLocal.s_Printing + "...", 0, height, true);
        try {
            // Packed pixels are sent unpacked, one byte an index, with the same color model.
            byte[] row = new byte[width];
            // Ends early if the consumer is removed meanwhile.
            for (int y = 0; y < height && isConsumer(ic); y++) {
                if (bits == 32)
                    ic.setPixels(0, y, width, 1, model, ints, offset + y * scan, scan);
                else if (bits == 8)
                    ic.setPixels(0, y, width, 1, model, bytes, offset + y * scan, scan);
                else {
                    for (int x = 0; x < width; x++)
                        row[x] = (byte) getPixel(x, y);
                    ic.setPixels(0, y, width, 1, model, row, 0, width);
                }
                // The gauge is updated every 16 rows. Cancelling it ends the image as
                // IMAGEABORTED.
                if (gauge != null && y % 16 == 0) {
                    gauge.setValue(y);
                    if (gauge.cancelled) {
                        status = ImageConsumer.IMAGEABORTED;
                        break;
                    }
                }
            }
        } finally {
            if (gauge != null)
                gauge.dispose();
        }
        // Each addConsumer() gets one delivery: the consumer is removed after imageComplete().
        if (isConsumer(ic)) {
            ic.imageComplete(status);
            removeConsumer(ic);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ImageConsumer (taking the pixels of another producer)

    public void setDimensions(int w, int h) {
        width = w;
        height = h;
        // Initialized as soon as the size is known.
        initialized = true;
    }

    public void setProperties(Hashtable props) {
    }

    /**
     * Each setPixels() call carries its own model.
     */
    public void setColorModel(ColorModel cm) {
    }

    public void setHints(int hints) {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] pixels, int off, int scansize) {
        // Stays 8-bit indexed while every row comes in the first IndexColorModel. Another model,
        // or ints once begun, switches to RGB ints.
        if (ints == null && cm instanceof IndexColorModel && (bytes == null || cm == model)) {
            if (bytes == null) {
                bytes = new byte[width * height];
                model = cm;
                bits = 8;
                scan = width;
            }
            for (int j = 0; j < h; j++)
                System.arraycopy(pixels, off + j * scansize, bytes, (y + j) * width + x, w);
        } else {
            toInts();
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++)
                    ints[(y + j) * width + x + i] = cm.getRGB(pixels[off + j * scansize + i] & 255);
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] pixels, int off, int scansize) {
        toInts();
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                ints[(y + j) * width + x + i] = cm.getRGB(pixels[off + j * scansize + i]);
    }

    /**
     * Continues with RGB ints (when the producer sends them or changes its
     * palette).
     */
    private void toInts() {
        if (ints != null)
            return;
        ints = new int[width * height];
        // Indices already received are converted through the old palette first.
        if (bytes != null)
            for (int i = 0; i < ints.length; i++)
                ints[i] = model.getRGB(bytes[i] & 255);
        bytes = null;
        model = ColorModel.getRGBdefault();
        bits = 32;
        scan = width;
    }

    public synchronized void imageComplete(int status) {
        // Stops receiving before the waiting consumers are served.
        source.removeConsumer(this);
        if (status == IMAGEERROR || status == IMAGEABORTED) {
            if (errorMsg == null)
                errorMsg = DemoLocal.s_fileNotFoundOrError;
            Vector waiting = (Vector) consumers.clone(); // they learn that there will be no pixels
            for (int i = 0; i < waiting.size(); i++) {
                removeConsumer((ImageConsumer) waiting.elementAt(i));
                ((ImageConsumer) waiting.elementAt(i)).imageComplete(status);
            }
            return;
        }
        // No pixels arrived: an image of zeros in the default RGB model, so that produce() has a
        // model.
        if (model == null)
            toInts();
        // Marked complete before the waiting consumers get the pixels.
        initialized = complete = true;
        Vector waiting = (Vector) consumers.clone();
        for (int i = 0; i < waiting.size(); i++)
            produce((ImageConsumer) waiting.elementAt(i));
    }
}
