/*
 * Stand-in for a printer, which these machines lack: the JDK finds this
 * lookup through META-INF/services/javax.print.PrintServiceLookup and,
 * when the system property tiffy.printer.dir names a folder, offers a
 * print service that renders each printed page into a PNG file there
 * (see FilePrintService). Without the property it offers nothing, so real
 * printers are used as before.
 */
package printer;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class FilePrintServiceLookup extends PrintServiceLookup {

    private static final FilePrintService SERVICE = new FilePrintService();

    public PrintService getDefaultPrintService() {
        return System.getProperty(FilePrintService.DIR_PROPERTY) != null ? SERVICE : null;
    }

    public PrintService[] getPrintServices() {
        PrintService service = getDefaultPrintService();
        return service != null ? new PrintService[] {service} : new PrintService[0];
    }

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || SERVICE.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }
}
