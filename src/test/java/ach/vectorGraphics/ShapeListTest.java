/*
 * Checks that annotation shapes of every kind survive being written to XML by Annotations and read
 * back, that text which isn't annotation XML reads as null, and that a ShapeList maps its
 * unit-square points onto the screen through its bounds and quarter turns. The shape helper gives
 * every test shape the same fixed properties, so any field lost on the way shows up in the XML.
 */
package ach.vectorGraphics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * Shapes in picture terms: the XML round trip, and how they follow the
 * bounds and the turns of the picture.
 */
class ShapeListTest {

    /**
     * Points come in x, y pairs in the unit square. Even kinds are filled and only OVAL uses XOR
     * mode, so the XML carries both settings of each flag.
     */
    static AnnotationShape shape(int kind, double... points) {
        ShapeProps props = new ShapeProps();
        props.foreground = new Color(1, 2, 3);
        props.background = Color.cyan;
        props.filled = kind % 2 == 0;
        props.xorMode = kind == AnnotationShape.OVAL;
        props.fontName = "Serif";
        props.fontStyle = 1;
        AnnotationShape s = new AnnotationShape(kind, props);
        for (int i = 0; i < points.length; i += 2)
            s.addPoint(new Point2D.Double(points[i], points[i + 1]));
        s.fontSize = 0.03;
        return s;
    }

    @Test
    void everyKindSurvivesTheXmlRoundTrip() {
        ShapeList page1 = new ShapeList();
        page1.add(shape(AnnotationShape.RECTANGLE, 0.1, 0.2, 0.3, 0.4));
        page1.add(shape(AnnotationShape.OVAL, 0.5, 0.5, 0.9, 0.7));
        AnnotationShape polygon = shape(AnnotationShape.POLYGON, 0.1, 0.1, 0.2, 0.3, 0.15, 0.35, 0.01, 0.9);
        polygon.closed = false;
        page1.add(polygon);
        ShapeList page3 = new ShapeList();
        AnnotationShape memo = shape(AnnotationShape.MEMO, 0.3, 0.3);
        // CR LF, an ampersand and angle brackets have to be escaped on writing and restored on
        // reading.
        memo.text = "two\r\nlines & <more>";
        page3.add(memo);
        AnnotationShape text = shape(AnnotationShape.TEXT, 0.4, 0.6);
        text.text = "a \"text\"";
        page3.add(text);
        AnnotationShape stamp = shape(AnnotationShape.STAMP, 0.6, 0.6, 0.8, 0.7);
        stamp.imageName = "images/approved.gif";
        page3.add(stamp);

        // The empty middle page checks that a page without shapes keeps its place, so page3 still
        // comes back third.
        String xml = Annotations.getXMLRepresentation(new ShapeList[] {page1, new ShapeList(), page3}, "name=\"a.tif\"");
        ShapeList[] lists = new Annotations().createShapeLists(xml);
        assertEquals(3, lists.length);
        assertEquals(0, lists[1].shapes.size());
        // Writing the read lists again with the same attribute text must give identical XML, which
        // shows that every field of every kind survived.
        assertEquals(xml, Annotations.getXMLRepresentation(lists, "name=\"a.tif\""));
        AnnotationShape read = (AnnotationShape) lists[2].shapes.elementAt(0);
        assertEquals(memo.text, read.text);
        assertEquals(new Color(1, 2, 3), read.props.foreground);
    }

    @Test
    void textThatIsNotAnnotationsGivesNone() {
        // HTML, plain text and a shape of an unknown type each give null rather than a partial
        // result.
        assertNull(new Annotations().createShapeLists("<html><body/></html>"));
        assertNull(new Annotations().createShapeLists("no xml"));
        assertNull(new Annotations().createShapeLists("<annotations><page number=\"1\"><shape type=\"star\"/></page></annotations>"));
    }

    @Test
    void shapesFollowTheBoundsAndTurnsOfThePicture() {
        ShapeList list = new ShapeList();
        list.add(shape(AnnotationShape.RECTANGLE, 0.1, 0.2, 0.3, 0.6));
        Point2D p = new Point2D.Double(0.1, 0.2);
        // With bounds at (10, 20) and a size of 400 by 300, the point (0.1, 0.2) lands at 10 + 0.1
        // * 400 = 50 and 20 + 0.2 * 300 = 80.
        list.applyBounds(new Rectangle(10, 20, 400, 300));
        assertEquals(new Point2D.Double(50, 80), list.getAffineTransform().transform(p, null));
        list.applyQuadrantRotation(1); // turned clockwise: the left top corner goes to the right top
        // One clockwise turn maps (x, y) to (1 - y, x), so (0.1, 0.2) becomes (0.8, 0.1), which is
        // (330, 50) on the screen.
        assertEquals(new Point2D.Double(10 + 0.8 * 400, 20 + 0.1 * 300), list.getAffineTransform().transform(p, null));
        list.applyQuadrantRotation(3); // four turns: as before
        assertEquals(new Point2D.Double(50, 80), list.getAffineTransform().transform(p, null));

        ShapeList copy = new ShapeList(list); // for printing: turned without turning the original
        copy.applyQuadrantRotation(2);
        copy.applyBounds(new Rectangle(0, 0, 100, 100));
        // The copy starts from the list's four turns, which equal none, so two turns give (0.9,
        // 0.8), scaled by 100 to (90, 80). The original still answers (50, 80).
        assertEquals(new Point2D.Double(90, 80), copy.getAffineTransform().transform(p, null));
        assertEquals(new Point2D.Double(50, 80), list.getAffineTransform().transform(p, null));

        list.resetModifiedState();
        ((AnnotationShape) list.shapes.elementAt(0)).tagged = true;
        // The screen offset is divided by the bounds: 40 / 400 = 0.1 and -30 / 300 = -0.1, which
        // moves the first point from (0.1, 0.2) to (0.2, 0.1).
        list.moveTagged(40, -30); // on the screen
        assertTrue(list.isModified());
        AnnotationShape moved = (AnnotationShape) list.shapes.elementAt(0);
        assertEquals(0.2, moved.xs[0], 1e-9);
        assertEquals(0.1, moved.ys[0], 1e-9);
        list.removeTaggedShapes();
        assertEquals(0, list.taggedCount());
        assertEquals(0, list.shapes.size());
    }
}
