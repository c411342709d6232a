/*
 * Holds the labels of the print dialog as public static Strings that are not final, so each can be
 * reassigned with a translation. They fall into groups for the buttons, page settings, print
 * range, size and location of the printout, and the preview switch.
 */
package ach;

/**
* This class is intended for translatable labels
* of the print dialog.
*/

public class
PrintDialogLocal  {

/**
 * All users share the one static field, so a reassignment applies wherever the field is read after
 * it.
 */
public static String s_OK		    = "OK";
public static String s_cancel		    = "Cancel";

/**
 * s_pageFormat holds the label for the paper. Code that sets or reads that label must use this
 * field name.
 */
public static String s_pageSettings	    = "Page settings";
public static String s_pageFormat	    = "Paper";
public static String s_orientation	    = "Orientation";
public static String s_portrait	    = "Portrait";
public static String s_landscape	    = "Landscape";
public static String s_margins		    = "Margins";
public static String s_leftright	    = "left, right";
public static String s_topbottom	    = "top, bottom";
public static String s_PrintJobType	    = "Print job";
public static String s_JDK11compatible    = "JDK 1.1 compatible";

public static String s_range		    = "Range";
public static String s_pageRange	    = "Pages";
public static String s_currentPage	    = "Current page";
public static String s_allPages	    = "All pages";
public static String s_selection	    = "Selection";
public static String s_example		    = "example";

public static String s_size		    = "Size";
public static String s_fitToPage	    = "Fit to page";
public static String s_keepProp	    = "Keep proportions";
public static String s_userSize	    = "User size";
public static String s_origSize	    = "Original size";

public static String s_location	    = "Location";
public static String s_centerPage	    = "Centered";
public static String s_locateAt	    = "Locate at";
public static String s_showPreview	    = "Show preview";


} // PrintDialogLocal
