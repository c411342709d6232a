/*
 * Stand-in for a printer, which these machines lack: a print service that
 * the JDK's printing (java.awt.print.PrinterJob and Toolkit.getPrintJob)
 * uses like a real printer. Its job renders every page of the Printable or
 * Pageable it is given into a PNG file at the page's size (one pixel a
 * point), named tiffy-<job>-<page>.png, in the folder that the system
 * property tiffy.printer.dir names. Found through FilePrintServiceLookup.
 */
package printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class FilePrintService implements PrintService {

    public static final String DIR_PROPERTY = "tiffy.printer.dir";

    private static final DocFlavor[] FLAVORS = {
        DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
    private static final Class[] CATEGORIES = {
        Copies.class, Media.class, OrientationRequested.class, PageRanges.class, JobName.class};
    private static int jobs = 0;

    public String getName() {
        return "Tiffy file printer";
    }

    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {
            public PrintService getPrintService() {
                return FilePrintService.this;
            }

            public PrintJobAttributeSet getAttributes() {
                return null;
            }

            // Listeners are dropped, so no print job events ever reach them, unlike a job of a
            // real print service, which reports its progress to them.
            public void addPrintJobListener(PrintJobListener listener) {
            }

            public void removePrintJobListener(PrintJobListener listener) {
            }

            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
            }

            public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
            }

            // The request attributes are ignored. Copies, page ranges and orientation chosen in a
            // print dialog change nothing: every page is written once, at the size its PageFormat
            // gives.
            public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
                try {
                    printPages(doc.getPrintData());
                } catch (IOException | PrinterException e) {
                    throw new PrintException(e);
                }
            }
        };
    }

    /**
     * Renders each page into a PNG file.
     */
    static void printPages(Object data) throws IOException, PrinterException {
        int job;
        synchronized (FilePrintService.class) {
            job = ++jobs;
        }
        File dir = new File(System.getProperty(DIR_PROPERTY, "."));
        dir.mkdirs();
        Pageable pageable = data instanceof Pageable ? (Pageable) data : null;
        for (int i = 0; pageable == null || pageable.getNumberOfPages() == Pageable.UNKNOWN_NUMBER_OF_PAGES
                || i < pageable.getNumberOfPages(); i++) {
            PageFormat format = pageable != null ? pageable.getPageFormat(i) : new PageFormat();
            Printable printable = pageable != null ? pageable.getPrintable(i) : (Printable) data;
            BufferedImage page = new BufferedImage((int) Math.ceil(format.getWidth()),
                    (int) Math.ceil(format.getHeight()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, page.getWidth(), page.getHeight());
            int result = printable.print(g, format, i);
            g.dispose();
            if (result == Printable.NO_SUCH_PAGE)
                break;
            ImageIO.write(page, "png", new File(dir, "tiffy-" + job + "-" + (i + 1) + ".png"));
        }
    }

    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet(new PrinterName(getName(), null));
    }

    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category == PrinterName.class ? category.cast(new PrinterName(getName(), null)) : null;
    }

    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return flavor.equals(FLAVORS[0]) || flavor.equals(FLAVORS[1]);
    }

    public Class<?>[] getSupportedAttributeCategories() {
        return CATEGORIES.clone();
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        for (int i = 0; i < CATEGORIES.length; i++)
            if (CATEGORIES[i] == category)
                return true;
        return false;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        if (category == Copies.class)
            return new Copies(1);
        if (category == Media.class)
            return MediaSizeName.ISO_A4;
        if (category == OrientationRequested.class)
            return OrientationRequested.PORTRAIT;
        if (category == PageRanges.class)
            return new PageRanges(1, Integer.MAX_VALUE);
        if (category == JobName.class)
            return new JobName("Tiffy", null);
        return null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
            AttributeSet attributes) {
        if (category == Copies.class)
            return new CopiesSupported(1, 99);
        if (category == Media.class)
            return new MediaSizeName[] {MediaSizeName.ISO_A4, MediaSizeName.NA_LETTER};
        if (category == OrientationRequested.class)
            return new OrientationRequested[] {OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE};
        return getDefaultAttributeValue(category);
    }

    /**
     * Only the category is checked, so a value outside what getSupportedAttributeValues offers,
     * such as 200 copies, is still reported as supported.
     */
    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
        return isAttributeCategorySupported(attribute.getCategory());
    }

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }
}
