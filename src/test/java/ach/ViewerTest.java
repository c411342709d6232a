/*
 * Drives the viewer end to end. Each test starts TiffyApplet or SwingTiffy on pictures written to
 * a fresh temporary folder. It then acts through buttons, keys, mouse drags, text fields or
 * reflective calls, and reads the panel's zoom field, page counter, image width and scrollbars.
 * idle is called before reading any result an action leaves to later events. Every started viewer
 * is closed in a finally block, so its windows do not reach the next test. Dialogs are answered
 * with press or pressLater.
 */
package ach;

import static ach.Pictures.picture;
import static org.junit.jupiter.api.Assertions.*;

import app.dialog.file.Licence;

import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's jobs, through TiffyApplet or SwingTiffy and the ImagePanel
 * as they join: zoom, scroll, pages and slides, options, help, save.
 */
class ViewerTest {
    /**
     * A new folder for each test, so the pictures and any saved copy never carry over between
     * tests.
     */
    @TempDir
    File dir;

    /**
     * The tests rely on the pictures Pictures.slides writes: a.gif of 300 by 200 pixels, b.gif 120
     * wide, and p.tif with three pages 40, 50 and 60 pixels wide.
     */
    @BeforeEach
    void pictures() throws Exception {
        Licence.set(true);
        Pictures.slides(dir);
    }

    @Test
    void swingTiffyShowsThePictureInAWindowSizedToIt() throws Exception {
        // A 900 by 700 picture, larger than the slides, so the window size shows it was fitted to
        // the picture.
        ImageIO.write(picture(900, 700, BufferedImage.TYPE_INT_RGB, 1), "gif", new File(dir, "big.gif"));
        Viewer.freshSettings();
        // SwingTiffy is in the unnamed package, which a named package cannot import, so it is
        // loaded by name and its main is invoked reflectively with a Filename= argument.
        Class.forName("SwingTiffy").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {"Filename=" + new File(dir, "big.gif").getPath()});
        // The window is found by its title, which ends with the file name; if no title matches,
        // frame stays null.
        Frame frame = null;
        for (Frame f : Frame.getFrames())
            if (f.getTitle().endsWith("big.gif"))
                frame = f;
        ImagePanel panel = Viewer.component(frame, ImagePanel.class);
        // Polls until the panel holds an image source before any size is read.
        Viewer.waitFor(() -> panel.imgSrc != null);
        new Viewer().idle();
        assertEquals(900, panel.imgSrc.width);
        // Only a lower bound is checked, since the frame also holds borders and the toolbar; the
        // message shows the actual size.
        assertTrue(frame.getWidth() >= 900 && frame.getHeight() >= 700, frame.getSize().toString());
        JTiffyToolBar toolBar = Viewer.component(frame, JTiffyToolBar.class);
        // A single GIF counts as one page, so the field shows 1 of 1.
        assertEquals("1", toolBar.tfPageNum.getText());
        assertEquals(" / 1", toolBar.lNumPages.getText());
        frame.dispose();
    }

    @Test
    void swingToolbarDrivesThePanel() throws Exception {
        Viewer v = Viewer.start("SwingTiffy", dir, "p.tif", "-BUTTONS10");
        try {
            JTiffyToolBar bar = Viewer.component(v.applet, JTiffyToolBar.class);
            // With this buttons option the print button is hidden; p.tif has three pages.
            assertFalse(bar.printBtn.isVisible());
            assertEquals(" / 3", bar.lNumPages.getText());
            // Swing buttons are clicked on the event thread with invokeAndWait, then idle lets the
            // queued effects of the click run.
            java.awt.EventQueue.invokeAndWait(bar.zoomInBtn::doClick);
            v.idle();
            assertEquals("200%", bar.tfZoom.getText());
            // Page forward goes to page 2 of p.tif, 50 pixels wide.
            java.awt.EventQueue.invokeAndWait(bar.pgFwdBtn::doClick);
            v.idle();
            assertEquals(50, v.panel.imgSrc.width);
            assertEquals("2", bar.tfPageNum.getText());
            assertTrue(bar.thumbnailBtn.isSelected()); // the catalogue is shown
            // Toggling thumbnails off takes the CatalogPanel out of the panel entirely, so the
            // lookup returns null.
            java.awt.EventQueue.invokeAndWait(bar.thumbnailBtn::doClick);
            v.idle();
            assertFalse(bar.thumbnailBtn.isSelected());
            assertNull(Viewer.component(v.panel, CatalogPanel.class));
            // The annotation button stays selected and puts the annotation panel inside the image
            // panel.
            java.awt.EventQueue.invokeAndWait(bar.annotationBtn::doClick);
            v.idle();
            assertTrue(bar.annotationBtn.isSelected());
            assertTrue(v.panel.isAncestorOf(v.panel.annotationPanel)); // the annotation toolbar
        } finally {
            v.close();
        }
    }

    @Test
    void zoomStepsFitsFieldRectangleAndKeys() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            // Zoom steps run 100, 200, 300 and back down to 50: the in button and '+' step up, '-'
            // and the out button step down, and '1' returns to 100%.
            v.click(v.panel.btnZoomIn);
            assertEquals("200%", v.panel.tfZoom.getText());
            v.key('+');
            assertEquals("300%", v.panel.tfZoom.getText());
            v.key('-');
            v.click(v.panel.btnZoomOut);
            assertEquals("100%", v.panel.tfZoom.getText());
            v.click(v.panel.btnZoomOut);
            assertEquals("50%", v.panel.tfZoom.getText());
            v.key('1');
            assertEquals("100%", v.panel.tfZoom.getText());

            // The canvas size is taken while the picture is at 100%, before any fit.
            int width = v.canvas().getWidth();
            int height = v.canvas().getHeight();
            // Fit horizontally sets canvas width over picture width: a 600-pixel canvas gives 600
            // * 100 / 300 = 200%.
            v.click(v.panel.btnFitHoriz);
            assertEquals(Math.round(v.canvas().getWidth() * 100 / 300.0) + "%", v.panel.tfZoom.getText());
            // Fit in window takes the smaller ratio: a 600 by 300 canvas gives min(2.0, 1.5),
            // shown as 150%.
            v.click(v.panel.btnFitInWindow);
            assertEquals(Math.round(Math.min(width / 300.0, height / 200.0) * 100) + "%", v.panel.tfZoom.getText());
            // After '1' resets to 100%, the next key must give the same percent as the fit button,
            // from the same canvas size.
            v.key('1');
            v.key('0'); // fit in window again
            assertEquals(Math.round(Math.min(width / 300.0, height / 200.0) * 100) + "%", v.panel.tfZoom.getText());

            // A number typed without a percent sign is applied when the field is clicked and shown
            // back with the sign.
            v.panel.tfZoom.setText("150");
            v.click(v.panel.tfZoom);
            assertEquals("150%", v.panel.tfZoom.getText());
            v.key('1');
            // At 100% a left-button drag from (100,50) to (200,100) marks 100 by 50 picture
            // pixels. The new factor is the smaller of canvas width / 100 and canvas height / 50;
            // a 600 by 300 canvas gives 6.0. The check allows 0.1.
            double zoom = Math.min(v.canvas().getWidth() / 100.0, v.canvas().getHeight() / 50.0);
            v.drag(100, 50, 200, 100, InputEvent.BUTTON1_DOWN_MASK); // a rectangle of 100 x 50 pixels
            assertEquals(zoom, v.panel.getZoomFactor(0), 0.1);
        } finally {
            v.close();
        }
    }

    @Test
    void zoomOptionsAndSmoothScaling() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "-FH -SMOOTH");
        try {
            // -FH fits to the width at start, giving canvas width * 100 / 300. -SMOOTH starts with
            // smooth scaling on, and '#' turns it off.
            assertEquals(Math.round(v.canvas().getWidth() * 100 / 300.0) + "%", v.panel.tfZoom.getText());
            assertTrue(v.panel.btnScaleSmooth.getToggleState());
            v.key('#');
            assertFalse(v.panel.btnScaleSmooth.getToggleState());
        } finally {
            v.close();
        }
        // The Swing viewer is started again on the same folder with -FW, whose result matches fit
        // in window: the smaller of width / 300 and height / 200.
        v = Viewer.restart("SwingTiffy", dir, "a.gif", "-FW", true);
        try {
            javax.swing.JTextField zoom = Viewer.component(v.applet, JTiffyToolBar.class).tfZoom;
            // The field shows 100% until the fit replaces it, so the test polls for the change
            // before comparing.
            Viewer.waitFor(() -> !zoom.getText().equals("100%"));
            assertEquals(Math.round(Math.min(v.canvas().getWidth() / 300.0, v.canvas().getHeight() / 200.0) * 100) + "%",
                    zoom.getText());
        } finally {
            v.close();
        }
        // p.tif is a bilevel picture; with -FW it does not open at 100%.
        v = Viewer.start("TiffyApplet", dir, "p.tif", "-FW -NOTHUMBNAILS");
        try {
            assertNotEquals("100%", v.panel.tfZoom.getText());
            Viewer.pressLater("OK"); // smooth scaling is always on for bilevel images
            // The OK press is arranged before the key because '#' on this picture brings up a
            // message box; afterwards the toggle reads off.
            v.key('#');
            assertFalse(v.panel.btnScaleSmooth.getToggleState());
        } finally {
            v.close();
        }
    }

    @Test
    void scrollKeysAndRightButtonDrag() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            // At 800% a.gif becomes 2400 by 1600 pixels, larger than the canvas both ways, so both
            // bars are enabled.
            v.panel.tfZoom.setText("800%");
            v.click(v.panel.tfZoom);
            SmartScrollPane pane = v.panel.sScrPane;
            assertTrue(pane.isSbHenabled() && pane.isSbVenabled());
            int line = pane.sbHoriz.getLineIncrement();
            // An arrow key moves one line increment, and with Ctrl one page increment more. End
            // and Home go to the last and first offsets, the last being the picture width less the
            // canvas width.
            v.keyAction(Event.RIGHT, 0);
            assertEquals(line, pane.sbHoriz.getValue());
            v.keyAction(Event.RIGHT, Event.CTRL_MASK);
            assertEquals(line + pane.sbHoriz.getPageIncrement(), pane.sbHoriz.getValue());
            v.keyAction(Event.END, 0);
            assertEquals(2400 - v.canvas().getWidth(), pane.sbHoriz.getValue());
            v.keyAction(Event.HOME, 0);
            assertEquals(0, pane.sbHoriz.getValue());
            v.keyAction(Event.DOWN, 0);
            assertEquals(pane.sbVert.getLineIncrement(), pane.sbVert.getValue());
            // Ctrl with Page Down goes to the bottom, 1600 less the canvas height, and Page Up
            // then moves one page back from there.
            v.keyAction(Event.PGDN, Event.CTRL_MASK);
            assertEquals(1600 - v.canvas().getHeight(), pane.sbVert.getValue());
            v.keyAction(Event.PGUP, 0);
            assertEquals(1600 - v.canvas().getHeight() - pane.sbVert.getPageIncrement(), pane.sbVert.getValue());

            // The Swing bar inside the pane is moved directly on the event thread, to show that
            // the image offset follows the bar.
            javax.swing.JScrollBar bar = (javax.swing.JScrollBar) pane.sbHoriz.getEmbeddedComponent();
            java.awt.EventQueue.invokeAndWait(() -> bar.setValue(400)); // the scrollbar moved
            v.idle();
            assertEquals(400, v.panel.imageOffset().x);
            v.keyAction(Event.HOME, 0);

            // Home resets only the horizontal bar, so the vertical position is read before the
            // drag.
            int top = pane.sbVert.getValue();
            v.drag(200, 200, 104, 136, InputEvent.BUTTON3_DOWN_MASK); // the picture follows the mouse
            // The mouse moved 96 left and 64 up, so the horizontal bar goes from 0 to 96 and the
            // vertical bar moves 64 further down.
            assertEquals(96, pane.sbHoriz.getValue());
            assertEquals(top + 64, pane.sbVert.getValue());
        } finally {
            v.close();
        }
    }

    @Test
    void pagesOfAFileWithTheirBounds() throws Exception {
        // -PAGE2 opens on page 2 of p.tif, the 50-pixel page.
        Viewer v = Viewer.start("TiffyApplet", dir, "p.tif", "-PAGE2 -NOTHUMBNAILS");
        try {
            assertEquals(50, v.panel.imgSrc.width);
            assertEquals("2", v.panel.tfPageNum.getText());
            assertEquals(" / 3", v.panel.lNumPages.getText());
            v.click(v.panel.btnNextPage);
            v.idle();
            assertEquals(60, v.panel.imgSrc.width);
            // On the last page the next button is disabled.
            assertFalse(v.panel.btnNextPage.isEnabled());
            v.key('<');
            v.idle();
            assertEquals(50, v.panel.imgSrc.width);
            // A number past the count is held to the last page, 3, and one below 1 to the first
            // page.
            v.panel.tfPageNum.setText("9");
            v.click(v.panel.tfPageNum);
            v.idle();
            assertEquals("3", v.panel.tfPageNum.getText());
            v.panel.tfPageNum.setText("0");
            v.click(v.panel.tfPageNum);
            v.idle();
            assertEquals(40, v.panel.imgSrc.width);
            assertFalse(v.panel.btnPrevPage.isEnabled());
            // Text that is not a number leaves the field showing the current page, 1.
            v.panel.tfPageNum.setText("two");
            v.click(v.panel.tfPageNum);
            assertEquals("1", v.panel.tfPageNum.getText());
        } finally {
            v.close();
        }
    }

    @Test
    void slideShowPagedAcrossFiles() throws Exception {
        // Three slides separated by semicolons, where p.tif[2] names page 2 of p.tif alone; the
        // counter counts slides, not the pages inside files.
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif;p.tif[2];b.gif", "-NOTHUMBNAILS");
        try {
            assertEquals(300, v.panel.imgSrc.width);
            assertEquals(" / 3", v.panel.lNumPages.getText());
            v.key('>');
            v.idle();
            assertEquals(50, v.panel.imgSrc.width); // page 2 of p.tif
            // Typed slide numbers are held to the range 1 to 3 as pages are: 0 goes to a.gif and
            // 99 to b.gif.
            v.panel.tfPageNum.setText("3");
            v.click(v.panel.tfPageNum);
            v.idle();
            assertEquals(120, v.panel.imgSrc.width);
            assertEquals("3", v.panel.tfPageNum.getText());
            v.panel.tfPageNum.setText("0");
            v.click(v.panel.tfPageNum);
            v.idle();
            assertEquals(300, v.panel.imgSrc.width);
            v.panel.tfPageNum.setText("99");
            v.click(v.panel.tfPageNum);
            v.idle();
            assertEquals(120, v.panel.imgSrc.width);
        } finally {
            v.close();
        }
    }

    @Test
    void aPageSlideIsOnePage() throws Exception {
        // -PAGE3 opens the third slide, which is one page of p.tif.
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif;b.gif;p.tif[2]", "-NOTHUMBNAILS -PAGE3");
        try {
            assertEquals(50, v.panel.imgSrc.width); // page 2 of p.tif, the last slide
            assertEquals("3", v.panel.tfPageNum.getText());
            assertFalse(v.panel.btnNextPage.isEnabled());
            // Forward from the last slide changes nothing: the slide stands for page 2 alone, so
            // p.tif's third page is never reached.
            v.key('>');
            v.idle();
            assertEquals(50, v.panel.imgSrc.width);
            assertEquals("3", v.panel.tfPageNum.getText());
            v.key('<');
            v.idle();
            assertEquals(120, v.panel.imgSrc.width);
            assertEquals("2", v.panel.tfPageNum.getText());
            v.key('>');
            v.idle();
            assertEquals(50, v.panel.imgSrc.width);
            assertEquals("3", v.panel.tfPageNum.getText());
        } finally {
            v.close();
        }
    }

    @Test
    void buttonAndPrintOptions() throws Exception {
        // With this buttons option the save button is hidden. -NOPRINT keeps the print buttons
        // visible but disabled, and -NOTHUMBNAILS leaves no catalogue in the panel.
        Viewer v = Viewer.start("TiffyApplet", dir, "p.tif", "-BUTTONS0110 -NOPRINT -NOTHUMBNAILS");
        try {
            assertFalse(v.panel.btnSave.isVisible());
            assertTrue(v.panel.btnPrint.isVisible());
            assertFalse(v.panel.btnPrint.isEnabled());
            assertFalse(v.panel.btnPrintView.isEnabled());
            assertFalse(v.panel.isAncestorOf(Viewer.component(v.panel, CatalogPanel.class)));
        } finally {
            v.close();
        }
    }

    @Test
    void keyMapFromTheHelpButtonAndF1() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            // The help button is clicked later so this thread can answer the box it opens; press
            // returns the box's text, here the key map.
            v.clickLater(v.panel.btnHelp);
            assertEquals(DemoLocal.s_keyMap, Viewer.press("OK"));
            // The first box must be gone before F1, or the second press could find the old box.
            Viewer.waitFor(() -> OkBox.currentOkBox == null);
            // F1 is sent on the event thread as an old-style KEY_ACTION event through postEvent.
            EventQueue.invokeLater(() -> v.panel.postEvent(new Event(v.panel, 0, Event.KEY_ACTION, 0, 0, Event.F1, 0)));
            assertEquals(DemoLocal.s_keyMap, Viewer.press("OK"));
        } finally {
            v.close();
        }
    }

    @Test
    void saveCopiesTheImageFileOrNothingWhenCancelled() throws Exception {
        // -SAVE enables the save button.
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "-SAVE");
        try {
            File copy = new File(dir, "copy.gif");
            assertTrue(v.panel.btnSave.isEnabled());
            v.clickLater(v.panel.btnSave);
            FileDialog dialog = fileDialog();
            // The dialog proposes the picture's own file name.
            assertEquals("a.gif", dialog.getFile());
            // The name is entered by replacing the text of the dialog field that holds a.gif with
            // the copy's full path.
            for (java.awt.TextField field : Viewer.textFields(dialog))
                if (field.getText().equals("a.gif"))
                    field.setText(copy.getPath()); // the file name typed in
            Viewer.press("Save");
            Viewer.waitFor(copy::exists);
            v.idle();
            // The copy matches the original file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(dir, "a.gif").toPath()), Files.readAllBytes(copy.toPath()));

            // The copy is deleted first, so its absence after Cancel shows that nothing was
            // written.
            copy.delete();
            v.clickLater(v.panel.btnSave);
            fileDialog();
            Viewer.press("Cancel");
            v.idle();
            assertFalse(copy.exists());
        } finally {
            v.close();
        }
    }

    /**
     * Polls all windows until a FileDialog is showing and returns the last one found.
     */
    static FileDialog fileDialog() throws Exception {
        FileDialog[] found = new FileDialog[1];
        Viewer.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof FileDialog && w.isShowing())
                    found[0] = (FileDialog) w;
            return found[0] != null;
        });
        EventQueue.invokeAndWait(() -> { }); // it shows before its peer has set its fields
        return found[0];
    }

    @Test
    void appletCallsOfAPage() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            Class<?> c = v.applet.getClass();
            c.getMethod("zoomIn").invoke(v.applet);
            v.idle();
            assertEquals("200%", v.panel.tfZoom.getText());
            c.getMethod("zoomOut").invoke(v.applet);
            c.getMethod("zoomOut").invoke(v.applet);
            v.idle();
            assertEquals("50%", v.panel.tfZoom.getText());
            // zoomTo takes a factor, so 2.5 shows as 250%.
            c.getMethod("zoomTo", double.class).invoke(v.applet, 2.5);
            v.idle();
            assertEquals("250%", v.panel.tfZoom.getText());
            // loadImage takes a file name; b.gif is 120 pixels wide.
            c.getMethod("loadImage", String.class).invoke(v.applet, "b.gif");
            v.idle();
            assertEquals(120, v.panel.imgSrc.width);
            // Two toggles first add the catalogue to the panel, then remove it.
            c.getMethod("toggleThumbnails").invoke(v.applet);
            v.idle();
            assertTrue(v.panel.isAncestorOf(Viewer.component(v.panel, CatalogPanel.class)));
            c.getMethod("toggleThumbnails").invoke(v.applet);
            v.idle();
            assertNull(Viewer.component(v.panel, CatalogPanel.class));

            v.applet.stop(); // the page is left and visited again
            v.applet.start();
            v.idle();
            // After start the panel is looked up again. It shows a.gif, 300 wide, not the b.gif
            // loaded by call, and one zoom-in gives 200%, so the zoom began again at 100%.
            c.getMethod("zoomIn").invoke(v.applet);
            v.idle();
            ImagePanel again = Viewer.component(v.applet, ImagePanel.class);
            assertEquals(300, again.imgSrc.width);
            assertEquals("200%", again.tfZoom.getText());
        } finally {
            v.close();
        }
    }

    @Test
    void aMessageEndingInALineBreakIsShown() throws Exception {
        Viewer v = Viewer.start("TiffyApplet", dir, "a.gif", "");
        try {
            // The message ends in CR LF; the canvas is then painted into an image so its pixels
            // can be read.
            ImgCanvas canvas = v.canvas();
            EventQueue.invokeAndWait(() -> canvas.drawError(DemoLocal.s_fileNotFoundOrError + "\r\n"));
            BufferedImage shown = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = shown.createGraphics();
            g.setBackground(java.awt.Color.white);
            canvas.paint(g);
            // getRGB returns ARGB values, so the alpha byte is masked off before looking for black
            // in a 200 by 20 band near the top left.
            assertTrue(java.util.Arrays.stream(shown.getRGB(10, 5, 200, 20, null, 0, 200)).anyMatch(c -> (c & 0xffffff) == 0));
        } finally {
            v.close();
        }
    }

    @Test
    void scrollPaneShowsBarsOnlyWhereThePictureIsLarger() throws Exception {
        SmartScrollPane pane = new SmartScrollPane(0, 100, 0, 100, 0, 100, 0, 100);
        Panel viewPort = new Panel(new java.awt.BorderLayout());
        Frame frame = new Frame();
        frame.add(viewPort);
        frame.setSize(400, 300);
        frame.setVisible(true);
        try {
            // The viewport size is read after the frame is shown and laid out.
            int w = viewPort.getWidth(), h = viewPort.getHeight();
            // The bar sizes are the preferred sizes of the Swing bars inside the pane; these are
            // what the visible sizes lose.
            int bar = pane.sbVert.getEmbeddedComponent().getPreferredSize().width;
            int hBar = pane.sbHoriz.getEmbeddedComponent().getPreferredSize().height;
            // A picture one pixel smaller than the viewport each way needs no bars.
            pane.updateScrollbars(viewPort, new java.awt.Dimension(w - 1, h - 1));
            assertFalse(pane.isSbHenabled() || pane.isSbVenabled());
            assertEquals(w, pane.getVisibleWidth(viewPort));
            // Only the height is larger, yet the vertical bar leaves w - bar, less than the
            // picture's w - 1, so the horizontal bar is needed too.
            pane.updateScrollbars(viewPort, new java.awt.Dimension(w - 1, h + 100));
            assertTrue(pane.isSbVenabled());
            assertTrue(pane.isSbHenabled()); // the vertical bar takes width from the picture
            assertEquals(w - bar, pane.getVisibleWidth(viewPort));
            assertEquals(h - hBar, pane.getVisibleHeight(viewPort));
            // The vertical range is the picture height, and a page is the visible height.
            assertEquals(h + 100, pane.sbVert.getMaximum());
            assertEquals(h - hBar, pane.sbVert.getPageIncrement());
            // 5000 is held to the picture height less the visible height: (h + 100) - (h - hBar) =
            // 100 + hBar.
            pane.setVertValue(5000, viewPort, h + 100);
            assertEquals(100 + hBar, pane.getVertValue(viewPort, h + 100)); // held to the end
            // Once the pane is disabled, the full height is visible and the value reads 0.
            pane.disableScrollPane();
            assertFalse(pane.isSbVenabled());
            assertEquals(h, pane.getVisibleHeight(viewPort));
            assertEquals(0, pane.getVertValue(viewPort, h + 100));
        } finally {
            frame.dispose();
        }
    }
}
