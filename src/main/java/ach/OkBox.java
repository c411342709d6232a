/*
 * Builds modal AWT message boxes in four forms: plain multi-line text, text with an input field,
 * an image banner with OK and Info buttons, or a panel that shows or collects a numeric code and
 * two text fields in a caller-supplied Hashtable. A static busy flag lets only one box be built at
 * a time. Each constructor polls takeDialog until it can claim the flag, and cleanUp or the Info
 * button releases it. OK, Clear, Enter, Info and closing the window all lead to cleanUp, which
 * checks any entered code and name, stores them, disposes this box and an owning HostWindow, then
 * runs the onClose callback.
 */
package ach;

import app.dialog.file.ParamUtil;
import app.dialog.file.pr;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.util.Hashtable;

public class OkBox extends BaseDialog {
  /**
   * Set by show and paint and cleared by dispose, so it holds the box most recently shown or
   * painted.
   */
  public static OkBox currentOkBox = null;
  private Button okButton = new Button("  OK  ");
  private Button clearButton = new Button(" " + Messages.clearButtonText + " ");
  private Button infoButton = new Button(" " + Messages.infoButtonText + "... ");
  private Button editButton = new Button(" " + Messages.editButtonText + "... ");
  private Label codeLabel = new Label(Messages.codeLabelText + ":");
  private Label nameLabel = new Label(Messages.nameLabelText + ":");
  private Label extraLabel = new Label(Messages.extraLabelText + ":");
  private TextField nameField = new TextField(25);
  private TextField extraField = new TextField(25);
  private TextField codeField = new TextField(8);
  private TextComponent inputComponent;
  private ImageBanner banner = null;
  private Hashtable values = null;
  private Runnable onClose = null;
  private Frame owner;
  private boolean keepOpen = false;
  private boolean needsRepaint = true;
  /**
   * This is a lexicographic string comparison, so "1.0.2" gives false and "1.8.0" gives true.
   */
  private boolean modernJvm = (System.getProperty("java.version").compareTo("1.1") >= 0);
  private static volatile boolean dialogBusy = false;
  /**
   * Synchronized test-and-set, so two threads polling at once cannot both claim the flag.
   */
  private static synchronized boolean takeDialog() { // checks and sets at once
    if(dialogBusy) return false;
    dialogBusy = true;
    return true;
  }
  public OkBox(Frame frame, String title, String text) {
    // frame is owner, string is title, string is text
    super(frame, title, true);
    // make sure there isn't another dialog box open
    do {
      try {
        Thread.sleep(100);
      } catch(InterruptedException e) {
      }
    } while(!takeDialog());
    owner = frame;
    // display text
    int pos;
    String nextLine = text, currentLine;
    Panel centerPanel = new Panel();
    centerPanel.setLayout(new GridLayout(0, 1));
    // Splits on CRLF, one centered label per line, in a one-column grid: "A\r\nB" gives labels "A"
    // then "B". Empty text adds no label.
    do {
      if((pos = nextLine.indexOf("\r\n")) > 0) {
        currentLine = nextLine.substring(0, pos);
        nextLine = nextLine.substring(pos + 2);
        Label l = new Label(currentLine, Label.CENTER);
        l.setFont(new Font("Helvetica", Font.PLAIN, 12));
        centerPanel.add(l);
      } else if(nextLine != null && nextLine.length() > 0) { // last line
        Label l = new Label(nextLine, Label.CENTER);
        l.setFont(new Font("Helvetica", Font.PLAIN, 12));
        centerPanel.add(l);
      }
    } while(pos > 0);
    add("Center", centerPanel);
    // show buttons
    Panel buttonPanel = new Panel();
    buttonPanel.add(okButton);
    add("South", buttonPanel);
    // display dialog
    resize(320, 120 + insets().top + insets().bottom);
    pack();
    centerOnScreen(); 
    okButton.requestFocus(); 
    setResizable(false);
  }
  public OkBox(Frame frame, String title, String text, int inputSize) {
    this(frame, title, text);
    // Sizes up to 160 columns get a single-line field. Anything larger gets a 5x80 text area,
    // which also makes Enter insert a newline instead of closing.
    if(inputSize <= 160) inputComponent = new TextField(inputSize);
    else inputComponent = new TextArea(5, 80);
    ((Container)(getComponent(0))).add(inputComponent);
    // Resizing is allowed only during pack, so the dialog can grow to fit the new field, and is
    // then locked again.
    setResizable(true); pack(); centerOnScreen(); setResizable(false);
    inputComponent.requestFocus();
  }  
  public OkBox(Frame frame, String title, Image sp, String line1, String line2,
    String text) {
    // frame is owner, string is title, string is text
    super(frame, title, true);
    // make sure there isn't another dialog box open
    do {
      try {
        Thread.sleep(100);
      } catch(InterruptedException e) {
      }
    } while(!takeDialog());
    owner = frame;
    // display image and two lines of text
    banner = new ImageBanner(sp, line1, line2);
    add("Center", banner);
    Panel textPanel = new Panel();
    GridBagLayout g = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();
    textPanel.setLayout(g);
    // text label
    Label l = new Label(text);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.insets = new Insets(2, 4, 4, 4);
    g.setConstraints(l, gc);
    textPanel.add(l);
    // buttons
    gc.gridwidth = 1;
    g.setConstraints(okButton, gc);
    textPanel.add(okButton);
    g.setConstraints(infoButton, gc);
    textPanel.add(infoButton);
    add("South", textPanel);
    // display dialog
    validate();
    // Older JVMs get a fixed starting size before the image is measured.
    if(!modernJvm) resize(320, 130);
    // sleep until image is loaded
    awaitImage(sp);
    pack();
    // Width and height come from the loaded image with floors of 120 and 50, plus insets and the
    // button row. A 100x40 image gives 120 by 50 plus those extras. If the image size is still
    // unknown, getWidth returns -1 and the floor applies.
    resize(
      Math.max(sp.getWidth(this), 120) + insets().left + insets().right,
      Math.max(sp.getHeight(this), 50) + insets().top + insets().bottom +
      textPanel.minimumSize().height
    );
    centerOnScreen(); 
    okButton.requestFocus();
    setResizable(false);
  }  
  public OkBox(Frame frame, String title, String line1, String line2,
               Image sp, Hashtable values, Runnable onClose)
  {
    // Modal only when ParamUtil.codeBase is null.
    super(frame, title, ParamUtil.codeBase == null); // modal?
    // make sure there isn't another dialog box open
    do {
      try {
        Thread.sleep(100);
      } catch(InterruptedException e) {
      }
    } while(!takeDialog());
    // initialize layout
    owner = frame;
    this.onClose = onClose;
    this.values = values; // values that will hold the entered fields
    // When the title contains this marker, closing the window and Enter are ignored until the Edit
    // button is pressed.
    keepOpen = (title.indexOf(Messages.keepOpenTitleText) >= 0);
    setLayout(new BorderLayout());
    // first line of text
    Panel headingPanel = new Panel();
    headingPanel.setLayout(new BorderLayout());
    headingPanel.setBackground(Color.white);
    Label heading = new Label(line1);
    Font mainFont = null;
    // Font size has a floor of 12. The heading uses bold at one point larger, and every other
    // control uses plain at the base size.
    if(getFont() != null) {
      int size = getFont().getSize();
      if(size < 12) size = 12;
      heading.setFont(mainFont = new Font(getFont().getName(), Font.BOLD, size + 1));
      mainFont = new Font(getFont().getName(), Font.PLAIN, size);
    }
    headingPanel.add("North", heading);
    // main body of text
    TextArea l;
    // The text area is taller and wider when there is no image beside it.
    if(sp == null) l = new TextArea(line2, 13, 72);
    else l = new TextArea(line2, 8, 64);
    // This is a reference comparison, so the key help lines are added only when line1 is that
    // exact String object.
    if(line1 == DemoLocal.s_keyHelpTitle)
      l.setText(line2 + "\r\n" + Messages.keyHelpLine1 + "\r\n" + Messages.keyHelpLine2);
    if(mainFont != null) {
      l.setFont(mainFont);
      codeLabel.setFont(mainFont); codeField.setFont(mainFont);
      nameLabel.setFont(mainFont); nameField.setFont(mainFont);
      extraLabel.setFont(mainFont); extraField.setFont(mainFont);
      okButton.setFont(mainFont); editButton.setFont(mainFont);
      clearButton.setFont(mainFont);
    }
    l.setBackground(new Color(0xffffe7));
    l.setEditable(false);
    headingPanel.add("Center", l);
    add("West", headingPanel);
    // the splash image
    if(sp != null) {
      banner = new ImageBanner(sp, null, null);
      add("East", banner);
    }
    // the buttons
    Panel buttonPanel = new Panel();
    // Three button layouts: no Hashtable gives OK only, the keep-open marker gives OK and Edit,
    // and otherwise the stored values are shown read-only.
    if(values == null) {
      buttonPanel.add(okButton);
    } else if(keepOpen) {
      buttonPanel.add(okButton);
      buttonPanel.add(editButton);
    } else {
      // show the stored fields read-only
      layoutFields(buttonPanel);
      codeField.setEditable(false);
      // The masked text cannot be parsed as a number, so getNumericCode returns 0 and cleanUp
      // stores nothing from this read-only view.
      codeField.setText("****************");
      nameField.setEditable(false);
      nameField.setText((String) values.get(pr.userNameKey));
      extraField.setEditable(false);
      extraField.setText((String) values.get(pr.userOrgKey));
    }
    setBackgroundRecursive(buttonPanel);
    add("South", buttonPanel);
    // display dialog
    validate();
    if(!modernJvm) resize(320, 130);
    if(sp != null) {
      // The image must be loaded before its size is read; otherwise getWidth and getHeight can
      // return -1.
      awaitImage(sp);
      banner.resize(sp.getWidth(this), sp.getHeight(this));
    }
    pack();
    centerOnScreen();
    requestFocus();
  }
  /**
   * Centers only on screens of at least 640x480; smaller screens keep the default position. For
   * example, a 320x150 dialog on 1024x768 moves to (352, 309).
   */
  void centerOnScreen() {
    Dimension d;
    if(
      (d = getToolkit().getScreenSize()).width >= 640 &&
      d.height >= 480
    ) {
      move((d.width - bounds().width) / 2, (d.height - bounds().height) / 2);
    }
  }
  /**
   * Depth-first: the component and every descendant get light gray.
   */
  void setBackgroundRecursive(Component c) {
    c.setBackground(Color.lightGray);
    if(c instanceof Container) {
      Container r = (Container) c;
      for(int i = 0; i < r.countComponents(); i++) {
        setBackgroundRecursive(r.getComponent(i));
      }
    }
  }
  public void show() {
    currentOkBox = this;
    (new BoxThread(this)).start();
    super.show();
  }
  public void run() {
    show();
  }
  /**
   * Blank, non-numeric or out-of-int-range text gives 0, and cleanUp treats 0 as no code entered.
   */
  int getNumericCode() {
    try {
      return Integer.parseInt(codeField.getText());
    } catch(NumberFormatException e) {
      return 0;
    }
  }
  /**
   * Precondition: the box was built with the input-size constructor; otherwise inputComponent is
   * null.
   */
  public String getInput() {
    return inputComponent.getText();
  }
  /**
   * Builds two grid rows. Row one holds the name label and field, then the code label (left inset
   * 12, bottom 6) and the code field, which ends the row. Row two holds the extra label and field,
   * then OK and Clear. Components added without setConstraints get GridBagLayout's default
   * constraints.
   */
  void layoutFields(Container c) {
    GridBagLayout g = new GridBagLayout();
    c.setLayout(g);
    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    g.setConstraints(nameLabel, gc);
    c.add(nameLabel); c.add(nameField);
    gc.insets = new Insets(0, 12, 6, 0);
    g.setConstraints(codeLabel, gc);
    c.add(codeLabel);
    gc.insets = new Insets(0, 0, 0, 0);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    g.setConstraints(codeField, gc);
    c.add(codeField);
    gc.gridwidth = 1;
    c.add(extraLabel); c.add(extraField);
    c.add(okButton); c.add(clearButton);
  }
  void awaitImage(Image sp) {
    MediaTracker trk = new MediaTracker(this);
    // An interrupted wait returns early, so the image size may still be unknown afterwards.
    trk.addImage(sp, 5);
    try { trk.waitForID(5); } catch (InterruptedException e) { }
  }
  public void paint(Graphics g) {
    currentOkBox = this;
    if(inputComponent != null && inputComponent.isEnabled())
      inputComponent.requestFocus();
    // The flag makes the banner repaint and pack happen only on the first paint, so the pack's own
    // repaint does not start a loop.
    if(banner != null && needsRepaint) {
      banner.repaint(); needsRepaint = false; pack();
    }
  }
  public void dispose() {
    // Any error from the superclass is swallowed so that currentOkBox is still cleared.
    try { super.dispose(); } catch(Throwable t) { }
    currentOkBox = null;
  }
  public void cleanUp() {
    // The flag is released first because the error boxes below run the constructor's wait loop;
    // while the flag is still held, that loop would never end.
    dialogBusy = false;
    int oldcode;
    // The validation only runs when a nonzero code was entered. On an invalid code or an empty
    // name, an error box is shown and the method returns, so this box stays open and nothing is
    // stored.
    if((oldcode = getNumericCode()) != 0) {
      if(!RangeCheck.isValidCode(oldcode))
      {
        OkBox dlg = new OkBox(owner, getTitle(), Messages.codeLabelText + " " + Messages.invalidCodeText);
        dlg.show();
        if(!modernJvm) {
          // On JVMs older than 1.1, the error box is closed from here after two seconds.
          try { Thread.sleep(2000); dlg.dispose(); } catch(InterruptedException e) {}
        }
        return;
      } else if(nameField.getText().length() == 0) {
        OkBox dlg = new OkBox(owner, getTitle(), Messages.nameLabelText + " " + Messages.missingNameText);
        dlg.show();
        if(!modernJvm) {
          try { Thread.sleep(2000); dlg.dispose(); } catch(InterruptedException e) {}
        }
        return;
      }
      values.put(pr.registrationKey, new Integer(oldcode));
      values.put(pr.userNameKey, nameField.getText());
      values.put(pr.userOrgKey, extraField.getText());
    }
    // Closing happens in this order: this box, then an owning HostWindow, then the callback.
    try { dispose(); } catch(NullPointerException t) { }
    if(owner instanceof HostWindow) ((HostWindow) owner).dispose();
    if(onClose != null) onClose.run();
  }
  public boolean handleEvent(Event e) {
    if(e.id == Event.WINDOW_DESTROY && e.target instanceof OkBox) {
      // In keep-open mode the close request is consumed but the box stays open.
      if(!keepOpen) cleanUp();
      return true;
    } else if (e.id == Event.ACTION_EVENT) {
      if (e.target == okButton) {
        cleanUp();
        return true;
      } else if(e.target == clearButton) {
        // Emptying the code makes getNumericCode return 0, so cleanUp stores nothing and only
        // closes.
        codeField.setText("");
        cleanUp();
        return true;
      } else if(e.target == editButton) {
        // switch from the OK/edit buttons to the editable fields
        // determine panel and stuff inside
        Container c = editButton.getParent();
        // OK is removed and then re-added by layoutFields, which places it after the fields.
        // Clearing keepOpen then lets Enter and the window close button finish the dialog.
        c.remove(editButton);
        c.remove(okButton);
        layoutFields(c);
        validate(); pack();
        nameField.requestFocus();
        keepOpen = false;
        return true;
      } else if (e.target == infoButton) {
        // The busy flag is released here so the info box's constructor can claim it while this box
        // is still open. After the info box, cleanUp closes this one too.
        dialogBusy = false;
        OkBox dlg = new OkBox(
          owner, "Java Virtual Machine Info",
          Messages.vendorLabelText + ": " + System.getProperty("java.vendor") + "\r\n" +
          "Version: " + System.getProperty("java.version") 
        );
        dlg.show();
        if(!modernJvm)
        {
          try { Thread.sleep(2000); dlg.dispose(); } 
          catch(InterruptedException ie) {}
        }
        cleanUp();
        return true;
      }
      return super.handleEvent(e);
    } else if(e.id == Event.KEY_PRESS) {
      if(e.key == Event.ENTER) {
        // Inside a multi-line input, Enter passes through so it can insert a newline.
        if(inputComponent != null && inputComponent instanceof TextArea) {
          return super.handleEvent(e);
        }
        if(!keepOpen) cleanUp();
        return true;
      }
      return super.handleEvent(e);
    } else return super.handleEvent(e);
  }
  /**
   * Does nothing when no box is current.
   */
  public static void showCurrentOkBox() {
    if(currentOkBox != null) currentOkBox.toFront();
  }
}
