package ach;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Scrollbar;

/**
 * The scroll state of an image view: a horizontal and a vertical scrollbar,
 * each shown only where the picture on the screen is larger than the view
 * port, and the scroll values kept across zooming and layouts.
 * The scrollbars are JTScrollBars unless others are put into sbHoriz and
 * sbVert; the pane places those it holds into the view port's container.
 */
public class SmartScrollPane {
    public ScrollComponent sbHoriz;
    public ScrollComponent sbVert;
    public int oldHvalue = 0;
    public int oldVvalue = 0;
    public boolean needStepAdjust = false;

    private boolean sbHenabled = false;
    private boolean sbVenabled = false;
    private Component hComponent = null; // the scrollbars placed into the container
    private Component vComponent = null;

    public SmartScrollPane(int hValue, int hVisible, int hMinimum, int hMaximum,
            int vValue, int vVisible, int vMinimum, int vMaximum) {
        sbHoriz = new JTScrollBar(Scrollbar.HORIZONTAL, hValue, hVisible, hMinimum, hMaximum);
        sbVert = new JTScrollBar(Scrollbar.VERTICAL, vValue, vVisible, vMinimum, vMaximum);
    }

    public void saveValues() {
        oldHvalue = sbHoriz.getValue();
        oldVvalue = sbVert.getValue();
    }

    public void restoreValues() {
        sbHoriz.setValue(oldHvalue);
        sbVert.setValue(oldVvalue);
    }

    public boolean isSbHenabled() {
        return sbHenabled;
    }

    public boolean isSbVenabled() {
        return sbVenabled;
    }

    /**
     * @return the width of the view port c less the vertical scrollbar shown
     */
    public int getVisibleWidth(Container c) {
        return c.getSize().width - (sbVenabled ? sbVert.getEmbeddedComponent().getPreferredSize().width : 0);
    }

    /**
     * @return the height of the view port c less the horizontal scrollbar shown
     */
    public int getVisibleHeight(Container c) {
        return c.getSize().height - (sbHenabled ? sbHoriz.getEmbeddedComponent().getPreferredSize().height : 0);
    }

    /**
     * @return the left of the view within the picture of the given width on the screen
     */
    public int getHorizValue(Container c, int scrWidth) {
        if (!sbHenabled)
            return 0;
        return Math.max(0, Math.min(sbHoriz.getValue(), scrWidth - getVisibleWidth(c)));
    }

    /**
     * @return the top of the view within the picture of the given height on the screen
     */
    public int getVertValue(Container c, int scrHeight) {
        if (!sbVenabled)
            return 0;
        return Math.max(0, Math.min(sbVert.getValue(), scrHeight - getVisibleHeight(c)));
    }

    /**
     * Scrolls to the given left of the view within a picture of the given width.
     */
    public void setHorizValue(int value, Container c, int scrWidth) {
        int visible = getVisibleWidth(c);
        oldHvalue = Math.max(0, Math.min(value, scrWidth - visible));
        sbHoriz.setValues(oldHvalue, visible, 0, Math.max(scrWidth, visible));
    }

    /**
     * Scrolls to the given top of the view within a picture of the given height.
     */
    public void setVertValue(int value, Container c, int scrHeight) {
        int visible = getVisibleHeight(c);
        oldVvalue = Math.max(0, Math.min(value, scrHeight - visible));
        sbVert.setValues(oldVvalue, visible, 0, Math.max(scrHeight, visible));
    }

    /**
     * Completes a line or page step of a scrollbar that moved less than the step.
     */
    public void doScrollStep(Object o, Container c, int dir, boolean pgStep) {
        ScrollComponent sb = o == sbHoriz ? sbHoriz : sbVert;
        if (needStepAdjust)
            sb.setValue((sb == sbHoriz ? oldHvalue : oldVvalue)
                    + dir * (pgStep ? sb.getPageIncrement() : sb.getLineIncrement()));
        needStepAdjust = false;
        saveValues();
    }

    /**
     * Fit in window: no scrollbars.
     */
    public void disableScrollPane() {
        sbHenabled = sbVenabled = false;
        oldHvalue = oldVvalue = 0;
        if (hComponent != null)
            hComponent.setVisible(false);
        if (vComponent != null)
            vComponent.setVisible(false);
    }

    /**
     * Shows a scrollbar where the picture is larger than the view port c
     * and sets its range and steps.
     * @param imageOnScreen  the size of the picture on the screen
     */
    public void updateScrollbars(Container c, Dimension imageOnScreen) {
        hComponent = place(c, sbHoriz.getEmbeddedComponent(), hComponent, BorderLayout.SOUTH);
        vComponent = place(c, sbVert.getEmbeddedComponent(), vComponent, BorderLayout.EAST);
        Dimension size = c.getSize();
        int hBar = hComponent.getPreferredSize().height;
        int vBar = vComponent.getPreferredSize().width;
        boolean needH = imageOnScreen.width > size.width;
        boolean needV = imageOnScreen.height > size.height;
        if (needH)
            needV = imageOnScreen.height > size.height - hBar;
        if (needV)
            needH = imageOnScreen.width > size.width - vBar;
        if (needH)
            needV = imageOnScreen.height > size.height - hBar;
        int visibleWidth = size.width - (needV ? vBar : 0);
        int visibleHeight = size.height - (needH ? hBar : 0);
        int hValue = needH ? Math.max(0, Math.min(oldHvalue, imageOnScreen.width - visibleWidth)) : 0;
        int vValue = needV ? Math.max(0, Math.min(oldVvalue, imageOnScreen.height - visibleHeight)) : 0;
        if (needH) {
            sbHoriz.setValues(hValue, visibleWidth, 0, imageOnScreen.width);
            sbHoriz.setLineIncrement(Math.max(1, visibleWidth / 10));
            sbHoriz.setPageIncrement(Math.max(1, visibleWidth));
        }
        if (needV) {
            sbVert.setValues(vValue, visibleHeight, 0, imageOnScreen.height);
            sbVert.setLineIncrement(Math.max(1, visibleHeight / 10));
            sbVert.setPageIncrement(Math.max(1, visibleHeight));
        }
        oldHvalue = hValue;
        oldVvalue = vValue;
        sbHenabled = needH;
        sbVenabled = needV;
        if (hComponent.isVisible() != needH || vComponent.isVisible() != needV) {
            hComponent.setVisible(needH);
            vComponent.setVisible(needV);
            c.validate();
        }
    }

    /**
     * Puts the scrollbar into the container, in place of the one there before.
     */
    private Component place(Container c, Component bar, Component placed, String where) {
        if (bar != placed) {
            if (placed != null && placed.getParent() != null)
                placed.getParent().remove(placed);
            bar.setVisible(false);
            c.add(where, bar);
        }
        return bar;
    }
}
