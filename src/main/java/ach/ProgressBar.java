/*
 * A canvas that draws a horizontal progress bar for a value in a min-to-max range. setValue paints
 * at once through getGraphics, and paint draws only when the filled width changes. When the bar
 * grows by more than 2% while Gauge.visible is set, it brings its parent window to the front.
 */
package ach;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;

class ProgressBar extends Canvas {
	int prefWidth = 200;//default values
	int prefHeight = 30;
	
	int minValue = 0;
	int maxValue = 100;
	int previousValue;
	int currentValue;
	int paintedWidth;
	public boolean painted = false;
	
	public ProgressBar(int min, int max) {
		minValue = min;
		maxValue = max;
		
		previousValue = min;
		currentValue = min;
		
		paintedWidth = 0;
	}
	
	/**
	 * Keeps the preferred and minimum size in step with the last explicit resize.
	 */
	public void resize(int width, int height) {
		prefWidth = width;
		prefHeight = height;
		super.resize(width, height);
	}
	
	public void resizeTo(int width, int height) {
		resize(width, height);
	}
	
	public Dimension preferredSize(){
		return new Dimension(prefWidth, prefHeight);
	}
  public Dimension getPreferredSize() { return preferredSize(); }
	
	public Dimension minimumSize(){
		return new Dimension(prefWidth, prefHeight);
	}
  public Dimension getMinimumSize() { return minimumSize(); }
	
	public void setValue(int value) {
		// An unchanged value is skipped. The paint is done now, not queued, and does nothing when
		// getGraphics returns null because the canvas is not displayed.
		if (value == currentValue) return;
    previousValue = currentValue;
		currentValue = value;
		Graphics g = getGraphics();
  	paint(g);
  	if (g != null) g.dispose();
	}
  
  public int getValue() {
    return currentValue;
  }
	
	public void paint(Graphics g){
    if(g == null) return;
    try {
      int barWidth = bounds().width - 10;
      // The fill spans the width minus a 5 px margin on each side. The long cast stops the product
      // overflowing. With width 210, range 0 to 100 and value 25: barWidth is 200 and filledWidth
      // is 50.
      int filledWidth = (int) ((long) barWidth * (currentValue - minValue) / (maxValue - minValue));
      int diff = filledWidth - paintedWidth;
      if(filledWidth != paintedWidth) {
        // When the bar shrinks, the whole canvas is cleared before the smaller bar is drawn.
        if(filledWidth < paintedWidth) {
          Rectangle r = bounds();
          g.clearRect(0, 0, r.width, r.height);
        }
        // The frame and fill are drawn only for values above min and up to max, so a value at min
        // leaves the canvas blank.
        if(currentValue > minValue && currentValue <= maxValue) {
          g.setColor(Color.lightGray);
          g.draw3DRect(4, 4, bounds().width - 8, bounds().height - 9, false);
          g.draw3DRect(3, 3, bounds().width - 6, bounds().height - 7, false);
          g.setColor(Color.blue);
          g.fillRect(5, 5, filledWidth, bounds().height - 10);
        }	
        paintedWidth = filledWidth;
      }
      painted = true;
      // if visible and increased by more than 2%, bring window to front:
      if(
        diff * 100 / barWidth > 2 &&
        Gauge.visible
      ) {
        ((Window) getParent()).toFront();
      }
    } catch(Throwable t) { }
  }
	
	/**
	 * Calls paint directly, so the background is not cleared first and an unchanged bar is left as
	 * drawn.
	 */
	public void update(Graphics g) {
    try {
		  paint(g);
    } catch(Throwable t) { }
	}
}
