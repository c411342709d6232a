package ach;

import ach.vectorGraphics.ShapeList;

import java.awt.Image;

/**
 * The component that shows the picture of an image panel.
 */
public interface ImgComponentIntf {

    void setBackgroundExclusion(int x, int y, int width, int height);

    void drawImage(Image img, int x, int y);

    void drawImage(Image img, int x, int y, int width, int height, int scaleHint);

    void drawShapes(ShapeList shapeList);

    void drawError(String msg);

    void checkFocus();

    void resize(int width, int height);
}
