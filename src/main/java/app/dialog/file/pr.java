/*
 * Reads a binary registration record into a shared table, saves and loads a per-owner settings
 * Hashtable by Java serialization, and shows a notice box when no valid registration is found. The
 * constructor derives the settings file name and the registration resource name from the owner's
 * class name and stores the owner in a static field shared by all instances. load() fills the
 * static properties table from the registration resource, may show the notice and then writes the
 * record back. readProperties() and save() use the settings file that resolvePath() locates.
 * Registration state is kept in static fields, so every instance and the static checks see the
 * same values.
 */
package app.dialog.file;

import ach.Messages;
import ach.OkBox;
import ach.RangeCheck;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

public class pr {

  /**
   * Shared registration table, created by load() when null and read by isRegistered(),
   * writeRegistration() and the notice box.
   */
  public static Hashtable properties = null;

  private static Object owner = null;

  private String fileName;
  private String resourceName;

  /**
   * Keys for the registration number, user name and organisation; save() keeps entries under these
   * keys out of the settings file.
   */
  public static String registrationKey = "R" + "E" + "I" + "H" + "Z" + "A";
  public static String userNameKey = "U" + "SE" + "R" + "N" + "A" + "ME";
  public static String userOrgKey = "U" + "S" + "ER" + "O" + "R" + "G";

  private static String loadResourceName = "p" + "r" + "." + "g" + "if";
  private static String fallbackClassName = "jtpkg.pr";
  public Runnable callback = null;

  /**
   * Incremented by each constructor call; once it is above zero, checkRegistered() returns the
   * cached registeredState.
   */
  static int instanceCount = 0;

  /**
   * Starts at -1 and becomes 1 when registered or 0 when not; load() treats any value up to 0 as
   * not registered.
   */
  static int registeredState = -1;

  private static Frame frame = new Frame("");

  static Class ownerClass;

  public static int getInstanceCount() {
    return instanceCount;
  }

  static boolean isJava11OrLater() {
    // Plain string comparison, so "1.8.0" sorts after "1.1", and "10" also does because '0' sorts
    // after '.'.
    return System.getProperty("java.version").compareTo("1.1") >= 0;
  }

  public pr(Object owner) {
    instanceCount++;
    if ( owner != null)
    {
      String s = owner.getClass().getName();
      String tag = "T" + "I" + "F" + "F" + "Y";
      // If the upper-cased class name contains the five-character tag, the base name becomes the
      // package prefix plus the five characters at the tag; with the tag at index 6 and the last
      // dot before it at 3, the first 4 characters are kept and then the 5 tag characters.
      int idx = s.toUpperCase().lastIndexOf(tag);
      if(idx >= 0)
      {
        int lastDotBefore = s.substring(0,idx).lastIndexOf(".");
        if(lastDotBefore >= 0)
        {
          s = s.substring(0,lastDotBefore+1)
            + s.substring(idx,idx + 5);
        }
        else
          s = s.substring(idx,idx + 5);
      }

      // Without an owner, both names stay null and the static owner keeps its earlier value.
      fileName = s + ".prp";
      resourceName = s + ".t";
      pr.owner = owner;
    }
  }

  /**
   * Returns the name inside a folder under the user's home, named "." plus the name up to its last
   * dot, so "x.prp" goes into ".x". The name must contain a dot, or the substring call throws.
   */
  public String resolvePath( String original)
  {
    // Asks for browser privileges when those security classes exist; any failure, including a
    // missing class, is ignored so that a plain JVM carries on.
    try {
      if (Class.forName(
          "netscape.security.PrivilegeManager") != null) {
        PrivilegeManager.enablePrivilege(
          "UniversalPropertyRead");
        PrivilegeManager.enablePrivilege(
          "UniversalFileAccess");

      }
    } catch (Throwable t) {}

     try {
       if (Class.forName(
           "com.ms.security.PolicyEngine") != null) {
         PolicyEngine.assertPermission(PermissionID.
           FILEIO);
         PolicyEngine.assertPermission(PermissionID.
           PROPERTY);
       }
     } catch (Throwable t) {}

    String userDir = System.getProperty("user.home");

    String javaHome = System.getProperty("java.home");
    String deskDir = System.getProperty("user.dir");
    // When the home equals the Java home, a working directory ending in Desktop loses its last
    // eight characters (Desktop and the separator before it), so "/home/u/Desktop" becomes
    // "/home/u".
    if(userDir.equalsIgnoreCase(javaHome))
    {
      if(deskDir.endsWith("Desktop"))
        userDir = deskDir.substring(0,deskDir.length()-8);
    }
    // hidden folder below the user's home, named after the file
    File hidden = new File(userDir + File.separatorChar + "." +
      original.substring(0,original.lastIndexOf('.')));
    String ret;
    try
    {
      if(!hidden.exists())
        hidden.mkdir();

      // If the folder cannot be created, the file goes straight into programPath instead.
      if(hidden.exists())
        ret = hidden.toString();
      else
        ret = ParamUtil.programPath;

    } catch(Exception e){ ret = ParamUtil.programPath; }

    // Both separators are checked because a path may end with either.
    if(!ret.endsWith("\\") && !ret.endsWith("/"))
      ret += File.separatorChar;

    return ret + original;
  }

  public void save( Hashtable hashTable )
  {
    // Writes nothing on an old runtime or for a null or empty table.
    if(!isJava11OrLater() || (hashTable == null) || hashTable.isEmpty())
      return;

    // The registration entries are taken out before serialization and put back afterwards, so the
    // file never holds them and the caller's table ends with the same entries.
    Integer i = (Integer) hashTable.get(registrationKey);
    if(i != null)
      hashTable.remove( registrationKey);
    String userName = (String) hashTable.get(userNameKey);
    if(userName != null)
      hashTable.remove( userNameKey);
    String userOrg = (String) hashTable.get(userOrgKey);
    if(userOrg != null)
      hashTable.remove( userOrgKey);

    try {
      if (Class.forName( "netscape.security.PrivilegeManager")
          != null) {
        PrivilegeManager.enablePrivilege(
          "UniversalFileAccess");

      }
    } catch (Throwable t) {}

    try {
      if (Class.forName("com.ms.security.PolicyEngine")
          != null) {
        PolicyEngine.assertPermission(PermissionID.FILEIO);
      }
    } catch (Throwable t) {}

    try
    {
      // Overwrites the settings file; any write or serialization error is swallowed.
      FileOutputStream fo = new FileOutputStream( resolvePath(fileName));
      try {
        ObjectOutputStream out = new ObjectOutputStream( fo);
        out.writeObject( hashTable);

        out.flush();
      } finally {
        fo.close();
      }
    } catch(Throwable t) { }

    if(i != null)
      hashTable.put( registrationKey, i);
    if(userName != null)
      hashTable.put( userNameKey, userName);
    if(userOrg != null)
      hashTable.put( userOrgKey, userOrg);
  }

  /**
   * Tries the settings file in the user folder first, then the same name relative to
   * ParamUtil.codeBase or the owner applet's code base. An old runtime, no readable source, or any
   * read or cast error all give an empty table.
   */
  public Hashtable readProperties()
  {
    Hashtable ret = new Hashtable();

    if(!isJava11OrLater())
      return ret;

    try {
      if (Class.forName("netscape.security.PrivilegeManager")
          != null) {
        PrivilegeManager.enablePrivilege(
          "UniversalFileAccess");
      }
    } catch (Throwable t) {}

    try {
      if (Class.forName("com.ms.security.PolicyEngine")
          != null) {
        PolicyEngine.assertPermission(PermissionID.FILEIO);
      }
    } catch (Throwable t) {}

    try {
    InputStream is = null;

    try {
      is = new FileInputStream( resolvePath(fileName));
    } catch( IOException ioe) { } // none in the user folder

    if( is == null)
    {
      URL url = ParamUtil.codeBase;
      if(url == null && owner != null && owner instanceof Applet)
      {
        try { // read code base (the applet location, from which it was loaded)
          url = ((Applet) owner).getCodeBase();
        } catch( Exception ex)
        {
          url = null;
        }
      }
      if(url != null)
      {
        try
        {
          is = (new URL(url, fileName)).openStream();
        } catch( MalformedURLException mue) { }
          catch( IOException ioe) { }
      }
    }

    if(is != null)
    {
      try {
        ObjectInputStream obj = new ObjectInputStream( is);
        ret = (Hashtable) obj.readObject();
      } finally {
        is.close();
      }
    }
    } catch(Throwable t) { }

    return ret;
  }

  /**
   * Writes only when properties holds a number that RangeCheck accepts. The record is an int
   * followed by two encoded UTF strings, the order in which load() reads them. It goes to a URL
   * connection relative to the code base when one is known, otherwise to programPath plus
   * resourceName.
   */
  public void writeRegistration() throws Throwable {

    Integer i = (Integer) properties.get(registrationKey);

    if(i == null || !RangeCheck.isValidKey(i.intValue())) {
      return;
    }

    OutputStream os = null;

    URL url = ParamUtil.codeBase;
    if(url == null && owner != null && owner instanceof Applet)
    {
      try { // read code base (the applet location, from which it was loaded)
        url = ((Applet) owner).getCodeBase();
      } catch( Exception ex)
      {
        url = null;
      }
    }

    if(url != null)
    {
      URLConnection uc = (new URL( url, resourceName)).openConnection();
      os = uc.getOutputStream();
    }
    else
    {
      File f = new File( ParamUtil.programPath + resourceName);
      os = new FileOutputStream( f);
    }

    if( os != null)
    {
      DataOutputStream dos = new DataOutputStream( os);
      if(i != null)
      dos.writeInt(i.intValue());
      else
        dos.writeInt(0);

      String userName = (String) properties.get(userNameKey);
      // Missing names are written as empty strings so that both UTF fields are always present.
      if(userName == null)
        userName = "";
      dos.writeUTF( RangeCheck.encode(userName));
      String userOrg = (String) properties.get(userOrgKey);
      if(userOrg == null)
        userOrg = "";
      dos.writeUTF( RangeCheck.encode(userOrg));

      dos.flush();
      os.close();
    }
  }

  /**
   * Reads the registration record. The bundled resource is used when this class has the name
   * checked below; otherwise resourceName is looked up beside the owner's class.
   */
  public void load() {

    if(properties == null)
      properties = new Hashtable();

    InputStream is = null;
    Class cls = null;
    boolean fallback = false;
    try
    {
      cls = getClass();
    } catch(NoClassDefFoundError nce)    {
    } catch(Throwable t) {
    }

    try {
      if (cls != null && cls.getName().equals(
        "ach.file.pr")) {
        // fallback is set before the offset is raised, so the end of load() lowers it again even
        // if reading throws.
        fallback = true;
        RangeCheck.checkOffset += 10000000;
        is = FileUtils.openResource(loadResourceName, cls);
      } else if (owner != null) {
        is = FileUtils.openResource(resourceName, owner.getClass());

      } else {
        is = FileUtils.openResource(resourceName, null);
      }

      if (is != null) {
        DataInputStream dis = new DataInputStream(is);
        int i = dis.readInt();
        // When the key is valid, all three entries are stored in the shared table.
        if (RangeCheck.isValidKey(i)) {
          String userName = RangeCheck.decode(dis.readUTF());
          String userOrg = RangeCheck.decode(dis.readUTF());
          properties.put(registrationKey, new Integer(i));
          properties.put(userNameKey, userName);
          properties.put(userOrgKey, userOrg);
          registeredState = 1;
        } else
          registeredState = 0;
        is.close();
      }

    } catch (Throwable t) {}

    // registeredState is still -1 when no resource opened, which also counts as not registered.
    if (registeredState <= 0) // not registered
    {
      showMessageBox(null);

      // The check is repeated after the box because the box is given the shared properties table.
      if(isRegistered())
      {
        try
        {
          writeRegistration();
        } catch(Throwable e) {}
      }
    }

    if(fallback)
      RangeCheck.checkOffset -= 10000000;
  }

  /**
   * Also updates registeredState as a side effect; returns false before any load() has created the
   * table.
   */
  public static boolean isRegistered() {
    if(properties == null)
      return false;
    Integer i = (Integer) properties.get(registrationKey);
    boolean ret = (i != null && RangeCheck.isValidKey(i));
    registeredState = ( ret) ? 1 : 0;
    return ret;
  }

  /**
   * Constructing pr increments instanceCount, so only the first call here loads; later calls
   * return the cached state.
   */
  public static int checkRegistered( Object yOwner)
  {
    if(instanceCount > 0)
      return registeredState;

    RangeCheck.checkOffset+=10000000;

    (new pr(yOwner)).load();
    if(isRegistered())
    {
      registeredState = 1;
      return registeredState;
    }
    registeredState = 0;
    RangeCheck.checkOffset-=10000000;

    showMessageBox(null);

    return registeredState;
  }

  /**
   * When registered, the title becomes "Info" and the notice text is cleared. ownerClass is
   * resolved once and cached; if that class is missing, classForName raises NoClassDefFoundError,
   * which sends the lookup to fallbackClassName.
   */
  public static void showMessageBox(final Runnable callback) {

    String title = Messages.noticeTitle;
    if(isRegistered())
    {
      title = "Info";
      Messages.registrationNotice = "";
    }

    Image img = null;

    Class cls = null;

    try
    {
      cls = ownerClass != null ? ownerClass : (ownerClass = pr.classForName(
      "ach.file.pr"));
    } catch(NoClassDefFoundError nce) {
        try
        {
        cls = Class.forName( fallbackClassName);
        } catch( ClassNotFoundException e2) { }
        catch( Throwable t) { }
    }

    img = FileUtils.loadImage(
      "vibrio.gif", cls);

    OkBox okBox = new OkBox(frame, title,
                            Messages.boxCaption,
                            Messages.messageHead
                            + Messages.registrationNotice
                            + Messages.messageTail, img, properties, callback);

    try {
      okBox.show();
    } catch (Throwable t) {
      okBox.cleanUp();
      System.err.println( Messages.messageHead
                         + Messages.registrationNotice
                         + Messages.messageTail);
    }
  }

  /**
   * Uses this instance's callback field, not the callback passed to showMessageBox().
   */
  public void runCallback()
  {
    if(callback != null)
      callback.run();
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, which showMessageBox()
   * catches.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName( name);
    } catch( ClassNotFoundException e)
    {
      throw new NoClassDefFoundError( e.getMessage());
    }
  }

}
