package ach.image;

/**
 * Prints a range of pages with a print job that the print dialog started.
 */
public interface BatchPrinter {

    /**
     * @param printJob    a java.awt.PrintJob or a java.awt.print.PrinterJob
     * @param resolution  the preferred print resolution
     * @param pageRange   the pages to print (like "ALL" or "1;3-6")
     */
    void batchPrint(Object printJob, int resolution, String pageRange);
}
