package app.dialog.file;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 *    This class provides basic utility functions for parameters, paths,
 *    resources and properties.<BR>
 *    Description:  ParamUtil contains the methods necessary to interface with the pr class.<BR>
 *
**/

public class ParamUtil {

  // the installation directory
  public static String programPath = "";
  // the location from where the applet was loaded
  public static URL codeBase = null;
  // the applet URL's document base
  public static URL documentBase = null;

  /**
  * retrieveParameters() returns the parameters stored inside a String given
  * to it separated by a given char.<BR>
  * Please note: if one parameter contains a separator char, you can
  * write "quotes" around it;  for example, the String xxx,"Line 1, Line 2",yyy
  * with a separator ',' would return
  * <UL>
  * <LI>xxx</LI>
  * <LI>Line 1, Line 2</LI>
  * <LI>yyy</LI>
  * </UL>
  * @param in the String containing the parameters
  * @param sep value of separator char
  * @return String array with each element equal to one parameter.
  *         If only one parameter is given, the array has size 1.
  *
  *  <pre><code>
  *  String orig = "Test one,\" two, three\" four";
  *
  *  String[] par = ParamUtil.retrieveParameters(orig, ' ');
  *
  *  for(String p : par )
  *    System.out.println("    # "+p);
  * </code></pre>
  *
  */

  public static String[] retrieveParameters(String in, char sep) {

    // The first pass splits on every separator and ignores quotes. Adjacent separators give empty
    // elements, so "a,,b" with ',' yields three entries, the middle one empty.
    Vector<String> v = new Vector<String>();
    int next = -1;
    int lastNext = 0;
    while (true) {
      lastNext = next;
      // next starts at -1, so the first search begins at index 0 and the first piece starts at
      // index 0.
      next = in.indexOf(sep, next + 1);
      if (next >= 0) {
        v.addElement(in.substring(lastNext + 1, next));
      } else {
        v.addElement(in.substring(lastNext + 1));
      }
      if (next < 0) {
        break;
      }
    }
    /* check for quotes:
     * one,"two, three"
     */
    for (int i = 0; i < v.size(); i++) {
      // The second pass joins pieces that belong to one quoted parameter and puts back the
      // separator the first pass consumed.
      if (v.elementAt(i).startsWith("\"")) { // start
        String ts = v.elementAt(i).substring(1);
        int ii = i;
        // now look for end
        while (ii < v.size() - 1 && !v.elementAt(ii).endsWith("\"")) {
          ii++;
          if (i < ii) {
            ts += sep + v.elementAt(ii);
          }
        }
        v.setElementAt(ts.endsWith("\"") ? ts.substring(0, ts.length() - 1) : ts, i); // remove trailing "
        // This always removes at index i + 1, because each removal shifts the next merged piece
        // into that slot; it runs ii - i times.
        for (int u = i + 1; u <= ii; u++) {
          v.removeElementAt(i + 1);
        }
      }
    }
    String[] s = new String[v.size()];
    for (int i = 0; i < s.length; i++) {
      s[i] = v.elementAt(i);
    }
    return s;
  }

  /**
   * returns an array of String representing the parameters (the tokens)
   * contained in a String.  The parameter's separator is a blank
   * @param in a String containing the parameters
   * @return  String array containing one parameter per element.  For more detail
   * refer to retrieveParameters(String in, char sep)
   * @see #retrieveParameters(java.lang.String,char)
   */
  public static String[] retrieveParameters(String in) {
    return retrieveParameters(in, ' ');
  }

  /**
   * determines the FOLDER in which the class of the given object resides.
   * The result is stored in programPath and ends with a separator char.
   *
   * @param startObject an object to start the directory search with.  This object may
   * NOT be an array or interface.
   * @param defaultReturnValue if not null and not empty, it is used as the
   * program path instead of the folder found
   */
  public static void retrieveProgramPath(Object startObject,
    String defaultReturnValue) {

    // The package dots are kept, so the search looks for a file literally named like
    // app.Main.class directly in each entry's folder.
    String s = startObject.getClass().getName();

    s = s + ".class";
    String classPath = System.getProperty("java.class.path");
    int j;
    do {

      // Entries are split on ';'. The loop runs once more after the last ';' to handle the
      // remaining entry.
      j = classPath.indexOf(';');
      String part;

      if (j < 0) {
        part = classPath;
      } else {
        part = classPath.substring(0, j);
        classPath = classPath.substring(j + 1);
      }
      File fl;
      // For a jar, the class file is looked for beside the jar. A bare jar name gets a "." folder
      // prefix so getParent() is not null.
      if (part.toUpperCase().endsWith(".JAR")) {
        // the part is a jar file: look next to it
        if (part.indexOf(File.separatorChar) < 0) {
          part = "." + File.separatorChar + part;
        }
        File f = new File(part);
        fl = new File(f.getParent(), s);
      } else {
        fl = new File(part, s);
      }
      if (fl.isFile()) {
        // The first matching entry wins.
        programPath = new File(fl.getParent()).getAbsolutePath();
        break;
      }
    }
    while (j >= 0);

    // A non-empty default replaces any folder found. The current directory is used only when
    // nothing was found.
    if (defaultReturnValue != null && defaultReturnValue.length() > 0) {
      programPath = defaultReturnValue;
    } else if (programPath == null || programPath.length() == 0) {
      programPath = new File(".").getAbsolutePath();
    }
    // This strips a trailing "." as left by new File(".").getAbsolutePath(); "/home/x/." becomes
    // "/home/x/" here and "/home/x" below.
    if (programPath.endsWith(".")) {
      programPath = programPath.substring(0, programPath.length() - 1);
    }
    if (programPath.endsWith(File.separator)) {
      programPath = programPath.substring(0, programPath.length() - 1);
    }
    // A bare drive such as "c:" becomes "C:\." so it names the drive root.
    if (programPath.endsWith(":")) { // for c:
      programPath = programPath.substring(0, 1).toUpperCase() +
        programPath.substring(1) + File.separatorChar + ".";
    }
    // After this, programPath ends with exactly one separator.
    programPath = programPath + File.separatorChar;
  }

  /**
   * Tries to find the location which loaded the calling java class.  This function
   * is useful if the starting class was an applet.
   *
   */
  public static void retrieveCodeBase(Applet applet) {
    try { // read code base (the applet location, from which it was loaded)
      codeBase = applet.getCodeBase();
      documentBase = applet.getDocumentBase();
    } catch (Exception ex) {
      // codeBase is cleared so readers fall back to local paths.
      codeBase = null;
      if (programPath == null) {
        retrieveProgramPath(applet, null);
      }
    }
  }

  /**
   * The method loads a resource file (for example an icon or a properties file)
   * which is in the same FOLDER as the given class.
   * @param name the name of the resource
   * @param cls the class the resource belongs to
   * @return the content of the resource as an array of bytes
   */
  public static byte[] getResourceAsByteArray(String name, Class cls) throws
    IOException {
    // load rsc
    return FileUtils.readStream(FileUtils.openResource(name, cls), false, -1);
  }

  /**
   * asks for a file name
   */
  public static String getFilename(Frame f, FilenameFilter fnf,
    String startDir, String dialogTitle, int type) throws IOException {
    return FileUtils.getFilename(f, fnf, startDir, dialogTitle, type);
  }

  /**
   * copies a file given by a URL to a local file
   */
  public static int netFileToLocalFile(URL uFrom, String sTo, boolean doExit) throws
    MalformedURLException, IOException {
    return FileUtils.netFileToLocalFile(uFrom, sTo, doExit);
  }

  /**
   * Reads a file described by a URL from the network.
   * @param url the URL of the file to be loaded
   * @param doExit passed on to the file reader
   * @return byte[] content of the file
   * @throw IOException in case of an error
   * @throw MalformedURLException address is not in URL format
   */

  public static byte[] netFileToRam(URL url, boolean doExit) throws
    MalformedURLException, IOException {
    return FileUtils.netFileToRam(url, doExit);
  }

  /**
   * loads the properties stored for the given object
   * @return <CODE>Hashtable</CODE> of properties
   */
  public static Hashtable loadProps(Object check) {
    // load() fills the shared static registration table; readProperties() then returns a separate
    // table read from the settings file.
    pr ps = new pr(check);
    ps.load();
    return ps.readProperties();
  }

  /**
   * stores the given properties for the given object
   */
  public static void saveProps(Hashtable h, Object check) {
    pr ps = new pr(check);
    ps.save(h);
  }

}
