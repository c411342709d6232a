package ach;

import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.ImgProdObserver;
import app.dialog.file.ParamUtil;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.image.ImageProducer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The thumbnail catalogue: a scrolling column (or row) with a small picture
 * of each image of a slide show and of each page of a multi-page file,
 * loaded in the background through ImageInfo. A page of a file is named
 * "name[page]". When all are loaded, an ImagePanel.CATALOGFINISHED event
 * with the names of all entries goes to the target. A click on a thumbnail
 * selects it and has the target show it, as its Enter key does.
 */
public class CatalogPanel extends Panel implements ImgProdObserver, Runnable {
    private boolean vertical;
    private Component target;
    private boolean multipleSelection;
    private ScrollPane scroller = new ScrollPane();
    private Panel entries = new Panel();
    private Vector thumbs = new Vector();
    private String[] names;
    private Dimension thumbSize;
    private Thread loader = null;
    private boolean loaded = false;
    /**
     * Per thread, because an old loader may still be running while addImageList() starts a new
     * one.
     */
    private ThreadLocal lastThumb = new ThreadLocal(); // made by imageProducerUpdate() in the loading thread

    /**
     * @param vertical           the thumbnails in a column, else in a row
     * @param target             the component that shows the images, null for the parent
     * @param multipleSelection  more than one thumbnail may be selected
     */
    public CatalogPanel(boolean vertical, Component target, boolean multipleSelection) {
        this.vertical = vertical;
        this.target = target;
        this.multipleSelection = multipleSelection;
        setLayout(new BorderLayout());
        scroller.add(entries);
        add("Center", scroller);
    }

    public Dimension getPreferredSize() {
        return getSize();
    }

    /**
     * Loads the thumbnails of the images in the background.
     * @param names      the image names (URLs or files, "name[page]" for a page)
     * @param thumbSize  the size a thumbnail fits in
     * @param gap        the space between thumbnails
     */
    public synchronized void addImageList(String[] names, Dimension thumbSize, int gap) {
        this.names = names;
        this.thumbSize = thumbSize;
        entries.removeAll();
        // GridLayout(0, 1) is one column with any number of rows; GridLayout(1, 0) is one row.
        entries.setLayout(vertical ? new GridLayout(0, 1, gap, gap) : new GridLayout(1, 0, gap, gap));
        thumbs.removeAllElements();
        loaded = false;
        // Replacing loader makes an older thread stop at its next check of loader == me and drop
        // what it was loading.
        loader = new Thread(this);
        loader.start();
    }

    public void run() {
        Thread me = Thread.currentThread();
        // A local copy, so that a list set meanwhile doesn't change the array this loop walks.
        String[] list = names;
        for (int i = 0; i < list.length && loader == me; i++) {
            String name = list[i];
            ImageInfo info = load(name, 0);
            // A multi-page file gets one entry a page. The entry just loaded becomes "name[1]" and
            // pages 2 on follow. A name that already ends in "]" isn't expanded.
            if (!name.endsWith("]") && info.numPages > 1) {
                ((Thumb) lastThumb.get()).name = name + "[1]";
                for (int p = 2; p <= info.numPages && loader == me; p++)
                    load(name + "[" + p + "]", p);
            }
        }
        // A loader replaced by a newer list posts nothing.
        if (loader != me)
            return;
        String[] all = new String[thumbs.size()];
        for (int i = 0; i < all.length; i++)
            all[i] = ((Thumb) thumbs.elementAt(i)).name;
        // Set before the event is posted; clicks are ignored until then.
        loaded = true;
        Component t = target != null ? target : getParent();
        if (t != null)
            t.postEvent(new Event(t, ImagePanel.CATALOGFINISHED, all));
    }

    /**
     * Loads an entry the way the image panel loads its image.
     */
    private ImageInfo load(String name, int page) {
        ImageInfo info = new ImageInfo();
        String file = name;
        // "a.tif[3]" is file "a.tif", page 3. A name starting with '[' isn't split. If the
        // brackets hold no number, the file is still cut before '[' and the page passed in is
        // kept.
        int i = name.lastIndexOf('[');
        if (name.endsWith("]") && i > 0) {
            file = name.substring(0, i);
            try {
                page = Integer.parseInt(name.substring(i + 1, name.length() - 1));
            } catch (NumberFormatException e) {
            }
        }
        info.imgName = file;
        // Page 0 leaves the page ImageInfo starts with.
        if (page > 0)
            info.page = page;
        try {
            // With a document base, names resolve against it. Without one, only names containing
            // "://" get a URL; others stay file names.
            if (ParamUtil.documentBase != null)
                info.imgURL = new URL(ParamUtil.documentBase, file);
            else if (file.indexOf("://") > 0)
                info.imgURL = new URL(file);
        } catch (MalformedURLException e) {
        }
        info.setAsynchronousTools(getToolkit(), this, false);
        // Cleared, so that the thumbnail of an earlier entry isn't taken for this one.
        lastThumb.set(null);
        try {
            info.createImageProducer(); // calls imageProducerUpdate()
        } catch (Exception e) {
        }
        // An exception, or a producer that never called back, still gives an entry with the
        // message. So there is always a Thumb below.
        if (lastThumb.get() == null)
            imageProducerUpdate(null, DemoLocal.s_fileNotFoundOrError, info);
        Thumb thumb = (Thumb) lastThumb.get();
        thumb.name = name;
        // Locked against addImageList(), so that an entry of a replaced list isn't added after the
        // panel was cleared.
        synchronized (this) { // not to a newer list
            if (loader != Thread.currentThread())
                return info;
            thumbs.addElement(thumb);
            entries.add(thumb);
        }
        validate();
        return info;
    }

    /**
     * Makes the thumbnail of a loaded image, or an entry with the message.
     */
    public void imageProducerUpdate(ImageProducer producer, String errorMsg, ImageInfo info) {
        Image img = null;
        if (errorMsg == null && producer != null) {
            // Another producer is taken into memory in this thread.
            EMemImageSource src = producer instanceof EMemImageSource
                    ? (EMemImageSource) producer : new EMemImageSource(producer, false);
            // Polls every 50 ms. An interrupt aborts, and abort() sets errorMsg, which ends the
            // loop.
            while (!src.isComplete() && src.errorMsg == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    src.abort();
                }
            }
            errorMsg = src.errorMsg;
            if (errorMsg == null) {
                // Scaled to the size NavDialog.calcFitInDim() gives for the image inside
                // thumbSize.
                Dimension d = NavDialog.calcFitInDim(thumbSize, new Dimension(src.width, src.height));
                img = createImage(src.extractMemImgRegion(0, 0, src.width, src.height, d.width, d.height));
            }
        }
        // The image is null on an error; the Thumb then shows the message instead.
        lastThumb.set(new Thumb(img, errorMsg));
    }

    /**
     * @return the names of the selected entries
     */
    public String[] getSelected() {
        // In the order of the entries.
        Vector selected = new Vector();
        for (int i = 0; i < thumbs.size(); i++)
            if (((Thumb) thumbs.elementAt(i)).selected)
                selected.addElement(((Thumb) thumbs.elementAt(i)).name);
        String[] result = new String[selected.size()];
        selected.copyInto(result);
        return result;
    }

    public void setSelectedAll(boolean state) {
        for (int i = 0; i < thumbs.size(); i++)
            ((Thumb) thumbs.elementAt(i)).setSelected(state);
    }

    public void setSelected(int index, boolean state) {
        if (index >= 0 && index < thumbs.size())
            ((Thumb) thumbs.elementAt(index)).setSelected(state);
    }

    /**
     * A thumbnail (or the message why there is none) with its name.
     */
    class Thumb extends Canvas {
        String name;
        Image img;
        String msg;
        boolean selected = false;

        Thumb(Image img, String msg) {
            this.img = img;
            this.msg = msg;
        }

        void setSelected(boolean state) {
            if (selected != state) {
                selected = state;
                repaint();
            }
        }

        public Dimension getPreferredSize() {
            // 4 pixels of margin on each side of the picture, and 16 below it for the label.
            return new Dimension(thumbSize.width + 8, thumbSize.height + 24);
        }

        public void paint(Graphics g) {
            int w = getWidth();
            g.setColor(selected ? Color.blue : getBackground());
            // The selection is a blue band behind the picture area only, not behind the label.
            g.fillRect(0, 0, w, thumbSize.height + 8);
            FontMetrics fm = g.getFontMetrics();
            if (img != null) {
                // Centered across the width, and vertically within the picture area below the
                // 4-pixel margin.
                g.drawImage(img, (w - img.getWidth(this)) / 2, 4 + (thumbSize.height - img.getHeight(this)) / 2, this);
            } else {
                g.setColor(Color.white);
                g.fillRect(4, 4, thumbSize.width, thumbSize.height);
                g.setColor(Color.black);
                // the message, wrapped into the thumbnail's width
                StringTokenizer words = new StringTokenizer(msg == null ? "" : msg);
                String line = "";
                int y = 4 + fm.getAscent();
                while (words.hasMoreTokens()) {
                    String word = words.nextToken();
                    // Wrapped at 8 pixels less than the box width and drawn from x 8, so the text
                    // keeps 4 pixels inside the white box. A single word that is too wide still
                    // gets a line of its own.
                    if (line.length() > 0 && fm.stringWidth(line + " " + word) > thumbSize.width - 8) {
                        g.drawString(line, 8, y);
                        y += fm.getHeight();
                        line = word;
                    } else
                        line = line.length() > 0 ? line + " " + word : word;
                }
                g.drawString(line, 8, y);
            }
            // Only the part after the last '/' or '\', e.g. "img/a.tif[2]" gives "a.tif[2]". A
            // label wider than the thumbnail starts at x 2.
            String label = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            g.setColor(Color.black);
            g.drawString(label, Math.max(2, (w - fm.stringWidth(label)) / 2), thumbSize.height + 8 + fm.getAscent());
        }

        public boolean mouseDown(Event e, int x, int y) {
            if (!loaded)
                return true;
            if (!multipleSelection)
                setSelectedAll(false);
            setSelected(true);
            Component t = target != null ? target : CatalogPanel.this.getParent();
            // An Enter key press on the target, so that it shows the selection as its Enter key
            // does.
            t.postEvent(new Event(t, 0, Event.KEY_PRESS, 0, 0, '\n', 0));
            return true;
        }
    }
}
