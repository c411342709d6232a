package ach;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;

/**
 * Starts TiffyApplet or SwingTiffy the way a browser starts them, and waits
 * for and answers what they show.
 */
public class Viewer {
    static {
        Gauge.visible = false;
    }

    public Frame frame = new Frame("test");
    public Applet applet;
    public ImagePanel panel;

    /**
     * @param appletClass  "TiffyApplet" or "SwingTiffy"
     * @param dir          the document and code base
     */
    public static Viewer start(String appletClass, File dir, String filename, String options) throws Exception {
        freshSettings();
        return restart(appletClass, dir, filename, options);
    }

    /**
     * The next start gets settings of its own, in a folder of the tests.
     */
    public static void freshSettings() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    /**
     * Starts again with the settings that the last start kept.
     */
    public static Viewer restart(String appletClass, File dir, String filename, String options) throws Exception {
        return restart(appletClass, dir, filename, options, false);
    }

    /**
     * @param peersFirst  the window has its peers, but no layout, when the picture arrives
     */
    public static Viewer restart(String appletClass, File dir, String filename, String options, boolean peersFirst) throws Exception {
        Viewer v = new Viewer();
        v.applet = (Applet) Class.forName(appletClass).getConstructor().newInstance();
        URL base = dir.toURI().toURL();
        v.applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return base;
            }

            public URL getCodeBase() {
                return base;
            }

            public String getParameter(String name) {
                // Only "Filename" and "Options" have values. Every other parameter reads as null.
                return name.equals("Filename") ? filename : name.equals("Options") ? options : null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        v.frame.add(v.applet);
        v.frame.setSize(800, 600);
        // Creates the peers before init, so the picture can arrive before the first layout.
        if (peersFirst)
            v.frame.addNotify();
        v.applet.init();
        v.applet.start();
        // Lets the picture arrive before the frame is shown and laid out.
        if (peersFirst)
            v.idle();
        v.frame.setVisible(true);
        // The applet keeps its panel in a private field named "imagePanel".
        java.lang.reflect.Field field = v.applet.getClass().getDeclaredField("imagePanel");
        field.setAccessible(true);
        v.panel = (ImagePanel) field.get(v.applet);
        v.idle();
        return v;
    }

    public void close() {
        frame.dispose();
    }

    /**
     * Waits until no image is being loaded and the events are handled.
     */
    public void idle() throws Exception {
        // Three rounds: one for the events, one for the loading they start, and one for the
        // repaints that loading causes.
        for (int i = 0; i < 3; i++) { // the events, the loading they start, the repaints they cause
            EventQueue.invokeAndWait(() -> { });
            Thread.sleep(30);
            // Loading counts as busy while any thread has ImageInfo or CatalogPanel on its stack.
            waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace ->
                    java.util.Arrays.stream(trace).anyMatch(f -> f.getClassName().equals("ach.image.ImageInfo")
                            || f.getClassName().equals("ach.CatalogPanel"))));
        }
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // 300 tries of 50 ms is about 15 seconds before the wait fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 300)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Posts an event the old way to the panel, as a button or key would.
     */
    public void post(java.awt.Event e) throws Exception {
        // Waits until the event thread has handled the event, then until the loading it started
        // ends.
        EventQueue.invokeAndWait(() -> panel.postEvent(e));
        idle();
    }

    public void click(Component button) throws Exception {
        post(new java.awt.Event(button, java.awt.Event.ACTION_EVENT, null));
    }

    /**
     * Clicks a button whose action opens a modal dialog (without waiting for it).
     */
    public void clickLater(Component button) {
        // Posted without waiting, so a modal dialog does not block the caller.
        EventQueue.invokeLater(() -> panel.postEvent(new java.awt.Event(button, java.awt.Event.ACTION_EVENT, null)));
    }

    public void key(int key) throws Exception {
        post(new java.awt.Event(panel, 0, java.awt.Event.KEY_PRESS, 0, 0, key, 0));
    }

    public void keyAction(int key, int modifiers) throws Exception {
        post(new java.awt.Event(panel, 0, java.awt.Event.KEY_ACTION, 0, 0, key, modifiers));
    }

    public ImgCanvas canvas() {
        return component(panel, ImgCanvas.class);
    }

    /**
     * @return the components of the given class in the container, at any depth
     */
    public static <T> java.util.List<T> components(Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(components((Container) child, type));
        }
        return found;
    }

    /**
     * @return the first component of the given class in the container, or null
     */
    public static <T> T component(Container c, Class<T> type) {
        java.util.List<T> found = components(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Drags the mouse over the picture with the given button (a real mouse,
     * through the AWT).
     */
    public void drag(int x1, int y1, int x2, int y2, int buttonMask) throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        java.awt.Point p = canvas().getLocationOnScreen();
        robot.mouseMove(p.x + x1, p.y + y1);
        robot.mousePress(buttonMask);
        // Four steps 30 ms apart, so the panel sees drag events between press and release.
        for (int i = 1; i <= 4; i++) {
            robot.mouseMove(p.x + x1 + (x2 - x1) * i / 4, p.y + y1 + (y2 - y1) * i / 4);
            robot.delay(30);
        }
        robot.mouseRelease(buttonMask);
        robot.delay(100);
        idle();
    }

    public void clickAt(int x, int y, int count) throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        java.awt.Point p = canvas().getLocationOnScreen();
        robot.mouseMove(p.x + x, p.y + y);
        // The presses follow each other quickly, so count presses make one multi-click.
        for (int i = 0; i < count; i++) {
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        }
        robot.delay(100);
        idle();
    }

    /**
     * Presses the button with the given label in the newest showing dialog
     * that has one, once that appears.
     * @return the title of the dialog
     */
    public static String press(String label) throws Exception {
        Object[] found = new Object[2];
        waitFor(() -> {
            Window[] windows = Window.getWindows();
            for (int i = windows.length - 1; i >= 0; i--) { // the newest first
                Window w = windows[i];
                if (w instanceof Dialog && w.isShowing() && (found[0] = find(w, label)) != null) {
                    found[1] = ((Dialog) w).getTitle();
                    return true;
                }
            }
            return false;
        });
        // Clicked later on the event thread, so a modal dialog the press opens does not block this
        // thread.
        if (found[0] instanceof AbstractButton)
            EventQueue.invokeLater(((AbstractButton) found[0])::doClick);
        else
            EventQueue.invokeLater(() -> ((Button) found[0]).dispatchEvent(
                    new ActionEvent(found[0], ActionEvent.ACTION_PERFORMED, label)));
        return (String) found[1];
    }

    /**
     * Presses a button of a dialog from another thread, while this one waits for the dialog.
     */
    public static Thread pressLater(String label) {
        Thread t = new Thread(() -> {
            try {
                press(label);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        return t;
    }

    public static java.util.List<java.awt.TextField> textFields(Container c) {
        java.util.List<java.awt.TextField> fields = components(c, java.awt.TextField.class);
        // Hidden fields are left out, so indexes count only the fields the dialog shows.
        fields.removeIf(field -> !field.isShowing());
        return fields;
    }

    public static java.awt.Checkbox checkbox(Container c, String label) {
        for (java.awt.Checkbox box : components(c, java.awt.Checkbox.class))
            if (box.getLabel().equals(label))
                return box;
        return null;
    }

    public static java.util.List<String> labels(Container c) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (java.awt.Label label : components(c, java.awt.Label.class))
            texts.add(label.getText());
        return texts;
    }

    private static Component find(Container c, String label) {
        for (Component child : components(c, Component.class))
            if (child.isShowing() && (child instanceof Button && ((Button) child).getLabel().trim().equals(label)
                    || child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())))
                return child;
        return null;
    }
}
