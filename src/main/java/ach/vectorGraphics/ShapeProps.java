package ach.vectorGraphics;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * How annotations are drawn: the outline (and text) in the foreground color,
 * a filling in the background color, optionally in XOR mode, and the font
 * of texts (its size in points at the zoom the text is made).
 */
public class ShapeProps implements Serializable, Cloneable {
    public Color foreground = Color.red;
    public Color background = Color.yellow;
    public boolean filled = false;
    public boolean xorMode = false;
    public String fontName = "SansSerif";
    public int fontStyle = Font.PLAIN;
    public int fontSize = 14;

    public ShapeProps copy() {
        try {
            return (ShapeProps) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
