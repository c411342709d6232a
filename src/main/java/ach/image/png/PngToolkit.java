/*
 * Builds AWT image producers that decode PNG data from either a local file path or a URL by
 * wrapping the opened stream in a PngImageProducer. Both entry points first reject the call when
 * the registration status is below 1 and the current time is past a fixed cutoff. They turn I/O
 * failures and missing decoder classes into AWTException, so callers handle one exception type.
 */
package ach.image.png;

import app.dialog.file.pr;
import ach.Messages;

import java.awt.AWTException;
import java.awt.image.ImageProducer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class PngToolkit {

  /**
   * Shared message for when the decoder classes or methods cannot be linked at run time.
   */
  static String noDecoderMessage =
      "No PNG-Decoder available - please install required classes.";

  /**
   * Creates an image producer that decodes the PNG file at the given path.
   */
  public static ImageProducer getImageProducer(String fileName)
      throws AWTException {
    try {
      InputStream input = null;
      URL urlContext = null;
      int registrationStatus =
          pr.checkRegistered(null);
      Date today = new Date(System.currentTimeMillis());
      // A status of 0 or less counts as unregistered, and such callers are refused only after the
      // cutoff, so before it they still decode.
      if (registrationStatus < 1 &&
          today.after(new Date(109, 0, 31))) {
        throw new AWTException(Messages.trialExpired);
      }
      try {
        input = new FileInputStream(fileName);
        // The stream is handed to the producer without being closed here.
        return new PngImageProducer(input);
      } catch (IOException ex) {
        throw new AWTException(ex.toString());
      }
    } catch (NoSuchMethodError ex) {
      // Linkage errors land here when the decoder classes are absent, and they are reported with
      // the shared message instead of propagating as an Error.
      throw new AWTException(noDecoderMessage);
    } catch (NoClassDefFoundError err) {
      throw new AWTException(noDecoderMessage);
    }
  }

  /**
   * Creates an image producer that decodes the PNG data read from the given URL.
   */
  public static ImageProducer getImageProducer(URL urlContext)
      throws AWTException {
    try {
      InputStream input = null;
      Object context = null;
      String urlString = urlContext.toString();
      String subFile;
      int slashIndex = urlString.lastIndexOf('/');
      if (slashIndex >= 0) {
        subFile = urlString.substring(slashIndex + 1);
      }
      int registrationStatus =
          pr.checkRegistered(null);
      Date today = new Date(System.currentTimeMillis());
      if (registrationStatus < 1 &&
          today.after(new Date(109, 0, 31))) {
        throw new AWTException(Messages.trialExpired);
      }
      try {
        // The IOException text from an unreachable or unreadable URL becomes the AWTException
        // message.
        input = urlContext.openStream();
        return new PngImageProducer(input);
      } catch (MalformedURLException ex) {
        throw new AWTException(ex.toString());
      } catch (IOException ex) {
        throw new AWTException(ex.toString());
      }
    } catch (NoSuchMethodError ex) {
      throw new AWTException(noDecoderMessage);
    } catch (NoClassDefFoundError err) {
      throw new AWTException(noDecoderMessage);
    }
  }
}
