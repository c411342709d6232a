/*
 * Tests the viewer's printing end to end: each test starts a viewer on pictures written into a
 * temporary folder, answers the dialogs it opens, and checks the sheets that land as files in the
 * pages folder. printedArea scans a sheet and returns bounding boxes of its non-white, coloured
 * and blue pixels. assertArea then compares those boxes, in points, with where the fitted, centred
 * and possibly turned picture should lie. CM converts centimetres to points, so 19 × 27.7 cm is
 * the printable part of an A4 sheet. Every test registers the licence first, and only the last one
 * turns it off.
 */
package ach;

import static ach.Pictures.tiff;
import static org.junit.jupiter.api.Assertions.*;

import app.dialog.file.Licence;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Printing through the viewer with the file printer stand-in (stubs/printer):
 * both print paths, the view, page ranges, quick print, turning and the
 * annotations; unregistered the print dialog prints nothing.
 */
class PrintTest {
    // A4 in points with the dialog's margins of 1 cm
    static final double CM = 72 / 2.54;

    /**
     * A fresh folder for each test holds a.png, the three-page p.tif and the pages folder.
     */
    @TempDir
    File dir;
    /**
     * The printing code is pointed at this folder through a system property; it may not exist
     * until the first sheet is written.
     */
    File pages;

    /** Grey, with a red top left quarter, so that each picture pixel shows and its turn too. */
    static BufferedImage printPicture(int w, int h) {
        // Since lightGray's red and blue channels are equal and pure red has no blue, neither
        // colour counts as blue in printedArea, so only annotations can fill that box.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.red);
        g.fillRect(0, 0, w / 2, h / 2);
        g.dispose();
        return im;
    }

    @BeforeEach
    void printer() throws Exception {
        // Each test starts registered; the trial test turns this off again itself.
        Licence.set(true);
        pages = new File(dir, "pages");
        System.setProperty("tiffy.printer.dir", pages.getPath());
        ImageIO.write(printPicture(300, 200), "png", new File(dir, "a.png"));
        // Three pages of different shapes: 40x30 and 60x30 are landscape and get turned, while
        // 30x40 is already portrait.
        tiff(new File(dir, "p.tif"), new BufferedImage[] {printPicture(40, 30), printPicture(30, 40), printPicture(60, 30)}, null);
    }

    String[] printed() {
        // list() gives null while nothing has been printed yet, which is reported as no sheets.
        String[] names = pages.list();
        if (names == null)
            return new String[0];
        // Sorted by name, so index 0 is taken as the first sheet printed.
        Arrays.sort(names);
        return names;
    }

    /** @return the area of the page's pixels that are not white, of those neither white nor grey, and of the blue ones */
    Rectangle[] printedArea(String name) throws Exception {
        BufferedImage page = ImageIO.read(new File(pages, name));
        // A4 at 72 dpi; the width may be off by one point from rounding.
        assertEquals(596, page.getWidth(), 1); // A4
        assertEquals(842, page.getHeight());
        Rectangle all = null, red = null, blue = null;
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++) {
                int c = page.getRGB(x, y) & 0xffffff;
                if (c != 0xffffff)
                    all = all == null ? new Rectangle(x, y, 1, 1) : all.union(new Rectangle(x, y, 1, 1));
                // The red box catches the red quarter and any non-grey annotation, such as the red
                // rectangle drawn in one test.
                if (c != 0xffffff && c != (Color.lightGray.getRGB() & 0xffffff))
                    red = red == null ? new Rectangle(x, y, 1, 1) : red.union(new Rectangle(x, y, 1, 1));
                // Blue here means the blue channel exceeds the red one: for 0x0000ff, 0xff > 0x00;
                // for grey 0xc0c0c0, 0xc0 is not greater than 0xc0.
                if ((c & 0xff) > c >> 16)
                    blue = blue == null ? new Rectangle(x, y, 1, 1) : blue.union(new Rectangle(x, y, 1, 1));
            }
        return new Rectangle[] {all, red, blue};
    }

    static void assertArea(double x, double y, double w, double h, Rectangle area) {
        // Two points of slack absorb rounding in the scaling and centring.
        assertEquals(x, area.x, 2, area.toString());
        assertEquals(y, area.y, 2, area.toString());
        assertEquals(w, area.width, 2, area.toString());
        assertEquals(h, area.height, 2, area.toString());
    }

    static Dialog printDialog() throws Exception {
        Dialog[] found = new Dialog[1];
        // Viewer.waitFor polls every 50 ms and fails after 300 tries; the last showing print
        // dialog in the window list wins.
        Viewer.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof ach.image.PrintDialog && w.isShowing())
                    found[0] = (Dialog) w;
            return found[0] != null;
        });
        return found[0];
    }

    static java.awt.Choice resolution(java.awt.Container c) {
        // The resolution list is recognised by its first item ending in "dpi"; null if the dialog
        // has none.
        for (java.awt.Choice choice : Viewer.components(c, java.awt.Choice.class))
            if (choice.getItem(0).endsWith("dpi"))
                return choice;
        return null;
    }

    void waitPrinted(int count) throws Exception {
        // The sheets are awaited first; the pause then gives a surplus sheet time to appear before
        // the exact count is checked.
        Viewer.waitFor(() -> printed().length == count);
        Thread.sleep(300);
        assertEquals(count, printed().length);
    }

    /** Unticks "JDK 1.1 compatible" in Tiffy's print dialog, answers it and the PrinterJob's own dialog that follows. */
    static void toThePrinterJob() throws Exception {
        ach.image.PrintDialog dialog = (ach.image.PrintDialog) printDialog();
        Checkbox jdk11 = Viewer.checkbox(dialog, PrintDialogLocal.s_JDK11compatible);
        // Setting the state by program fires no ItemEvent in AWT, so the dialog's listener is
        // called by hand to make it react.
        jdk11.setState(false);
        dialog.itemStateChanged(new ItemEvent(jdk11, ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.DESELECTED));
        Viewer.press(PrintDialogLocal.s_OK);
        // This press answers the PrinterJob's own print dialog.
        Viewer.press("Print");
    }

    @Test
    void printTurnedToFitTheJdk11Job() throws Exception {
        // The option preselects 150 dpi, which the first assertion checks.
        Viewer v = Viewer.start("TiffyApplet", dir, "a.png", "-150DPI");
        try {
            v.click(v.panel.btnPrint);
            Viewer.press("Print"); // the system's print dialog
            assertEquals("150 dpi", resolution(printDialog()).getSelectedItem());
            resolution(printDialog()).select("600 dpi");
            Viewer.press(PrintDialogLocal.s_OK);
            waitPrinted(1);
            // turned to portrait (200 x 300), fit into 19 x 27.7 cm, centred
            Rectangle[] area = printedArea(printed()[0]);
            assertArea(1.267 * CM, CM, 18.467 * CM, 27.7 * CM, area[0]);
            // Turned left, the red top-left quarter moves to the bottom-left: half the width, and
            // the lower half of the height.
            assertArea(1.267 * CM, CM + 27.7 * CM / 2, 18.467 * CM / 2, 27.7 * CM / 2, area[1]); // turned left

            // 'P' opens printing again, so the 600 dpi chosen before must still be selected.
            v.key('P'); // the settings are kept
            Viewer.press("Print");
            Dialog dialog = printDialog();
            assertEquals("600 dpi", resolution(dialog).getSelectedItem());
            java.awt.Component field = Viewer.textFields(dialog).get(0);
            // A typed Escape character on the first text field must close the dialog without
            // printing, which the unchanged count of one sheet confirms.
            java.awt.EventQueue.invokeLater(() -> field.dispatchEvent(new java.awt.event.KeyEvent(field,
                    java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, (char) 27)));
            Viewer.waitFor(() -> !dialog.isShowing()); // Escape
            v.idle();
            Thread.sleep(500);
            assertEquals(1, printed().length);
        } finally {
            v.close();
        }
    }

    @Test
    void printerJobPathTheViewAndAnnotations() throws Exception {
        // Without automatic turning the landscape picture is printed as it lies.
        Viewer v = Viewer.start("TiffyApplet", dir, "a.png", "-NOAUTOROTATE");
        try {
            v.click(v.panel.btnAnnotations);
            v.click(v.panel.btnRectangle);
            v.drag(200, 120, 280, 180, InputEvent.BUTTON1_DOWN_MASK); // a red outline on grey
            v.panel.tfZoom.setText("400%");
            v.click(v.panel.tfZoom);
            // At 400% the canvas shows a quarter of its size in picture pixels, so this is the
            // part of the picture in view.
            int viewWidth = v.canvas().getWidth() / 4, viewHeight = v.canvas().getHeight() / 4;

            v.click(v.panel.btnPrintView);
            Viewer.press("Print");
            toThePrinterJob();
            printDialog();
            Viewer.press(PrintDialogLocal.s_OK);
            waitPrinted(1);
            // only the part shown, not turned, fit to the width
            double height = 19 * CM * viewHeight / viewWidth;
            Rectangle[] area = printedArea(printed()[0]);
            assertArea(CM, CM + (27.7 * CM - height) / 2, 19 * CM, height, area[0]);

            v.click(v.panel.btnZoomOut); // the whole picture with its annotation
            v.click(v.panel.btnPrint);
            Viewer.press("Print");
            printDialog();
            Viewer.press(PrintDialogLocal.s_OK);
            waitPrinted(2);
            area = printedArea(printed()[1]);
            // The whole 300x200 picture fitted to 19 cm is 19 × 2/3 = 12.67 cm high, centred in
            // 27.7 cm.
            assertArea(CM, CM + (27.7 * CM - 19 * CM * 2 / 3) / 2, 19 * CM, 19 * CM * 2 / 3, area[0]);
            // The red box's right edge is the outline dragged to x = 280, at 280/300 of the
            // printed width, since the red quarter ends at 150.
            assertEquals(CM + 19 * CM * 280 / 300, area[1].x + area[1].width, 3); // the annotation's outline
        } finally {
            v.close();
        }
    }

    @Test
    void printOptionPrintsOnceLoadedAndEnds() throws Exception {
        // The dialogs that -PRINT opens are answered from another thread, started before
        // Viewer.start, which itself waits for the viewer to settle.
        Thread answers = new Thread(() -> {
            try {
                Viewer.press("Print");
                printDialog();
                Viewer.press(PrintDialogLocal.s_OK);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        answers.start();
        Viewer v = Viewer.start("TiffyApplet", dir, "a.png", "-PRINT");
        try {
            waitPrinted(1);
            // After the one sheet, the panel's gcTimer thread must have ended.
            assertFalse(v.panel.gcTimer.isAlive()); // cleaned up
        } finally {
            v.close();
        }
    }

    @Test
    void pageRangesOfAMultiPageFile() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "p.tif", "-NOTHUMBNAILS");
        try {
            v.click(v.panel.btnPrint);
            Viewer.press("Print");
            ach.image.PrintDialog dialog = (ach.image.PrintDialog) printDialog();
            assertEquals("ALL", dialog.getPageRange());
            // Ticking the box by program fires no event, so the range field is filled directly.
            Viewer.checkbox(dialog, PrintDialogLocal.s_selection + ":").setState(true);
            for (TextField field : Viewer.textFields(dialog))
                if (field.getText().equals("ALL"))
                    field.setText("1;3");
            Viewer.press(PrintDialogLocal.s_OK);
            waitPrinted(2);
            v.idle();
            // pages 1 and 3, each turned to fit and on a sheet of its own
            assertArea(CM, CM + (27.7 * CM - 19 * CM * 4 / 3) / 2, 19 * CM, 19 * CM * 4 / 3, printedArea(printed()[0])[0]);
            // Page 3 (60x30) turned to 30x60 is limited by the height: 27.7 cm high and 13.85 cm
            // wide, centred horizontally.
            assertArea(CM + (19 * CM - 27.7 * CM / 2) / 2, CM, 27.7 * CM / 2, 27.7 * CM, printedArea(printed()[1])[0]);

            // The field holding the current range is cleared; the expected sheet has page 3's
            // layout, the page shown after the ranged print.
            for (int path = 0; path < 2; path++) { // a selection left empty: the page shown, on either path
                v.click(v.panel.btnPrint);
                Viewer.press("Print");
                if (path == 1)
                    toThePrinterJob();
                dialog = (ach.image.PrintDialog) printDialog();
                Viewer.checkbox(dialog, PrintDialogLocal.s_selection + ":").setState(true);
                for (TextField field : Viewer.textFields(dialog))
                    if (field.getText().equals(dialog.getPageRange()))
                        field.setText("");
                Viewer.press(PrintDialogLocal.s_OK);
                waitPrinted(3 + path);
                v.idle();
                assertArea(CM + (19 * CM - 27.7 * CM / 2) / 2, CM, 27.7 * CM / 2, 27.7 * CM, printedArea(printed()[2 + path])[0]);
            }
        } finally {
            v.close();
        }
    }

    /** Where a shape of the picture's given part lies when the picture is printed in the area. */
    static void assertShape(Rectangle picture, double x, double y, double w, double h, Rectangle shape) {
        // The shape's part is given as fractions of the picture, so the printed picture's box is
        // scaled by them.
        assertArea(picture.x + x * picture.width, picture.y + y * picture.height, w * picture.width, h * picture.height, shape);
    }

    /** p.tif printed from the given sheet on: pages 1 and 3 turned left to fit, each with its own shape turned with it. */
    void assertPagesWithTheirAnnotations(int first) throws Exception {
        // first counts the sheets printed before, so three more are awaited.
        waitPrinted(first + 3);
        Rectangle[] area = printedArea(printed()[first]);
        assertArea(CM, CM + (27.7 * CM - 19 * CM * 4 / 3) / 2, 19 * CM, 19 * CM * 4 / 3, area[0]);
        // Page 1's rectangle 0.5–0.9 by 0.5–0.9, turned left so that (x, y) becomes (y, 1 − x),
        // lies at x 0.5–0.9 and y 0.1–0.5.
        assertShape(area[0], 0.5, 0.1, 0.4, 0.4, area[2]);
        // Page 2 has no annotation, so its sheet has no blue pixel and the box stays null.
        assertNull(printedArea(printed()[first + 1])[2]);
        area = printedArea(printed()[first + 2]);
        assertArea(CM + (19 * CM - 27.7 * CM / 2) / 2, CM, 27.7 * CM / 2, 27.7 * CM, area[0]);
        // Page 3's oval, x 0.1–0.4 and y 0.5–0.9, turned left lies at x 0.5–0.9 and y 0.6–0.9.
        assertShape(area[0], 0.5, 0.6, 0.4, 0.3, area[2]);
    }

    @Test
    void printerJobPathPrintsEachPageWithItsAnnotations() throws Exception {
        // The outline is blue and unfilled; its yellow background has no blue, so only the outline
        // counts in the blue box.
        String shape = " foreground=\"#0000ff\" background=\"#ffff00\" filled=\"false\" xor=\"false\""
                + " font=\"SansSerif\" fontstyle=\"0\" fontsize=\"0.07\" closed=\"true\"/></page>";
        java.nio.file.Files.write(new File(dir, "p.xml").toPath(), ("<annotations>"
                + "<page number=\"1\"><shape type=\"rectangle\" points=\"0.5 0.5 0.9 0.9\"" + shape
                + "<page number=\"3\"><shape type=\"oval\" points=\"0.1 0.5 0.4 0.9\"" + shape
                + "</annotations>").getBytes());
        Viewer v = Viewer.start("TiffyApplet", dir, "p.tif", "-NOTHUMBNAILS");
        try {
            v.click(v.panel.btnPrint);
            Viewer.press("Print");
            toThePrinterJob();
            assertEquals("ALL", ((ach.image.PrintDialog) printDialog()).getPageRange());
            Viewer.press(PrintDialogLocal.s_OK);
            assertPagesWithTheirAnnotations(0);
            // Stopping the applet stores the settings, including the unticked compatibility box;
            // restart keeps the same settings folder.
            v.applet.stop(); // keeps the settings
        } finally {
            v.close();
        }
        v = Viewer.restart("TiffyApplet", dir, "p.tif", "-NOTHUMBNAILS");
        try { // straight to the PrinterJob, with the page not yet turned
            v.click(v.panel.btnPrint);
            Viewer.press("Print");
            // No compatibility box is unticked this time, because the kept setting already leads
            // to the PrinterJob.
            printDialog();
            Viewer.press(PrintDialogLocal.s_OK);
            assertPagesWithTheirAnnotations(3);
        } finally {
            v.close();
        }
    }

    @Test
    void quickPrintPrintsEveryPageWithoutTheDialog() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "p.tif", "-QUICKPRINT -NOTHUMBNAILS");
        try {
            // clickLater is used because printing blocks in the system's dialog, which is answered
            // next; all three pages must then print without the viewer's own dialog.
            v.clickLater(v.panel.btnPrint);
            Viewer.press("Print");
            waitPrinted(3);
        } finally {
            v.close();
        }
    }

    @Test
    void printerJobPathShrinksLargePagesToTheResolution() throws Exception {
        // pages larger than 72 dpi needs on A4
        tiff(new File(dir, "big.tif"), new BufferedImage[] {printPicture(600, 900), printPicture(900, 600)}, null);
        // At 72 dpi, 600 pixels are 600 points, wider than the 19 cm = 538.6 points available, so
        // the pages must be shrunk rather than cut.
        Viewer v = Viewer.start("TiffyApplet", dir, "big.tif", "-NOTHUMBNAILS");
        try {
            v.click(v.panel.btnPrint);
            Viewer.press("Print");
            toThePrinterJob();
            ach.image.PrintDialog dialog = (ach.image.PrintDialog) printDialog();
            resolution(dialog).select("72 dpi");
            Viewer.checkbox(dialog, PrintDialogLocal.s_currentPage).setState(true);
            Viewer.press(PrintDialogLocal.s_OK); // the page shown: PrintImage2
            waitPrinted(1);
            v.idle();
            v.click(v.panel.btnPrint);
            Viewer.press("Print");
            dialog = (ach.image.PrintDialog) printDialog();
            Viewer.checkbox(dialog, PrintDialogLocal.s_allPages).setState(true);
            // The 72 dpi chosen in the first dialog is kept for the next one.
            assertEquals(72, dialog.getResolution());
            Viewer.press(PrintDialogLocal.s_OK); // all pages: ImagePanel.autoPrintImage
            waitPrinted(3);
            for (String name : printed())
                assertNotNull(printedArea(name)[1], name); // the picture, not a blank page
        } finally {
            v.close();
        }
    }

    @Test
    void pageRangeSelections() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "p.tif", "-NOTHUMBNAILS");
        try {
            ImagePanel p = v.panel;
            // The method returns the next page of the selection after the given one, counting from
            // 1, or -1 when none is left: "ALL" after page 2 gives 3, and after page 3 gives -1.
            assertEquals(1, p.nextPageFromPrintPageSelection("ALL", 0));
            assertEquals(3, p.nextPageFromPrintPageSelection("ALL", 2));
            assertEquals(-1, p.nextPageFromPrintPageSelection("ALL", 3));
            assertEquals(1, p.nextPageFromPrintPageSelection("1;3-4", 0));
            assertEquals(3, p.nextPageFromPrintPageSelection("1;3-4", 1));
            // Page 4 is beyond the three pages, so nothing follows page 3.
            assertEquals(-1, p.nextPageFromPrintPageSelection("1;3-4", 3)); // 4 is not a page
            assertEquals(2, p.nextPageFromPrintPageSelection("2-3", 0));
            assertEquals(3, p.nextPageFromPrintPageSelection("2-3", 2));
            // Text that is not a range, or an empty one, selects no page.
            assertEquals(-1, p.nextPageFromPrintPageSelection("x", 0));
            assertEquals(-1, p.nextPageFromPrintPageSelection("", 0));
        } finally {
            v.close();
        }
    }

    @Test
    void unregisteredThePrintDialogOnlyShowsTheTrialNotice() throws Exception {
        Licence.set(false);
        ImageIO.write(printPicture(30, 20), "gif", new File(dir, "a.gif"));
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            Viewer.press("OK"); // the registration notice
            v.idle();
            v.click(v.panel.btnPrint);
            Viewer.press("Print");
            Dialog dialog = printDialog();
            // Unregistered, the dialog holds only the expired notice and no checkbox to choose
            // with.
            assertEquals(Arrays.asList(Messages.expiredNotice), Viewer.labels(dialog));
            assertNull(Viewer.component(dialog, Checkbox.class));
            Viewer.press(PrintDialogLocal.s_cancel);
            Viewer.waitFor(() -> !dialog.isShowing());
            // The pause gives any page that printed anyway time to appear before checking that
            // there is none.
            Thread.sleep(1000);
            assertEquals(0, printed().length);
        } finally {
            v.close();
        }
    }
}
