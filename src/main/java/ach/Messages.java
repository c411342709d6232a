/*
 * Holds the user-visible English texts as public static Strings that are not final, so each can be
 * reassigned, for example with a translation. The texts fall into groups for the registration
 * notice and its dialog, the licence expiry notes, decoder errors and printing errors. Some pieces
 * are written to be joined to others, so their leading or trailing spaces and line breaks matter.
 */
package ach;

/**
* This class is intended for translatable messages
* of the dialogs, decoders and the registration notice.
*/

public class
Messages  {

// registration notice and its dialog
public static String keepOpenTitleText	    = "Unregistered";
/**
 * Built once, when the class is initialised, from keepOpenTitleText. Reassigning keepOpenTitleText
 * later leaves this title as it was, so the title must be set again on its own.
 */
public static String noticeTitle	    = "Tiffy - " + keepOpenTitleText + " version";
public static String boxCaption	    = "Tiffy image viewer";
/**
 * Lines end with carriage return plus line feed. messageHead and registrationNotice each end with
 * a blank line so that the next piece can follow directly.
 */
public static String messageHead	    = "This copy of Tiffy is not registered.\r\n\r\n";
public static String registrationNotice   = "The trial period is over: TIFF, BMP and PNG images\r\n"
	+		    "and printing need a registration.\r\n\r\n";
public static String messageTail	    = "To register, enter your name and registration code\r\n"
	+		    "with the Edit button.";
public static String nameLabelText	    = "Name";
public static String extraLabelText	    = "Organization";
public static String codeLabelText	    = "Code";
public static String invalidCodeText	    = "invalid";
public static String missingNameText	    = "missing";
public static String clearButtonText	    = "Clear";
public static String editButtonText	    = "Edit";
public static String infoButtonText	    = "Info";
public static String vendorLabelText	    = "Vendor";
public static String yesButtonText	    = "Yes";
public static String noButtonText	    = "No";
/**
 * The key names are padded with spaces so that the descriptions line up, which works only in a
 * fixed-width font.
 */
public static String keyHelpLine1	    = "  Del          delete the selected annotations";
public static String keyHelpLine2	    = "  F1           this key map";

// licence
public static String trialExpired	    = "Trial period expired: please register Tiffy.";
public static String registrationExpired  = "Trial period expired: please register Tiffy to view BMP images.";
public static String expiredNotice	    = "Trial period expired: please register Tiffy to print.";

// decoders
public static String cannotOpenFile	    = "Cannot open file";
public static String decoding		    = "Decoding";
public static String readingImage	    = "Reading image";
public static String cancelled		    = "Cancelled";
public static String operationCancelled   = "Operation cancelled";
public static String lzwUnsupported	    = "LZW compression is not supported";
public static String unsupportedCompression = "Unsupported compression";
public static String unsupportedPixelDepth = "Unsupported pixel depth";

// printing
public static String printDialogTitle	    = "Print";
public static String printErrorTitle	    = "Printing";
/**
 * Ends with a space so that printFailed can follow it directly and read as one sentence.
 */
public static String printErrorPrefix	    = "Print ";
public static String printFailed	    = "job failed.";
public static String printUnavailable	    = "Printing is not available";
public static String errorTitle	    = "Error";
public static String errorPrefix	    = "Error while printing";
/**
 * Starts with a space because it is meant to follow another text directly.
 */
public static String javaVersionNote	    = " with this Java version.";
public static String upgradeNote	    = "Please install Java 1.1 or higher.";
public static String memoryHint	    = "Not enough memory: start Java with more memory (for example -Xmx512m).";


} // Messages
