/*
 * Holds the user-visible English labels, menu texts, messages and help text as public static
 * String fields that other code reads by name. The fields are not final, so any code can reassign
 * them at run time, for example to show another language, and later reads see the new text.
 */
package ach;

/**
* This class is intended for translatable labels.
*/

public class
DemoLocal  {

/**
 * Code that copied a value into a local or a widget before a reassignment keeps the old text, so a
 * replacement only shows where the field is read again.
 */
public static String s_cancel		    = "Cancel";
public static String s_error		    = "Error";
/**
 * The capitalisation of a field name does not follow its text: s_Save holds lower-case "save",
 * while s_cancel holds "Cancel".
 */
public static String s_Save		    = "save";
public static String s_Download	    = "download";
public static String s_print		    = "print";
public static String s_printView	    = "print current view";
public static String s_smooth		    = "smooth";
public static String s_fast		    = "fast";
public static String s_zoomIn		    = "zoom in";
public static String s_zoomOut		    = "zoom out";
public static String s_navigation	    = "navigation";
public static String s_origSize	    = "original size (1:1)";
public static String s_fitInWindow	    = "fit in window";
public static String s_fitHorizWindow   = "fit horizontally";
public static String s_scaleSmooth	    = "antialiasing (scale smooth)";

/**
 * Kept apart from s_Annotations, which differs only in capitals, so a caller can pick the
 * lower-case form for menu items and the capitalised one for titles.
 */
public static String s_annotations      = "annotations";
public static String s_Annotations      = "Annotations";

public static String s_firstPage	    = "first page";
public static String s_pageFwd	    = "page forward";
public static String s_pageBack	    = "page back";
public static String s_preview	    = "preview";

public static String s_invert	    = "invert";
public static String s_rot090	    = "90\u00b0 rotation";
public static String s_rot180	    = "180\u00b0 rotation";
public static String s_rot270	    = "270\u00b0 rotation";
public static String s_mirror	    = "mirror  horizontal";
public static String s_flip                = "flip vertical";

public static String s_help		    = "help";
public static String s_keyMap		    = "Key map";
public static String s_keyHelpTitle	    = "View functions";
/**
 * Lines end in CR LF and the key column is padded with spaces, so the table only lines up when
 * shown in a multi-line text area with a fixed-width font.
 */
public static String s_keyHelpInfoText  = "Key         Scaling function\r\n"
	+ 	    "\r\n"
	+   "  1            original 1:1 view\r\n"
	+   "  0            proportional zoom to window\r\n"
	+   "  +            zoom in\r\n"
	+   "  -            zoom out\r\n"
	+   "  P            print...\r\n"
	+   "  #            smooth scaling (antialiasing)\r\n"
	+   "  >            Next page in multi document TIFF file\r\n"
	+   "  <            Previous page in multi document TIFF file\r\n"
	+ 	    "Zooming into a user defined area is possible by dragging with the mouse.\r\n"
	+ 	    "\r\n"
	+ 	    "Scrolling functions:\r\n"
	+ 	    "The visible area can be moved using the cursor control keys,\r\n"
	+ 	    "page scrolling available with page up/down keys and Ctrl-arrow keys\r\n"
	+ 	    "Pos1/End, Ctrl-page up/down will jump to beginning/end of the image.\r\n"
	+ 	    "You can also drag the current view with the right mouse button and last\r\n"
	+ 	    "but not least there is a separate navigation view (grabhand button).\r\n"
	+ 	    "\r\n"
	+ 	    "Note:\r\n"
	+ 	    "Smooth scaling allows a significant improvement of the display quality\r\n"
	+ 	    "especially for line drawings and scanned text documents, when the image\r\n"
	+ 	    "is scaled to a smaller size. Depending on the images size you may consider\r\n"
	+ 	    "delays. Smooth scaling is available with Java 1.1 or higher.";

public static String s_Printing	    = "Printing";
public static String s_eventModel	    = "Java 1.1 Event Model";
public static String s_java11required	    = "Please install Java 1.1 or higher.";
/**
 * The leading space lets it follow a feature name directly: s_eventModel + s_notSupportedByVM
 * gives "Java 1.1 Event Model not supported with this Java VM.".
 */
public static String s_notSupportedByVM   = " not supported with this Java VM.";

public static String s_security	    = "Security";
/**
 * The trailing space lets it precede a right, so s_appletNoRightFor + s_listingFiles reads "Applet
 * has no sufficient rights for listing files".
 */
public static String s_appletNoRightFor   = "Applet has no sufficient rights for ";
public static String s_listingFiles	    = "listing files";
public static String s_activatedByDefault = "activated by default";
public static String s_forBilevelImages   = "for bilevel (b/w) images";

public static String s_fileNotFoundOrError = "File not found or error reading";
/**
 * Also ends in a space so it joins a format name, such as s_PNGformat, into one sentence.
 */
public static String s_VMnotSupport	    = "This Java virtual machine does not support ";
public static String s_PNGformat		    = "PNG format";

/**
 * Names of the annotation drawing tools, from selection through shapes to text, memo and stamp.
 */
public static String s_select 		= "select";
public static String s_Rectangle	 	= "Rectangle";
public static String s_Oval	 		= "Oval";
public static String s_Polygon	 	= "Polygon";
public static String s_Freehand	 	= "Freehand";
public static String s_Text	 		= "Text";
public static String s_Memo	 		= "Memo";
public static String s_Stamp	 		= "Stamp";

public static String s_Settings 		= "Settings";
public static String s_XORMode	 	= "XOR Mode";
public static String s_Background 	= "Background";
public static String s_Filling		= "Filling";
public static String s_Outline		= "Outline";
public static String s_Foreground 	= "Foreground";
public static String s_Color		= "Color";
public static String s_Font		= "Font format";
public static String s_Add		= "Add";

public static String s_Image		= "Image";
public static String s_URL		= "URL";
public static String s_Apply		= "Apply";

public static String s_Search		= "Search";

/**
 * A single line of usage hint, likely shown while the matching tool is active, so it carries no
 * line breaks.
 */
public static String s_PolygonHelp	= "Polygon: Click for line points, drag for freehand, finalize with doubleclick";

public static String s_PointerHelp	= "Pointer: Select annotation (multiple with shift-key) and move; delete with Del-key";


} // DemoLocal
