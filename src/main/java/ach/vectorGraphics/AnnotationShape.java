/*
 * Stores one annotation as a kind, a growable list of points in picture terms and its own copy of
 * the drawing properties. draw() maps the points through the given transform to device pixels and
 * paints a frame, oval, polygon, text lines or a stamp image by kind. It then records the device
 * box in bounds. contains() tests clicks against that box, so a shape can be hit only after it has
 * been drawn.
 */
package ach.vectorGraphics;

import app.dialog.file.FileUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * One annotation. Its points are kept in picture terms: 0..1 across the
 * width and height of the unturned picture, so that it follows zooming,
 * scrolling and rotation through the transform its ShapeList applies.
 * The font size is kept in the same terms (of the picture's height).
 */
class AnnotationShape {
    // kinds, as the modes of the GraphicEditor
    static final int RECTANGLE = 2;
    static final int OVAL = 3;
    static final int POLYGON = 4;
    static final int MEMO = 5;
    static final int TEXT = 6;
    static final int STAMP = 7;
    /**
     * Indexed by kind. The first two entries are empty because the kinds here start at RECTANGLE,
     * which is 2.
     */
    static final String[] KIND_NAMES = {"", "", "rectangle", "oval", "polygon", "memo", "text", "stamp"};

    int kind;
    /**
     * The point arrays start with four slots and double when full. Only the first count entries
     * hold points.
     */
    double[] xs = new double[4];
    double[] ys = new double[4];
    int count = 0;
    ShapeProps props;
    double fontSize;
    String text = null;      // of texts, memos and text stamps
    String imageName = null; // of image stamps
    boolean closed = true;   // a polygon is open while it is drawn
    boolean tagged = false;
    Rectangle bounds = null; // where it was drawn last
    private Image image = null;

    AnnotationShape(int kind, ShapeProps props) {
        this.kind = kind;
        this.props = props.copy();
    }

    AnnotationShape copy() {
        AnnotationShape s = new AnnotationShape(kind, props);
        // The point arrays are cloned, so moving the copy leaves the original where it is. The
        // stamp image is shared, and tagged and bounds are not carried over, so the copy is
        // untagged and cannot be hit until it is drawn.
        s.xs = (double[]) xs.clone();
        s.ys = (double[]) ys.clone();
        s.count = count;
        s.fontSize = fontSize;
        s.text = text;
        s.imageName = imageName;
        s.closed = closed;
        s.image = image;
        return s;
    }

    void addPoint(Point2D p) {
        // Example: the fifth point finds count 4 equal to the length 4, so both arrays grow to 8
        // before it is stored.
        if (count == xs.length) {
            double[] x = new double[count * 2];
            double[] y = new double[count * 2];
            System.arraycopy(xs, 0, x, 0, count);
            System.arraycopy(ys, 0, y, 0, count);
            xs = x;
            ys = y;
        }
        xs[count] = p.getX();
        ys[count++] = p.getY();
    }

    void move(double dx, double dy) {
        for (int i = 0; i < count; i++) {
            xs[i] += dx;
            ys[i] += dy;
        }
    }

    /**
     * @return the length on the device of the picture's height
     */
    static double unit(AffineTransform t) {
        // Gives the length of the transformed y unit vector, which is the column (shearX, scaleY).
        // With scale 600 and no turn this gives 600. A quarter turn moves the 600 into shearX and
        // still gives 600.
        return Math.sqrt(t.getShearX() * t.getShearX() + t.getScaleY() * t.getScaleY());
    }

    Image getImage() {
        if (image == null && imageName != null) {
            // A null result leaves image null, so the load is tried again on the next call.
            Image img = FileUtils.loadImage(imageName, AnnotationShape.class);
            if (img != null)
                image = new ImageIcon(img).getImage(); // waits until it is loaded
        }
        return image;
    }

    void draw(Graphics g, AffineTransform t, boolean withMarks) {
        int[] x = new int[count];
        int[] y = new int[count];
        Point2D p = new Point2D.Double();
        for (int i = 0; i < count; i++) {
            t.transform(new Point2D.Double(xs[i], ys[i]), p);
            x[i] = (int) Math.round(p.getX());
            y[i] = (int) Math.round(p.getY());
        }
        if (props.xorMode)
            g.setXORMode(props.background);
        // The box spans the first two points in either order. With a single point it has zero size
        // at that point. There must be at least one point, since x[0] is read.
        Rectangle box = count < 2 ? new Rectangle(x[0], y[0], 0, 0)
                : new Rectangle(Math.min(x[0], x[1]), Math.min(y[0], y[1]), Math.abs(x[1] - x[0]), Math.abs(y[1] - y[0]));
        if (kind == RECTANGLE || kind == OVAL) {
            if (props.filled) {
                g.setColor(props.background);
                if (kind == RECTANGLE)
                    g.fillRect(box.x, box.y, box.width, box.height);
                else
                    g.fillOval(box.x, box.y, box.width, box.height);
            }
            g.setColor(props.foreground);
            if (kind == RECTANGLE)
                g.drawRect(box.x, box.y, box.width, box.height);
            else
                g.drawOval(box.x, box.y, box.width, box.height);
        } else if (kind == POLYGON) {
            // An open polygon, one that is still being drawn, is drawn as a polyline and never
            // filled.
            if (props.filled && closed) {
                g.setColor(props.background);
                g.fillPolygon(x, y, count);
            }
            g.setColor(props.foreground);
            if (closed)
                g.drawPolygon(x, y, count);
            else
                g.drawPolyline(x, y, count);
            box = new Polygon(x, y, count).getBounds();
        } else if (text != null) {
            // The pixel size is fontSize times the device height of the picture, and at least 1.
            // For example, 0.02 on a picture shown 500 pixels high gives 10.
            g.setFont(new Font(props.fontName, props.fontStyle, (int) Math.max(1, Math.round(fontSize * unit(t)))));
            FontMetrics fm = g.getFontMetrics();
            // StringTokenizer skips empty lines, so blank lines take no room. n counts the lines
            // that remain.
            StringTokenizer lines = new StringTokenizer(text, "\r\n");
            int width = 0;
            int n = 0;
            for (; lines.hasMoreTokens(); n++)
                width = Math.max(width, fm.stringWidth(lines.nextToken()));
            // Memos and stamps get a 4-pixel margin and a frame; plain text gets neither. A memo
            // is filled even when filled is off.
            int border = kind == TEXT ? 0 : 4;
            box = new Rectangle(x[0], y[0], width + 2 * border, n * fm.getHeight() + 2 * border);
            if (props.filled || kind == MEMO) {
                g.setColor(props.background);
                g.fillRect(box.x, box.y, box.width, box.height);
            }
            g.setColor(props.foreground);
            if (kind != TEXT)
                g.drawRect(box.x, box.y, box.width, box.height);
            lines = new StringTokenizer(text, "\r\n");
            for (int i = 0; lines.hasMoreTokens(); i++)
                g.drawString(lines.nextToken(), x[0] + border, y[0] + border + fm.getAscent() + i * fm.getHeight());
        } else if (getImage() != null) {
            g.drawImage(image, box.x, box.y, box.width, box.height, null);
        }
        // Paint mode is restored here so that the XOR setting from the props does not carry over
        // to the handles or to later drawing.
        g.setPaintMode();
        // Kept for contains(). It is the box from the last draw, so it does not follow zooming
        // until the shape is drawn again.
        bounds = box;
        if (tagged && withMarks) {
            g.setColor(Color.black);
            g.setXORMode(Color.white);
            // i%2 picks the left or right edge and i/2 the top or bottom, so i = 3 gives the lower
            // right corner. The -2 centres each 5-pixel square on its corner.
            for (int i = 0; i < 4; i++)
                g.fillRect(box.x - 2 + (i % 2) * box.width, box.y - 2 + (i / 2) * box.height, 5, 5);
            g.setPaintMode();
        }
    }

    boolean contains(Point p) {
        // A click hits if it falls inside the drawn box widened by 3 pixels on each side. A
        // zero-size box therefore still takes clicks within 3 pixels of its point.
        return bounds != null && new Rectangle(bounds.x - 3, bounds.y - 3, bounds.width + 6, bounds.height + 6).contains(p);
    }
}
