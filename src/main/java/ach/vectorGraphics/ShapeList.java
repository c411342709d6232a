package ach.vectorGraphics;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * The annotations of one page. The shapes are kept in picture terms;
 * applyBounds() and applyQuadrantRotation() say where the picture lies on
 * the screen or page and how it is turned, and the shapes follow.
 */
public class ShapeList {
    Vector shapes = new Vector();
    private Rectangle bounds = new Rectangle(0, 0, 1, 1);
    private int quadrants = 0;
    private AffineTransform transform = new AffineTransform();
    private boolean modified = false;

    public ShapeList() {
    }

    /**
     * A copy with copies of the shapes (for printing).
     */
    public ShapeList(ShapeList list) {
        for (int i = 0; i < list.shapes.size(); i++)
            shapes.addElement(((AnnotationShape) list.shapes.elementAt(i)).copy());
        bounds = new Rectangle(list.bounds);
        quadrants = list.quadrants;
        transform = new AffineTransform(list.transform);
        modified = list.modified;
    }

    /**
     * @param r  where the whole picture lies on the screen or page now
     */
    public void applyBounds(Rectangle r) {
        bounds = new Rectangle(r);
        updateTransform();
    }

    /**
     * The picture was turned q times 90 degrees clockwise.
     */
    public void applyQuadrantRotation(int q) {
        quadrants = (quadrants + q) % 4;
        updateTransform();
    }

    private void updateTransform() {
        transform = new AffineTransform();
        transform.translate(bounds.x, bounds.y);
        transform.scale(bounds.width, bounds.height);
        for (int i = 0; i < quadrants; i++)
            transform.concatenate(new AffineTransform(0, 1, -1, 0, 1, 0));
    }

    /**
     * @return the transform from picture terms to the screen or page
     */
    public AffineTransform getAffineTransform() {
        return new AffineTransform(transform);
    }

    public void setAffineTransformAll(AffineTransform t) {
        transform = new AffineTransform(t);
    }

    /**
     * @param withMarks  mark the selected shapes
     */
    public void drawAll(Graphics g, boolean withMarks) {
        for (int i = 0; i < shapes.size(); i++)
            ((AnnotationShape) shapes.elementAt(i)).draw(g, transform, withMarks);
    }

    public int taggedCount() {
        int n = 0;
        for (int i = 0; i < shapes.size(); i++)
            if (((AnnotationShape) shapes.elementAt(i)).tagged)
                n++;
        return n;
    }

    public void removeTaggedShapes() {
        for (int i = shapes.size() - 1; i >= 0; i--)
            if (((AnnotationShape) shapes.elementAt(i)).tagged) {
                shapes.removeElementAt(i);
                modified = true;
            }
    }

    public boolean isModified() {
        return modified;
    }

    public void resetModifiedState() {
        modified = false;
    }

    void add(AnnotationShape shape) {
        shapes.addElement(shape);
        modified = true;
    }

    void remove(AnnotationShape shape) {
        shapes.removeElement(shape);
    }

    /**
     * @return the topmost shape at the screen point, or null
     */
    AnnotationShape shapeAt(int x, int y) {
        for (int i = shapes.size() - 1; i >= 0; i--)
            if (((AnnotationShape) shapes.elementAt(i)).contains(new Point(x, y)))
                return (AnnotationShape) shapes.elementAt(i);
        return null;
    }

    void untagAll() {
        for (int i = 0; i < shapes.size(); i++)
            ((AnnotationShape) shapes.elementAt(i)).tagged = false;
    }

    /**
     * Moves the selected shapes by a distance on the screen.
     * @return the screen area of the moved shapes
     */
    Rectangle moveTagged(int dx, int dy) {
        double[] d = {dx, dy};
        try {
            transform.createInverse().deltaTransform(d, 0, d, 0, 1);
        } catch (Exception e) {
            return null;
        }
        Rectangle area = null;
        for (int i = 0; i < shapes.size(); i++) {
            AnnotationShape s = (AnnotationShape) shapes.elementAt(i);
            if (s.tagged) {
                s.move(d[0], d[1]);
                if (s.bounds != null) {
                    s.bounds.translate(dx, dy);
                    area = area == null ? new Rectangle(s.bounds) : area.union(s.bounds);
                }
                modified = true;
            }
        }
        return area;
    }
}
