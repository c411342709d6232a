package ach.image;

import java.awt.image.ImageProducer;

/**
 * Is told when an ImageInfo has loaded its image (or failed to).
 */
public interface ImgProdObserver {

    /**
     * @param producer  the image producer, null on error
     * @param errorMsg  the error message, null on success
     * @param imgInfo   the info of the loaded image
     */
    void imageProducerUpdate(ImageProducer producer, String errorMsg, ImageInfo imgInfo);
}
