/*
 * Describes a scrollbar by its value range and steps together with the AWT Component that shows
 * it. This lets the scroll pane place and size bars of any kind.
 */
package ach;

import java.awt.Component;

/**
 * A scrollbar as the scroll pane uses it.
 */
public interface ScrollComponent {

    Component getEmbeddedComponent();

    int getLineIncrement();

    int getPageIncrement();

    void setPageIncrement(int pageIncrement);

    void setLineIncrement(int lineIncrement);

    int getMaximum();

    int getMinimum();

    int getValue();

    void setValue(int value);

    void setValues(int value, int visibleAmount, int minimum, int maximum);
}
