package ach;

import app.dialog.file.FileUtils;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Window;

import javax.swing.AbstractButton;

/**
 * A button that draws an icon (a GIF beside this class), shows its tool tip
 * while the mouse rests on it and posts an ACTION_EVENT the old way when it
 * is clicked. In toggle mode a click turns it on or off; a control mapped to
 * it (the replacement of a Swing toolbar) follows that state.
 * IconButton(null) is the gap between groups of buttons.
 */
public class IconButton extends Canvas implements Runnable {
    private Image icon = null;
    private String toolTip;
    private boolean toggleMode = false;
    private boolean toggleState = false;
    private boolean pressed = false;
    private boolean mouseInside = false;
    private Component mapped = null;
    private Window tipWindow = null;

    public IconButton(String gifName, String toolTip) {
        this.toolTip = toolTip;
        if (gifName != null)
            icon = FileUtils.loadImage(gifName, IconButton.class);
    }

    public IconButton(String gifName) {
        this(gifName, null);
    }

    public void setToggleMode(boolean toggleMode) {
        this.toggleMode = toggleMode;
    }

    public void setToggleState(boolean state) {
        toggleState = state;
        // Only an AbstractButton mirrors the state; another control is just kept.
        if (mapped instanceof AbstractButton)
            ((AbstractButton) mapped).setSelected(state);
        repaint();
    }

    public boolean getToggleState() {
        return toggleState;
    }

    /**
     * @param c  the control that replaces this button and mirrors its toggle state
     */
    public void mapComponent(Component c) {
        mapped = c;
        // Gives the new control the current state at once.
        setToggleState(toggleState);
    }

    public Dimension getPreferredSize() {
        // The gap of IconButton(null) is 6 pixels wide; it paints only background and handles no
        // events of its own.
        return new Dimension(toolTip == null ? 6 : 24, 24);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * No clearing first: paint() fills the background itself, which avoids a flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);
        if (toolTip == null)
            return;
        if (icon != null)
            g.drawImage(icon, (w - icon.getWidth(this)) / 2, (h - icon.getHeight(this)) / 2, this);
        if (isEnabled())
            g.draw3DRect(0, 0, w - 1, h - 1, !(pressed || toggleState));
    }

    public boolean handleEvent(Event e) {
        if (toolTip == null)
            return super.handleEvent(e);
        switch (e.id) {
            case Event.MOUSE_ENTER :
                mouseInside = true;
                // A new thread for each entry. The tip shows only if the mouse is still inside
                // after 700 ms. tipWindow == null keeps quick re-entries from opening a second
                // one.
                new Thread(this).start(); // shows the tool tip after a while
                return true;
            case Event.MOUSE_EXIT :
                mouseInside = false;
                pressed = false;
                hideToolTip();
                repaint();
                return true;
            case Event.MOUSE_DOWN :
                hideToolTip();
                mouseInside = false; // no tool tip after a click, until the mouse comes again
                pressed = true;
                repaint();
                return true;
            case Event.MOUSE_UP :
                if (pressed) {
                    pressed = false;
                    // The action happens only when the button is released over it. Leaving the
                    // button clears pressed, so a drag away cancels.
                    if (inside(e.x, e.y)) {
                        if (toggleMode)
                            setToggleState(!toggleState);
                        postEvent(new Event(this, Event.ACTION_EVENT, null));
                    }
                    repaint();
                }
                return true;
        }
        return super.handleEvent(e);
    }

    /**
     * Shows the tool tip if the mouse still rests on the button.
     */
    public void run() {
        try {
            Thread.sleep(700);
        } catch (InterruptedException e) {
        }
        synchronized (this) { // not while hideToolTip() runs
            if (mouseInside && !pressed && isShowing() && tipWindow == null) {
                Component c = this;
                // The tip window's owner is the enclosing Frame, so the button must be inside one.
                while (c != null && !(c instanceof Frame))
                    c = c.getParent();
                Window tip = new Window((Frame) c);
                Label label = new Label(toolTip);
                label.setBackground(new Color(255, 255, 225));
                tip.add(label);
                tip.pack();
                Point p = getLocationOnScreen();
                // 2 pixels below the button's bottom edge.
                tip.setLocation(p.x, p.y + getHeight() + 2);
                tipWindow = tip;
                tip.setVisible(true);
            }
        }
    }

    private synchronized void hideToolTip() {
        if (tipWindow != null) {
            tipWindow.dispose();
            tipWindow = null;
        }
    }
}
