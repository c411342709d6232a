import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Does a browser's part for an applet: shows it in a Frame, serves its
 * parameters and the current folder as its document and code base, starts
 * it, and stops and destroys it when the window closes.
 * <pre>
 *   java -cp target/classes examples/AppletHost.java TiffyApplet Filename=image.tif Options=-FW
 * </pre>
 */
@SuppressWarnings("removal")
public class AppletHost {

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getConstructor().newInstance();
        // A later argument with the same name in any letter case replaces an earlier one.
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // as a browser finds them
        // Only "name=value" arguments become parameters. One with no '=' or starting with '=' is
        // skipped, and "Options=" gives an empty value.
        for (int i = 1; i < args.length; i++)
            if (args[i].indexOf('=') > 0)
                params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        // The current folder as a directory URL, so that a relative image name resolves inside it.
        URL base = new File(".").getAbsoluteFile().toURI().toURL();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            // No context: the applet must not need one.
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        Frame frame = new Frame(args[0]);
        frame.add(applet);
        frame.setSize(800, 600);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Stopped before it is destroyed, as a browser does.
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        // Initialized and started before the frame is shown.
        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
