/*
 * Drives a viewer, started on the pictures that Pictures.slides writes into a fresh temp
 * directory, through annotation work. It draws each kind of shape with the mouse, then selects,
 * moves, deletes, zooms and turns. It saves to a.xml and reads back when the image loads, sets and
 * gets annotations through the applet, keeps shape settings and stamps across a restart, and
 * honours the -NOANNOTATIONS option. Each test checks the XML from getAnnotations, where points
 * are fractions of the 300 by 200 picture. Each test closes its viewer in finally so the next one
 * starts clean.
 */
package ach;

import static org.junit.jupiter.api.Assertions.*;

import ach.image.ImageInfo;
import ach.vectorGraphics.Annotations;
import ach.vectorGraphics.ShapeList;
import app.dialog.file.Licence;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Annotations drawn with the mouse on the viewer, saved, read back, set and
 * got through the applet, and their settings.
 */
class AnnotationTest {
    /**
     * Opening of the rectangle element the tests draw, left open after points so attributes can be
     * appended or matched. A drag from 30,30 to 90,60 on the 300 by 200 a.gif gives 30/300 = 0.1,
     * 30/200 = 0.15, 90/300 = 0.3 and 60/200 = 0.3.
     */
    static final String RECTANGLE = "<shape type=\"rectangle\" points=\"0.1 0.15 0.3 0.3\"";

    @TempDir
    File dir;

    /**
     * Runs before every test, so each gets the licence set and its own fresh pictures.
     */
    @BeforeEach
    void pictures() throws Exception {
        Licence.set(true);
        Pictures.slides(dir);
    }

    /**
     * Starts the viewer on a.gif with the given options and turns annotation mode on. The caller
     * must close the viewer it returns.
     */
    static Viewer annotating(File dir, String options) throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", options);
        v.click(v.panel.btnAnnotations);
        return v;
    }

    /**
     * Pulls the points attribute of the first shape of the given type out of the XML and parses
     * its space-separated numbers. The type goes into the pattern unescaped. A missing shape fails
     * the test, with the whole XML as the message.
     */
    static double[] points(String xml, String type) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("type=\"" + type + "\" points=\"([^\"]*)\"").matcher(xml);
        assertTrue(m.find(), xml);
        return java.util.Arrays.stream(m.group(1).split(" ")).mapToDouble(Double::parseDouble).toArray();
    }

    /** Types into the input box that the click opens. */
    static void type(Viewer v, int x, int y, String text) throws Exception {
        v.clickAt(x, y, 1);
        // The box shows only after the click is handled, so the text can be set only once it is
        // showing.
        Viewer.waitFor(() -> OkBox.currentOkBox != null && OkBox.currentOkBox.isShowing());
        TextArea area = Viewer.component(OkBox.currentOkBox, TextArea.class);
        // Falls back to the first text field when the box has no TextArea. OK confirms, and idle
        // lets the viewer finish before the caller checks.
        if (area != null)
            area.setText(text);
        else
            Viewer.textFields(OkBox.currentOkBox).get(0).setText(text);
        Viewer.press("OK");
        v.idle();
    }

    @Test
    void drawEachKindSelectMoveDeleteZoomAndTurn() throws Exception {
        Viewer v = annotating(dir, "");
        try {
            // Each tool is chosen before its gesture. The rectangle's points confirm that window
            // pixels map to picture fractions at this zoom.
            v.click(v.panel.btnRectangle);
            v.drag(30, 30, 90, 60, InputEvent.BUTTON1_DOWN_MASK);
            assertTrue(v.panel.getAnnotations(false).contains(RECTANGLE));
            v.click(v.panel.btnOval);
            v.drag(150, 20, 210, 80, InputEvent.BUTTON1_DOWN_MASK);
            // Single clicks add polygon corners and the double click ends the shape: 30,150, then
            // 60,120, then 90,150 become 0.1 0.75, 0.2 0.6 and 0.3 0.75.
            v.click(v.panel.btnPolygon);
            v.clickAt(30, 150, 1);
            v.clickAt(60, 120, 1);
            v.clickAt(90, 150, 2);
            // With no tool change since the polygon, this drag is recorded as a polygon starting
            // at 200/300 = 0.666….
            v.drag(200, 150, 260, 180, InputEvent.BUTTON1_DOWN_MASK); // freehand
            v.click(v.panel.btnText);
            type(v, 240, 100, "Hello");
            v.click(v.panel.btnMemo);
            type(v, 30, 170, "two\nlines");
            // 100,80 becomes 0.333… and 0.4, and the stamp carries its image path.
            v.click(v.panel.btnStamp);
            v.clickAt(100, 80, 1);
            String xml = v.panel.getAnnotations(false);
            assertTrue(xml.contains("<shape type=\"oval\" points=\"0.5 0.1 0.7 0.4\""));
            assertTrue(xml.contains("<shape type=\"polygon\" points=\"0.1 0.75 0.2 0.6 0.3 0.75\""));
            assertTrue(xml.contains("<shape type=\"polygon\" points=\"0.6666666666666666 0.75 "));
            assertTrue(xml.contains(">Hello</shape>"));
            assertTrue(xml.contains(">two\nlines</shape>"));
            assertTrue(xml.contains("<shape type=\"stamp\" points=\"0.3333333333333333 0.4 "));
            assertTrue(xml.contains("image=\"images/approved.gif\""));

            // With the pointer, a click on the rectangle's edge selects it and a shift-click on
            // the oval adds it, so both end up tagged.
            v.click(v.panel.btnPointer);
            v.clickAt(31, 45, 1); // the left edge of the rectangle
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_SHIFT);
            v.clickAt(151, 50, 1); // the oval
            robot.keyRelease(KeyEvent.VK_SHIFT);
            assertEquals(2, v.panel.imgInfo.shapeLists[0].taggedCount());
            // Dragging from inside the selection moves both shapes by 30, 20 window pixels, a
            // tenth of each side. The rectangle 0.1 0.15 0.3 0.3 becomes 0.2 0.25 0.4 0.4.
            v.drag(31, 45, 61, 65, InputEvent.BUTTON1_DOWN_MASK);
            xml = v.panel.getAnnotations(false);
            assertArrayEquals(new double[] {0.2, 0.25, 0.4, 0.4}, points(xml, "rectangle"), 1e-9);
            assertArrayEquals(new double[] {0.6, 0.2, 0.8, 0.5}, points(xml, "oval"), 1e-9);
            // Delete removes every tagged shape.
            v.key(Event.DELETE);
            xml = v.panel.getAnnotations(false);
            assertFalse(xml.contains("rectangle") || xml.contains("oval"));

            ShapeList shapes = v.panel.imgInfo.shapeLists[0];
            // The transform maps picture fractions to window pixels, so its x scale is the shown
            // width: 300 at the start, 600 after one zoom in.
            v.click(v.panel.btnZoomIn);
            assertEquals(600, shapes.getAffineTransform().getScaleX(), 1e-9);
            v.click(v.panel.btnZoomOut);
            v.click(v.panel.btnRot090); // the picture's left top is now at the right top
            // After the turn, the 200-pixel height becomes the shown width, so fraction 0,0 lands
            // at x 200.
            assertEquals(new java.awt.geom.Point2D.Double(200, 0),
                    shapes.getAffineTransform().transform(new java.awt.geom.Point2D.Double(0, 0), null));
        } finally {
            v.close();
        }
    }

    @Test
    void textShowsOnceEntered() throws Exception {
        Viewer v = annotating(dir, "");
        try {
            v.click(v.panel.btnText);
            type(v, 160, 12, "Fresh"); // on white
            java.awt.Point p = v.canvas().getLocationOnScreen();
            // Captures a 100 by 40 screen area from the text's anchor. Pictures.rgb drops alpha,
            // so the text's red compares as 0xff0000.
            java.awt.image.BufferedImage shot = new Robot().createScreenCapture(new java.awt.Rectangle(p.x + 160, p.y + 12, 100, 40));
            assertTrue(java.util.Arrays.stream(Pictures.rgb(shot)).anyMatch(c -> c == 0xff0000)); // red text
        } finally {
            v.close();
        }
    }

    @Test
    void savedAnnotationsComeBackWithTheImage() throws Exception {
        Viewer v = annotating(dir, "");
        try {
            v.click(v.panel.btnRectangle);
            v.drag(30, 30, 90, 60, InputEvent.BUTTON1_DOWN_MASK);
            // The click is queued rather than awaited, because the file dialog it opens has to be
            // answered from this thread.
            v.clickLater(v.panel.btnSaveAnnot);
            java.awt.FileDialog dialog = ViewerTest.fileDialog();
            assertEquals("a.xml", dialog.getFile());
            // The dialog proposes a.xml. The field holding that name gets the full path instead,
            // so the file lands in the temp directory.
            Viewer.textFields(dialog).stream().filter(f -> f.getText().equals("a.xml"))
                    .forEach(f -> f.setText(new File(dir, "a.xml").getPath()));
            Viewer.press("Save");
            // Saving happens after the dialog closes, so the test waits for the file to appear.
            Viewer.waitFor(() -> new File(dir, "a.xml").exists());
            v.idle();
            assertTrue(new String(Files.readAllBytes(new File(dir, "a.xml").toPath())).contains(RECTANGLE));

            // Reloading a.gif through the applet's method, called by name, reads a.xml back. After
            // that nothing is selected, the rectangle is present and annotation mode is on.
            v.applet.getClass().getMethod("loadImage", String.class).invoke(v.applet, "a.gif");
            v.idle();
            assertTrue(v.panel.imgInfo.shapeLists[0].taggedCount() == 0);
            assertTrue(v.panel.getAnnotations(false).contains(RECTANGLE));
            assertTrue(v.panel.btnAnnotations.getToggleState());

            v.click(v.panel.btnOval);
            v.drag(150, 20, 210, 80, InputEvent.BUTTON1_DOWN_MASK);
            // The new, unsaved oval makes loading b.gif ask whether to save. The load runs on its
            // own thread because it waits for that answer, which the test gives with the no
            // button.
            Thread load = new Thread(() -> v.panel.loadImage(info(dir, "b.gif")));
            load.start();
            assertEquals(DemoLocal.s_Annotations, Viewer.press(Messages.noButtonText)); // "Save?"
            load.join();
            v.idle();
            // b.gif, 120 wide, is now shown, and answering no left a.xml without the oval.
            assertEquals(120, v.panel.imgSrc.width);
            assertFalse(new String(Files.readAllBytes(new File(dir, "a.xml").toPath())).contains("oval"));
        } finally {
            v.close();
        }
    }

    /**
     * An ImageInfo naming a file in the directory, with only the name set.
     */
    static ImageInfo info(File dir, String name) {
        ImageInfo info = new ImageInfo();
        info.imgName = new File(dir, name).getPath();
        return info;
    }

    @Test
    void appletSetsAndGetsAnnotations() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            ShapeList list = new ShapeList();
            // Serialises an empty list to get the document frame, then inserts a complete
            // rectangle element after the first page's opening tag.
            String xml = Annotations.getXMLRepresentation(new ShapeList[] {list}, "name=\"a.gif\"")
                    .replace("<page number=\"1\">", "<page number=\"1\">" + RECTANGLE
                            + " foreground=\"#ff0000\" background=\"#ffff00\" filled=\"false\" xor=\"false\""
                            + " font=\"SansSerif\" fontstyle=\"0\" fontsize=\"0.07\" closed=\"true\"/>");
            // The applet's methods are called by name through reflection.
            v.applet.getClass().getMethod("setAnnotations", String.class).invoke(v.applet, xml);
            v.idle();
            // Setting annotations turns annotation mode on, and reading them with true keeps every
            // attribute. Shapes set this way do not count as modified.
            assertTrue(v.panel.btnAnnotations.getToggleState());
            assertTrue(((String) v.applet.getClass().getMethod("getAnnotations", boolean.class).invoke(v.applet, true))
                    .contains(RECTANGLE + " foreground=\"#ff0000\""));
            assertFalse(v.panel.imgInfo.shapeLists[0].isModified());
        } finally {
            v.close();
        }
    }

    @Test
    void settingsAndStampsUsedAndKeptAfterARestart() throws Exception {
        Viewer v = annotating(dir, "");
        try {
            // Queued, because the settings dialog it opens is then looked up among the showing
            // windows by its title.
            v.clickLater(v.panel.btnShapeProps);
            java.awt.Dialog[] found = new java.awt.Dialog[1];
            Viewer.waitFor(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w instanceof java.awt.Dialog && w.isShowing() && DemoLocal.s_Settings.equals(((java.awt.Dialog) w).getTitle()))
                        found[0] = (java.awt.Dialog) w;
                return found[0] != null;
            });
            java.awt.Dialog settings = found[0];
            // Sets a blue foreground and filling. Fields 1 and 2 take a stamp's name and text,
            // which Add stores before Apply takes effect.
            Viewer.component(settings, Choice.class).select("blue");
            Viewer.checkbox(settings, DemoLocal.s_Filling).setState(true);
            java.util.List<TextField> fields = Viewer.textFields(settings);
            fields.get(1).setText("Paid");
            fields.get(2).setText("PAID %DATE");
            Viewer.press(DemoLocal.s_Add);
            v.idle();
            Viewer.press(DemoLocal.s_Apply);
            v.idle();
            v.click(v.panel.btnRectangle);
            v.drag(30, 30, 90, 60, InputEvent.BUTTON1_DOWN_MASK);
            v.click(v.panel.btnStamp);
            v.clickAt(100, 120, 1);
            String xml = v.panel.getAnnotations(false);
            // The new rectangle carries the chosen settings, and the stamp's %DATE is replaced
            // when the stamp is placed.
            assertTrue(xml.contains(RECTANGLE + " foreground=\"#0000ff\" background=\"#ffff00\" filled=\"true\""));
            assertTrue(xml.contains(">PAID ") && !xml.contains("%DATE"));
            // Clears the shapes' modified flag. stop() then saves the settings that the restarted
            // viewer reads.
            v.panel.imgInfo.shapeLists[0].resetModifiedState();
            v.applet.stop(); // saves the settings
        } finally {
            v.close();
        }
        // Restarts in the same directory, where the blue colour and the Paid stamp must come back
        // as current.
        v = Viewer.restart("TiffyApplet", dir, "a.gif", "");
        try {
            v.click(v.panel.btnAnnotations);
            assertEquals(Color.blue, v.panel.graphEd.currentShapeProps.foreground);
            assertEquals("Paid", v.panel.graphEd.getStamps()[v.panel.graphEd.currentStampIdx].name);
        } finally {
            v.close();
        }
    }

    @Test
    void noAnnotationsOptionReadsNone() throws Exception {
        // Writes a.xml beside a.gif so that a plain start reads it in.
        Files.write(new File(dir, "a.xml").toPath(), ("<annotations><page number=\"1\">" + RECTANGLE
                + " foreground=\"#ff0000\" background=\"#ffff00\" filled=\"false\" xor=\"false\""
                + " font=\"SansSerif\" fontstyle=\"0\" fontsize=\"0.07\" closed=\"true\"/></page></annotations>").getBytes());
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            assertTrue(v.panel.getAnnotations(false).contains(RECTANGLE));
        } finally {
            v.close();
        }
        // With -NOANNOTATIONS no shape lists are made and annotation mode stays off.
        v = Viewer.start("TiffyApplet", dir, "a.gif", "-NOANNOTATIONS");
        try {
            assertNull(v.panel.imgInfo.shapeLists);
            assertFalse(v.panel.btnAnnotations.getToggleState());
        } finally {
            v.close();
            // The allowed flag is static and outlives the viewer, so it is set back for later
            // tests.
            ImageInfo.annotationsAllowed = true;
        }
    }
}
