/*
 * Shows a modal dialog with text and Yes and No buttons, and records which one was pressed.
 * getAnswer returns CANCEL until a button is clicked. Either button disposes the dialog and an
 * owning HostWindow.
 */
package ach;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

public class YesNoBox extends BaseDialog {
  public static final int CANCEL = 0, YES = 1, NO = 2;
  int answer = CANCEL;
  private Button yesButton = new Button(" " + Messages.yesButtonText + " ")
  , noButton = new Button(" " + Messages.noButtonText + " ");
  private Frame owner = null;
  public YesNoBox(Frame frame, String title, String text) {
    // frame is owner, string is title, string is text
    super(frame, title, true);
    owner = frame;
    // display text
    int pos;
    String nextLine = text, currentLine;
    // Splits at the last CRLF: everything before it goes into one label in the North region, and
    // the rest goes in the Center region. "A\r\nB\r\nC" gives North "A\r\nB" and Center "C".
    do {
      pos = nextLine.lastIndexOf("\r\n");
      Panel textPanel = new Panel();
      if(pos > 0) {
        currentLine = nextLine.substring(0, pos);
        nextLine = nextLine.substring(pos + 2);
        Label l = new Label(currentLine, Label.CENTER);
        textPanel.add(l);
        add("North", textPanel);
      } else {
        Label l = new Label(nextLine, Label.CENTER);
        textPanel.add(l);
        add("Center", textPanel);
      }
    } while(pos > 0);
    // show buttons
    Panel buttonPanel = new Panel();
    buttonPanel.add(yesButton);
    buttonPanel.add(noButton);
    add("South", buttonPanel);
    // display dialog
    resize(320, 130);
    hide();
    resize(320, 120 + insets().top + insets().bottom);
    pack();
    Dimension d;
    // Centers only when the screen is at least 640x480.
    if(
      (d = getToolkit().getScreenSize()).width >= 640 &&
      d.height >= 480
    ) {
      move((d.width - bounds().width) / 2, (d.height - bounds().height) / 2);
    }
    setResizable(false);
  }
  /**
   * Only the two buttons are handled. Any other event, including closing the window, returns false
   * and leaves answer at its current value.
   */
  public boolean handleEvent(Event e) {
    if(e.id == Event.ACTION_EVENT) {
      if (e.target == yesButton) {
        answer = YES;
        dispose();
        if(owner instanceof HostWindow) {
          ((HostWindow) owner).dispose();
        }
        return true;
      } else if (e.target == noButton) {
        answer = NO;
        dispose();
        if(owner instanceof HostWindow) {
          ((HostWindow) owner).dispose();
        }
        return true;
      } else return false;
    } else return false;
  }
  public int getAnswer() {
    return answer;
  }
}
