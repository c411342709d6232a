/*
 * Checks PageRenderer, which draws an image over one or more printed pages, and PrintDialog's
 * rules for the printed area. Renders go into a white 200 by 200 image whose pixels are read at
 * chosen points. The dialog checks set check boxes and text fields, then call its listener methods
 * directly on the event thread. They compare the print area, in points, with expected values given
 * in thousandths of a centimetre.
 */
package ach.image;

import static org.junit.jupiter.api.Assertions.*;

import ach.vectorGraphics.Annotations;
import app.dialog.file.Licence;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The page renderer's tiling and placement, and the print dialog's rules
 * for the printed area.
 */
class PrintPartsTest {

    /**
     * Four 10 by 10 quarters: red top left, green top right, blue bottom left, yellow bottom
     * right.
     */
    static BufferedImage quarters() {
        BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        Color[] colors = {Color.red, Color.green, Color.blue, Color.yellow};
        for (int i = 0; i < 4; i++) {
            g.setColor(colors[i]);
            g.fillRect(i % 2 * 10, i / 2 * 10, 10, 10);
        }
        g.dispose();
        return im;
    }

    /**
     * Each page is drawn on white, so any pixel the renderer leaves alone reads white.
     */
    static BufferedImage render(PageRenderer renderer, PageFormat format, int page) {
        BufferedImage out = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 200, 200);
        assertEquals(Printable.PAGE_EXISTS, renderer.print(g, format, page));
        g.dispose();
        return out;
    }

    @Test
    void largeImagesSpreadOverPagesFromTheImageableOrigin() {
        PageFormat format = new PageFormat();
        Paper paper = new Paper();
        // Paper of 200 by 200 with an imageable area of 100 by 100 starting at (10, 20).
        paper.setSize(200, 200);
        paper.setImageableArea(10, 20, 100, 100);
        format.setPaper(paper);
        // Printed at 200 by 200, the image needs two pages across and two down, one quarter on
        // each, taken row by row.
        PageRenderer renderer = new PageRenderer(quarters(), 20, 20, new Dimension(200, 200), new Hashtable());
        assertEquals(4, renderer.pageCount(format));
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        for (int page = 0; page < 4; page++) {
            BufferedImage out = render(renderer, format, page);
            // Each page's quarter fills the imageable area from (10, 20) to (110, 120).
            assertEquals(colors[page], out.getRGB(11, 21) & 0xffffff);
            assertEquals(colors[page], out.getRGB(109, 119) & 0xffffff);
            assertEquals(0xffffff, out.getRGB(111, 60) & 0xffffff); // beside the imageable area
            assertEquals(0xffffff, out.getRGB(60, 19) & 0xffffff);
        }
        // Page index 4 is past the last page.
        assertEquals(Printable.NO_SUCH_PAGE, renderer.print(new BufferedImage(1, 1, 1).createGraphics(), format, 4));

        // A filled black rectangle over the first quarter of the width and height, on page 1.
        Hashtable props = new Hashtable();
        props.put("ANNOTATIONS", new Annotations().createShapeLists("<annotations><page number=\"1\">"
                + "<shape type=\"rectangle\" points=\"0 0 0.25 0.25\" foreground=\"#000000\" background=\"#000000\""
                + " filled=\"true\" xor=\"false\" font=\"SansSerif\" fontstyle=\"0\" fontsize=\"0.1\" closed=\"true\"/>"
                + "</page></annotations>")[0]);
        props.put("ROTATIONINDEX", new Integer(1)); // the image was turned to fit: the shape turns with it
        // At 80 by 80 the image fits one page, from (10, 20) to (90, 100). Turned with it, the
        // shape lands at the right top, so (85, 25) is black and (95, 60), past the image, stays
        // white.
        renderer = new PageRenderer(quarters(), 20, 20, new Dimension(80, 80), props);
        assertEquals(1, renderer.pageCount(format));
        BufferedImage out = render(renderer, format, 0);
        assertEquals(0xff0000, out.getRGB(15, 25) & 0xffffff);
        assertEquals(0, out.getRGB(85, 25) & 0xffffff); // the shape at the right top
        assertEquals(0xffffff, out.getRGB(95, 60) & 0xffffff);
    }

    /**
     * A w by h picture at dpi; with an empty PAGERANGE the page range stays empty until all pages
     * is checked.
     */
    static PrintDialog dialog(int w, int h, int dpi) {
        Licence.set(true);
        Hashtable props = new Hashtable();
        props.put("PAGERANGE", "");
        return new PrintDialog(new Frame(), "Print", w, h, dpi, 72, new BufferedImage(w, h, 1), props);
    }

    static void assertArea(double x, double y, double w, double h, Rectangle area) {
        // 72 points per inch over 2540 thousandths of a centimetre per inch.
        double pt = 72 / 2540.0; // 1/1000 cm
        assertEquals(new Rectangle((int) Math.round(x * pt), (int) Math.round(y * pt),
                (int) Math.round(w * pt), (int) Math.round(h * pt)), area);
    }

    /**
     * Runs the steps on the event thread, as the dialog's events run: the
     * text events its fields post come after them.
     */
    static void onEventThread(Runnable steps) throws Exception {
        Throwable[] failure = new Throwable[1];
        java.awt.EventQueue.invokeAndWait(() -> {
            try {
                steps.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // Assertion failures are rethrown unchanged so JUnit reports them; anything else is
        // wrapped.
        if (failure[0] instanceof AssertionError)
            throw (AssertionError) failure[0];
        if (failure[0] != null)
            throw new IllegalStateException(failure[0]);
    }

    @Test
    void printedAreaFitsKeepsProportionsOrTakesTheOriginalSize() throws Exception {
        onEventThread(this::areaRules);
    }

    void areaRules() {
        PrintDialog d = dialog(300, 200, 100);
        // A4 with margins of 1 cm: fit to the width, centred
        assertArea(1000, 8517, 19000, 12666, d.getPrintArea());
        // Without kept proportions, the area fills the page inside the margins.
        d.keepProportionsBox.setState(false);
        d.itemStateChanged(new ItemEvent(d.keepProportionsBox, ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.DESELECTED));
        assertArea(1000, 1000, 19000, 27700, d.getPrintArea());
        d.keepProportionsBox.setState(true);
        d.itemStateChanged(new ItemEvent(d.keepProportionsBox, ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.SELECTED));

        // 300 / 100 by 200 / 100 inches is 7620 by 5080, centred on the sheet: x = (21000 - 7620)
        // / 2 = 6690.
        d.originalSizeBox.setState(true);
        d.itemStateChanged(new ItemEvent(d.originalSizeBox, ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.SELECTED));
        assertArea(6690, 12310, 7620, 5080, d.getPrintArea()); // 3 x 2 inches, centred

        d.userSizeBox.setState(true);
        // A user width of 10.0 brings the height to 10 * 200 / 300 = 6.667.
        d.areaWidthField.setText("10.0");
        d.textValueChanged(new TextEvent(d.areaWidthField, TextEvent.TEXT_VALUE_CHANGED));
        assertEquals("6.667", d.areaHeightField.getText()); // the proportions kept

        d.fitToPageBox.setState(true);
        d.itemStateChanged(new ItemEvent(d.fitToPageBox, ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.SELECTED));
        // A 2.5 margin leaves 21000 - 2500 - 1000 = 17500 wide and 11666 high, centred at y = 1000
        // + (27700 - 11666) / 2 = 9017.
        d.leftMarginField.setText("2.5");
        d.textValueChanged(new TextEvent(d.leftMarginField, TextEvent.TEXT_VALUE_CHANGED));
        assertArea(2500, 9017, 17500, 11666, d.getPrintArea());
        d.leftMarginField.setText("30"); // more than the paper: refused
        d.textValueChanged(new TextEvent(d.leftMarginField, TextEvent.TEXT_VALUE_CHANGED));
        assertEquals("2.5", d.leftMarginField.getText());
        d.dispose();
    }

    @Test
    void landscapePaperTurnsTheMarginsAndTheArea() throws Exception {
        onEventThread(this::landscape);
    }

    void landscape() {
        PrintDialog d = dialog(300, 200, 100);
        d.leftMarginField.setText("2.0");
        d.textValueChanged(new TextEvent(d.leftMarginField, TextEvent.TEXT_VALUE_CHANGED));
        d.landscapeBox.setState(true);
        d.itemStateChanged(new ItemEvent(d.landscapeBox, ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.SELECTED));
        // Landscape turns the paper to 842 by 595 points.
        assertEquals(new Dimension(842, 595), d.getPaperDimension());
        assertEquals("2.0", d.topMarginField.getText()); // the left edge is at the top now
        // Height now limits: 21000 less 2000 top and 1000 bottom leaves 18000, times 3 / 2 is
        // 27000 wide, centred at x = 1000 + (27700 - 27000) / 2 = 1350.
        assertArea(1350, 2000, 27000, 18000, d.getPrintArea());
        assertEquals("", d.getPageRange());
        // Checking all pages makes the page range ALL.
        d.allPagesBox.setState(true);
        assertEquals("ALL", d.getPageRange());
        d.dispose();
    }
}
