package app.dialog.file;

import ach.Gauge;
import ach.Messages;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 *    File, stream and resource helpers of the dialogs and decoders.<BR>
 *    Where a method takes showGauge, true shows the progress of reading
 *    in a Gauge (used where the user waits for the data).
 */
public class FileUtils {

  /**
   * Reads from the file's current position until the buffer is full or the
   * file ends.
   * @return the number of bytes read
   */
  public static int readInto(RandomAccessFile file, byte[] buffer) throws IOException {
    int count = 0, n;
    // This stops when read returns 0 or -1. A short count means the file ended, and 0 means it was
    // already at its end.
    while (count < buffer.length && (n = file.read(buffer, count, buffer.length - count)) > 0)
      count += n;
    return count;
  }

  /**
   * Reads from the stream until the buffer is full or the stream ends.
   * @return the number of bytes read
   */
  public static int readInto(InputStream in, byte[] buffer) throws IOException {
    int count = 0, n;
    while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0)
      count += n;
    return count;
  }

  /**
   * Fills the buffer from the stream.
   * @throws java.io.EOFException if the stream ends before
   */
  public static void readFully(DataInputStream in, byte[] buffer) throws IOException {
    in.readFully(buffer);
  }

  /**
   * Reads the whole content of a URL.
   */
  public static byte[] readBytes(URL url, boolean showGauge) throws IOException {
    URLConnection connection = url.openConnection();
    InputStream in = connection.getInputStream();
    try {
      // getContentLength gives -1 when the length is unknown. readStream then shows no gauge.
      return readStream(in, showGauge, connection.getContentLength());
    } finally {
      in.close();
    }
  }

  /**
   * Reads a stream to its end.
   * @param length  the expected length, or -1 if unknown
   */
  public static byte[] readStream(InputStream in, boolean showGauge, int length) throws IOException {
    // The expected length presizes the buffer. An unknown or zero length starts at 8192 bytes.
    ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 8192);
    Gauge gauge = null;
    if (showGauge && length > 0)
      gauge = new Gauge(Messages.readingImage, Messages.readingImage + "...", 0, length, true);
    try {
      byte[] buffer = new byte[8192];
      int n;
      // Reading stops when read returns 0 or -1.
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
        if (gauge != null) {
          gauge.setValue(out.size());
          // Cancelling ends the read with an IOException. The gauge is disposed in either case.
          if (gauge.cancelled)
            throw new IOException(Messages.operationCancelled);
        }
      }
    } finally {
      if (gauge != null)
        gauge.dispose();
    }
    return out.toByteArray();
  }

  /**
   * Opens a resource: beside the given class, else in the program folder,
   * else as a file or relative to the code base (an absolute URL also works).
   * @return the stream, or null if there is no such resource
   */
  public static InputStream openResource(String name, Class cls) {
    InputStream in = null;
    if (cls != null)
      in = cls.getResourceAsStream(name);
    try {
      if (in == null) {
        // The name is appended to ParamUtil.programPath as it is, with no separator added.
        File f = new File(ParamUtil.programPath + name);
        if (!f.isFile())
          f = new File(name);
        if (f.isFile())
          in = new FileInputStream(f);
        else
          in = new URL(ParamUtil.codeBase, name).openStream();
      }
    } catch (IOException e) {
    }
    return in;
  }

  /**
   * Loads an image resource (see openResource()).
   * @return the image, or null if there is none
   */
  public static Image loadImage(String name, Class cls) {
    InputStream in = openResource(name, cls);
    if (in == null)
      return null;
    try {
      // All bytes are read first, so the stream can be closed before the image is decoded.
      byte[] data = readStream(in, false, -1);
      return Toolkit.getDefaultToolkit().createImage(data);
    } catch (IOException e) {
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Asks for a file name with a file dialog.
   * @param fileName  the suggested file name
   * @param path      a file whose folder the dialog opens in
   * @param type      FileDialog.LOAD or FileDialog.SAVE
   * @return the chosen file, or null if the dialog was cancelled
   */
  public static String getFilename(Frame frame, FilenameFilter filter, String fileName,
    String path, int type) {
    FileDialog dialog = new FileDialog(frame, fileName, type);
    if (filter != null)
      dialog.setFilenameFilter(filter);
    if (path != null && path.length() > 0)
      dialog.setDirectory(new File(path).getAbsoluteFile().getParent());
    dialog.setFile(fileName);
    dialog.show();
    String file = dialog.getFile();
    dialog.dispose();
    // A null file means the dialog was cancelled.
    if (file == null)
      return null;
    return new File(dialog.getDirectory(), file).getPath();
  }

  /**
   * Copies the content of a URL to a local file.
   * @return the number of bytes copied
   */
  public static int netFileToLocalFile(URL from, String to, boolean showGauge) throws
    MalformedURLException, IOException {
    // The whole content is read before the file is opened, so a failed or cancelled read creates
    // no file.
    byte[] data = readBytes(from, showGauge);
    FileOutputStream out = new FileOutputStream(to);
    try {
      out.write(data);
    } finally {
      out.close();
    }
    return data.length;
  }

  /**
   * Reads the content of a URL into memory.
   */
  public static byte[] netFileToRam(URL url, boolean showGauge) throws
    MalformedURLException, IOException {
    return readBytes(url, showGauge);
  }
}
