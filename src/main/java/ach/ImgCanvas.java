package ach;

import ach.vectorGraphics.ShapeList;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * The Canvas that shows the picture of an image panel (and the print
 * preview). It keeps what it was last given - the background exclusion,
 * the image, the annotations or an error message - and paints the same
 * view again on every repaint. The background is painted only around the
 * exclusion rectangle, so that the picture doesn't flicker.
 * Its mouse and key events reach the container the old way.
 */
public class ImgCanvas extends Canvas implements ImgComponentIntf {
    /** clear the exclusion rectangle (to white) before the image is drawn */
    public boolean clearBeforePaint = false;

    Container parent;
    /**
     * When replaced by another component, size, background and focus are taken from it.
     */
    Component target = this; // the component shown on (see ImgComponent)
    private Rectangle exclusion = null;
    private Image image = null;
    private Rectangle imageRect = null; // width -1: drawn unscaled
    private int scaleHint;
    private ShapeList shapes = null;
    private String error = null;

    /**
     * @param parent  the container the canvas is shown in
     */
    public ImgCanvas(Container parent) {
        this.parent = parent;
    }

    public void setBackgroundExclusion(int x, int y, int width, int height) {
        exclusion = new Rectangle(x, y, width, height);
    }

    public void drawImage(Image img, int x, int y) {
        // A width of -1 marks the image as drawn unscaled.
        drawImage(img, x, y, -1, -1, 0);
    }

    /**
     * Draws the image scaled to the given size; a null image draws the
     * outline of its area.
     */
    public void drawImage(Image img, int x, int y, int width, int height, int scaleHint) {
        image = img;
        imageRect = new Rectangle(x, y, width, height);
        this.scaleHint = scaleHint;
        // A new image drops the annotations, so drawShapes() must be called again after it.
        shapes = null;
        error = null;
        paintNow();
    }

    /**
     * Draws the annotations over the picture (none for null).
     */
    public void drawShapes(ShapeList shapeList) {
        shapes = shapeList;
        // Drawn at once over what is shown, and kept for later repaints. While not displayable,
        // the shapes are only kept.
        Graphics g = getGraphics();
        if (g != null && shapes != null) {
            shapes.drawAll(g, true);
            g.dispose();
        }
    }

    /**
     * Shows a message (lines separated by CR LF) instead of the picture.
     */
    public void drawError(String msg) {
        error = msg;
        image = null;
        imageRect = null;
        shapes = null;
        paintNow();
    }

    /**
     * Takes the focus back from another component of the parent
     * (a scrollbar), so that the keys reach the image panel.
     */
    public void checkFocus() {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // Only focus held by another component inside the parent is taken back; focus elsewhere is
        // left alone.
        if (owner != null && owner != target && parent != null && parent.isAncestorOf(owner))
            target.requestFocus();
    }

    private void paintNow() {
        // Paints at once rather than through repaint(). While there is no Graphics, only the state
        // is kept, for the next paint().
        Graphics g = getGraphics();
        if (g != null) {
            paint(g);
            g.dispose();
        }
    }

    /**
     * No clearing: paintView() fills everything but the exclusion itself.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        paintView(g);
        if (shapes != null)
            shapes.drawAll(g, true);
    }

    void paintView(Graphics g) {
        Dimension d = target.getSize();
        if (error != null) {
            g.clearRect(0, 0, d.width, d.height);
            g.setColor(Color.black);
            String text = error;
            // Lines split at CR LF, 16 pixels apart from y 20: "a\r\nb" draws "a" at 20 and "b" at
            // 36. The loop ends after the piece with no CR LF.
            for (int pos = 0, y = 20; pos >= 0; y += 16) {
                pos = text.indexOf("\r\n");
                g.drawString(pos >= 0 ? text.substring(0, pos) : text, 10, y);
                text = pos >= 0 ? text.substring(pos + 2) : "";
            }
            return;
        }
        // Without an exclusion, an empty rectangle at 0,0 makes the fills cover the whole area.
        Rectangle r = exclusion != null ? exclusion : new Rectangle();
        g.setColor(target.getBackground());
        // Above, below, left and right of the exclusion; its inside is left for the picture.
        g.fillRect(0, 0, d.width, r.y);
        g.fillRect(0, r.y + r.height, d.width, d.height - r.y - r.height);
        g.fillRect(0, r.y, r.x, r.height);
        g.fillRect(r.x + r.width, r.y, d.width - r.x - r.width, r.height);
        if (clearBeforePaint) {
            g.setColor(Color.white);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        if (imageRect == null)
            return;
        if (image == null) {
            g.setColor(Color.black);
            // A null image draws the outline of its area, inside its bounds.
            g.drawRect(imageRect.x, imageRect.y, imageRect.width - 1, imageRect.height - 1);
        } else if (imageRect.width < 0) {
            g.drawImage(image, imageRect.x, imageRect.y, target);
        } else {
            // SCALE_SMOOTH scales bilinearly; any other hint uses nearest neighbor.
            if (g instanceof Graphics2D)
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        scaleHint == Image.SCALE_SMOOTH ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                                : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, imageRect.x, imageRect.y, imageRect.width, imageRect.height, target);
        }
    }
}
