package ach;

import ach.image.EMemImageSource;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The navigation window: the whole picture scaled to a small size, with a
 * rectangle marking the part that the main view shows. Dragging the
 * rectangle, or clicking beside it, scrolls the main view there.
 */
public class NavDialog extends Dialog {
    private Scrollable view;
    private Dimension picture;
    private Dimension size;
    private Image thumb;
    Rectangle viewRect = null; // in picture coordinates, null: all of it
    private Point grab = new Point();  // where the rectangle was grabbed
    private Canvas canvas = new Canvas() {
        public Dimension getPreferredSize() {
            return size;
        }

        public void update(Graphics g) {
            paint(g);
        }

        public void paint(Graphics g) {
            g.drawImage(thumb, 0, 0, this);
            Rectangle r = scaledViewRect();
            g.setColor(Color.red);
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
        }

        public boolean mouseDown(Event e, int x, int y) {
            Rectangle r = scaledViewRect();
            if (r.contains(x, y))
                grab.move(x - r.x, y - r.y);
            else
                grab.move(r.width / 2, r.height / 2); // center the view at the click
            return mouseDrag(e, x, y);
        }

        public boolean mouseDrag(Event e, int x, int y) {
            view.scrollAbs((x - grab.x) * picture.width / size.width,
                    (y - grab.y) * picture.height / size.height);
            return true;
        }
    };

    /**
     * Opens the window.
     * @param owner  the owner of the window
     * @param view   the view that is scrolled
     * @param src    the picture
     * @param size   the size of the picture in the window
     */
    public NavDialog(Frame owner, Scrollable view, EMemImageSource src, Dimension size) {
        super(owner, DemoLocal.s_navigation, false);
        this.view = view;
        this.size = size;
        picture = new Dimension(src.width, src.height);
        thumb = createImage(src.extractMemImgRegion(0, 0, src.width, src.height, size.width, size.height));
        add("Center", canvas);
        pack();
        setResizable(false);
        Dimension screen = getToolkit().getScreenSize();
        setLocation(screen.width - getWidth() - 20, 60);
        show();
    }

    /**
     * @return the largest size of the picture's proportions that fits in the box
     */
    public static Dimension calcFitInDim(Dimension box, Dimension picture) {
        if ((long) picture.width * box.height > (long) picture.height * box.width)
            return new Dimension(box.width, Math.max(1, (int) ((long) box.width * picture.height / picture.width)));
        return new Dimension(Math.max(1, (int) ((long) box.height * picture.width / picture.height)), box.height);
    }

    /**
     * @param r  the part of the picture shown in the main view, null for all
     */
    public void setViewRect(Rectangle r) {
        viewRect = r == null ? null : new Rectangle(r);
        canvas.repaint();
    }

    private Rectangle scaledViewRect() {
        if (viewRect == null)
            return new Rectangle(size);
        return new Rectangle(viewRect.x * size.width / picture.width, viewRect.y * size.height / picture.height,
                Math.max(4, viewRect.width * size.width / picture.width),
                Math.max(4, viewRect.height * size.height / picture.height));
    }

    public boolean handleEvent(Event e) {
        if (e.id == Event.WINDOW_DESTROY) {
            dispose();
            return true;
        }
        return super.handleEvent(e);
    }
}
