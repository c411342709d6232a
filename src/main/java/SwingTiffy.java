import ach.ImagePanel;
import ach.JTiffyToolBar;
import ach.OkBox;
import app.dialog.file.ParamUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.ToolTipManager;

/*

@<applet code="SwingTiffy.class" id=Tiffy name="Tiffy applet"
    width=728 height=420>
<param name="Filename" value="Buildings.tif">
</applet>

*/

/**
 * This applet demonstrates using an image panel showing the tiff
 * content with additional button bars.
 */

public class
SwingTiffy
extends JApplet
implements WindowListener
{
/**
 * Stays false in applet mode. main sets it to true before calling init(), which decides between
 * argument and HTML parameters and between file and URL loading.
 */
boolean isStandalone = false;




/**
 * Parameter names. To change a name of a parameter,
 * you need only make a single change.
 * Simply modify the value of the parameter string below.
 */

final String PARAM_Filename	= "Filename";
final String PARAM_Options	= "Options";


/**
 * Default parameter values.
 */
String m_Filename		= "";
String m_Options		= "";


ImagePanel imagePanel;
JTiffyToolBar toolBar;
GridBagLayout gb;
GridBagConstraints gc;




/** Constructor */
public SwingTiffy() {
    // Both init() and jbInit() reuse one constraints object. Values set for the toolbar carry over
    // to the image panel unless they are overwritten.
    gb 	= new GridBagLayout();
    gc 	= new GridBagConstraints();
    }



/**
 * Get a parameter value. If application, than read from the
 * command line args[]. In applet mode (no args), read from the HTML
 * definition of the Applet. For application mode, parameter names
 * should be given as "name=value".
 */

    String
GetParameter (

    String		parm,		// keyword
    String		args[] )	// command line args


{
    String		val;


    // A null array means applet mode. init() passes null when not standalone.
    if ( args == null )		// applet mode?
	return (getParameter(parm));


    // Matching is a case-insensitive prefix test on "name=", and the last matching argument wins.
    // For example, filename="a.tif" yields a.tif. A trailing quote is stripped only if a leading
    // quote was stripped.
    parm += "=";
    val = null;
    int len = parm.length();
    for (int i = 0; i < args.length; i++) {
	// The length check keeps substring from throwing on arguments shorter than "name=".
	if (args[i].length() >= len
	    && parm.equalsIgnoreCase(args[i].substring(0, len))) {
	    val	= args[i].substring(parm.length());
	    if (val.startsWith("\"")) {
		val = val.substring(1);
		if (val.endsWith("\"")) {
		    val = val.substring(0, val.length()-1);
		    }
		}
	    }
	}
    return (val);


}




/**
 * Get parameters. In application mode, plain arguments are used
 * as filenames (url) or as options, if starting with "-" or "/"
 * character. In applet mode, the parameters are take from the HTML
 * applet tag as "Filename" and "Options".
 */

    void
GetParameters (

    String		args[] )


{
    String		parm;

    parm = GetParameter(PARAM_Filename, args);
    if (parm != null)
	m_Filename		= parm;

    parm = GetParameter(PARAM_Options, args);
    if (parm != null)
	m_Options		= parm;

    if (args != null) {
	for (int i = 0; i < args.length; i++) {
	    // Options from plain arguments are appended after any Options= value, separated by spaces.
	    // For example, -a and /b give "-a /b". Any value starting with "/" counts as an option,
	    // not a file name.
	    if (args[i].indexOf('=') < 0) { //not key=value arg, must be url
		String val = args[i];
		if (val.startsWith("\"")) {
		    val = val.substring(1);
		    if (val.endsWith("\"")) {
			val = val.substring(0, val.length()-1);
			}
		    }
		if (val.startsWith("-")
		    || val.startsWith("/")) {
		    if (m_Options.length() == 0)
			m_Options += val;
		    else {
			m_Options += " ";
			m_Options += val;
			}
		    }
		else {
		    if (m_Filename == "")
			m_Filename = val;
		    }
		}
	    }
	}
}

/**
 * Initialize the applet, build GUI elements.
 */
public void init() {

    // In standalone mode, main has already parsed the command line before init().
    if ( !isStandalone )
	GetParameters(null);

    ParamUtil.retrieveCodeBase(this);

    // Create the toolbar.
    toolBar = new JTiffyToolBar();

    // A layout failure is only printed, and the image panel is still created.
    try  {
        jbInit ();
	}
    catch (Exception e) {
        e.printStackTrace();
	}


    try  {
    	if (isStandalone) {
	    // Only an "http:" prefix is loaded as a URL. Any other name, including https, is passed as
	    // a file name.
	    if (m_Filename != null &&
		    m_Filename.toLowerCase().startsWith("http:")) {
		imagePanel =
		    new ImagePanel(this,
		    new URL(m_Filename), m_Options, false);
		}
	    else {
		imagePanel =
		    new ImagePanel(this, m_Filename, m_Options, false);
		}
	    }
	else {
	    // In applet mode the name is resolved against the code base.
	    imagePanel =
		new ImagePanel(this,
		new URL(getCodeBase(), m_Filename), m_Options, false);
	    if (!isStandalone) gc.insets = new Insets(0, 2, 2, 2);
	    }
        // fill BOTH, weightx 1 and REMAINDER are inherited from jbInit(). weighty 1 gives the
        // image panel all spare height, while the toolbar keeps its preferred height.
        gc.weighty = 1;
        gb.setConstraints(imagePanel, gc);
        getContentPane ().add (imagePanel);

	// Connect the toolbar to the image panel for callbacks.
	toolBar.setImagePanel (imagePanel);


	// Use heavyweight tooltip popups.
	javax.swing.ToolTipManager.sharedInstance().setLightWeightPopupEnabled
	    (false);
	}

    catch ( java.net.MalformedURLException e)  {
        // On a malformed URL imagePanel stays null. paint() and destroy() check for that.
        e.printStackTrace();
	}


}



/**
 * GUI layout initialization.
 */

private void
jbInit ()	throws Exception {

    setSize( 728, 420 );

    getContentPane ().setLayout (gb);

    if ( !isStandalone )
	gc.insets = new Insets(2, 2, 0, 2);

    gc.fill 	= GridBagConstraints.BOTH;
    gc.weightx	= 1;
    // Ending the row here puts the image panel on the next row, below the toolbar.
    gc.gridwidth = GridBagConstraints.REMAINDER;	//end row
    gb.setConstraints(toolBar, gc);
    getContentPane ().add (toolBar);

    }



/**
 * Start the applet.
 */

public void
start() {


    // With no file name the program exits after the message box. In a browser, System.exit may
    // throw, so the exception is swallowed.
    if ((m_Filename == null) || (m_Filename.length() == 0)) {
	Frame frame = new Frame("");
	 new OkBox(frame,
	    "Missing filename", "Please specify image name(s) as parameters.")
	    .show();
	destroy();
	try {
	    System.exit(0);
	    }
	catch (Exception e) {}
    	}


}



/**
 * Stop the applet.
 */

public void
stop() {

    if (OkBox.currentOkBox != null)
	OkBox.currentOkBox.cleanUp();

    System.gc();
}




/**
 * Destroy the applet.
 */

public void
destroy() {

    // try to finish clean up

    if (imagePanel != null)
        imagePanel.cleanUp();

    if (System.getProperty("java.version").equals("1.1.5")) {
    	try {
	    Thread.sleep(2000L);
    	    }
    	catch ( InterruptedException e ) {
	    }
	}
}



/**
 * Get Applet information.
 * @return a string describing the applet
 */

public String
getAppletInfo() {

    return "Applet-Information";
}





/**
 * Get parameter info.
 */

public String[][]
getParameterInfo() {

    String[][] info =
	{
	//	Parameter Name		Kind of Value		Description
	{	"FileName",		"String",	"Image file name"},
	{	"Options",		"String",	"Optional parameters"}
	};
    return info;


}


/**
 * Main method for stand alone usage.
 */
public static void
main (String args[] )
{
    SwingTiffy tiffy = new SwingTiffy();
    tiffy.isStandalone = true;
    JFrame frame = new JFrame();

    frame.addWindowListener (tiffy);
    frame.getContentPane ().add (tiffy, BorderLayout.CENTER);

    tiffy.GetParameters(args);
    frame.setTitle
	("Tiffy Demo using Swing UI - " + tiffy.m_Filename);

    frame.setSize (728, 420);	// before init(): the loaded image may enlarge it

    tiffy.init();
    tiffy.start();

    Toolkit.getDefaultToolkit().getScreenSize();

    frame.setVisible (true);
}

/**
 * Paint. (Shadow)
 */
    public void
paint(Graphics g) {


     super.paint(g);	// calls paintComponents

    // The panel is repainted only if it has not updated itself since the last paint. The flag is
    // cleared at the end of paint.
    if (imagePanel != null && !imagePanel.frameUpdated )
        imagePanel.repaint();

    // In applet mode, a 2-pixel bevel is drawn inside the bounds. This matches the 2-pixel insets.
    // For a width of 728, the outer right line is at x=727 and the inner one at x=726.
    if ( !isStandalone ) {
        int width = size().width;
        int height = size().height;
        g.setColor(Color.lightGray);
        g.drawLine(0, 0, width-2, 0);
        g.drawLine(0, 0, 0, height-2);
        g.setColor(Color.white);
        g.drawLine(1, 1, width-3, 1);
        g.drawLine(1, 1, 1, height-3);
        g.setColor(Color.gray);
        g.drawLine(1, height-2, width-2, height-2);
        g.drawLine(width-2, 1, width-2, height-2);
        g.setColor(Color.black);
        g.drawLine(0, height-1, width-1, height-1);
        g.drawLine(width-1, 0, width-1, height-1);
	}


    if (imagePanel != null)
        imagePanel.frameUpdated = false;
}



 public void
 windowClosed(WindowEvent ev) { }


 public void
 windowDeiconified(WindowEvent ev) { }


 public void
 windowIconified(WindowEvent ev) { }


    public void
    windowActivated(WindowEvent ev) { }

    public void
    windowDeactivated(WindowEvent ev) { }

    public void
    windowOpened(WindowEvent ev) { }

    public void
    windowClosing(WindowEvent ev) { 

    // Closing the frame ends the whole program after cleanup.
    destroy();

    System.exit(0);
    }


}
