/*
 * Turns mouse events on the screen into edits of a ShapeList, choosing the action by the current
 * mode. Mouse down selects shapes, starts a shape, adds a polygon point or places a stamp; drag
 * draws XOR feedback or freehand lines; mouse up completes rectangles, ovals, memos and texts.
 * Screen points pass through toPicture, which inverts the list's transform, so shapes keep picture
 * coordinates. The three handlers return false until a list is set, and the open polygon survives
 * across events until it is finished.
 */
package ach.vectorGraphics;

import ach.DemoLocal;
import ach.OkBox;

import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Draws, selects, moves and deletes the annotations of a ShapeList with the
 * mouse. Modes: 1 select, 2 rectangle, 3 oval, 4 polygon and freehand,
 * 5 memo, 6 text, 7 stamp.
 * The mouse methods return true when they used the event.
 */
public class GraphicEditor {
    /**
     * Index into stamps used by mode 7; an index past the end places nothing.
     */
    public int currentStampIdx = 0;
    public ShapeProps currentShapeProps = new ShapeProps();

    private Frame frame;
    private ShapeList shapeList = null;
    private Stamp[] stamps = null;
    /**
     * In modes 2, 3, 5 and 6 the mode number is also passed to newShape as the shape kind.
     */
    private int mode = 1;
    private AnnotationShape polygon = null; // the polygon being drawn
    private Point start = null;             // where a rectangle, oval or text starts
    /**
     * Kept so that the next xorOutline call with the same rectangle erases it, because XOR drawing
     * twice restores the pixels.
     */
    private Rectangle outline = null;       // the XOR outline drawn last
    private boolean moving = false;
    /**
     * Set on mouse down in select mode, then read and cleared on mouse up, which reports it as the
     * need to repaint.
     */
    private boolean changed = false;        // the view needs a repaint

    /**
     * @param frame  the owner of the dialogs
     */
    public GraphicEditor(Frame frame) {
        this.frame = frame;
    }

    /**
     * @param shapeList  the annotations to edit, null for none
     */
    public void setShapeList(ShapeList shapeList) {
        // Must run before the list is replaced, since finishPolygon removes a too short polygon
        // from the current list.
        finishPolygon(); // the one drawn on the page left
        this.shapeList = shapeList;
        polygon = null;
    }

    public void setMode(int mode, Graphics g) {
        this.mode = mode;
        // A mode change closes any open polygon and clears the selection.
        finishPolygon();
        if (shapeList != null)
            shapeList.untagAll();
    }

    public void setStamps(Stamp[] stamps) {
        this.stamps = stamps;
    }

    public Stamp[] getStamps() {
        return stamps;
    }

    /**
     * With bounds (10,20,200,100) and no rotation, screen (110,70) becomes ((110-10)/200,
     * (70-20)/100) = (0.5, 0.5); an exception from a transform that cannot be inverted is ignored.
     */
    private Point2D toPicture(int x, int y) {
        Point2D p = new Point2D.Double(x, y);
        try {
            shapeList.getAffineTransform().inverseTransform(p, p);
        } catch (Exception e) {
        }
        return p;
    }

    private AnnotationShape newShape(int kind, int x, int y) {
        AnnotationShape s = new AnnotationShape(kind, currentShapeProps);
        s.fontSize = currentShapeProps.fontSize / AnnotationShape.unit(shapeList.getAffineTransform());
        s.addPoint(toPicture(x, y));
        return s;
    }

    private void finishPolygon() {
        if (polygon != null) {
            polygon.closed = true;
            // A polygon with fewer than two points is dropped from the list.
            if (polygon.count < 2)
                shapeList.remove(polygon);
            polygon = null;
        }
    }

    /**
     * Draws (and with a second call erases) an outline in XOR mode.
     */
    private void xorOutline(Graphics g, Rectangle r) {
        if (r != null) {
            g.setColor(Color.black);
            g.setXORMode(Color.white);
            // Mode 3 previews an oval; every other mode, including moving in select mode, previews
            // a rectangle.
            if (mode == 3)
                g.drawOval(r.x, r.y, r.width, r.height);
            else
                g.drawRect(r.x, r.y, r.width, r.height);
            g.setPaintMode();
        }
    }

    public boolean handleMouseDown(int x, int y, int modifiers, int clickCount, Graphics g) {
        if (shapeList == null)
            return false;
        // Cleared so that the first drag's erase call draws nothing.
        outline = null;
        switch (mode) {
            case 1 : // select
                AnnotationShape hit = shapeList.shapeAt(x, y);
                moving = false;
                if (hit == null) {
                    // A click on empty space with nothing selected is left to the caller;
                    // otherwise it clears the selection.
                    if (shapeList.taggedCount() == 0)
                        return false;
                    shapeList.untagAll();
                } else if ((modifiers & Event.SHIFT_MASK) != 0) {
                    hit.tagged = !hit.tagged;
                } else {
                    // A plain click on an unselected shape selects only that shape; on a selected
                    // one it keeps the group, so the drag moves every tagged shape.
                    if (!hit.tagged)
                        shapeList.untagAll();
                    hit.tagged = true;
                    moving = true;
                }
                changed = true;
                return true;
            case 2 :
            case 3 :
            case 5 :
            case 6 : // the text box opens on mouse up, which then redraws
                start = new Point(x, y);
                return true;
            case 4 :
                // The first click adds the open polygon to the list at once, later single clicks
                // add vertices, and a double click closes it.
                if (polygon == null) {
                    polygon = newShape(AnnotationShape.POLYGON, x, y);
                    polygon.closed = false;
                    shapeList.add(polygon);
                } else if (clickCount >= 2) {
                    finishPolygon();
                } else {
                    polygon.addPoint(toPicture(x, y));
                }
                return true;
            case 7 :
                if (stamps == null || currentStampIdx >= stamps.length)
                    return true;
                Stamp stamp = stamps[currentStampIdx];
                AnnotationShape s = newShape(AnnotationShape.STAMP, x, y);
                // An image stamp gets its second point at the image's lower right: a 100x50 image
                // clicked at (10,10) adds toPicture(110,60). If the image is not loaded, count
                // stays 1 and the stamp is not added.
                if (stamp.type == Stamp.IMAGE) {
                    s.imageName = stamp.content;
                    Image img = s.getImage();
                    if (img != null)
                        s.addPoint(toPicture(x + img.getWidth(null), y + img.getHeight(null)));
                } else
                    s.text = stamp.getText();
                if (s.count == 2 || s.text != null)
                    shapeList.add(s);
                return true;
        }
        return false;
    }

    public boolean handleMouseDrag(int lastX, int lastY, int x, int y, int modifiers, Graphics g) {
        if (shapeList == null)
            return false;
        switch (mode) {
            case 1 :
                if (!moving)
                    return false;
                // Erases the last outline, moves the tagged shapes, then draws their new area.
                xorOutline(g, outline);
                outline = shapeList.moveTagged(x - lastX, y - lastY);
                xorOutline(g, outline);
                return true;
            case 2 :
            case 3 :
                if (start == null)
                    return false;
                xorOutline(g, outline);
                // Normalizes the drag: start (50,40) and mouse (20,60) give the rectangle
                // (20,40,30,20).
                outline = new Rectangle(Math.min(start.x, x), Math.min(start.y, y),
                        Math.abs(x - start.x), Math.abs(y - start.y));
                xorOutline(g, outline);
                return true;
            case 4 : // freehand
                if (polygon != null) {
                    // Freehand points extend the polygon started on mouse down, and each segment
                    // is drawn right away in screen coordinates.
                    polygon.addPoint(toPicture(x, y));
                    g.setColor(currentShapeProps.foreground);
                    g.drawLine(lastX, lastY, x, y);
                }
                return true;
        }
        return true;
    }

    public boolean handleMouseUp(int x, int y, int modifiers, Graphics g) {
        if (shapeList == null)
            return false;
        if (mode == 1) {
            boolean repaint = changed;
            changed = false;
            return repaint;
        }
        if ((mode == 2 || mode == 3) && start != null) {
            xorOutline(g, outline);
            // A drag with no width or no height makes no shape.
            if (x != start.x && y != start.y) {
                AnnotationShape s = newShape(mode, start.x, start.y);
                s.addPoint(toPicture(x, y));
                shapeList.add(s);
            }
            start = null;
        }
        if ((mode == 5 || mode == 6) && start != null) {
            String title = mode == 5 ? DemoLocal.s_Memo : DemoLocal.s_Text;
            OkBox box = new OkBox(frame, title, title + ":", mode == 5 ? 400 : 40);
            box.show();
            // The memo or text shape is made at the start point only for non-empty input.
            if (box.getInput().length() > 0) {
                AnnotationShape text = newShape(mode, start.x, start.y);
                text.text = box.getInput();
                shapeList.add(text);
            }
            start = null;
        }
        return true;
    }

    /**
     * Shows the settings dialog: colors, filling, XOR mode, font and stamps.
     */
    public void requestShapeProps() {
        ShapePropsDialog dialog = new ShapePropsDialog(frame, currentShapeProps, stamps, currentStampIdx);
        dialog.show();
        // The settings change only when the dialog was applied.
        if (dialog.applied) {
            currentShapeProps = dialog.props;
            stamps = dialog.stamps;
            currentStampIdx = dialog.stampIdx;
        }
    }
}
