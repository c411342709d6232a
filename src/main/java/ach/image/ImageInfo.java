package ach.image;

import app.dialog.file.ParamUtil;
import ach.image.bmp.BmpImageProducer;
import ach.image.png.PngToolkit;
import codec.image.tiff.TiffImageProducer;
import ach.types.Rational;
import ach.vectorGraphics.Annotations;
import ach.vectorGraphics.ShapeList;

import java.awt.AWTException;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
* ImageInfo/Loader class.
*
*/
public class ImageInfo implements Runnable {

  char psc= java.io.File.pathSeparatorChar;
  /**
   * The masks are joined with the platform path separator, ';' on Windows and ':' on Unix.
   */
  public String imageNameMasks= "*.bmp"+psc+"*.gif"+psc+"*.jpg"+psc+"*.jpeg"+psc+"*.tif"+psc+"*.tiff"+psc+"*.fob"+psc+"*.eps"+psc+
                         "*.png";
  public String annotationExtension= ".xml";

  // all shared image information is stored in instances of this class
  //
  // attribute names complying with the TIFF definitions

  // image formats
  public final static byte ifUNKNOWN= 0,
                    ifGIF    = 1,
                    ifJPG    = 2,
                    ifBMP    = 3,
                    ifTIF    = 4,
                    ifPNG    = 5;
  // sub-formats
  public final static byte sfUNKNOWN= 0,
                    INTEL    = 1,
                    MOTOROLA = 2,
                    GIF87    = 3,
                    GIF89A   = 4;
  // compression methods
  public final static int  UNCOMPRESSED= 1,
                    CCITTG3     = 2,
                    CCITTFAXG3  = 3,
                    CCITTFAXG4  = 4,
                    LZW         = 5,
                    JPEG        = 6,
                    PACKBITS    = 0x8005;// = 32773

  // photometric interpretation methods
  public final static byte GRAYWHITE0 = 0,
                    GRAYBLACK0 = 1,
                    RGB        = 2,
                    PALETTECOL = 3,
                    TRANSPARMASK = 4,
                    CMYK       = 5,
                    YCBCR      = 6;

  // color indices for rgb palettes
  public final static byte REDIDX  =0,
                    GREENIDX=1,
                    BLUEIDX =2;

  private boolean versionEqualGreater1_1;
  private boolean versionEqualGreater1_2;
  public String imgName= "";
  public URL    imgURL = null;
  public byte[] imgFileBA= null;
  public byte   imgFormat= ifUNKNOWN,
         subFormat= sfUNKNOWN;
  // from TIFF/GIF particular properties
  public int    numPages= 1,
         page= 1;
  public boolean hasChanged= false;
  // from generic properties
  public int    width= 0,
         height= 0;
  /**
   * 96 dpi is used until a loader sets a resolution.
   */
  public Rational xResolution= new Rational(96, 1),
           yResolution= new Rational(96, 1);
  public short  maxGrayLevel= 1; // of 0..255
  public int    bytesPerRow= 0;
  public short  bitsPerSample= 1,
         samplesPerPixel= 1,
         samplePlanes= 1;
  /**
   * The compression codes are TIFF tag values. PACKBITS is 32773.
   */
  public int    compression= UNCOMPRESSED;
  public short  predictor= 1,
         photometricInt= GRAYWHITE0,
         planarConfig= 1,
         grayRespUnit= 3; // 3=1/1000 of a unit
  public short[]grayRespCurve= new short[256];
  public byte[] rgbPalette= new byte[256*3];
  public String artist= "",
         software= "",
         imageDescription= "";
  /**
   * Static, so it applies to every ImageInfo instance at once.
   */
  public static boolean annotationsAllowed= true;
  public String annotations= "";
  public ShapeList[] shapeLists= null;
  public short  orientation= 1;
  // synthetic attributes to support the hand-over of the loaded image
  public ColorModel colorModel= null;
  public byte[]     bytePixels= null;
  public int[]      intPixels= null;
  public byte[]     packedPixels= null;

  public String     errorMsg= null;

  private Toolkit toolkit;
  private ImgProdObserver imgProdObserver;
  private boolean asynchronous;
  private ImageProducer imageProducer= null;


  public ImageInfo() {
      // This is a plain string comparison. "1.8.0" against "1.1" compares '8' with '1', so the
      // result is true.
      versionEqualGreater1_1= System.getProperty("java.version").compareTo("1.1")>=0;
      versionEqualGreater1_2= System.getProperty("java.version").compareTo("1.2")>=0;
      toolkit= null;
      imageProducer= null;
      imgProdObserver= null;
      asynchronous= true;
  }


  /**
  *  Used to detect the image format.
  */
  public void detectImageFormat() {

    String ext;
    int idx;

    if (imgName==null) {
        return;
    }

    ext= "";
    // ext keeps the dot, for example ".tif". A name without a dot leaves ext empty and falls
    // through to TIFF.
    if ((idx= imgName.lastIndexOf('.'))>=0) {
        ext= imgName.substring(idx);
    }
    if (ext.equalsIgnoreCase(".bmp")) {
        imgFormat= ifBMP;
    }else if (ext.equalsIgnoreCase(".gif")) {
        imgFormat= ifGIF;
    }else if (ext.equalsIgnoreCase(".jpg")  ||  ext.equalsIgnoreCase(".jpeg") ) {
        imgFormat= ifJPG;
    }else if (ext.equalsIgnoreCase(".png")) {
        imgFormat= ifPNG;
    }else if (ext.equalsIgnoreCase(".tif")  ||  ext.equalsIgnoreCase(".tiff") ) {
        imgFormat= ifTIF;
    }else if (ext.equalsIgnoreCase(".fob")  ||  ext.equalsIgnoreCase(".eps") ) {
        // .fob and .eps files are passed to the TIFF producer.
        imgFormat= ifTIF;
    }else {
        // assume .tif
        imgFormat= ifTIF;
    }
  }


  /**
  * Used to set all the image properties to default.
  */
  public void setDefaults() {

    imgName= "";
    imgURL = null;
    imgFileBA= null;
    imgFormat= ifUNKNOWN;
    subFormat= sfUNKNOWN;
    hasChanged= false;
    width= 0;
    height= 0;
    xResolution= new Rational(96, 1);
    yResolution= new Rational(96, 1);
    maxGrayLevel= 1; // of 0..255
    bytesPerRow= 0;
    bitsPerSample= 1;
    samplesPerPixel= 1;
    samplePlanes= 1;
    compression= UNCOMPRESSED;
    predictor= 1;
    photometricInt= GRAYBLACK0;
    planarConfig= 1;
    grayRespUnit= 3; // 3=1/1000 of a unit
    // GrayRespCurve not initialized
    // RGBPalette not initialized
    artist= "";
    software= "";
    imageDescription= "";
    annotations= "";
    orientation= 1;
    colorModel= null;
    bytePixels= null;
    intPixels= null;
    packedPixels= null;
    page= 1;
    numPages= 1;
  }


  public void getAnnotations() {
      String   imgN;
      URL urlAnn;
      BufferedReader ins= null;
      StringBuffer sbAnn;
      int ret, idx;

      imgN= imgName;
      if (imgURL!=null)
          imgN= imgURL.getFile();
      idx= imgN.lastIndexOf(".");
      // Swaps the last extension for annotationExtension: "scan.tif" becomes "scan.xml". A name
      // without a dot just gets ".xml" appended.
      imgN= ((idx>=0) ? imgN.substring(0, idx) : imgN) + annotationExtension;
      try {
          if (imgURL!=null) {
              // annotations from same host by URL
              urlAnn= new URL(imgURL.getProtocol(), imgURL.getHost(),
                              imgURL.getPort(), imgN);
              ins= new BufferedReader(new InputStreamReader(urlAnn.openStream(), "UTF-8")); // as the XML says
          }else {
              // annotations from same directory by file
              ins= new BufferedReader(new InputStreamReader(new FileInputStream(imgN), "UTF-8"));
          }
          sbAnn= new StringBuffer();
          // Skips leading spaces, CR and LF only. Any other first character, a tab included, is
          // not taken as the start of XML.
          while ( ((ret=ins.read())!=-1)  &&
                  (((char)ret==' ')||((char)ret=='\r')||((char)ret=='\n'))
                )
              ;// ignore
          // If the content is empty or not XML, annotations ends up as "", and that empty string
          // is still passed to createShapeLists.
          if ( ret!=-1 ) {
              if ( ((char)ret=='<') ) { // first char of annotations
                  sbAnn.append((char)ret);
                  while ( (ret=ins.read())!=-1 )
                      sbAnn.append((char)ret);
              }else {
                  System.err.println("Annotations not XML-formatted");
              }
          }
          ins.close();
          annotations= sbAnn.toString();
          shapeLists= (new Annotations()).createShapeLists(annotations);
          // save unmodified state
          for (int i=0; i<shapeLists.length; i++) {
              // Marks the freshly loaded shapes as unmodified, so later edits can be told apart
              // from the stored state.
              shapeLists[i].resetModifiedState();
          }
      }catch (Exception ioe) {
          // Any failure, including a missing annotation file, leaves annotations null rather than
          // "".
          annotations= null;
          try {
              if (ins!=null)
                  ins.close();
          }catch (Exception e) {
          }
      }
  }


  /**
  *  User function: Actually loads and parses the image file.
  */
  public void createImageProducer() throws AWTException {

    int retries;
    int idx;

    // Cleared first so an error from an earlier load does not cause this load to throw.
    errorMsg= null;

    // The format comes from the name before imgName may be replaced by its absolute path. That
    // path keeps the same extension.
    detectImageFormat();

    if (imgURL==null) {
        if (imgName==null) {
            return;
        }
        try {
            imgURL= new URL(imgName);
        } catch (Exception e) {
            // not a URL: wait up to 3 times for the file to become readable
            for (retries=3;  retries>0;  retries--) {
                try {
                    File f= new File(imgName);
                    imgName= f.getAbsolutePath();
                    if ( f.canRead() ) {
                        break; // exit for
                    }
                }catch (Exception e2) {
                }
                try {
                    Thread.sleep(1000L); // delay 1000 ms = 1.0 sec
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    try {
      switch (imgFormat) {
        case ifTIF:
            // A TIFF from a URL is read fully into memory once. Later calls with imgFileBA already
            // set, for example for another page, reuse those bytes.
            if (imgURL!=null  &&  imgFileBA==null) {
              // synchronous / not asynchronous for the ImageProducer
              imgFileBA= ParamUtil.netFileToRam(imgURL, !asynchronous);
            }
            if (asynchronous) {
              if (imgFileBA!=null)
                  imageProducer= new TiffImageProducer(imgFileBA, page);
              else
                  imageProducer= new TiffImageProducer(imgURL, imgName, page);
            }else {
              if (imgFileBA!=null)
                  imageProducer= (EMemImageSource) TiffImageProducer.getImageProducer(imgFileBA, page);
              else
                  imageProducer= (EMemImageSource) TiffImageProducer.getImageProducer(imgURL, imgName, page);
              // Only the synchronous producer reports the page count and the page actually
              // selected, so numPages and page are updated only on this path.
              numPages= ((EMemImageSource)imageProducer).numPages;
              page= ((EMemImageSource)imageProducer).page;
            }
            break;

        case ifBMP:
            if (asynchronous) {
              imageProducer= new BmpImageProducer(imgURL, imgName);
            }else {
              if (imgURL!=null)
                  imageProducer= (EMemImageSource) BmpImageProducer.getImageProducer(imgURL);
              else
                  imageProducer= (EMemImageSource) BmpImageProducer.getImageProducer(imgName);
            }
            break;

        case ifPNG:
            if (versionEqualGreater1_1) {
//Note: PNG currently only loaded synchronously !!!
              if (imgURL!=null)
                  imageProducer= PngToolkit.getImageProducer(imgURL);
              else
                  imageProducer= PngToolkit.getImageProducer(imgName);
            }else {
              // PNG needs the ZIP (inflate) support that the version check above takes from 1.1
              // onwards.
              throw new AWTException("This Java Virtual Machine does not support ZIP compression for PNG format");
            }
            break;

        // GIF, JPEG and any unknown format go through AWT. This needs a non-null toolkit from
        // setAsynchronousTools, which the constructor leaves null.
        default:
            if (toolkit==null) {
                errorMsg= "Toolkit not set";
            }else if (imgFileBA!=null) {
                imageProducer= toolkit.createImage(imgFileBA).getSource();
            }else {
                if ( !versionEqualGreater1_2 ) {
                    if (imgURL==null) {
                        imageProducer= toolkit.getImage(imgName).getSource();
                    }else {
                        imageProducer= toolkit.getImage(imgURL).getSource();
                    }
                }else {
                    imageProducer= EMemImageSource.getToolkitImageProducer_VerGreater12(
                                                   toolkit, imgName, imgURL);
                }
            }
            break;
      }
    }catch (OutOfMemoryError oome) {
      // Out of memory is turned into errorMsg, so the observer is still informed and an
      // AWTException follows.
      errorMsg= oome.toString() + " other Java VM recommended - please view the readme file.";
    }catch (AWTException awte) {
      errorMsg= awte.toString();
      // Drops the exception class prefix, so "java.awt.AWTException: Toolkit not set" becomes
      // "Toolkit not set".
      if ( (idx=errorMsg.lastIndexOf("Exception: "))>=0 )
          errorMsg= errorMsg.substring(idx + "Exception: ".length());
    }catch (Throwable thr) {
      errorMsg= thr.toString();
    }

    // annotations
    annotations= "";
    // Annotations from the previous image are dropped before new ones are read, or before none are
    // read when annotationsAllowed is false.
    if (shapeLists!=null) {
        for (int i=0; i<shapeLists.length; i++) {
            shapeLists[i]= null;
        }
        shapeLists= null;
    }
    if (annotationsAllowed) {
        getAnnotations();
    }

    // inform callback object
    if (imgProdObserver!=null) {
      // The observer is called on both success and failure, and before the exception is thrown, so
      // asynchronous callers get the error message through it.
      imgProdObserver.imageProducerUpdate(imageProducer, errorMsg, this);
    }
    if (errorMsg!=null  &&  errorMsg.length()>0) {
      throw new AWTException(errorMsg);
    }
  }


  /**
  *  User function: Runs the load image thread
  */
  public void run() {

      // Exceptions are swallowed here. In a load thread, the error reaches the caller only through
      // the observer and errorMsg.
      try {
          createImageProducer();
      }catch (AWTException awte) {
      }
  }


  /**
  *  Help/assist method: Used to set the parameters for asynchronous processing.
  */
  public void setAsynchronousTools(Toolkit toolkit, ImgProdObserver imgProdObserver, boolean asynchronous) {

      // Must be called before createImageProducer to use the AWT formats or to receive the
      // observer callback.
      this.toolkit= toolkit;
      this.imgProdObserver= imgProdObserver;
      this.asynchronous= asynchronous;
  }


  /**
  *  Help/assist method: Used to calculate the # of bits per pixel based on the image properties.
  */
  public int calcPixelSize() { // returns bits per pixel

    if (colorModel instanceof IndexColorModel) {
        int mapSize= ((IndexColorModel)colorModel).getMapSize();
        int bits= 0;
        // Gives floor(log2(mapSize)): 256 gives 8, 16 gives 4, 2 gives 1, and 1 gives 0. A size of
        // 100 gives 6.
        while (mapSize>1) { // until mapSize==1
          mapSize /= 2;
          bits++;
        }
        return bits;
    }
    return colorModel.getPixelSize();
  }


  /**
  *  Returns string of image information. Used in debugging.
  *
  *  @return String buffer of image information
  */
  public String toString() {

      StringBuffer sb= new StringBuffer("");

      sb.append("Name: "+imgName);
      sb.append("\r\nURL: "+imgURL);
      sb.append("\r\nFormat: "+imgFormat);
      sb.append("\r\nSubFormat: ");
      switch (subFormat) {
        case INTEL   : sb.append("Intel");     break;
        case MOTOROLA: sb.append("Motorola");  break;
        case GIF87   : sb.append("GIF87");     break;
        case GIF89A  : sb.append("GIF89a");    break;
        default      : sb.append(subFormat);  break;
      }
      sb.append("\r\nChanged: "+hasChanged);
      sb.append("\r\nWidth: "+width);
      sb.append("\r\nHeight: "+height);
      sb.append("\r\nX-Resolution: "+xResolution.numerator
                             +" / "+xResolution.denominator+" dpi");
      sb.append("\r\nY-Resolution: "+yResolution.numerator
                           +" / "+yResolution.denominator+" dpi");
      sb.append("\r\nMax. Palette-Index / Graylevel: "+maxGrayLevel);
      sb.append("\r\nBytes per Row: "+bytesPerRow);
      sb.append("\r\nBits per Sample: "+bitsPerSample);
      sb.append("\r\nSamples per Pixel: "+samplesPerPixel);
      sb.append("\r\nSample planes: "+samplePlanes);
      sb.append("\r\nCompression: ");
      switch (compression) {
        case UNCOMPRESSED: sb.append("uncompressed");  break;
        case CCITTG3     : sb.append("CCITT Group 3");  break;
        case CCITTFAXG3  : sb.append("CCITT Fax Group 3");  break;
        case CCITTFAXG4  : sb.append("CCITT Fax Group 4");  break;
        case LZW         : sb.append("LZW");  break;
        case JPEG        : sb.append("JPEG");  break;
        case PACKBITS    : sb.append("Packbits");  break;
        default          : sb.append(compression);  break;
      }
      sb.append("\r\nPredictor: "+predictor);
      sb.append("\r\nPhotometric interpretation: ");
      switch (photometricInt) {
        case GRAYWHITE0   : sb.append("Graylevel (white=0)");  break;
        case GRAYBLACK0   : sb.append("Graylevel (black=0)");  break;
        case RGB          : sb.append("RGB true color");  break;
        case PALETTECOL   : sb.append("Color palette");  break;
        case TRANSPARMASK : sb.append("Transparency mask");  break;
        case CMYK         : sb.append("CMYK true color");  break;
        case YCBCR        : sb.append("YcBcR");  break;
        default           : sb.append(photometricInt);  break;
      }
      sb.append("\r\nPlanar configuration: "+planarConfig);
      sb.append("\r\nArtist: "+artist);
      sb.append("\r\nSoftware: "+software);
      sb.append("\r\nImage description: "+imageDescription);
      sb.append("\r\nOrientation: "+orientation);

      return(sb.toString());
  }

}
