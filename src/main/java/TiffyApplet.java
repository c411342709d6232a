import ach.BevelPanel;
import ach.ImagePanel;
import ach.OkBox;
import app.dialog.file.ParamUtil;
import ach.image.ImageInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;

/**
* This applet demonstrates using the image panel as
* applet.
*/

public class
TiffyApplet
extends Applet
{

ImagePanel imagePanel;


private String m_Filename	= "";
private String m_Options	= "";

private final String PARAM_Filename	= "Filename";
private final String PARAM_Options	= "Options";




void
GetParameters () {


    String		parm;

    parm = getParameter(PARAM_Filename);
    if (parm != null)
	m_Filename		= parm;

    parm = getParameter(PARAM_Options);
    if (parm != null)
	m_Options		= parm;


    }



/**
* Init the applet. Set up GUI, create an image panel.
*/

public
void init() {


    GetParameters();


    setBackground (Color.lightGray);
    setLayout (new BorderLayout());


    ParamUtil.retrieveCodeBase(this);

    try {
	// A name containing ';' is passed to the image panel unchanged. Any other name is resolved as
	// a URL against the document base, not the code base.
	if (m_Filename.indexOf(';') >= 0)
	    imagePanel = new ImagePanel(this, m_Filename, m_Options, true);
	else {
	    URL url = new URL(getDocumentBase(), m_Filename);
	    imagePanel = new ImagePanel(this, url, m_Options, true);
	    }
	BevelPanel bevelPanel = new BevelPanel(2);
	bevelPanel.add(imagePanel);
        // If the URL is malformed, a label replaces the panel and imagePanel stays null. start()
        // then runs init() again.
        add ("Center", bevelPanel);
	}
    catch ( MalformedURLException e) {
	// As error message.
	add(new Label("Can not access image URL "
	    + "\"" + m_Filename + "\""));
	}

    }



/**
* Destroy the applet (do clean up).
*/

public
void destroy() {
    if (imagePanel != null) {
	try {
	    imagePanel.cleanUp();
	    }
	catch (Throwable ex) {}
    	}

    if (System.getProperty("java.version").equals("1.1.5")) {
    	try {
	    Thread.sleep ( 2000L );
    	    }
    	catch ( InterruptedException e ) {
    	    }
	}

}




/**
* Start.
*/

public
void start() {

if (OkBox.currentOkBox != null)
    OkBox.showCurrentOkBox();

if (imagePanel == null) {	// stop() cleaned it up: the page is visited again
    // The old bevel panel or error label is removed first, so init() does not add a second one.
    removeAll();
    init();
    validate();
    }

}



/**
* Stop.
*/

public
void stop() {

    if (OkBox.currentOkBox != null)
	OkBox.currentOkBox.cleanUp();

    // Make 100% cleanup of the applet ...
    if (imagePanel != null)
	imagePanel.cleanUp();

    // Clearing the reference tells start() to rebuild the panel on the next visit.
    imagePanel = null;
    System.gc();



}



/**
* Stepwise zoom in.
*/

public
void zoomIn() {

imagePanel.zoomIn();

}



/**
* Stepwise zoom out.
*/

public
void zoomOut() {

imagePanel.zoomOut();

}



/**
* Zoom to specific scaling factor.
*/

public
void zoomTo(double factor) {

imagePanel.zoom(factor);

}



/**
* Load an image from an URL.
*/

public
void loadImage(String imgName) {

ImageInfo imgInfo = new ImageInfo();
imgInfo.imgName = imgName;
try {
    URL baseURL = getDocumentBase();
    imgInfo.imgURL = new URL(baseURL, imgName);
    }
catch (MalformedURLException ex) {
    // On a malformed URL the error is only printed, and the image info is still passed on.
    System.err.println(ex.toString());
    }
imagePanel.loadImage(imgInfo);

}



/*
 * Set annotations on the image panel.
 */

public
void setAnnotations(String annotations) {

    imagePanel.setAnnotations(annotations);

    }



public
String getAnnotations(boolean resetModified) {

    return imagePanel.getAnnotations(resetModified);

    }


/*
 * Toggle thumbnail view.
 */

public
void toggleThumbnails() {

    imagePanel.toggleThumbnails();

    }



} // TiffyApplet
