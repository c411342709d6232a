/*
 * Prints an in-memory image through a java.awt.print PrinterJob. Unless a job is supplied, run
 * first shows the system print dialog; unless a print area is supplied, it then shows PrintDialog,
 * guesses the page size, and turns the chosen area into a Paper and PageFormat. Printing goes
 * through a PageRenderer, either as a Printable or as a one-page Book. It shares the props
 * Hashtable with PrintImage, including orientation, margins, PAGESIZE and ROTATIONINDEX. The
 * static helpers let a caller append pages to a Book one at a time with printImage and then print
 * it with printBook.
 */
package ach.image;

import ach.Messages;
import ach.OkBox;
import app.dialog.file.pr;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.util.Hashtable;

/** Print dialog used with JDK1.2 PrinterJob implementation.
 *  It runs either in a new Thread after start or in the calling thread via run.
 *  If the JDK1.1 print job is forced in the print dialog, printing is handed
 *  over to a new PrintImage thread.
 */
public class PrintImage2 implements Runnable
{
	EMemImageSource imgSrc;
	Frame parent;
	Hashtable props;
	Thread printThread;
	Rectangle printArea = null;  // Printed area on the page.
	BatchPrinter batchPrinter = null;
	/**
	 * Held as Object and cast to PrinterJob at each use; it is non-null once a job was supplied or
	 * obtained.
	 */
	Object printerJob;


	/** Constructor for batch printing capability.
	 */
	public PrintImage2(Frame parent, EMemImageSource imgSrc, Hashtable props,
		BatchPrinter batchPrinter)
	{
		this.parent = parent;
		this.imgSrc = imgSrc;
		this.props = props;
		this.batchPrinter = batchPrinter;
		pr.checkRegistered(parent);
	}

	/** Alternative constructor using preselected printArea and printer job.
	 */
	public PrintImage2(Frame parent, EMemImageSource imgSrc, Rectangle printArea, PrinterJob printerJob)
	{
		this.parent = parent;
		this.imgSrc = imgSrc;
		this.props = null;
		this.printArea = printArea;
		this.printerJob = printerJob;
		pr.checkRegistered(parent);
	}


	/** Start print job.
	 */
	public void start()
	{
		// With printThread set, run hands a forced JDK1.1 job to PrintImage via start rather than
		// run.
		printThread = new Thread(this);
		printThread.start();
	}

	/** Runs the print job using a JDK1.2 PrinterJob.
	 */
	public void run()
	{
		// A supplied job skips the system print dialog, but PrintDialog still runs if printArea is
		// null.
		boolean jobSupplied = printerJob != null;
		boolean jobCanceled = false;
		try {
			if (!jobSupplied)
			{
				try
				{
					// Each privilege request runs only where its class loads, and any failure is
					// swallowed so printing goes on without it.
					if (Class.forName("netscape.security.PrivilegeManager") != null)
						netscape.security.PrivilegeManager.enablePrivilege(
						"UniversalPrintJobAccess");
				} catch (Throwable t) {};
				try
				{
					if (Class.forName("com.ms.security.PolicyEngine") != null)
						com.ms.security.PolicyEngine.assertPermission(
						com.ms.security.PermissionID.PRINTING);
				} catch (Throwable t) {};
				printerJob = java.awt.print.PrinterJob.getPrinterJob();
				// printDialog returns false on cancel, so nothing after this is done except
				// clearing printThread.
				jobCanceled = !((java.awt.print.PrinterJob)printerJob).printDialog();
			}
		} catch (Throwable t)
		{
			showOkBox(parent, Messages.printErrorTitle, t.toString() + "\r\n"
				+ Messages.printErrorPrefix + Messages.errorTitle + "?");
			// Any failure while getting the job is treated as a cancel.
			jobCanceled = true;
		}
		if (!jobCanceled)
		{
			Image img = parent.createImage(imgSrc);
			java.awt.print.PageFormat pageFormat =
				((java.awt.print.PrinterJob)printerJob).defaultPage();
			java.awt.print.Paper paper = pageFormat.getPaper();
			// PageFormat and Paper measure in 1/72 inch points, so 72 is the base against which
			// the dialog's dpi is scaled.
			int res = 72;
			if (printArea == null)
			{
				double height = pageFormat.getHeight();
				double width = pageFormat.getWidth();
				boolean portrait = height > width;
				PrintImage.adjustOrientationAndMargins (props, portrait);
				Boolean autoRotate = (Boolean) props.get("AUTOROTATEALLOWED");
				boolean autoRotateBool = true;
				if (autoRotate != null)
					autoRotateBool = autoRotate.booleanValue();
				if (autoRotateBool && (portrait && imgSrc.width > imgSrc.height ||
					!portrait && imgSrc.width < imgSrc.height) )
				{
					// A quarter turn is stored as ROTATIONINDEX 3 when the image's long side
					// crosses the page's, and 0 otherwise.
					imgSrc = imgSrc.getRotated270();
					props.put("ROTATIONINDEX", new Integer(3));
					img = parent.createImage(imgSrc);
				} else  props.put("ROTATIONINDEX", new Integer(0));
				// Guess the page size from the page area and aspect ratio.
				String pageSize = (String) props.get("PAGESIZE");
				// Traced with standard sizes in points: Letter 612x792 has area 484704 and ratio
				// 1.29, so Letter; A4 595x842 has ratio 1.42, so A4; A3 842x1191 is over the area
				// limit with ratio 1.41, so A3; Tabloid 792x1224 has ratio 1.55, so Tabloid.
				if (height * width < 850000)
				{
					if (
						height / width > 1.35
						|| height / width < 0.735)
					{
						pageSize = "A4";
					} else  pageSize = "Letter";
				} else
				{
					if (
						height / width > 1.49
						|| height / width < 0.67)
					{
						pageSize = "Tabloid";
					} else  pageSize = "A3";
				}
				props.put("PAGESIZE", pageSize);
				try
				{
					PrintDialog dialog = new PrintDialog(parent, Messages.printDialogTitle,
						imgSrc.width, imgSrc.height, imgSrc.horizDpi,
						res, img, props);
					// Optionally reuse the print area of the image as default location.
					Boolean userSize = (Boolean) props.get("USERSIZE");
					if (imgSrc.printArea != null && userSize != null && userSize.booleanValue())
						dialog.setPrintArea(imgSrc.printArea);
					dialog.show();
					printArea = dialog.getPrintArea();
					Boolean forceJdk11 = (Boolean)props.get("FORCEJDK11PRINTJOB");
					// The same props go to PrintImage, which sees the forced flag and uses the
					// JDK1.1 job; printArea is cleared, so this instance prints nothing.
					if (forceJdk11 != null && forceJdk11.booleanValue())
					{	// Discard printing and use PrintImage.
						printArea = null;
						if (printThread != null)
							(new PrintImage(parent, imgSrc, props, batchPrinter)).start();
						else
							(new PrintImage(parent, imgSrc, props, batchPrinter)).run();
					}
					if (printArea != null)
					{
						// A copy, so printArea stays in dialog coordinates for the dpi scaling and
						// for imgSrc.printArea.
						Rectangle areaInPointSize = new Rectangle(printArea);
						Dimension paperDimension = dialog.getPaperDimension();
						if (paperDimension.height > paperDimension.width)
						{
							pageFormat.setOrientation(
								java.awt.print.PageFormat.PORTRAIT);
						} else
						{
							// Landscape paper is swapped to portrait and the area rotated onto it.
							// Example: paper 842x595 becomes 595x842, and area (100,50,300,200)
							// becomes (50, 842-300-100=442, 200, 300).
							paperDimension.setSize (paperDimension.height,
								paperDimension.width);
							areaInPointSize.setBounds(areaInPointSize.y,
								paperDimension.height - areaInPointSize.width
								- areaInPointSize.x,
								areaInPointSize.height,
								areaInPointSize.width);
							pageFormat.setOrientation(
								java.awt.print.PageFormat.LANDSCAPE);
						}
						paper.setSize(paperDimension.width, paperDimension.height);
						if (paperDimension.width >= areaInPointSize.width
							&& paperDimension.height >= areaInPointSize.height)
						{
							paper.setImageableArea(areaInPointSize.x, areaInPointSize.y,
								areaInPointSize.width, areaInPointSize.height);
						} else
						{	// Print area doesn't fit the paper, use 10mm margins.
							// 10 mm at 72 points per inch is about 28.35 points on each side.
							double buffer = 10 * res / 25.4;
							paper.setImageableArea(buffer, buffer,
								paperDimension.width - 2 * buffer,
								paperDimension.height - 2 * buffer);
						}
						pageFormat.setPaper(paper);
						int dpi = dialog.getResolution ();
						// Example: a 360 point wide area at 300 dpi gives 1500 pixels, so a wider
						// image is replaced by a source built from its full region at the target
						// size of 1500 pixels.
						int imgWidth  = printArea.width  * dpi / res;
						int imgHeight = printArea.height * dpi / res;
						if (imgWidth < imgSrc.width)
						{
							imgSrc = new EMemImageSource(imgSrc.extractMemImgRegion(
								0, 0, imgSrc.width, imgSrc.height, imgWidth, imgHeight
								), true);
							img = parent.createImage(imgSrc);
						}
						String strRange = dialog.getPageRange();
						// With a page range, batchPrint takes the job, and batchPrinter stays
						// non-null, so the single-image print below is skipped.
						if (batchPrinter != null
							&& strRange != null && strRange.length() > 0 && printerJob != null)
						{
							batchPrinter.batchPrint(printerJob, dpi, strRange);
						} else  batchPrinter = null;
					}
				} catch (NoClassDefFoundError e)
				{
					showOkBox(parent, Messages.errorTitle, Messages.printUnavailable +
						Messages.javaVersionNote + "\r\n" + Messages.upgradeNote);
					return;
				}
			}
			if (printerJob != null)
			{
				if (batchPrinter == null || printArea == null)
				{
					if (printArea != null)
					{
						try {
							imgSrc.printArea = printArea;
							PageRenderer renderer = new PageRenderer(img,
								imgSrc.width, imgSrc.height,
								printArea.getSize(), props);
							// A renderer with several pages is set as a Printable with the format;
							// a single page goes into a one-page Book.
							if (renderer.pageCount(pageFormat) > 1)
							{
								((java.awt.print.PrinterJob)printerJob).setPrintable(
									renderer, pageFormat);
							} else
							{
								java.awt.print.Book book = new java.awt.print.Book();
								book.append(renderer, pageFormat);
								((java.awt.print.PrinterJob)printerJob).setPageable(book);
							}
							// The flag is reset after print and again in the catch, so a failure
							// does not leave it set.
							imgSrc.useProdGauge = true;
							// Attempts to use printing gauge.
							((java.awt.print.PrinterJob)printerJob).print();
							imgSrc.useProdGauge = false;
							if (printerJob == null)
							{
								showOkBox(parent, Messages.printErrorTitle, Messages.printErrorPrefix +
									Messages.printFailed);
							}
						} catch (Throwable t)
						{
							imgSrc.useProdGauge = false;
							String errorReport = t.toString();
							// Only the text after the last dot is kept, so
							// "java.lang.OutOfMemoryError" becomes "OutOfMemoryError", which adds
							// the memory hint.
							errorReport = errorReport.substring(
								errorReport.lastIndexOf('.') + 1);
							if (errorReport.toUpperCase().indexOf("OUTOFMEMORY") >= 0)
								errorReport = errorReport.concat("\r\n" + Messages.memoryHint);
							showOkBox(parent, Messages.errorTitle, Messages.errorPrefix + ": " + errorReport);
						}
					}
				}
			}
		}
		printThread = null;
	}

	/** Prints the printer job, using the given Book as pageable if not null.
	 */
	public static void printBook(Object printerJob, Object book)
	{
		java.awt.print.PrinterJob realPrinterJob = (java.awt.print.PrinterJob)printerJob;
		// With a null book, the Pageable or Printable already set on the job is printed.
		if (book != null)
			realPrinterJob.setPageable((java.awt.print.Book) book);
		try
		{
			realPrinterJob.print();
		} catch (java.awt.print.PrinterException e)
		{
			e.printStackTrace ();
			// The method is static, so a new Frame owns the message box.
			showOkBox(new Frame(), Messages.printErrorTitle, Messages.printErrorPrefix + Messages.printFailed + "\r\n" + e.getMessage());
		}
	}

	/** Returns Dimension of default page size.
	 */
	public static Dimension getPageDimension(Object printerJob)
	{
		java.awt.print.PageFormat pageFormat =
			((java.awt.print.PrinterJob)printerJob).defaultPage();
		Dimension pageDimension =
			new Dimension((int)pageFormat.getWidth(), (int)pageFormat.getHeight());
		// A non-portrait PageFormat reports rotated sizes, so swapping gives portrait paper terms.
		// Example: landscape 792x612 returns 612x792.
		if (pageFormat.getOrientation() != java.awt.print.PageFormat.PORTRAIT)
			pageDimension.setSize(pageDimension.height, pageDimension.width);
		return (pageDimension);
	}

	/** Appends a page for the image to the Book, creating the Book if null,
	 *  and returns it. Page size is in 1/72" PostScript points.
	 */
	public static Object printImage(Object printerJob, Object book, Image img,
		int imgWidth, int imgHeight, Dimension prodPageDimension,
		double pageLeftMargin, double pageTopMargin, double pageWidth, double pageHeight,
		Hashtable props)
	{
		java.awt.print.PrinterJob realPrinterJob = (java.awt.print.PrinterJob)printerJob;
		props.put("ROTATIONINDEX", new Integer(0)); // the page's shapes are turned with its image
		PageRenderer renderer = new PageRenderer(img,
			imgWidth, imgHeight, prodPageDimension, props);
		java.awt.print.PageFormat pageFormat = realPrinterJob.defaultPage();
		java.awt.print.Paper paper = pageFormat.getPaper();
		// The Paper's imageable area is in unrotated paper coordinates, so for other orientations
		// the margins and sizes are given swapped.
		if (pageFormat.getOrientation() == java.awt.print.PageFormat.PORTRAIT)
			paper.setImageableArea(pageLeftMargin, pageTopMargin, pageWidth, pageHeight);
		else  paper.setImageableArea(pageTopMargin, pageLeftMargin, pageHeight, pageWidth);
		pageFormat.setPaper(paper);
		java.awt.print.Book bookRealBook;
		if (book != null)
			bookRealBook = (java.awt.print.Book) book;
		else  bookRealBook = new java.awt.print.Book();
		// Set to the page count before appending, so the third call on one Book gets 2.
		renderer.firstPage = bookRealBook.getNumberOfPages();
		bookRealBook.append(renderer, pageFormat);
		return bookRealBook;
	}

	static void showOkBox(Frame frame, String title, String text) {
		(new OkBox(frame, title, text)).show();
	}

}
