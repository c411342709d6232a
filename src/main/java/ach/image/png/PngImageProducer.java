/*
 * Decodes the whole stream in the constructor with ImageIO and keeps the source of the resulting
 * BufferedImage. It then hands every ImageProducer call to that source, so consumers get their
 * pixels from memory.
 */
package ach.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Serves the pixels of a PNG image, decoded by the JDK's javax.imageio.
 */
public class PngImageProducer implements ImageProducer {
    private ImageProducer producer;

    public PngImageProducer(InputStream in) throws IOException {
        BufferedImage image;
        try {
            // The stream is closed in the finally block whether reading succeeds, fails or returns
            // null, so the caller must not use the stream afterwards.
            image = ImageIO.read(in);
        } finally {
            in.close();
        }
        // A null result means no installed reader recognised the data. It is turned into an
        // IOException.
        if (image == null)
            throw new IOException("Not PNG format");
        producer = image.getSource();
    }

    public void addConsumer(ImageConsumer ic) {
        producer.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return producer.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        producer.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        producer.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        producer.requestTopDownLeftRightResend(ic);
    }
}
