/*
 * Gives a lightweight Component the drawing calls of ImgComponentIntf by forwarding each one to a
 * hidden ImgCanvas, which keeps the current view. Each drawing call then asks for a repaint, and
 * paint() lets that canvas draw its view onto this component's Graphics.
 */
package ach;

import ach.vectorGraphics.ShapeList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The lightweight twin of ImgCanvas: it keeps its view in an ImgCanvas that
 * is never shown and paints that view on itself.
 */
public class ImgComponent extends Component implements ImgComponentIntf {
    private ImgCanvas view;

    public ImgComponent(Container parent) {
        view = new ImgCanvas(parent);
        // Links the hidden canvas back to this visible component.
        view.target = this;
    }

    public void setBackgroundExclusion(int x, int y, int width, int height) {
        view.setBackgroundExclusion(x, y, width, height);
    }

    public void drawImage(Image img, int x, int y) {
        view.drawImage(img, x, y);
        repaint();
    }

    public void drawImage(Image img, int x, int y, int width, int height, int scaleHint) {
        view.drawImage(img, x, y, width, height, scaleHint);
        repaint();
    }

    public void drawShapes(ShapeList shapeList) {
        view.drawShapes(shapeList);
        repaint();
    }

    public void drawError(String msg) {
        view.drawError(msg);
        repaint();
    }

    /**
     * Only forwarded: unlike the drawing calls, it asks for no repaint.
     */
    public void checkFocus() {
        view.checkFocus();
    }

    public void paint(Graphics g) {
        view.paint(g);
    }
}
