package ach;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A Panel with a bevelled border of the given width around its content.
 */
public class BevelPanel extends Panel {
    private int bevel;

    public BevelPanel(int width) {
        bevel = width;
        setLayout(new BorderLayout());
    }

    public Insets getInsets() {
        return new Insets(bevel, bevel, bevel, bevel);
    }

    public void paint(Graphics g) {
        g.setColor(getBackground());
        for (int i = 0; i < bevel; i++)
            g.draw3DRect(i, i, getWidth() - 2 * i - 1, getHeight() - 2 * i - 1, true);
        super.paint(g);
    }
}
