/*
 * Shows a top-level window with an info label, a progress bar and an optional cancel button. The
 * constructor builds, sizes, centers and shows it. setValue forwards values to the bar, and
 * dispose brings back any pending OkBox.
 */
package ach;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.util.Date;

/**
* Window showing an overall note and
* a progress bar.<p>
*/

public class
Gauge
extends Frame
implements Runnable
{


/**
 * Set to true when the cancel button or Escape closes the window; callers poll it to stop their
 * work.
 */
public boolean cancelled 			= false;
/**
 * Static, so it is shared by every gauge: when false, the constructor never shows the window.
 */
public static boolean visible			= true;

private Button cancelBtn;
/**
 * Stays false until the first paint, so setValue keeps asking for a repaint until the window has
 * drawn once.
 */
private boolean wasPainted			= false;
private boolean updated				= false;
private long startTime;
private ProgressBar progressBar			= null;

Panel p1;
Panel p2;

public
Gauge(String itemText, String infoText,
	int min, int max,
	boolean withCancelButton ) {

    super(itemText);

    cancelBtn = new Button(DemoLocal.s_cancel);
    p1 = new Panel();
    p2 = new Panel();

    setLayout( new BorderLayout() );

    p1.add(new Label(infoText));
    p1.setBackground(Color.lightGray);
    add ("North", p1);
    progressBar = new ProgressBar(min, max);
    progressBar.setBackground(Color.lightGray);
    add ("Center", progressBar);
    if (withCancelButton) {
	p2.add(cancelBtn);
	p2.setBackground(Color.lightGray);
	add ("South", p2);
    	}
    setBackground(Color.lightGray);

    validate();

    // Java 1.0 version of JVM/AWT might throw exception, if a
    // window is not shown/disposed after having resize operations
    // performed!
    if  (System.getProperty("java.version").compareTo("1.1") < 0) {
        if (visible) {
    	    show();
	    resize(60, 50); //just something
            hide();
	    }
	}


    // To avoid deformation of labels and checkboxes (and possible
    // degeneration to zero height), pack components and control
    // buttons together at center ...
    pack();

    // Width is the info panel's width, at least 200 (a 150-wide label gives 200 plus the side
    // insets). Height adds the 30-pixel bar and both panels, with a floor of 60.
    int minWidth = p1.size().width;
    if (minWidth < 200) minWidth = 200;
    int gaugeHeight = 30;
    int frameWidth = insets().left + insets().right + minWidth;
    int frameHeight = insets().top + insets().bottom
	+ gaugeHeight + p1.size().height + p2.size().height;
    if (frameHeight < gaugeHeight + 30) frameHeight = gaugeHeight + 30;
    resize(frameWidth, frameHeight);
    progressBar.resize(minWidth, gaugeHeight);



    // center gauge window on screen
    Dimension d = getToolkit().getScreenSize();
    // Centering is skipped on screens smaller than 640x480, leaving the default position.
    if (d.width >= 640 && d.height >= 480) {
    	move(
	    (d.width - size().width) / 2,
	    (d.height - size().height) / 2);
	}

    validate();
    if (visible) {
        show();
        requestFocus();
        }


}  // Gauge




public
Gauge(String itemText, String infoText)   {

    this(itemText, infoText, 0, 100, true);

}



public
void run() {
	;
	}



public boolean
handleEvent(Event e) {

    // A window-manager close is swallowed here, so only the cancel button or Escape can dismiss
    // the gauge.
    if (e.id == Event.WINDOW_DESTROY && e.target instanceof Gauge)
	 // Do not propagate further
	 return true;


    if (e.id == Event.ACTION_EVENT) {
	if (e.target == cancelBtn) {
	    cancelled = true;
	    dispose();
	    return true;
	    }
	return super.handleEvent(e);
	}


    if (e.id == Event.KEY_PRESS
	&& e.key == Event.ESCAPE) {
	cancelled = true;
	dispose();
	return true;
	}

    return super.handleEvent(e);
    }



/*
* Paint the gauge drawing directly, then the container.
*/

public void
paint(Graphics g) {
    // The bar is cleared and drawn through its own Graphics; any failure is ignored so the
    // container still paints.
    try {
	if (progressBar != null) {
	    Rectangle ir = progressBar.bounds();
	    Graphics dg = progressBar.getGraphics();
	    dg.clearRect(0, 0, ir.width, ir.height);
	    progressBar.paint(dg);
	    dg.dispose();
    	    }
	wasPainted = true;
	}
    catch (Throwable thr) {
	}
    super.paint(g);

    }



public void
setValue(int value) {
if (!wasPainted) repaint();

progressBar.setValue(value);

// The start time is taken only on the first setValue call.
if (!updated) {
    this.startTime = new java.util.Date().getTime();
    updated = true;
    }

}



public void
dispose() {
    super.dispose();
    if (OkBox.currentOkBox != null)
        OkBox.showCurrentOkBox();
    }



public int
getValue() {
return progressBar.getValue();
}

} // Gauge
