/*
 * AWT dialog whose shorter constructors all delegate to the three-argument one, using an empty
 * title and non-modal mode for any omitted argument.
 */
package ach;

import java.awt.Dialog;
import java.awt.Frame;

public class BaseDialog extends Dialog {
  public BaseDialog(Frame parent, String title, boolean isModal) {
    super(parent, title, isModal);
  }
  public BaseDialog(Frame parent) {
    this(parent, "", false);
  }
  public BaseDialog(Frame parent, boolean isModal) {
    this(parent, "", isModal);
  }
  public BaseDialog(Frame parent, String title) {
    this(parent, title, false);
  }
  public void dispose() {
    super.dispose();
  }
}
