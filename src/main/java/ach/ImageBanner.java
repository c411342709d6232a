/*
 * AWT canvas that paints a banner image at its top-left corner and, when a title is set, overlays
 * three lines of shadowed white text at fixed pixel positions. When the image is missing or not
 * yet loaded, it shows an error line instead.
 */
package ach;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

class ImageBanner extends Canvas {
  Image image; String title; String subtitle;
  public ImageBanner(Image image, String title, String subtitle) {
    this.image = image; this.title = title; this.subtitle = subtitle;
  }
  /**
   * Drawing gray one pixel down and right first, then white on top, leaves the gray as a drop
   * shadow.
   */
  void drawShadowedText(Graphics g, String s, int x, int y) {
    g.setColor(Color.gray); g.drawString(s, x + 1, y + 1);
    g.setColor(Color.white); g.drawString(s, x, y);
  }
  public void paint(Graphics g) {
    // getWidth returns -1 until the image size is known, so a still-loading image also shows the
    // error text until a later repaint.
    if(image != null && image.getWidth(this) > 0) {
      g.drawImage(image, 0, 0, this);
      if(title != null) {
        g.setFont(new Font("Helvetica", Font.ITALIC, 14));
        drawShadowedText(g, "Java Edition", 106, 59);
        g.setFont(new Font("Helvetica", Font.PLAIN, 18));
        drawShadowedText(g, title, 130, 83);
        g.setFont(new Font("Helvetica", Font.PLAIN, 12));
        drawShadowedText(g, subtitle, 120, 124);
      }
    } else g.drawString("Error: Image not found", 0, 15);
  }
}
