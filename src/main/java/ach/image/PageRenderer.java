package ach.image;

import ach.vectorGraphics.ShapeList;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Hashtable;

/**
 * Prints an image at a given size (in points) from the imageable origin of
 * the page. An image larger than the imageable area is spread over several
 * pages. The shapes of the property "ANNOTATIONS" are drawn over the image,
 * turned by "ROTATIONINDEX" quarter turns when the image was turned to fit;
 * both are taken when the renderer is made. In a Book, its pages start at
 * the Book's page firstPage.
 */
public class PageRenderer implements Printable {
    private Image img;
    private int imgWidth;
    private int imgHeight;
    private Dimension printSize;
    private ShapeList shapes;
    int firstPage = 0;

    public PageRenderer(Image img, int imgWidth, int imgHeight, Dimension printSize, Hashtable props) {
        this.img = img;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.printSize = printSize;
        ShapeList shapes = props != null ? (ShapeList) props.get("ANNOTATIONS") : null;
        if (shapes != null) {
            this.shapes = new ShapeList(shapes);
            Integer rotation = (Integer) props.get("ROTATIONINDEX");
            if (rotation != null)
                this.shapes.applyQuadrantRotation(rotation.intValue());
            this.shapes.applyBounds(new Rectangle(printSize));
        }
    }

    private int columns(PageFormat pf) {
        return Math.max(1, (int) Math.ceil(printSize.width / pf.getImageableWidth() - 0.001));
    }

    private int rows(PageFormat pf) {
        return Math.max(1, (int) Math.ceil(printSize.height / pf.getImageableHeight() - 0.001));
    }

    /**
     * @return the number of pages the image is spread over
     */
    public int pageCount(PageFormat pf) {
        return columns(pf) * rows(pf);
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        pageIndex -= firstPage;
        if (pageIndex >= pageCount(pf))
            return NO_SUCH_PAGE;
        // the image may still be produced
        Toolkit tk = Toolkit.getDefaultToolkit();
        tk.prepareImage(img, -1, -1, null);
        while ((tk.checkImage(img, -1, -1, null) & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.clip(new Rectangle((int) pf.getImageableX(), (int) pf.getImageableY(),
                (int) Math.ceil(pf.getImageableWidth()), (int) Math.ceil(pf.getImageableHeight())));
        int column = pageIndex % columns(pf);
        int row = pageIndex / columns(pf);
        g2.translate(pf.getImageableX() - column * pf.getImageableWidth(),
                pf.getImageableY() - row * pf.getImageableHeight());
        g2.drawImage(img, 0, 0, printSize.width, printSize.height, 0, 0, imgWidth, imgHeight, null);
        if (shapes != null)
            shapes.drawAll(g2, false);
        g2.dispose();
        return PAGE_EXISTS;
    }
}
