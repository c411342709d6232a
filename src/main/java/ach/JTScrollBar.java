/*
 * Wraps a Swing JScrollBar behind an AWT Component that implements ScrollComponent. Range,
 * increment, size and visibility calls all forward to the inner bar, and values are clamped to
 * [minimum, maximum - visible]. Each Swing adjustment is turned into an old-style SCROLL_ABSOLUTE
 * Event, so 1.0-model handlers still see scrolling.
 */
package ach;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public class
    JTScrollBar
    extends Component
    implements ScrollComponent, AdjustmentListener
    {

    /**
     * The widget that is actually shown, created once in the constructor.
     */
    JScrollBar sb;


    public
    JTScrollBar(int orientation, int value, int visibleAmount, int minimum, int maximum) {

	sb = new JScrollBar(orientation, value, visibleAmount, minimum, maximum);

	sb.addAdjustmentListener(this);

	}



    /**
     * Layout and display must use this returned JScrollBar, not the wrapper itself.
     */
    public
    Component getEmbeddedComponent() {

	return sb;

	}



    /**
     * With minimum 0, maximum 100 and visible 20, input 150 gives 80, input -5 gives 0, and input
     * 50 stays 50.
     */
    int
	adjustedValue(int val) {

	if (val < sb.getMinimum()) return sb.getMinimum();
	if (val > sb.getMaximum() - sb.getVisibleAmount())
	    return sb.getMaximum() - sb.getVisibleAmount();
	return val;

	}


    public int getLineIncrement() { return sb.getUnitIncrement(); }


    public int getPageIncrement() { return sb.getBlockIncrement(); }


    public void setPageIncrement(int pageIncrement) { sb.setBlockIncrement(pageIncrement); }


    public void setLineIncrement(int lineIncrement) { sb.setUnitIncrement(lineIncrement); }


    public int getVisible() { return sb.getVisibleAmount(); }


    public int getMaximum() { return sb.getMaximum(); }


    public int getMinimum() { return sb.getMinimum(); }


    public int getValue() { return sb.getValue(); }


    public void setValue(int value) { sb.setValue(adjustedValue(value)); }



    /**
     * Clamps against the new range passed in, since the bar still holds its old range until
     * setValues runs.
     */
    public void setValues(int value, int visibleAmount, int minimum, int maximum) {

	if (value < minimum) value = minimum;
	else if (value > maximum - visibleAmount) value = maximum - visibleAmount;

	sb.setValues(value, visibleAmount, minimum, maximum);

	}



    public Dimension size() { return sb.size(); }


    public Dimension getSize() { return size(); }


    public void disable() { sb.disable(); }


    public void enable() { sb.enable(); }


    /**
     * Only the inner bar is enabled or disabled; the wrapper's own state stays unchanged.
     */
    public void setEnabled(boolean flag) {

	if (flag) enable();
	else disable();

	}



    public void show() { sb.show(); }


    public void hide() { sb.hide(); }


    public void setVisible(boolean flag) {

	if (flag) show();
	else hide();

	}


    public Dimension minimumSize() { return sb.minimumSize(); }

    public Dimension getMinimumSize() { return minimumSize(); }


    public Dimension preferredSize() { return sb.preferredSize(); }

    public Dimension getPreferredSize() { return preferredSize(); }



    /**
     * The target is the wrapper, so handlers can tell which ScrollComponent moved. The inner
     * JScrollBar travels as the event's argument.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {

	// forward as an old-style scroll event
	sb.postEvent(new Event(this, Event.SCROLL_ABSOLUTE, e.getSource()));

	}


    } // JTScrollBar
