package ach.types;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * The Rectangle spanned by two corners given in any order.
 */
public class PRectangle extends Rectangle {

    public PRectangle(Point p1, Point p2) {
        super(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
    }
}
