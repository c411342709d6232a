package ach.image;

import ach.Messages;
import ach.OkBox;
import app.dialog.file.pr;
import ach.vectorGraphics.ShapeList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.util.Hashtable;

/** Prints an image based on the properties entered.
 *  The page dimension of the print job is used to guess the page size and
 *  orientation. If auto rotation is allowed and the orientation of the image
 *  differs from the page, a rotated copy of the image is printed. The print
 *  area is selected with a PrintDialog. If JDK1.2 is detected and the JDK1.1
 *  print job is not forced, printing is handed over to PrintImage2.
 *  The method of use is to create an instance and then call start. An optional
 *  BatchPrinter argument is used for batch printing when a page range has been
 *  entered in the print dialog.
 *<pre>
 *	PrintImage(Frame parent, EMemImageSource imgSrc, Hashtable props)
 *	PrintImage(Frame parent, EMemImageSource imgSrc, Hashtable props, BatchPrinter batchPrinter)
 *		parent			Parent Frame for the modal dialogs.
 *		imgSrc			Source image in memory.
 *		props			Hashtable of properties:
 *		batchPrinter	BatchPrinter instance used when batch printing.
 *						If not null and a page range is entered in the print
 *						dialog, batchPrint is called with the print job.
 *						Otherwise the batch is skipped.
 *</pre>
 *  Properties:
 *<pre>
 * Name					Type	Description
 * -----------------------------------------------------------------------
 * "ANNOTATIONS"		ShapeList	Shapes drawn over the printed image.
 * "AUTOROTATEALLOWED"	Boolean	If true, allows auto rotate to occur when orientation
 *							differs between source image and page.
 * "BOTTOMMARGIN"		int		Bottom margin.
 * "FORCEJDK11PRINTJOB"	Boolean	Select JDK1.1 print dialog use even if using JDK1.2.
 * "LEFTMARGIN"			int		Left margin.
 * "ORIENTATION"		Boolean	Orientation value. True = portrait, false = landscape.
 * "PAGESIZE"			String	Page size guessed from the page dimension:
 * 				"Letter", "A4", "A3" or "Tabloid".
 * "RIGHTMARGIN"		int		Right margin.
 * "TOPMARGIN"			int		Top margin.
 * "USERSIZE"			Boolean	Reuse the print area of the image in the dialog.
 *</pre>
 */
public class PrintImage implements Runnable
{
	EMemImageSource imgSrc;
	EMemImageSource imgSrc2;  // Optional 2nd image printed in printArea2.
	Frame parent;
	Hashtable props;
	Thread printThread;
	Rectangle printArea = null;  // Printed area on the page.
	Rectangle printArea2 = null;
	BatchPrinter batchPrinter = null;
	PrintJob printJob;
	Object printerJob;
	boolean forceJDK11PrintJob = false;
	/**
	 * Shared by all instances and bumped after each wait, so every tracked image gets an id of its
	 * own.
	 */
	static int trackId = 136;
	/**
	 * Quarter turns applied to the image: 0, or 3 after auto rotation; the annotations are turned
	 * by the same amount.
	 */
	int rotationIndex;

	/** Constructor for separate thread of printing.
	 */
	public PrintImage(Frame parent, EMemImageSource imgSrc, Hashtable props)
	{
		this.parent = parent;
		this.imgSrc = imgSrc;
		this.props = props;
		pr.checkRegistered(parent);
	}

	/** Constructor for batch printing capability.
	 */
	public PrintImage(Frame parent, EMemImageSource imgSrc, Hashtable props,
		BatchPrinter batchPrinter)
	{
		this.parent = parent;
		this.imgSrc = imgSrc;
		this.props = props;
		this.batchPrinter = batchPrinter;
		pr.checkRegistered(parent);
	}

	/** Alternative constructor using preselected printArea and print job.
	 */
	public PrintImage(Frame parent, EMemImageSource imgSrc, Rectangle printArea,
		PrintJob printJob)
	{
		this.parent = parent;
		this.imgSrc = imgSrc;
		this.props = null;
		this.printArea = printArea;
		this.printJob = printJob;
		pr.checkRegistered(parent);
	}

	/** Alternative constructor using preselected printArea and print job
	 *  and a separate print area for a 2nd image.
	 */
	public PrintImage(Frame parent, EMemImageSource imgSrc, Rectangle printArea,
		EMemImageSource imgSrc2,
		Rectangle printArea2, PrintJob printJob)
	{
		this.parent = parent;
		this.imgSrc = imgSrc;
		this.imgSrc2 = imgSrc2;
		this.props = null;
		this.printArea = printArea;
		this.printArea2 = printArea2;
		this.printJob = printJob;
		pr.checkRegistered(parent);
	}

	/** Start print job.
	 */
	public void start()
	{
		// run() may also be called directly; printThread then stays null and any PrintImage2
		// handover also runs in the calling thread.
		printThread = new Thread(this);
		printThread.start();
	}

	/** Runs the print job. If JDK1.2 detected, creates PrintImage2 instance and
	 *  runs it instead.
	 */
	public void run()
	{
		// Printing needs at least JDK1.1.
		if (System.getProperty("java.version").compareTo("1.1") < 0)
		{
			showOkBox (Messages.errorTitle, Messages.errorTitle +
				Messages.javaVersionNote + "\r\n" + Messages.upgradeNote);
			printThread = null;
			return;
		}
		// Checking for value to force JDK 1.1.
		Boolean forceValue = props != null ? (Boolean) props.get("FORCEJDK11PRINTJOB") : null;
		// A missing flag leaves the field false.
		if (forceValue != null)  forceJDK11PrintJob = forceValue.booleanValue();
		// If JDK1.2 detected and force not set, use alternative print implementation.
		if ( !forceJDK11PrintJob && System.getProperty("java.version").compareTo("1.2") >= 0
			&& printJob == null )  {
			// Handover happens only when no print job was supplied, and keeps this instance's
			// threading mode.
			try {
				if (printThread != null)
					new PrintImage2(parent, imgSrc, props, batchPrinter).start ();
				else
					new PrintImage2(parent, imgSrc, props, batchPrinter).run ();
				}
			catch (Throwable t)
			{
				String errorReport = t.toString();
				// Keeps only the simple class name, e.g. "java.lang.OutOfMemoryError" becomes
				// "OutOfMemoryError".
				errorReport = errorReport.substring(errorReport.lastIndexOf('.') + 1);
				if (errorReport.toUpperCase().indexOf("OUTOFMEMORY") >= 0)
					errorReport = errorReport.concat("\r\n" + Messages.memoryHint);
				showOkBox (Messages.errorTitle, Messages.errorPrefix + ": " + errorReport);
			}
			return;
		}

		// A supplied job is never ended here; only a job obtained below is.
		boolean jobSupplied = printJob != null;
		boolean jobCanceled = false;
		try {
			if (!jobSupplied)
			{
				try
				{
					// These privilege classes may be absent, so any failure is ignored and
					// printing goes on.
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
				// Walks up to the outermost Frame so the system print dialog is owned by the top
				// window.
				Component comp = parent;
				while (comp.getParent() instanceof Frame)  comp = comp.getParent();
				printJob = comp.getToolkit().getPrintJob((Frame)comp, "Bitmap printout", null);
				// getPrintJob returns null when the user cancels.
				jobCanceled = printJob == null;
			}
		} catch (Throwable t)
		{
			// jobCanceled stays false here, so the dialog still opens on the default page while
			// printJob is null.
			showOkBox(Messages.printErrorTitle, t.toString() + "\r\n"
				+ Messages.printErrorPrefix + Messages.errorTitle + "?");
		}
		if (!jobCanceled)
		{
			int screenRes = parent.getToolkit().getScreenResolution();
			Image img = parent.createImage(imgSrc);
			Dimension page;
			int res;
			trackImage (img);
			if (printJob != null)
			{
				page = printJob.getPageDimension();
				res = printJob.getPageResolution();
				// Falls back to 72 when the printer reports 0 or more than the screen, matching
				// the default page below.
				if (res > screenRes  || res == 0)  res = 72;
			}
			else	// Default A4 page at 72 dpi.
			{
				page = new Dimension(595, 842);
				res = 72;
			}
			// Differs from res only when the dialog's resolution is taken below; coordinates then
			// scale by dpi / res.
			int dpi = res;  // Print resolution, scaled against res.
			// Only the props constructors reach this branch, so props must not be null here.
			if (printArea == null)
			{
				boolean portrait = page.height > page.width;
				adjustOrientationAndMargins (props, portrait);
				Boolean autoRotate = (Boolean) props.get("AUTOROTATEALLOWED");
				boolean autoRotateBool = true;
				if (autoRotate != null)
					autoRotateBool = autoRotate.booleanValue();
				// Auto rotation defaults to on; a square image is never rotated.
				if (autoRotateBool && (portrait && imgSrc.width > imgSrc.height ||
					!portrait && imgSrc.width < imgSrc.height) )
				{
					imgSrc = imgSrc.getRotated270();
					rotationIndex = 3;
					img = parent.createImage(imgSrc);
					trackImage (img);
				}
				// Guess the page size from the page area and aspect ratio.
				String pageSize = (String) props.get("PAGESIZE");
				// E.g. the 595 x 842 default has an area of 500990 and a ratio of about 1.415 >
				// 1.35, giving "A4".
				if (page.width * page.height < 850000)
				{
					if (
						(double)page.height/page.width > 1.35
						|| (double)page.height/page.width < 0.735)
					{
						pageSize = "A4";
					} else  pageSize = "Letter";
				} else
				{
					if (
						(double)page.height/page.width > 1.49
						|| (double)page.height/page.width < 0.67)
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
					if (System.getProperty("java.version").compareTo("1.2") >= 0
						&& (forceJdk11 == null || !forceJdk11.booleanValue()) )
					{	// Discard printing and use PrintImage2.
						// Ends this job and reruns with printJob null, which hands over to
						// PrintImage2.
						printArea = null;
						printJob.end();
						printJob = null;
						this.run();
						}
					if (printArea != null)
					{
						try {
							if (printJob instanceof com.ms.awt.WPrintJob)	// It prints at the chosen resolution.
								dpi = dialog.getResolution();	// Otherwise, use true dpi.
							}
						catch (Throwable t) {};
						String strRange = dialog.getPageRange();
						// Without a page range batchPrinter is cleared so the single print below
						// runs; with one, batchPrint does the printing and the single print is
						// skipped.
						if (batchPrinter != null
							&& strRange != null && strRange.length() > 0 && printJob != null)
						{
							// Ignored where WPrintJob is unavailable.
							try
							{
								((com.ms.awt.WPrintJob)printJob).setPageDimensions(
									page.width * dpi / res, page.height * dpi / res);
							} catch (Throwable t) {};
							batchPrinter.batchPrint(printJob, dpi, strRange);
						} else  batchPrinter = null;
					}
				} catch (NoClassDefFoundError e)
				{
					showOkBox(Messages.errorTitle, Messages.printUnavailable +
						Messages.javaVersionNote + "\r\n" + Messages.upgradeNote);
					// Only a job this instance obtained is ended.
					if (printJob != null && !jobSupplied)
						printJob.end();
					return;
				}
			}
			if (printJob != null)
			{
				if (batchPrinter == null || printArea == null)
				{
					if (printArea != null)
					{
						try {
							imgSrc.printArea = printArea;
							Graphics g = printJob.getGraphics();
							if (g != null)
							{
								imgSrc.useProdGauge = true;  // Attempts to use printing gauge.
								try  // Fails where WPrintJob is unavailable.
								{
									((com.ms.awt.WPrintJob)printJob).setPageDimensions(
										page.width * dpi / res, page.height * dpi / res);
									// E.g. with res 72 and dpi 300, x = 72 becomes 72 * 300 / 72 =
									// 300. All of the scaling is skipped if the cast fails first.
									printArea.x = printArea.x * dpi / res;
									printArea.y = printArea.y * dpi / res;
									printArea.width = printArea.width * dpi / res;
									printArea.height = printArea.height * dpi / res;
									if (printArea2 != null)
									{
										printArea2.x = printArea2.x * dpi / res;
										printArea2.y = printArea2.y * dpi / res;
										printArea2.width = printArea2.width * dpi / res;
										printArea2.height = printArea2.height * dpi / res;
									}
								} catch (Throwable t) {};
								g.drawImage(img, printArea.x, printArea.y,
									printArea.x + printArea.width - 1,
									printArea.y + printArea.height - 1, 0, 0,
									imgSrc.width - 1, imgSrc.height - 1, parent);
								imgSrc.useProdGauge = false;
								if (imgSrc2 != null && printArea2 != null)
								{
									imgSrc2.useProdGauge = true;
									g.drawImage(parent.createImage(imgSrc2),
										printArea2.x,
										printArea2.y, printArea2.width,
										printArea2.height, parent);
									imgSrc2.useProdGauge = false;
								}
								// Works on a new ShapeList built from the stored one, turned by
								// rotationIndex and fitted to the print area.
								ShapeList shapeList = props != null ? (ShapeList) props.get("ANNOTATIONS") : null;
								if (shapeList != null)
								{
									ShapeList shapeList2 = new ShapeList(shapeList);
									shapeList2.applyQuadrantRotation(rotationIndex);
									shapeList2.applyBounds(new Rectangle(printArea.x, printArea.y,
										printArea.width, printArea.height));
									shapeList2.drawAll(g, false);
									shapeList2.setAffineTransformAll(shapeList.getAffineTransform());
								}
								g.dispose();
							}
							if (g == null)
							{
								showOkBox(Messages.printErrorTitle, Messages.printErrorPrefix +
									Messages.printFailed);
							}
						} catch (Throwable t)
						{
							// Clears the gauge flag so a failed print does not leave it set.
							imgSrc.useProdGauge = false;
							String errorReport = t.toString();
							errorReport = errorReport.substring(
								errorReport.lastIndexOf('.') + 1);
							if (errorReport.toUpperCase().indexOf("OUTOFMEMORY") >= 0)
								errorReport = errorReport.concat("\r\n" + Messages.memoryHint);
							showOkBox(Messages.errorTitle, Messages.errorPrefix + ": " + errorReport);
						}
					}
					// A supplied print job is left for its owner to end.
					if (!jobSupplied)
						printJob.end();
				}
			}
		}
		printThread = null;
	}

	/** Applies page dimensions in printer resolution units if method is available.
	 */
	public static void setPageDimensions(PrintJob printJob)
	{
		Dimension page = printJob.getPageDimension ();
		try
		{
			((com.ms.awt.WPrintJob)printJob).setPageDimensions(page.width, page.height);
		} catch (Throwable t) {};
	}

	/** Applies page dimensions scaled from 72 dpi to the given dpi if method is available.
	 */
	public static void setPageDimensions(PrintJob printJob, int dpi)
	{
		Dimension page = printJob.getPageDimension ();
		int res = 72;
		try
		{
			((com.ms.awt.WPrintJob)printJob).setPageDimensions(page.width * dpi / res,
				page.height * dpi / res);
		} catch (Throwable t) {};
	}

	/**
	 * The value must be an Integer; a missing key returns defaultValue.
	 */
	static int getIntProp (Hashtable props, String key, int defaultValue)
	{
		Integer m = (Integer) props.get(key);
		if (m != null)
			defaultValue = m.intValue ();
		return defaultValue;
	}

	/** Sets orientation and margins.
	 *  If necessary, corrects for page rotation but keep margin adjacent to sides.
	 */
	static void adjustOrientationAndMargins (Hashtable props, boolean portrait)
	{
		// On an orientation change the margins turn a quarter turn. Portrait to landscape with L1
		// R2 T3 B4 gives L3 R4 T2 B1; landscape to portrait first swaps them, giving L4 R3 T1 B2.
		// Missing margins count as 1000.
		Boolean orientationProp = (Boolean) props.get ("ORIENTATION");
		if (orientationProp != null && orientationProp.booleanValue () != portrait)
		{
			int left   = getIntProp (props, "LEFTMARGIN",   1000);
			int right  = getIntProp (props, "RIGHTMARGIN",  1000);
			int top    = getIntProp (props, "TOPMARGIN",    1000);
			int bottom = getIntProp (props, "BOTTOMMARGIN", 1000);
			if (portrait)
			{
				int temp = left;
				left = right;
				right = temp;
				temp = top;
				top = bottom;
				bottom = temp;
			}
			props.put ("LEFTMARGIN",   new Integer (top));
			props.put ("RIGHTMARGIN",  new Integer (bottom));
			props.put ("TOPMARGIN",    new Integer (right));
			props.put ("BOTTOMMARGIN", new Integer (left));

		}
		// The page's orientation is always stored, even when unchanged.
		props.put ("ORIENTATION", new Boolean (portrait));
	}

	/** OK Box.
	 */
	void showOkBox(String title, String text) {
		(new OkBox(parent, title, text)).show();
	}

	/** Adds image with tracker and waits for it to load.
	 */
	void trackImage (Image img)
	{
		MediaTracker tracker = new MediaTracker (parent);
		tracker.addImage (img, trackId);
		// An interrupt ends the wait early and the image may then be only partly loaded.
		try {tracker.waitForID (trackId);} catch (InterruptedException e) {};
		trackId ++;
	}
}
