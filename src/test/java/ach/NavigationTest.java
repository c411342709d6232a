/*
 * Drives the viewer's navigation window and its thumbnail catalogue on the pictures from
 * Pictures.slides. Dragging the navigation rectangle scrolls the view, and zooming or turning
 * updates or closes the window. The catalogue lists one thumbnail per picture or TIFF page,
 * follows page moves and drops a list still loading when a new one arrives. Mouse work goes
 * through a Robot at screen coordinates, so windows must be where the tests place them. The last
 * test checks how a size is fitted into a box.
 */
package ach;

import static org.junit.jupiter.api.Assertions.*;

import app.dialog.file.Licence;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.List;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The navigation window and the thumbnail catalogue.
 */
class NavigationTest {
    @TempDir
    File dir;

    @BeforeEach
    void pictures() throws Exception {
        Licence.set(true);
        Pictures.slides(dir);
    }

    /**
     * Moves to a point given relative to a screen location and presses the left button, leaving
     * the release to the caller.
     */
    static void press(Robot robot, Point p, int x, int y) {
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    }

    @Test
    void navigationRectangleScrollsTheViewAndFollowsIt() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            // At 400% the view covers a quarter of the canvas width in picture pixels.
            v.panel.tfZoom.setText("400%");
            v.click(v.panel.tfZoom);
            v.click(v.panel.btnNavigation);
            NavDialog nav = null;
            // The window is found among the showing windows by its class.
            for (Window w : Window.getWindows())
                if (w instanceof NavDialog && w.isShowing())
                    nav = (NavDialog) w;
            nav.setLocation(900, 100); // where the mouse finds it without a window manager
            v.idle();
            assertEquals(0, nav.viewRect.x);
            int viewWidth = nav.viewRect.width; // in picture pixels
            assertEquals(v.canvas().getWidth() / 4, viewWidth, 1);

            // the picture is 256 x 171 in the window: drag its rectangle 64 to the right and 32 down
            Robot robot = new Robot();
            Point p = Viewer.component(nav, java.awt.Canvas.class).getLocationOnScreen();
            // Pressed at 10,10, inside the rectangle at the top left, then moved in four steps of
            // 16 by 8 with pauses so each move registers: 64 right and 32 down in all.
            press(robot, p, 10, 10);
            for (int i = 1; i <= 4; i++) {
                robot.mouseMove(p.x + 10 + 16 * i, p.y + 10 + 8 * i);
                robot.delay(30);
            }
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            v.idle();
            // The 300-pixel picture is 256 wide in the window, so 64 moves the view 64 * 300 / 256
            // = 75 picture pixels, which is 300 screen pixels at 400%. Downwards, 32 * 200 / 171
            // gives about 37.
            assertEquals(75 * 4, v.panel.sScrPane.sbHoriz.getValue(), 4);
            assertEquals(75, nav.viewRect.x, 1); // 64 * 300 / 256
            assertEquals(37, nav.viewRect.y, 1);

            v.click(v.panel.btnZoomIn);
            // One zoom in from 400% shows 500%, so the view covers a fifth of the canvas.
            assertEquals(v.canvas().getWidth() / 5, nav.viewRect.width, 1);
            v.click(v.panel.btnRot090); // a turned picture closes the window
            assertFalse(nav.isShowing());
        } finally {
            v.close();
        }
    }

    @Test
    void catalogueOfSlidesAndPages() throws Exception {
        // Four names separated by semicolons. p.tif expands into its three pages, and the missing
        // file still gets a thumbnail, carrying a message in place of the image.
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif;p.tif;b.gif;missing.gif", "");
        try {
            CatalogPanel catalogue = Viewer.component(v.panel, CatalogPanel.class);
            List<CatalogPanel.Thumb> thumbs = thumbs(catalogue);
            String[] names = new String[thumbs.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = thumbs.get(i).name;
            assertArrayEquals(new String[] {"a.gif", "p.tif[1]", "p.tif[2]", "p.tif[3]", "b.gif", "missing.gif"}, names);
            assertNotNull(thumbs.get(1).img);
            assertNull(thumbs.get(5).img); // the message instead
            assertEquals(DemoLocal.s_fileNotFoundOrError, thumbs.get(5).msg);
            assertEquals(" / 6", v.panel.lNumPages.getText());

            ((java.awt.ScrollPane) catalogue.getComponent(0)).setScrollPosition(0, thumbs.get(2).getY());
            v.idle();
            Point p = thumbs.get(2).getLocationOnScreen();
            Robot robot = new Robot();
            press(robot, p, 50, 50);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            v.idle();
            // The click loads page 2 of p.tif, which is 50 wide. The page field counts entries of
            // the whole list, so it shows 3.
            assertEquals(50, v.panel.imgSrc.width); // page 2 of p.tif
            assertEquals("3", v.panel.tfPageNum.getText());
            assertArrayEquals(new String[] {"p.tif[2]"}, catalogue.getSelected());
            // > moves to the next entry, page 3 of p.tif, which is 60 wide, and the selection
            // follows.
            v.key('>');
            v.idle();
            assertEquals(60, v.panel.imgSrc.width);
            assertArrayEquals(new String[] {"p.tif[3]"}, catalogue.getSelected());

            // The thumbnails button removes the catalogue from the panel and puts it back.
            v.click(v.panel.btnThumbnails);
            assertFalse(v.panel.isAncestorOf(catalogue));
            v.click(v.panel.btnThumbnails);
            assertTrue(v.panel.isAncestorOf(catalogue));
        } finally {
            v.close();
        }
    }

    @Test
    void aMultiPageFileBecomesOneEntryAPage() throws Exception {
        // -PAGE2 opens on the second page. With one file the list holds just its three pages,
        // named by full path.
        Viewer v = Viewer.start("TiffyApplet", dir, "p.tif", "-PAGE2");
        try {
            CatalogPanel catalogue = Viewer.component(v.panel, CatalogPanel.class);
            assertEquals(3, thumbs(catalogue).size());
            assertEquals(" / 3", v.panel.lNumPages.getText());
            assertTrue(catalogue.getSelected()[0].endsWith("/p.tif[2]"));
            v.key('>');
            v.idle();
            assertEquals(60, v.panel.imgSrc.width);
            assertTrue(catalogue.getSelected()[0].endsWith("/p.tif[3]"));
            v.key('<');
            v.idle();
            assertEquals("2", v.panel.tfPageNum.getText());
            v.panel.tfPageNum.setText("9"); // past the last page: the last one
            v.click(v.panel.tfPageNum);
            v.idle();
            assertEquals(60, v.panel.imgSrc.width);
            assertEquals("3", v.panel.tfPageNum.getText());
            assertTrue(catalogue.getSelected()[0].endsWith("/p.tif[3]"));
            // At the last page, > changes nothing.
            v.key('>');
            v.idle();
            assertEquals("3", v.panel.tfPageNum.getText());
        } finally {
            v.close();
        }
    }

    @Test
    void aNewListReplacesTheOneStillLoading() throws Exception {
        // A 4000 by 4000 CCITT page loads slowly enough that the second list arrives while it is
        // still in progress.
        Pictures.tiff(new File(dir, "big.tif"), new java.awt.image.BufferedImage[] {Pictures.picture(4000, 4000,
                java.awt.image.BufferedImage.TYPE_BYTE_BINARY, 1)}, "CCITT T.6");
        CatalogPanel catalogue = new CatalogPanel(true, null, false);
        catalogue.addImageList(new String[] {new File(dir, "big.tif").getPath()}, new Dimension(64, 64), 4);
        Thread.sleep(100); // the big page is loading
        catalogue.addImageList(new String[] {new File(dir, "a.gif").getPath()}, new Dimension(64, 64), 4);
        // Waits for pending work before counting, after which only the second list's thumbnail
        // remains.
        new Viewer().idle();
        assertEquals(1, thumbs(catalogue).size());
        assertTrue(thumbs(catalogue).get(0).name.endsWith("a.gif"));
    }

    /**
     * The thumbnails found under the catalogue.
     */
    static List<CatalogPanel.Thumb> thumbs(CatalogPanel catalogue) {
        return Viewer.components(catalogue, CatalogPanel.Thumb.class);
    }

    @Test
    void fitInABox() {
        // The first size is the box and the second the picture, scaled with its ratio kept until
        // one side fills the box. 1000 x 500 shrinks by 256/1000 to 256 x 128, and 50 x 128 grows
        // by 2 to 100 x 256. 5000 x 2 scaled by 192/5000 would be 0.08 high, and comes out as 1.
        assertEquals(new Dimension(256, 128), NavDialog.calcFitInDim(new Dimension(256, 256), new Dimension(1000, 500)));
        assertEquals(new Dimension(100, 256), NavDialog.calcFitInDim(new Dimension(256, 256), new Dimension(50, 128)));
        assertEquals(new Dimension(192, 1), NavDialog.calcFitInDim(new Dimension(192, 256), new Dimension(5000, 2)));
    }
}
