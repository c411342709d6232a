/*
 * Shows a ShapeProps and a list of stamps in a modal dialog and, on Apply, writes the chosen
 * values into its own copy of the props. The constructor fills the controls from that copy and
 * lays them out in rows, each a label followed by one or two controls; handleEvent then reacts to
 * the buttons. Once the dialog is closed, props, stamps, stampIdx and applied hold the result.
 * Cancel or closing the window leaves applied false, but stamps added with the Add button stay in
 * the stamps array.
 */
package ach.vectorGraphics;

import ach.DemoLocal;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;

/**
 * The settings dialog of the annotations: colors, filling or outline,
 * XOR mode, font, the current stamp, and new text or image stamps.
 */
class ShapePropsDialog extends Dialog {
    /**
     * COLOR_NAMES and COLORS are parallel lists. A Choice index below their length maps straight
     * to COLORS in selectedColor, so both must keep the same length and order.
     */
    static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow",
        "cyan", "magenta", "gray", "orange", "pink"};
    static final Color[] COLORS = {Color.black, Color.white, Color.red, Color.green, Color.blue,
        Color.yellow, Color.cyan, Color.magenta, Color.gray, Color.orange, Color.pink};
    static final String[] FONT_NAMES = {"SansSerif", "Serif", "Monospaced", "Dialog"};

    /**
     * Set only by the Apply button, right before the dialog is disposed.
     */
    boolean applied = false;
    ShapeProps props;
    Stamp[] stamps;
    int stampIdx;

    private Choice foreground = new Choice();
    private Choice background = new Choice();
    private CheckboxGroup filling = new CheckboxGroup();
    private Checkbox filled = new Checkbox(DemoLocal.s_Filling, filling, false);
    private Checkbox outline = new Checkbox(DemoLocal.s_Outline, filling, true);
    private Checkbox xorMode = new Checkbox(DemoLocal.s_XORMode);
    private Choice font = new Choice();
    private TextField fontSize = new TextField(3);
    private Choice stamp = new Choice();
    private TextField stampName = new TextField(10);
    private Checkbox stampImage = new Checkbox(DemoLocal.s_Image + " (" + DemoLocal.s_URL + ")");
    private TextField stampContent = new TextField(20);
    private Button search = new Button(DemoLocal.s_Search + "...");
    private Button add = new Button(DemoLocal.s_Add);
    private Button apply = new Button(DemoLocal.s_Apply);
    private Button cancel = new Button(DemoLocal.s_cancel);
    private GridBagLayout layout = new GridBagLayout();

    ShapePropsDialog(Frame owner, ShapeProps current, Stamp[] stamps, int stampIdx) {
        super(owner, DemoLocal.s_Settings, true);
        // Works on a copy, so the ShapeProps that was passed in is not changed, even when Apply is
        // pressed.
        props = current.copy();
        // A null list becomes an empty array, so the loops and the arraycopy in handleEvent need
        // no null checks.
        this.stamps = stamps != null ? stamps : new Stamp[0];
        this.stampIdx = stampIdx;
        setLayout(layout);
        fillColors(foreground, props.foreground);
        fillColors(background, props.background);
        filled.setState(props.filled);
        outline.setState(!props.filled);
        xorMode.setState(props.xorMode);
        for (int i = 0; i < FONT_NAMES.length; i++)
            font.addItem(FONT_NAMES[i]);
        font.select(props.fontName);
        fontSize.setText(String.valueOf(props.fontSize));
        for (int i = 0; i < this.stamps.length; i++)
            stamp.addItem(this.stamps[i].name);
        // An index past the list selects nothing here, so the Choice keeps its first item, which
        // AWT selects when it is added.
        if (stampIdx < this.stamps.length)
            stamp.select(stampIdx);

        addRow(DemoLocal.s_Foreground + " " + DemoLocal.s_Color, foreground, null);
        addRow(DemoLocal.s_Background + " " + DemoLocal.s_Color, background, null);
        addRow("", filled, outline);
        addRow("", xorMode, null);
        addRow(DemoLocal.s_Font, font, fontSize);
        addRow(DemoLocal.s_Stamp, stamp, null);
        addRow(DemoLocal.s_Stamp + " " + DemoLocal.s_Add, stampName, stampImage);
        addRow("", stampContent, search);
        addRow("", add, null);
        Panel buttons = new Panel();
        buttons.add(apply);
        buttons.add(cancel);
        addRow("", buttons, null);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Adds the eleven named colors, then searches COLORS for the given one. For example, for new
     * Color(0x336699) nothing matches, i ends at 11, "#336699" is appended as a twelfth item, and
     * select(11) picks it.
     */
    private void fillColors(Choice choice, Color color) {
        for (int i = 0; i < COLOR_NAMES.length; i++)
            choice.addItem(COLOR_NAMES[i]);
        int i = 0;
        while (i < COLORS.length && !COLORS[i].equals(color))
            i++;
        if (i == COLORS.length)
            choice.addItem("#" + Integer.toHexString(color.getRGB() & 0xffffff));
        choice.select(i);
    }

    /**
     * The extra twelfth item goes back through Color.decode, which reads the "#" hex form that
     * fillColors wrote. Alpha was masked off there, so a custom color always comes back opaque.
     */
    private Color selectedColor(Choice choice) {
        int i = choice.getSelectedIndex();
        if (i < COLORS.length)
            return COLORS[i];
        return Color.decode(choice.getSelectedItem());
    }

    /**
     * The last control of a row gets gridwidth REMAINDER, so the next addRow starts a new row.
     * With c2 null, c1 ends the row. Reusing gc is fine because setConstraints keeps a copy of it.
     */
    private void addRow(String label, Component c1, Component c2) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 4, 2, 4);
        Label l = new Label(label);
        layout.setConstraints(l, gc);
        add(l);
        if (c2 == null)
            gc.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(c1, gc);
        add(c1);
        if (c2 != null) {
            gc.gridwidth = GridBagConstraints.REMAINDER;
            layout.setConstraints(c2, gc);
            add(c2);
        }
    }

    /**
     * Uses the AWT 1.0 event model. Window closing and the action events are handled here; every
     * other event goes to the superclass.
     */
    public boolean handleEvent(Event e) {
        if (e.id == Event.WINDOW_DESTROY) {
            dispose();
            return true;
        }
        if (e.id != Event.ACTION_EVENT)
            return super.handleEvent(e);
        if (e.target == search) {
            // The modal FileDialog blocks until it is closed, and getFile is null when it was
            // cancelled.
            FileDialog fd = new FileDialog((Frame) getOwner(), DemoLocal.s_Image, FileDialog.LOAD);
            fd.show();
            if (fd.getFile() != null) {
                stampContent.setText(new File(fd.getDirectory(), fd.getFile()).getPath());
                stampImage.setState(true);
            }
        } else if (e.target == add && stampContent.getText().length() > 0) {
            String name = stampName.getText().length() > 0 ? stampName.getText() : stampContent.getText();
            Stamp[] more = new Stamp[stamps.length + 1];
            System.arraycopy(stamps, 0, more, 0, stamps.length);
            more[stamps.length] = new Stamp(name, stampImage.getState() ? Stamp.IMAGE : Stamp.TEXT,
                    stampContent.getText());
            stamps = more;
            stamp.addItem(name);
            stamp.select(stamps.length - 1);
        } else if (e.target == apply) {
            props.foreground = selectedColor(foreground);
            props.background = selectedColor(background);
            props.filled = filled.getState();
            props.xorMode = xorMode.getState();
            props.fontName = font.getSelectedItem();
            try {
                // A text that is not a number, such as "abc", keeps the previous size. Any
                // integer, including 0 or a negative one, is stored as given.
                props.fontSize = Integer.parseInt(fontSize.getText().trim());
            } catch (NumberFormatException ex) {
            }
            // getSelectedIndex gives -1 for an empty Choice, so this yields 0 even when there are
            // no stamps.
            stampIdx = Math.max(0, stamp.getSelectedIndex());
            applied = true;
            dispose();
        } else if (e.target == cancel) {
            dispose();
        }
        return true;
    }
}
