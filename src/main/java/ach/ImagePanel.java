/*
 * Shows one image or a sequence of images in a scrollable, zoomable view, with a toolbar, an
 * annotation toolbar, a thumbnail catalogue, a navigation dialog and printing. Each constructor
 * records the source in imgInfo, then calls parseOptions, initPanel and parseSlides in that order,
 * and then loadImage; the Image constructor calls imageProducerUpdate directly instead. loadImage
 * starts the ImageInfo loader thread, which reports back through imageProducerUpdate. That method
 * keeps the result in imgSrc, applies the startup rotate, invert and unskew options, syncs page
 * counts and annotations, calls showPanel and continues any pending print job. paint turns the
 * zoom mode and scroll state into on-screen sizes, caches a partial or scaled copy in tmpImg,
 * draws the image and shapes, and sets the page buttons. Most methods share the mutable state in
 * imgSrc, imgInfo, xZoom and yZoom, slides with slideIdx, and printJob.
 */
package ach;

import app.dialog.file.ParamUtil;
import ach.image.BatchPrinter;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.ImgProdObserver;
import ach.image.PrintImage;
import ach.image.PrintImage2;
import ach.types.PRectangle;
import ach.vectorGraphics.AnnotationSaver;
import ach.vectorGraphics.Annotations;
import ach.vectorGraphics.GraphicEditor;
import ach.vectorGraphics.ShapeList;
import ach.vectorGraphics.ShapeProps;
import ach.vectorGraphics.Stamp;
import ach.vectorGraphics.XMLFilenameFilter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A Panel that displays images that can be zoomed, scrolled and manipulated as
 * rotating, mirroring, inverting etc. <br>
 * It also contains navigation, catalogue and printing dialogs.
 */
public class ImagePanel extends Panel implements ImgProdObserver, BatchPrinter, ToolbarController, Scrollable, AnnotationSaver {
    /**
     * Container that hosts the panel; it is cast to Applet to look for a document base, passed to
     * ParamUtil to load and save props, and asked for images in autoPrintImage.
     */
    private Container parent;

    // JDK version
    private boolean versionEqualGreater1_1 = System.getProperty("java.version").compareTo("1.1") >= 0;
    /**
     * Starts equal to the version flag above; paint clears it once getScaledInstance throws
     * NoSuchMethodError, and after that toggleSmoothScaling refuses smooth scaling.
     */
    private boolean scaledInstanceSupported = versionEqualGreater1_1;

    // error message
    private String errorMsg;

    // image
    EMemImageSource imgSrc = null;
    /**
     * Describes the image being loaded or shown: name, URL or bytes, current page, page count and
     * per-page shape lists; loadImage and parseSlides replace the whole object.
     */
    ImageInfo imgInfo = new ImageInfo();

    /**
     * Created in initPanel; it holds both scrollbars and the scroll values that are saved and
     * restored across repaints.
     */
    SmartScrollPane sScrPane;

    /**
     * Screen pixels per image pixel; every zoom path sets xZoom and yZoom to the same value, and
     * paint recomputes them in either fit mode.
     */
    private double xZoom = 1.0;
    private double yZoom = 1.0;
    /**
     * The two fit modes exclude each other, and any explicit zoom step, zoom value or rubber-band
     * zoom clears both.
     */
    private boolean fitHoriz = false;
    private boolean fitInWindow = false;
    /**
     * Set by the -PRINT option; imageProducerUpdate then prints synchronously once, clears this
     * flag and sets cmdLineExit so that cleanUp runs after printing.
     */
    private boolean cmdLinePrint = false; // print image once it has been loaded
    private boolean cmdLineExit = false; // end once that print job has ended

    /**
     * Set by -QUICKPRINT; printImage then uses a toolkit print job and steps through every page
     * itself instead of opening the PrintImage dialog.
     */
    private boolean quickPrint = false;

    /**
     * Set by -SAVE; without it the download button is disabled.
     */
    private boolean saveEnabled = false;

    /**
     * Makes the XOR correction for indexed palettes in handleMouseEvent run only once per panel.
     */
    private boolean paletteCorrected = false;

    // scale hint
    private int scaleHint = Image.SCALE_FAST;
    /**
     * Cached copy of the visible region or of the scaled image, rebuilt by paint only when the
     * region it was built for changes.
     */
    private Image tmpImg = null;
    /**
     * Image-coordinate region tmpImg was built for; setting it to null, as forceImageUpdate does,
     * makes the next paint rebuild tmpImg.
     */
    private Rectangle tmpImgRect = null;
    /**
     * Visible part of the image in image coordinates, clipped to the image, recomputed by every
     * paint; the navigation dialog and printCurrentView read it.
     */
    private Rectangle newTmpImgRect;

    /**
     * Set to true by paint once an image has been drawn and reset by showPanel.
     */
    public boolean frameUpdated = false;

    // start-up parameters
    private boolean doInvert = false;
    /**
     * Quarter turns from the -R option (1, 2 or 3), applied in imageProducerUpdate to every image
     * or page as it arrives.
     */
    private int doRotate = 0;
    private boolean autorotateAllowed = true;
    private boolean unskewAllowed = true;
    /**
     * When true, initPanel builds the annotation toolbar and the show and hide methods add or
     * remove it.
     */
    private boolean annotationsEditable = true;

    private boolean showAnnotations = true;
    /**
     * XML given to setAnnotations; the next paint parses it into shape lists and then clears it.
     */
    private String bufferedAnnotations;

    /**
     * Whether the thumbnail catalogue should be shown; -NOTHUMBNAILS clears it and
     * toggleThumbnails flips it.
     */
    private boolean showCatalog = true;
    private CatalogPanel catPanel = null;
    /**
     * Entries still to be handed to the catalogue; paint passes them to catPanel.addImageList once
     * and then sets this to null.
     */
    private String[] catSlides = null;
    /**
     * Thumbnail size handed to the catalogue; the catalogue panel is made thumbNailWidth + 29
     * pixels wide, 221 with the default.
     */
    private int thumbNailWidth = 192;
    private int thumbNailHeight = 256;
    /**
     * Event id posted by the catalogue when it is done; handleEvent takes e.arg as the new slide
     * list.
     */
    static final int CATALOGFINISHED = 99993; // see handleEvent()
    
    /**
     * Navigation window created by navigation(); it is disposed whenever the image is replaced or
     * rotated, mirrored or flipped.
     */
    private NavDialog navDialog = null;

    /**
     * Hidden frame used as owner for every dialog, message box and print job; cleanUp disposes it.
     */
    private Frame dummyFrame = new Frame("");

    // properties and defaults
    private Hashtable props = new Hashtable();

    // printing
    private Object printJob = null;
    /**
     * For print jobs that are not an AWT PrintJob, the pages collected so far;
     * PrintImage2.printBook prints them when the last page is done, after which this is cleared.
     */
    private Object book = null;
    /**
     * Last page number printed or about to be loaded for printing, counted across all slides as
     * updatePageNum counts them.
     */
    private int printPageNum;
    /**
     * Page selection text, such as "ALL" or "1-3,5", that nextPageFromPrintPageSelection walks
     * through during a print job.
     */
    private String printPageSelection = "";
    /**
     * Print resolution given to batchPrint; 0 means the AWT PrintJob's own page resolution is
     * used.
     */
    private int preferredResolution = 0;

    // slide show
    private String[] slides = null;
    /**
     * Index into slides of the slide shown, or -1 when there is no slide list.
     */
    private int slideIdx = -1;

    /**
     * The drawing surface; paint and handleMouseEvent branch on whether it is an ImgCanvas or an
     * ImgComponent.
     */
    private ImgComponentIntf imgCanvas = null;

    // image panel
    private Panel imgPanel = new Panel();

    // drawing a rectangle onto for zoom
    private boolean mouseDown = false;
    /**
     * Corners of the rubber band and of drags, in coordinates relative to imgPanel because
     * handleMouseEvent translates each event first.
     */
    private Point mouseStart = new Point(0, 0);
    private Point mouseMove = new Point(0, 0);

    /**
     * Toolbar; its child order matters because buttonPanelCtrl hides children by position.
     */
    Panel buttonPanel = new Panel();
    // icon buttons
    IconButton btnSave = new IconButton("save.gif", DemoLocal.s_Save + " (" + DemoLocal.s_Download + ")");
    IconButton btnZoomIn = new IconButton("zoomplus.gif", DemoLocal.s_zoomIn);
    IconButton btnZoomOut = new IconButton("zoominus.gif", DemoLocal.s_zoomOut);
    IconButton btnNavigation = new IconButton("grabhand.gif", DemoLocal.s_navigation);
    TextField tfZoom = new TextField("100%", 3);
    IconButton btn1to1 = new IconButton("1to1.gif", DemoLocal.s_origSize);
    IconButton btnFitHoriz = new IconButton("horscale.gif", DemoLocal.s_fitHorizWindow);
    IconButton btnFitInWindow = new IconButton("winscale.gif", DemoLocal.s_fitInWindow);
    IconButton btnPrevPage = new IconButton("pgback.gif", DemoLocal.s_pageBack);
    TextField tfPageNum = new TextField("1", 1);
    MinLabel lNumPages = new MinLabel();
    IconButton btnNextPage = new IconButton("pgfwd.gif", DemoLocal.s_pageFwd);
    IconButton btnThumbnails = new IconButton("thumbnails.gif", DemoLocal.s_preview);
    IconButton btnRot090 = new IconButton("turnrght.gif", DemoLocal.s_rot090);
    IconButton btnRot180 = new IconButton("turn180.gif", DemoLocal.s_rot180);
    IconButton btnRot270 = new IconButton("turnleft.gif", DemoLocal.s_rot270);
    IconButton btnMirror = new IconButton("mirror.gif", DemoLocal.s_mirror);
    IconButton btnFlip = new IconButton("flip.gif", DemoLocal.s_flip);
    IconButton btnScaleSmooth = new IconButton("antialia.gif", DemoLocal.s_scaleSmooth);
    IconButton btnInvert = new IconButton("invert.gif", DemoLocal.s_invert);
    IconButton btnAnnotations = new IconButton("annotation.gif", DemoLocal.s_annotations);
    IconButton btnPrint = new IconButton("printer.gif", DemoLocal.s_print);
    IconButton btnPrintView = new IconButton("printview.gif", DemoLocal.s_printView);
    IconButton btnHelp = new IconButton("help.gif", DemoLocal.s_help);

    /**
     * One character per buttonPanel child, spacers included; "0" hides that child. For example
     * "-BUTTONS0111" hides btnSave, the first child, and shows the next three.
     */
    String buttonPanelCtrl; // 0: hide button, 1: show button

    // annotation buttons
    Panel annotationPanel = new Panel();
    /**
     * Makes the annotation tool buttons act as one choice; the handlers read and restore its
     * selection around one-shot buttons.
     */
    ButtonGroup annotationButtonGroup = new ButtonGroup();
    IconButton btnPointer = new IconButton("pointer.gif", DemoLocal.s_Annotations + " " + DemoLocal.s_select);
    IconButton btnRectangle = new IconButton("filledrect.gif", DemoLocal.s_Rectangle);
    IconButton btnOval = new IconButton("filledoval.gif", DemoLocal.s_Oval);
    IconButton btnPolygon = new IconButton("freehand.gif", DemoLocal.s_Polygon + "/"
            + DemoLocal.s_Freehand);
    IconButton btnText = new IconButton("text.gif", DemoLocal.s_Text);
    IconButton btnMemo = new IconButton("memo.gif", DemoLocal.s_Memo);
    IconButton btnStamp = new IconButton("stamp.gif", DemoLocal.s_Stamp);
    IconButton btnShapeProps = new IconButton("config.gif", DemoLocal.s_Settings);
    IconButton btnSaveAnnot = new IconButton("save.gif", "" + DemoLocal.s_Save + " " + DemoLocal.s_Annotations);

    /**
     * Help line shown beside the annotation tools; controlAnnotationButton sets its text for the
     * chosen tool.
     */
    Label toolHelpLbl = new Label(DemoLocal.s_PointerHelp);

    /**
     * Editor for the shapes of the current page; a null shape list switches it off.
     */
    GraphicEditor graphEd = new GraphicEditor(dummyFrame); // dummy Frame
    /**
     * Receives the save-annotations request; setAnnotationSaver can replace this panel, whose
     * saveAnnotations asks for a file.
     */
    private AnnotationSaver annotationSaver = this; // default

    // pointers to installed button replacements
    // (see addxxxControl()methods)
    Component cSave = btnSave;
    /**
     * Controls that paint enables or disables and the 'P' key checks; the addXxxControl methods
     * replace the built-in buttons here.
     */
    Component cPrint = btnPrint;
    Component cPrintView = btnPrintView;
    Component cPrevPage = btnPrevPage;
    Component cNextPage = btnNextPage;
    Component cThumbnails = btnThumbnails;
    Component cAnnotations = btnAnnotations;
    Component cScaleSmooth = btnScaleSmooth;

    /**
     * Receives the page and zoom text updates and supplies the page and zoom typed in; defaults to
     * this panel.
     */
    ToolbarController tbc = this;

    /**
     * Size of the top-level container the first time resizeFrame runs; later resizes never go
     * below it.
     */
    Dimension initialSize = null;

    /**
     * Timer started in initPanel with 8000 and shut down in cleanUp.
     */
    GcTimer gcTimer = null;

    // //////////////////////////////////////////////////////////////////////////////
    // init panel

    void addButtonPanel() {
        // Builds the toolbar; it must run after parseOptions because it reads saveEnabled and
        // buttonPanelCtrl.
        buttonPanel.setBackground(Color.lightGray);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gridBagCon = new GridBagConstraints();

        buttonPanel.setLayout(layout);
        gridBagCon.insets = new Insets(2, 2, 2, 2);
        gridBagCon.anchor = GridBagConstraints.WEST;

        // Children are added in a fixed order; the IconButton(null) entries are spacers and still
        // take one position each in buttonPanelCtrl.
        buttonPanel.add(btnSave);
        if (!saveEnabled)
            btnSave.disable();
        buttonPanel.add(btnPrint);
        buttonPanel.add(btnPrintView);
        buttonPanel.add(new IconButton(null));

        buttonPanel.add(btnNavigation);
        buttonPanel.add(btnZoomIn);
        buttonPanel.add(btnZoomOut);
        buttonPanel.add(tfZoom);
        buttonPanel.add(btn1to1);
        buttonPanel.add(btnFitHoriz);
        buttonPanel.add(btnFitInWindow);
        buttonPanel.add(new IconButton(null));

        buttonPanel.add(btnPrevPage);
        buttonPanel.add(tfPageNum);
        buttonPanel.add(lNumPages);
        buttonPanel.add(btnNextPage);
        buttonPanel.add(btnThumbnails);
        btnThumbnails.setToggleMode(true);
        buttonPanel.add(new IconButton(null));

        buttonPanel.add(btnRot090);
        buttonPanel.add(btnRot180);
        buttonPanel.add(btnRot270);
        buttonPanel.add(btnMirror);
        buttonPanel.add(btnFlip);
        buttonPanel.add(new IconButton(null));

        buttonPanel.add(btnScaleSmooth);
        btnScaleSmooth.setToggleMode(true);
        buttonPanel.add(btnInvert);
        buttonPanel.add(btnAnnotations);
        btnAnnotations.setToggleMode(true);
        btnAnnotations.enable();

        buttonPanel.add(new IconButton(null));
        buttonPanel.add(btnHelp);

        Component bPanComp;
        // Children past the end of the control string stay visible; with "101" only the second
        // child, btnPrint, is hidden.
        for (int i = 0; i < buttonPanel.countComponents(); i++) {
            bPanComp = buttonPanel.getComponent(i);
            if (buttonPanelCtrl != null && buttonPanelCtrl.length() > i) {
                bPanComp.setVisible(!(buttonPanelCtrl.substring(i, i + 1).equals("0")));
            }
        }

        // Wrapping the toolbar at West of a BorderLayout keeps the buttons packed at the left
        // edge.
        Container buttonPanelGroup = new Panel();
        buttonPanelGroup.setLayout(new BorderLayout());
        buttonPanelGroup.add("West", buttonPanel);

        add("North", buttonPanelGroup);
    }
    
    void addAnnotationPanel() {
        // Builds the annotation toolbar together with its help label and puts it at the bottom of
        // the panel.
        annotationPanel.setBackground(Color.lightGray);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gridBagCon = new GridBagConstraints();

        annotationPanel.setLayout(layout);
        gridBagCon.insets = new Insets(2, 2, 2, 2);
        gridBagCon.anchor = GridBagConstraints.WEST;

        annotationPanel.add(btnPointer);
        annotationPanel.add(btnRectangle);
        annotationPanel.add(btnOval);
        annotationPanel.add(btnPolygon);
        annotationPanel.add(btnText);
        annotationPanel.add(btnMemo);
        annotationPanel.add(btnStamp);
        annotationPanel.add(btnShapeProps);
        annotationPanel.add(btnSaveAnnot);

        IconButton button;
        // Every child is cast to IconButton, so a child of any other type would throw
        // ClassCastException; the save button stays a plain push button.
        for (int i = 0; i < annotationPanel.countComponents(); i++) {
            button = (IconButton) annotationPanel.getComponent(i);
            button.enable();
            if (button != btnSaveAnnot)
                button.setToggleMode(true);
            annotationButtonGroup.add(button);
        }
        // The pointer tool starts selected, matching editor mode 1 (select) set below.
        btnPointer.setToggleState(true);

        setCanvasCursor(Cursor.DEFAULT_CURSOR);

        graphEd.setMode(1, null); // select mode

        // Stamps, the current stamp and shape settings come from the saved props; when no stamps
        // are stored, two default stamps are installed.
        graphEd.setStamps((Stamp[]) props.get("STAMPS"));
        if (graphEd.getStamps() == null) {
            Stamp[] stamps = new Stamp[2];
            stamps[0] = new Stamp("Approved", 1, "images/approved.gif");
            stamps[1] = new Stamp("DateTime", 0, "%DATE\r\n%TIME");
            graphEd.setStamps(stamps);
        }
        Integer curStamp = (Integer) props.get("CURRENTSTAMP");
        if (curStamp != null)
            graphEd.currentStampIdx = curStamp.intValue();
        ShapeProps shProps = (ShapeProps) props.get("SHAPEPROPS");
        if (shProps != null)
            graphEd.currentShapeProps = shProps;

        Container annotationPanelGroup = new Panel();
        annotationPanelGroup.setLayout(new BorderLayout());
        annotationPanelGroup.add("West", annotationPanel);
        annotationPanelGroup.add("Center", toolHelpLbl); // helptext

        // initPanel adds this at startup; disableAnnotations removes it again when the loaded page
        // has no shape list.
        add("South", annotationPanelGroup);
    }

    /**
     * Initialize properties and parse startup options.
     * @param   options  the startup options string (see options)
     */
    void parseOptions(String options) {
       // Props are loaded before the options are read, so the options can override stored values
       // such as RESOLUTION and FORCEJDK11PRINTJOB.
       props = ParamUtil.loadProps(parent);

        // The whole option string is uppercased before it is split, so every comparison and every
        // value taken from it is uppercase.
        String[] opts = ParamUtil.retrieveParameters(options
                .toUpperCase());

        String opt;
        String tmpStr;
        for (int i = 0; i < opts.length; i++) {
            opt = opts[i];
            // Options start with '-' or '/'; the letter after that prefix picks the case, and each
            // case matches by prefix, so trailing text is ignored, e.g. "-FHX" still sets
            // fitHoriz.
            if (opt.startsWith("-") || opt.startsWith("/")) {
                switch (Character.toUpperCase(opt.charAt(1))) {
                    case 'B' :
                        if (opt.length() >= 8
                                && opt.substring(1, 8).equalsIgnoreCase("BUTTONS"))
                            buttonPanelCtrl = opt.substring(8);
                        break;
                    case 'F' :
                        if (opt.length() >= 3 && opt.substring(1, 3).equalsIgnoreCase("FH"))
                            fitHoriz = true;
                        else
                            if (opt.length() >= 3
                                    && opt.substring(1, 3).equalsIgnoreCase("FW"))
                                fitInWindow = true;
                        break;
                    // Any option starting with I, not only "-I", turns inversion on.
                    case 'I' :
                        doInvert = true;
                        break;
                    case 'L' :
                        if (opt.length() >= 11
                                && opt.substring(1, 11).equalsIgnoreCase("LIGHTPRINT"))
                            props.put("FORCEJDK11PRINTJOB", new Boolean(true));
                        break;
                    case 'N' :
                        if (opt.length() >= 8
                                && opt.substring(1, 8).equalsIgnoreCase("NOGAUGE"))
                            Gauge.visible = false;
                        else
                            if (opt.length() >= 8
                                    && opt.substring(1, 8).equalsIgnoreCase("NOPRINT")) {
                                cPrint.disable();
                                cPrintView.disable();
                            } else
                                if (opt.length() >= 13
                                        && opt.substring(1, 13).equalsIgnoreCase("NOTHUMBNAILS"))
                                    showCatalog = false;
                                else
                                    if (opt.length() >= 13
                                            && opt.substring(1, 13).equalsIgnoreCase("NOAUTOROTATE"))
                                        autorotateAllowed = false;
                                    else if (opt.length() >= 14
                                            && opt.substring(1, 14).equalsIgnoreCase("NOANNOTATIONS"))
                                        ImageInfo.annotationsAllowed = false;
                        break;
                    case 'P' :
                        // "-PAGE3" selects page 3; "-PAGE", "-PAGE0" and "-PAGE1" all give page 1,
                        // and non-numeric text makes Long.valueOf throw, and the exception leaves
                        // the constructor.
                        if (opt.length() >= 5
                                && opt.substring(1, 5).equalsIgnoreCase("PAGE")) {
                            tmpStr = opt.substring(5);
                            if (tmpStr != null && tmpStr.length() > 0) {
                                imgInfo.page = Long.valueOf(tmpStr).intValue();
                                if (imgInfo.page <= 1)
                                    imgInfo.page = 1;
                            } else {
                                imgInfo.page = 1;
                            }
                        } else
                            if (opt.length() == 6
                                    && opt.substring(1, 6).equalsIgnoreCase("PRINT")) {
                                cmdLinePrint = true;
                            }
                        break;
                    case 'Q' :
                        if (opt.length() >= 11
                                && opt.substring(1, 11).equalsIgnoreCase("QUICKPRINT")) {
                            quickPrint = true;
                        }
                        break;
                    case 'R' :
                        // The rotation count is everything after the letter, e.g. "-R3" gives 3,
                        // which imageProducerUpdate applies as a 270-degree turn.
                        doRotate = Long.valueOf(opt.substring(2)).intValue();
                        break;
                    case 'S' :
                        // SAVE is checked before SMOOTH; the two only share their first letter.
                        if (opt.length() >= 5
                                && opt.substring(1, 5).equalsIgnoreCase("SAVE"))
                            saveEnabled = true;
                        else
                            if (opt.length() >= 7
                                    && opt.substring(1, 7).equalsIgnoreCase("SMOOTH"))
                                scaleHint = Image.SCALE_SMOOTH;
                        break;
                    case '1' :
                        if (opt.length() >= 7
                                && opt.substring(1, 7).equalsIgnoreCase("150DPI")) {
                            props.put("RESOLUTION", "150 dpi");
                        }
                        break;
                }
            }
        }
        // Forces the key to be present once parsing ends; a value already stored in props,
        // including false, is kept.
        if (props.get("FORCEJDK11PRINTJOB") == null) {
            props.put("FORCEJDK11PRINTJOB", new Boolean(true));
        }
    }

    /**
     * Establish a slide show from a list of image URLs (separated by ';').
     * Sets imgInfo to the first slide, or to the slide given by imgInfo.page if > 1.
     */
    void parseSlides() {
        // A ';' in the name turns the input into a slide list. Taken from the URL text when there
        // is one, from the name otherwise.
        if (imgInfo.imgName != null && imgInfo.imgName.indexOf(";") >= 0) {
            if (imgInfo.imgURL == null)
                slides = ParamUtil.retrieveParameters(imgInfo.imgName, ';');
            else
                slides = ParamUtil.retrieveParameters(imgInfo.imgURL.toString(), ';');
            if (slides != null) {
                catSlides = slides;
                // A start page above 1 picks that slide, e.g. -PAGE2 picks the second slide; past
                // the end, e.g. -PAGE5 with two slides, it falls back to the first.
                if (imgInfo.page > 1) {
                    slideIdx = imgInfo.page - 1;
                    if (slideIdx >= slides.length)
                        slideIdx = 0;
                }
                else
                    slideIdx = 0;
                // The whole imgInfo is replaced, so the page set by -PAGE is not carried into the
                // new object except as the chosen slide.
                imgInfo = slideToImageInfo();
            }
        }
    }

    ImageInfo slideToImageInfo() {
        // Builds a fresh ImageInfo for slides[slideIdx]; slideIdx must already be valid.
        ImageInfo slideII = new ImageInfo();
        String slide = slides[slideIdx];
        slideII.imgFileBA = null;
        // A trailing "[n]" selects page n of that file: "doc.tif[2]" gives page 2 of "doc.tif". A
        // '[' at position 0 is not taken as a suffix, and a non-numeric n keeps the default page.
        if (slide.endsWith("]")) {
            int i = slide.lastIndexOf('[');
            if (i > 0) {
                String sPage = slide.substring(i + 1, slide.length() - 1);
                try {
                    slideII.page = Integer.parseInt(sPage);
                } catch (Exception e) {
                    // ignore
                }
                slide = slide.substring(0, i);
            }
        }
        boolean docBase = false;
        try {
            // A URL is built when the current image came from a URL, when the slide itself holds
            // "://", or when the parent is an applet with a document base; a non-applet parent
            // throws ClassCastException here, and docBase then stays false.
            if ((imgInfo.imgURL == null && slide.indexOf("://") > 0)
                    || imgInfo.imgURL != null
                    || ((Applet) parent).getDocumentBase() != null)
                docBase = true;
        } catch (Exception e) {
        }
        if (docBase) {
            try {
                slideII.imgName = slide;
                // Relative names resolve against the applet's document base; when that fails (e.g.
                // a non-applet parent) the slide is tried as an absolute URL, and if that also
                // fails only the name is set.
                slideII.imgURL = new URL(
                        ((Applet) parent).getDocumentBase(), slide);
            } catch (Throwable e) {
                try {
                    slideII.imgName = slide;
                    slideII.imgURL = new URL(slide);
                } catch (MalformedURLException e2) {
                }
            }
        } else {
            slideII.imgName = slide;
        }
        return slideII;
    }

    /**
     * Initialize the panel.
     * Builds button panel and image canvas.
     */
    void initPanel(boolean showButtons) {
        // Must run after parseOptions, since the toolbars and save state depend on the parsed
        // flags.
        setBackground(Color.lightGray);
        setLayout(new BorderLayout());

        sScrPane = new SmartScrollPane(0, 100, 0, 100, 0, 100, 0, 100);

        // ImagePanel is a Panel, so this picks ImgCanvas.
        if (this instanceof Panel)
            imgCanvas = new ImgCanvas(imgPanel);
        else
            imgCanvas = new ImgComponent(imgPanel);

        // Without a toolbar, btnSave is never added but still gets the enabled state from -SAVE.
        if (showButtons)
            addButtonPanel();
        else
            btnSave.setEnabled(saveEnabled);

        if (annotationsEditable)
            addAnnotationPanel();

        imgPanel.setLayout(new BorderLayout());
        imgPanel.add("Center", (Component) imgCanvas);
        add("Center", imgPanel);

        // Validates the layout before focus is requested so the canvas exists in a laid-out tree.
        validate();
        ((Component) imgCanvas).requestFocus(); // or use checkFocus()

        gcTimer = new GcTimer(8000);
        gcTimer.start();
    }

    /**
     * Lays out a container and all in it, as validate() does once it is shown.
     */
    static void layOutTree(Container c) {
        // doLayout sets the bounds of the children without the container being shown; the
        // recursion repeats that for every nested container.
        c.doLayout();
        for (int i = 0; i < c.getComponentCount(); i++)
            if (c.getComponent(i) instanceof Container)
                layOutTree((Container) c.getComponent(i));
    }

    /**
     * Resize parent frame according to image size (not applet).
     */
    void resizeFrame() {
        // Fits the top-level container to the image for standalone use; applets, and calls before
        // an image is loaded, change nothing.
        boolean docBase = false;
        Container c;
        Applet applet;
        // Walks up to the top-level container c, keeping the outermost Applet passed on the way.
        for (c = this, applet = null; c.getParent() != null; c = c.getParent())
            if (c instanceof Applet)
                applet = (Applet) c;
        // getDocumentBase can throw when the applet has no stub; that case counts as standalone.
        try {
            if (applet != null)
                docBase = applet.getDocumentBase() != null;
        } catch (Throwable e) {
        }
        if (!docBase && imgSrc != null) {
            if (initialSize == null)
                initialSize = c.getSize();
            // getWidth() is still 0 before the first layout, so the tree is laid out first to get
            // a real difference between frame and panel.
            if (getWidth() == 0) // not laid out yet: lay out the frame as it will be shown
                layOutTree(c);
            // d is the space the frame uses outside this panel, such as borders and toolbars.
            Dimension d = new Dimension(
                    c.getSize().width - getWidth(), c.getSize().height
                            - getHeight());
            // For example a 1000-pixel image with 40 pixels of chrome and no insets gives a frame
            // width of 1040, plus the catalogue width when it is shown.
            int w = insets().left + insets().right + imgSrc.width + d.width;
            if (isAncestorOf(catPanel))
                w += catPanel.getWidth();
            w = Math.max(w, initialSize.width);
            int h = Math.max(insets().top + insets().bottom + imgSrc.height
                    + d.height, initialSize.height);

            Dimension mySize = getToolkit().getScreenSize();
            // limit the frame to the screen
            if (mySize.width >= 640 && mySize.height >= 480) {
                if (mySize.height % 120 == 0 || mySize.height % 50 == 0
                        || mySize.height % 256 == 0)
                    mySize.height -= 38;
                w = Math.min(w, mySize.width);
                h = Math.min(h, mySize.height);
                Rectangle rect = c.getBounds();
                // The frame must also fit from its current corner: on a 1280-pixel-wide screen
                // with the frame at x 300, the width is capped at 980.
                w = Math.min(w, mySize.width - rect.x);
                h = Math.min(h, mySize.height - rect.y);
            }
            c.resize(w, h);
            c.validate();
        }
    }

    void showPanel() {
        // A slide list or a multi-page file gets a catalogue; for a single file the only catalogue
        // entry is the file itself, handed to catPanel by the next paint.
        if (showCatalog && (slides != null || imgInfo.numPages > 1)) {
            if (slides == null) {
                catSlides = new String[1];
                if (imgInfo.imgURL != null)
                    catSlides[0] = imgInfo.imgURL.toString();
                else
                    catSlides[0] = imgInfo.imgName;
            }
            // isAncestorOf is false while catPanel is still null, so the catalogue is created the
            // first time through.
            if (!isAncestorOf(catPanel)) {
                catPanel = new CatalogPanel(true, null, false);
                add("West", catPanel);
                catPanel.setSize(thumbNailWidth + 29,
                        catPanel.getSize().height);
            }
        }

        // Clearing tmpImgRect makes paint build a new cached image for the newly loaded page.
        tmpImgRect = null;
        frameUpdated = false;

        updatePageNum();
        validate();
        repaint();

        if (!annotationMode())
            setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
        else
            setCanvasCursor(Cursor.DEFAULT_CURSOR);

        // Runs after validate so the panel size used in the frame calculation is up to date.
        resizeFrame();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // constructors

    public ImagePanel(Container parent, URL imgURL, String options, boolean showButtons) {
        this.parent = parent;
        imgInfo.imgURL = imgURL;
        String url = imgURL.toString();
        if (url != null && url.charAt(url.length() - 1) == '/')
            url = url.substring(0, url.length() - 1);
        int end;
        if ((end = url.indexOf(';')) < 0)
            end = url.length();
        int sl = url.substring(0, end).lastIndexOf('/');
        if (sl < 0)
            sl = url.substring(0, end).lastIndexOf('\\');
        if (sl >= 0)
            imgInfo.imgName = url.substring(sl + 1);
        
        // parseOptions runs before initPanel because the toolbars read the parsed flags, and
        // parseSlides needs the page set by -PAGE.
        parseOptions(options);
        initPanel(showButtons);
        parseSlides();
        loadImage(imgInfo);
    }

    public ImagePanel(Container parent, String imgName, String options, boolean showButtons) {
        this.parent = parent;
        imgInfo.imgName = imgName;
        
        parseOptions(options);
        initPanel(showButtons);
        parseSlides();
        loadImage(imgInfo);
    }

    public ImagePanel(Container parent, byte[] imgFileBA, String options, boolean showButtons) {
        this.parent = parent;
        // An empty name means parseSlides finds no ';' and no slide list is built.
        imgInfo.imgName = "";
        imgInfo.imgFileBA = imgFileBA;
        
        parseOptions(options);
        initPanel(showButtons);
        parseSlides();
        loadImage(imgInfo);
    }

    public ImagePanel(Container parent, Image img, String options, boolean showButtons) {
        this.parent = parent;
        imgInfo.imgName = "";

        parseOptions(options);
        initPanel(showButtons);
        parseSlides();
        // No loader thread is used here; the image's producer is handed straight to
        // imageProducerUpdate, which wraps it and waits until it completes.
        imageProducerUpdate(img.getSource(), null, imgInfo);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // control replacement (add own controls to imagepanel)
    
    /**
     * Set control to be used for saving the image view.
    * @param	cSave  control to be used (or null)
     */
    public void addSaveControl(Component cSave) {
        this.cSave = cSave;
    }
    
    public void addPrintControl(Component cPrint) {
        // cPrint is also disabled by -NOPRINT, but parseOptions has already run by the time a
        // caller can replace it.
        this.cPrint = cPrint;
    }
    
    public void addPrintViewControl(Component cPrintView) {
        this.cPrintView = cPrintView;
    }
   
    public void addPrevPageControl(Component cPrevPage) {
        // paint enables and disables these page controls, calling setEnabled on 1.1 VMs and enable
        // or disable otherwise.
        this.cPrevPage = cPrevPage;
    }
    
    public void addNextPageControl(Component cNextPage) {
        this.cNextPage = cNextPage;
    }
    
    public void addThumbnailsControl(Component cThumbnails) {
        this.cThumbnails = cThumbnails;
        btnThumbnails.mapComponent(cThumbnails);
    }
    
    public void addAnnotationsControl(Component cAnnotations) {
        this.cAnnotations = cAnnotations;
        btnAnnotations.mapComponent(cAnnotations);
    }
    
    public void addScaleSmoothControl(Component cScaleSmooth) {
        this.cScaleSmooth = cScaleSmooth;
        btnScaleSmooth.mapComponent(cScaleSmooth);
    }

    public void setToolbarController(ToolbarController tbc) {
        this.tbc = tbc;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // misc. methods

    void setCanvasCursor(int type) {
        // The canvas cursor is tried first, the panel's own cursor as the fallback; any failure in
        // both is ignored.
        try {
            ((Component) imgCanvas).setCursor(new Cursor(type));
            return;
        } catch (Throwable e) {
        }
        try {
            setCursor(new Cursor(type));
            return;
        } catch (Throwable e) {
        }
    }

    int getCanvasCursor() {
        try {
            // Returns 0 when neither cursor can be read.
            return ((Component) imgCanvas).getCursor().getType();
        } catch (Throwable e) {
        }
        try {
            return getCursor().getType();
        } catch (Throwable e) {
        }
        return 0;
    }

    void showOkBox(String title, String text) {
        // Focus goes back to the canvas after the box, so keys reach the image again.
        new OkBox(dummyFrame, title, text).show();
        ((Component) imgCanvas).requestFocus();
    }

    /**
     * Cleanup image panel (save properties, stop timer, dispose dummy frame,
     * (terminate application)).
     *
     */
    public void cleanUp() {
        // Any open OkBox is closed first.
        if (OkBox.currentOkBox != null)
            OkBox.currentOkBox.cleanUp();
        // The annotation save prompt is only shown when there is no applet document base, i.e.
        // standalone use.
        boolean docBase = false;
        try {
            docBase = ((Applet) parent).getDocumentBase() != null;
        } catch (Exception e) {
        }
        if (!docBase)
            checkAnnotationsModified();
        // ANNOTATIONS holds a ShapeList placed there by the print paths and is removed so it is
        // not written with the other props.
        props.remove("ANNOTATIONS");
        ParamUtil.saveProps(props, parent);

        dummyFrame.dispose();
        
        Component c;
        boolean applet = false;
        // Walks up until an Applet or the top container is reached; applet becomes true only for
        // an Applet that has a document base.
        for (c = this; c.getParent() != null && !(c instanceof Applet); c = c
                .getParent())
            ;
        try {
            if (c != null && c instanceof Applet)
                applet = ((Applet) c).getDocumentBase() != null;
        } catch (Throwable e) {
        }

        gcTimer.shutDown();
        try {
            // Standalone runs end the VM with status 0, or 1 when an error message is pending; a
            // failing System.exit call is ignored.
            if (!applet) {
                if (errorMsg == null)
                    System.exit(0);
                else
                    System.exit(1);
            }
        } catch (Throwable e) {
        }
    }

    public void showKeyHelp() {
        System.gc();
        new OkBox(dummyFrame, DemoLocal.s_keyMap, DemoLocal.s_keyHelpTitle,
                DemoLocal.s_keyHelpInfoText, null, null, null).show();
        this.requestFocus();
        ((Component) imgCanvas).requestFocus();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // navigation
    
    public boolean navigation() {
        // An open navigation window is brought to the front; otherwise a new one is built with a
        // thumbnail fitted into 256x256, which needs a loaded imgSrc.
        if (navDialog != null && navDialog.isShowing())
            navDialog.toFront();
        else {
            int cursor = getCanvasCursor();
            setCanvasCursor(Cursor.WAIT_CURSOR);
            navDialog = new NavDialog(dummyFrame, this, imgSrc,
                    NavDialog.calcFitInDim(new Dimension(256, 256),
                            new Dimension(imgSrc.width, imgSrc.height)));
            navDialog.setViewRect(newTmpImgRect);
            setCanvasCursor(cursor);
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // file methods (downloading)

    String getFilename(FilenameFilter fileFilter, String type, int load) {
        try {
            String path = null;
            // The current image name is suggested when type is a pattern with '*' or holds no path
            // separator after its first character; otherwise type itself is used as the path.
            if (type.indexOf('*') >= 0
                    || !(type.indexOf('/') > 0 || type.indexOf('\\') > 0))
                path = imgInfo.imgName;
            else
                path = type;
            return ParamUtil.getFilename(dummyFrame, fileFilter, type, path, load);
        } catch (Throwable e) {
            // Errors, such as a security refusal, are shown without the text up to the first ':'
            // of the exception string, and null is returned.
            String err = e.toString();
            showOkBox(DemoLocal.s_security, DemoLocal.s_appletNoRightFor
                    + DemoLocal.s_listingFiles + "\r\n"
                    + err.substring(err.indexOf(':') + 1));
            return null;
        }
    }

    String stripPath(String name) {
        // Only '/' is searched first, so "a/b\\c.tif" gives "b\\c.tif"; '\' counts only when no
        // '/' is found.
        int sl = name.lastIndexOf('/');
        if (sl < 0)
            sl = name.lastIndexOf('\\');
        if (sl >= 0)
            name = name.substring(sl + 1);
        return name;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // thumb navigation

    public void toggleThumbnails() {
        // For a single multi-page file the catalogue gets the file itself as its only entry.
        if (imgInfo.numPages > 1 && slides == null) // auto-slideshow
        {
            catSlides = new String[1];
            if (imgInfo.imgURL != null)
                catSlides[0] = imgInfo.imgURL.toString();
            else
                catSlides[0] = imgInfo.imgName;
        }
        // Adds the catalogue when it is not shown, creating it only the first time, and removes it
        // otherwise; showCatalog follows that state.
        if (!isAncestorOf(catPanel)) {
            showCatalog = true;
            if (catPanel == null)
                catPanel = new CatalogPanel(true, null, false);
            add("West", catPanel);
            catPanel.setSize(thumbNailWidth + 29, catPanel.getSize().height);
        } else {
            remove(catPanel);
            showCatalog = false;
        }
        validate();
        repaint();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // annotation handling

    void enableAnnotations(ShapeList sl) {
        // Binds the page's shape list to the editor and puts the annotation toolbar back when it
        // is missing.
        graphEd.setShapeList(sl);
        showAnnotations = true;
        btnAnnotations.setToggleState(true);
        if (annotationsEditable && !isAncestorOf(annotationPanel.getParent())) {
            add("South", annotationPanel.getParent());
            if (btnPointer.getToggleState())
                setCanvasCursor(Cursor.DEFAULT_CURSOR);
        }
    }

    void disableAnnotations() {
        // Removing the toolbar group, clearing the editor's list and going back to the pointer and
        // select mode leaves no tool active for the next image.
        if (annotationsEditable)
            remove(annotationPanel.getParent());

        showAnnotations = false;
        btnAnnotations.setToggleState(false);
        graphEd.setShapeList(null); // deactivate GraphicEditor
        annotationButtonGroup.setSelected(btnPointer, true);
        setGraphEdMode(1); // select mode
    }

    /**
     * Get annotations from current image.
     * @param   resetModified  reset modification flag of each shape
     * @return  string with annotations
     */
    public String getAnnotations(boolean resetModified) {
        // shapeLists must not be null here. With resetModified the pages stop counting as changed,
        // so checkAnnotationsModified no longer asks about them.
        if (resetModified) {
            for (int i = 0; i < imgInfo.shapeLists.length; i++)
                imgInfo.shapeLists[i].resetModifiedState();
        }
        return Annotations.getXMLRepresentation(imgInfo.shapeLists,
                "name=\"" + imgInfo.imgName + "\"");
    }

    /**
     * Set annotations for current image.
     * @param   annotations  an XML string with annotations for the current image
     */
    public void setAnnotations(String annotations) {
        // The XML is only stored here; the next paint parses it, enables the page's shapes and
        // calls showPanel.
        bufferedAnnotations = new String(annotations);
        forceImageUpdate();
    }

    /**
     * Set an instance that implements the AnnotationSaver interface.
     * @param   annotationSaver  a class instance that implements AnnotationSaver
     */
    public void setAnnotationSaver(AnnotationSaver annotationSaver) {
        this.annotationSaver = annotationSaver;
    }

    /** This method is called from the save button for annotations.
     *  If no other AnnotationSaver has been registered
     *  the default behaviour is to ask the user for a file to save the annotations.
     */
    public void saveAnnotations() {
        // Does nothing when no page has a shape list.
        if (!(imgInfo.shapeLists == null || imgInfo.shapeLists.length == 0)) {

            // The suggested file name drops the path and extension of the image: "scans/doc.tif"
            // gives "doc" followed by imgInfo.annotationExtension.
            String imgName = stripPath(imgInfo.imgName);
            int extPos = imgName.lastIndexOf(".");
            if (extPos >= 0)
                imgName = imgName.substring(0, extPos);
            String imgNameXML = new String(imgName + imgInfo.annotationExtension);
            String filename = getFilename(new XMLFilenameFilter(), imgNameXML, FileDialog.SAVE);
            if (filename != null && filename != "") {
                try {
                    // The file is written as UTF-8 and closed in finally even when write fails;
                    // any error is shown with the file name.
                    FileWriter out = new FileWriter(filename, java.nio.charset.StandardCharsets.UTF_8); // as the XML says
                    try {
                        out.write(getAnnotations(true));
                    } finally {
                        out.close();
                    }
                    for (int i = 0; i < imgInfo.shapeLists.length; i++)
                        imgInfo.shapeLists[i].resetModifiedState();
                } catch (Exception e) {
                    showOkBox(DemoLocal.s_error, e.toString() + ": " + filename);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // downloading the image

    void downloadImage() {
        // Does nothing until an image has loaded.
        if (imgSrc == null)
            return;
        
        String filename = getFilename(null,
                stripPath(imgInfo.imgName), FileDialog.SAVE);

        if (filename != null && filename != "") {
            URL url = imgInfo.imgURL;
        try {
                // Images loaded by name rather than URL are copied from a "file:" URL built from
                // that name.
                if (url == null) {
                    url = new URL("file:"
                            + imgInfo.imgName);
                }
                ParamUtil.netFileToLocalFile(url, filename, true);
        } catch (Exception e) {
                showOkBox(DemoLocal.s_error, e.toString() + ": " + url.toString());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // zoom and scroll

    public void scrollAbs(int x, int y) {
        // x and y are image coordinates; at zoom 2, x 100 becomes scroll value 200. saveValues
        // keeps them so paint's restoreValues does not undo the change.
        sScrPane.sbHoriz.setValue((int)(x * xZoom));
        sScrPane.sbVert.setValue((int)(y * yZoom));
        sScrPane.saveValues();
        repaint();
    }

    synchronized void doScrollStep(Object o, int dir, boolean pgStep) {
        // Synchronized, so two scroll steps never run through the scroll pane at the same time.
        sScrPane.doScrollStep(o, this, dir, pgStep);
        repaint();
    }

    Point imageOffset() {
        // Scroll offset in screen pixels of the viewport's top-left corner, given the current
        // scaled image size.
        return new Point(
                sScrPane.getHorizValue(imgPanel, (int)Math.round(xZoom * imgSrc.width)),
                sScrPane.getVertValue(imgPanel, (int)Math.round(yZoom * imgSrc.height)));
    }

    Rectangle getRealCoordinates(Rectangle rect) {
        Point imgPos = imageOffset();
        // At zoom 2 with offset (200, 0), screen rectangle (0, 0, 400, 300) maps to image
        // rectangle (100, 0, 200, 150); sizes are floored, positions rounded.
        return new Rectangle((int) Math.round((imgPos.x + rect.x) / xZoom),
                (int) Math.round((imgPos.y + rect.y) / yZoom),
                (int) Math.round(Math.floor(rect.width / xZoom)),
                (int) Math.round(Math.floor(rect.height / yZoom)));
    }

    void setNewImageOffset(double lastXZoom, double lastYZoom, Point oldImgPos) {
        // Keeps the image point at the viewport centre fixed: with half-width 200 and old offset 0
        // at zoom 1, zoom 2 gives 2 * (0 + 200) / 1 - 200 = 200.
        int oldWidth = imgSrc.width;
        int oldHeight = imgSrc.height;
        int sfWidth = sScrPane.getVisibleWidth(imgPanel) / 2;
        int sfHeight = sScrPane.getVisibleHeight(imgPanel) / 2;
        int newImgPosX = (int) Math.round(xZoom
                * (oldImgPos.x + sfWidth) / lastXZoom)
                - sfWidth;
        int newImgPosY = (int) Math.round(yZoom
                * (oldImgPos.y + sfHeight) / lastYZoom)
                - sfHeight;
        Dimension scrSize = new Dimension((int)Math.round(xZoom * oldWidth),
                (int)Math.round(yZoom * oldHeight));
        sScrPane.setHorizValue(newImgPosX, imgPanel, scrSize.width);
        sScrPane.setVertValue(newImgPosY, imgPanel, scrSize.height);
    }

    /**
     * Zoom in one step. Add one to the scaling factor (from 100% on),
     * otherwise set it to 1/(1/SF - 1).
     * Set fitting inside and horizontally scale modes off.
     */
    public void zoomIn() {
        fitHoriz = false;
        fitInWindow = false;

        Point imgPos = imageOffset();
        double lastXZoom = xZoom;
        double lastYZoom = yZoom;
        // Steps: from 1 or more to the next whole number (2.4 goes to 3); above 0.5 and below 1
        // goes to 1; otherwise one step up the series 1/n, e.g. 1/4 to 1/3 and a fitted 0.3 to
        // 1/2.
        if (xZoom >= 1.0)
            xZoom = Math.round(xZoom + 1.0);
        else if (xZoom > 0.5)
            xZoom = 1.0;
        else
            xZoom = 1.0 / Math.round(1.0 / xZoom - 1.0);
        yZoom = xZoom;
        setNewImageOffset(lastXZoom, lastYZoom, imgPos);
        repaint();
    }

    /**
     * Zoom out one step.
     * Subtract one from the scaling factor (or set it to 1/(1/SF + 1)).
     * Set fitting inside and horizontally scale modes off.
     */
    public void zoomOut() {
        fitHoriz = false;
        fitInWindow = false;

        Point imgPos = imageOffset();
        double lastXZoom = xZoom;
        double lastYZoom = yZoom;
        // From 2 or more, e.g. 3 to 2 or 1.6 to 1, minus one rounded; below that one step down the
        // series 1/n, so 1 goes to 1/2 and 1/2 to 1/3.
        if (Math.round(xZoom) >= 2L)
            xZoom = Math.round(xZoom - 1.0);
        else
            xZoom = 1.0 / Math.round(1.0 / xZoom + 1.0);
        yZoom = xZoom;
        setNewImageOffset(lastXZoom, lastYZoom, imgPos);
        repaint();
    }

    /**
     * Zoom to a scaling factor.
     * @param   val  new scaling factor (e.g. 2.0 or 0.5)
     */
    public void zoom(double val) {
        // Unlike the step methods this keeps the scroll values unchanged; nothing happens when the
        // factor is already set.
        if (xZoom != val || yZoom != val) {
            fitHoriz = false;
            fitInWindow = false;

            xZoom = val;
            yZoom = val;
            repaint();
        }
    }

    /**
     * Zoom to 1:1 (original image size).
     */
    public void zoom1To1() {
        zoom(1.0);
    }

    /**
     * Zoom to horizontally fitting mode.
     * Set fitting inside off.
     */
    public void fitHoriz() {
        // The zoom itself is computed by the next paint from the visible width.
        if (!fitHoriz) {
            fitHoriz = true;
            fitInWindow = false;
            repaint();
        }
    }

    /**
     * Zoom to fitting inside mode.
     * Set horizontally fitting off.
     */
    public void fitInWindow() {
        if (!fitInWindow) {
            fitInWindow = true;
            fitHoriz = false;
            repaint();
        }
    }

    void zoomToRect(Rectangle rect) {
        // A zero-sized rectangle, such as a click without a drag, leaves the zoom unchanged.
        if (rect.width == 0 || rect.height == 0)
            return;

        fitHoriz = false;
        fitInWindow = false;
        Point imgPos = imageOffset();
        double lastXZoom = xZoom;
        double lastYZoom = yZoom;
        // Both axes are scaled so the rectangle fills the viewport and the smaller factor wins:
        // with a 400x300 viewport and a 100x100 rectangle at zoom 1 the factors are 4 and 3, so
        // both become 3.
        xZoom *= (sScrPane.getVisibleWidth(imgPanel)) / ((double)rect.width);
        yZoom *= (sScrPane.getVisibleHeight(imgPanel)) / ((double)rect.height);
        if (xZoom > yZoom)
            xZoom = yZoom;
        else
            yZoom = xZoom;
        // The new offset puts the rectangle's top-left at the viewport's top-left, scaled by the
        // zoom ratio.
        int newImgPosX = (int) Math.round((xZoom / lastXZoom)
                * (imgPos.x + rect.x));
        int newImgPosY = (int) Math.round((yZoom / lastYZoom)
                * (imgPos.y + rect.y));
        int width = imgSrc.width;
        int height = imgSrc.height;
        Dimension scrSize = new Dimension((int) Math.round(xZoom * width),
                (int) Math.round(yZoom * height));
        sScrPane.setHorizValue(newImgPosX, imgPanel, scrSize.width);
        sScrPane.setVertValue(newImgPosY, imgPanel, scrSize.height);
        repaint();
    }

    /**
     * Toggle image smoothing by scaling (anti-aliasing).
     * Not available for bilevel images, JavaVM < 1.1
     */
    public void toggleSmoothScaling() {
        // Images with a one-bit pixel size only get a message, and so does a VM without
        // getScaledInstance; otherwise the hint toggles and the cached image is rebuilt.
        if (imgSrc.calcPixelSize() == 1) {
            showOkBox("Antialiasing", DemoLocal.s_scaleSmooth + " "
                    + DemoLocal.s_activatedByDefault + "\r\n"
                    + DemoLocal.s_forBilevelImages);
        } else if (!scaledInstanceSupported) {
            showOkBox("Antialiasing",
                    DemoLocal.s_scaleSmooth + DemoLocal.s_notSupportedByVM + "\r\n"
                            + DemoLocal.s_java11required);
        } else {
            if (scaleHint == Image.SCALE_FAST) {
                scaleHint = Image.SCALE_SMOOTH;
                btnScaleSmooth.setBackground(Color.gray);
            } else {
                scaleHint = Image.SCALE_FAST;
                btnScaleSmooth.setBackground(Color.lightGray);
            }
            tmpImgRect = null;
            repaint();
        }
    }

    void forceImageUpdate() {
        tmpImgRect = null;
        repaint();
    }

    public void toggleAnnotations() {
        // Only acts while the annotations button is enabled.
        if (btnAnnotations.isEnabled()) {
            showAnnotations = !showAnnotations;
            if (annotationsEditable) {
                if (showAnnotations) {
                    add("South", annotationPanel.getParent()); // button panel
                    if (btnPointer.getToggleState())
                        setCanvasCursor(Cursor.DEFAULT_CURSOR);
                    // The first time annotations are shown, an empty list is made per page (three
                    // pages give three lists) and the current page's list goes to the editor.
                    if (imgInfo.shapeLists == null) { // create shape lists for
                        // all pages
                        imgInfo.shapeLists = new ShapeList[imgInfo.numPages];
                        for (int i = 0; i < imgInfo.numPages; i++) {
                            imgInfo.shapeLists[i] = new ShapeList();
                        }
                        graphEd.setShapeList(imgInfo.shapeLists[imgInfo.page - 1]);
                    }
                } else {
                    if (isAncestorOf(annotationPanel.getParent())) {
                        remove(annotationPanel.getParent());
                        setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
                    }
                }
            }
            // The toolbar was added or removed, so layout is redone before the forced redraw.
            validate();
            forceImageUpdate();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // image and page navigation

    /**
     * Set a new page and load it.
     * @param   pageNum  new page number (starting with 1)
     * @return  true if successful
     */
    public boolean setPageNum(int pageNum) {
        // Pages are numbered over all slides: all other slides count as one page each, the current
        // one by its page count, so three slides with a 4-page current slide give at most 6.
        if (pageNum < 1)
            pageNum = 1;
        if (slides != null && pageNum > slides.length - 1 + (pageSlide() ? 1 : imgInfo.numPages))
            pageNum = slides.length - 1 + (pageSlide() ? 1 : imgInfo.numPages);
        if (slides == null && pageNum > imgInfo.numPages)
            pageNum = imgInfo.numPages;
        if (slides != null) {
            // Slides with a "[n]" suffix map page numbers straight to slide indexes.
            if (slides.length >= pageNum
                    && (slides[pageNum - 1].endsWith("]") || slides[slideIdx]
                            .endsWith("]"))) {
                slideIdx = pageNum - 1;
                loadImage(slideToImageInfo());
            } else if (slideIdx + imgInfo.page != pageNum) {
                // The current slide covers pages slideIdx+1 to slideIdx+numPages. Outside that
                // range, pageNum and printPageNum drop by numPages-1 so other slides count as one
                // page; e.g. slideIdx 0, 4 pages, 3 slides, page 6 becomes slide 3, page 1.
                if (slideIdx + imgInfo.numPages < pageNum
                        || pageNum - slideIdx < 1) { // page outside the current slide
                    slideIdx = pageNum - imgInfo.numPages;
                    pageNum -= imgInfo.numPages - 1;
                    printPageNum -= imgInfo.numPages - 1;
                    imgInfo.page = 1;

                    if (slides.length >= pageNum) {
                        slideIdx = pageNum - 1;
                        imgInfo.page = 1;
                    } else {
                        slideIdx = slides.length - 1;
                        imgInfo.page = pageNum - slides.length;
                    }
                }
                ImageInfo slideII = slideToImageInfo();
                // The page inside the file is the combined number minus the slide index, e.g.
                // slideIdx 1 and page 3 give page 2.
                slideII.page = pageNum - slideIdx;
                loadImage(slideII);
            }
        } else if (imgInfo.page != pageNum) {
            imgInfo.page = pageNum;
            loadImage(imgInfo);
        }
        return true;
    }

    /**
     * @return  true if the slide shown is one page of a file, "name[n]"
     */
    boolean pageSlide() {
        // slideIdx must point into slides when slides is set.
        return slides != null && slides[slideIdx].endsWith("]");
    }

    public boolean setPreviousPage() {
        // Steps back through the pages of the current file first and then to the previous slide,
        // which is loaded at its own default page.
        if (imgInfo.page > 1 && !pageSlide()) {
            imgInfo.page--;
            loadImage(imgInfo);
        } else if (slides != null && slideIdx > 0) {
            slideIdx--;
            if (slides[slideIdx] != null)
                loadImage(slideToImageInfo());
            else
                slideIdx = 0;
        }
        return true;
    }

    public boolean setNextPage() {
        // Steps through the pages of the current file first, then to the next slide, starting
        // plain files at page 1.
        if (imgInfo.page < imgInfo.numPages && !pageSlide()) {
            imgInfo.page++;
            loadImage(imgInfo);
        } else if (slides != null && slideIdx < slides.length - 1) {
            slideIdx++;
            if (slides[slideIdx] != null) {
                // need page info here for range loading
                ImageInfo slideII = slideToImageInfo();
                if (!slides[slideIdx].endsWith("]"))
                    slideII.page = 1;
                loadImage(slideII);
            } else
                slideIdx = slides.length - 1;
        } else if (printJob != null) { // last page: finish the print job
            if (printJob instanceof PrintJob)
                ((PrintJob)printJob).end();
            else
            {
            	PrintImage2.printBook( printJob, book );
            	book = null;
            }
            printJob = null;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ToolbarController methods

    public void setPageNumText(int page) {
        tfPageNum.setText(String.valueOf(page));
    }

    public int getPageNum() {
        // Throws NumberFormatException for non-numeric text; handleActionEvent catches it and
        // restores the displayed page.
        return Integer.parseInt(tfPageNum.getText());
    }

    public void setNumPagesText(int numPages) {
        lNumPages.setText(" / " + String.valueOf(numPages));
    }

    public void setZoomText(double factor) {
        // A factor of 0.333 shows as "33%"; the field is only rewritten when its text changes.
        String s = Long.toString(Math.round(factor * 100)) + "%";
        if (!tfZoom.getText().equals(s))
            tfZoom.setText(s);
    }

    void getSelected() {
        // The first selected thumbnail is looked up by name in slides; i is one-based, and a name
        // that is not found gives slides.length + 1, which setPageNum clamps to the last page.
        if (showCatalog) {
            String[] selected = catPanel.getSelected();
            if (selected != null && selected.length > 0) {
                String slide = selected[0];
                int i = 1;
                for (; i <= slides.length; i++)
                    if (slides[i - 1].equals(slide))
                        break;
                setPageNum(i);
            }
        }
    }

    public double getZoomFactor(double defaultVal) {
        // "150%" gives 1.5; text that does not parse returns defaultVal.
        String factor = tfZoom.getText();
        int pos = factor.indexOf('%');
        if (pos >= 0)
            factor = factor.substring(0, pos);
        double ret = defaultVal;
        try {
            ret = Double.valueOf(factor).doubleValue() / 100.0;
        } catch (Exception e) {
        }
        return ret;
    }

    public void updatePageNum() {
        // Converts to combined numbering: page 3 of a 5-page file at slideIdx 2 among 4 slides
        // shows as 5 of 8, while a "[n]" slide shows as slideIdx + 1 of slides.length.
        int page = 0;
        int numPages = 0;
        if (imgInfo != null) {
            page = imgInfo.page;
            numPages = imgInfo.numPages;
        }
        if (slides != null) {
            if (slides[slideIdx].endsWith("]")) {
                page = slideIdx + 1;
                numPages = slides.length;
            } else {
                page += slideIdx;
                numPages += slides.length - 1;
            }
        }
        tbc.setPageNumText(page);
        tbc.setNumPagesText(numPages);
        // The page field is disabled when there is only one page.
        if (numPages == 1)
            tfPageNum.disable();
        else
            tfPageNum.enable();
        if (showCatalog && isAncestorOf(catPanel)) {
            catPanel.setSelectedAll(false);
            catPanel.setSelected(slideIdx, true);
        }
    }

    void closeNavDialog() {
        if (navDialog != null) {
            navDialog.dispose();
            navDialog = null;
        }
    }

    boolean annotationMode() {
        // Annotations count as active only while the button is enabled and showing is switched on.
        return btnAnnotations.isEnabled() && showAnnotations;
    }

    void setGraphEdMode(int mode) {
        Graphics g = isShowing() ? getGraphics() : null; // not laid out before it shows
        graphEd.setMode(mode, g);
        if (g != null) { // null while the panel is not shown yet
            update(g);
            g.dispose();
        }
    }

    void applyShapeListRotation(int q) {
        // Turns the current page's shapes by the same quarter turns as the image so they stay
        // aligned.
        if (imgInfo.shapeLists != null && imgInfo.shapeLists[imgInfo.page - 1] != null)
            imgInfo.shapeLists[imgInfo.page - 1].applyQuadrantRotation(q);
    }

    /**
     * Rotate image by 90°, update view (and navigation window).
     * @return  true if successful
     */
    public boolean rotate090() {
        int cursor = getCanvasCursor();
        setCanvasCursor(Cursor.WAIT_CURSOR);
        // Rotating by 90 or 270 returns a new source, while 180, mirror and flip change imgSrc in
        // place.
        imgSrc = imgSrc.getRotated090();
        applyShapeListRotation(1);
        forceImageUpdate();
        setCanvasCursor(cursor);
        // The navigation window shows the old orientation, so it is closed.
        closeNavDialog();
        return true;
    }

    /**
     * Rotate image by 180°, update view.
     * @return  true if successful
     */
    public boolean rotate180() {
        int cursor = getCanvasCursor();
        setCanvasCursor(Cursor.WAIT_CURSOR);
        imgSrc.rotate180();
        applyShapeListRotation(2);
        forceImageUpdate();
        setCanvasCursor(cursor);
        return true;
    }

    /**
     * Rotate image by 270°, update view (and navigation window).
     * @return  true if successful
     */
    public boolean rotate270() {
        int cursor = getCanvasCursor();
        setCanvasCursor(Cursor.WAIT_CURSOR);
        imgSrc = imgSrc.getRotated270();
        applyShapeListRotation(3);
        forceImageUpdate();
        setCanvasCursor(cursor);
        closeNavDialog();
        return true;
    }

    /**
     * Mirror image horizontally, update view (and navigation window).
     * @return  true if successful
     */
    public boolean mirror() {
        int cursor = getCanvasCursor();
        setCanvasCursor(Cursor.WAIT_CURSOR);
        imgSrc.mirrorHorizontal();
        forceImageUpdate();
        setCanvasCursor(cursor);
        closeNavDialog();
        return true;
    }

    /**
     * Flip (mirror) image vertically, update view (and navigation window).
     * @return  true if successful
     */
    public boolean flip() {
        int cursor = getCanvasCursor();
        setCanvasCursor(Cursor.WAIT_CURSOR);
        imgSrc.flipVertical();
        forceImageUpdate();
        setCanvasCursor(cursor);
        closeNavDialog();
        return true;
    }

    /**
     * Invert image (blacks become whites), update view.
     * @return  true if successful
     */
    public boolean invert() {
        imgSrc.invert();
        forceImageUpdate();
        return true;
    }

    boolean printImage(EMemImageSource mimg, boolean lazy) {
        // Quick print opens a toolkit print job on first use with selection "ALL", starting at
        // page 1.
        if (quickPrint) {
            if (printJob == null) {
                printJob = getToolkit().getPrintJob(
                        dummyFrame, stripPath(imgInfo.imgName), null);
                printPageSelection = "ALL";
                printPageNum = nextPageFromPrintPageSelection(printPageSelection, 0);
            }
            if (printJob != null) {
                try {
                    // Prints the current page, then loads the next selected page;
                    // imageProducerUpdate prints that page when it arrives, because printJob is
                    // still set. With no page left the job is finished.
                    autoPrintImage(printJob);
                } catch (Throwable e) {
                }
                printPageNum = nextPageFromPrintPageSelection( printPageSelection, printPageNum );
                if (printPageNum >= 0) {
                    setPageNum(printPageNum);
                } else {
                    if (printJob instanceof PrintJob)
                        ((PrintJob)printJob).end();
                    else
                    {
                    	PrintImage2.printBook( printJob, book );
                    	book = null;
                    }
                    printJob = null;
                }
            }
        } else {
            // The range "ALL" is offered only for multi-page input printed as a whole, not for an
            // extracted view region.
            String pageRange = "";
            if ((imgInfo.numPages > 1 || (slides != null && slides.length > 1))
                    && mimg == imgSrc)
                pageRange = "ALL";
            props.put("PAGERANGE", pageRange);
            props.put("AUTOROTATEALLOWED", new Boolean(autorotateAllowed));
            // The current page's shapes are passed to the printer only while annotations are
            // shown.
            if (annotationMode()) {
                props.put("ANNOTATIONS",
                        imgInfo.shapeLists[imgInfo.page - 1]);
            } else
                props.remove("ANNOTATIONS");
            try {
                // With lazy the dialog and printing run on a new thread; otherwise on the caller's
                // thread, which command-line printing needs before cleanUp.
                PrintImage print = new PrintImage(dummyFrame, mimg, props, this);
                if (lazy)
                    new Thread(print).start(); // run this in a new thread
                else
                    print.run(); // direct
            } catch (NoClassDefFoundError e) {
                showOkBox(DemoLocal.s_Printing, DemoLocal.s_eventModel
                        + DemoLocal.s_notSupportedByVM + "\r\n"
                        + DemoLocal.s_java11required);
            } catch (Throwable e) {
                String msg = e.toString();
                showOkBox(DemoLocal.s_Printing, msg);
            }
            ((Component) imgCanvas).requestFocus();
        }
        return true;
    }

    public boolean printImage(boolean lazy) {
        return printImage(imgSrc, lazy);
    }

    /**
     * Send the current view to the printer.
     * @param   lazy  start printing in a new thread
     * @return  true if successful
     */
    public boolean printCurrentView(boolean lazy) {
        // Prints the region from the last paint at full image resolution.
        Rectangle r = newTmpImgRect;
        return printImage(imgSrc.extractMemImgRegion(r.x, r.y, r.width,
                r.height), lazy);
    }

    int getIntProp(String propName, int defaultVal) {
        // The stored value must be an Integer, or the cast throws.
        Integer val = (Integer) props.get(propName);
        if (val != null)
            return val.intValue();
        return defaultVal;
    }

    boolean autoPrintImage(Object printJob) {
        // Does nothing and returns false without a print job.
        if (printJob != null) {
        Image mimg = parent.createImage(imgSrc);
        Dimension pageDim;
            if (printJob instanceof PrintJob)
                pageDim = ((PrintJob)printJob).getPageDimension();
            else
                pageDim = PrintImage2.getPageDimension( printJob );
            // Non-AWT jobs work at 72 per inch; AWT jobs use the preferred resolution or the job's
            // own page resolution when that is 0.
            int res = 72;
            if (printJob instanceof PrintJob)
            {
                res = preferredResolution;
            if (res == 0)
                    res = ((PrintJob)printJob).getPageResolution();
            }

            // Margins are stored in hundredths of a millimetre, so 500 is 5 mm: at 72 per inch,
            // 500 * 72 / 2540 = 14. The right and bottom values hold left+right and top+bottom, 28
            // and 42 by default.
            final int hInPage = 2540; // hundredths of a millimetre per inch
        // PrintJob.getPageDimension() in 1/72 = 1pt;
        int imgLeftMargin = getIntProp("LEFTMARGIN", 500) * res / hInPage;
        int imgRightMargin = imgLeftMargin
                + getIntProp("RIGHTMARGIN", 500) * res / hInPage;
        int imgTopMargin = getIntProp("TOPMARGIN", 500) * res / hInPage;
        int imgBottomMargin = imgTopMargin
                + getIntProp("BOTTOMMARGIN", 1000) * res / hInPage;

            // For landscape pages the horizontal and vertical margins swap places.
            if (pageDim.width > pageDim.height) { // Landscape normalization
                int tmp;
                tmp = imgRightMargin;
                imgRightMargin = imgBottomMargin;
                imgBottomMargin = tmp;
                tmp = imgLeftMargin;
                imgLeftMargin = imgTopMargin;
                imgTopMargin = tmp;
            }

        int imgMaxWidth = pageDim.width - imgRightMargin;
        int imgMaxHeight = pageDim.height - imgBottomMargin;

        // rotate Image to fit Landscape or Portrait mode
        if (autorotateAllowed
                && ((imgMaxHeight > imgMaxWidth && imgSrc.width > imgSrc.height) || (imgMaxHeight < imgMaxWidth && imgSrc.width < imgSrc.height))) {
                imgSrc = imgSrc.getRotated270();
                applyShapeListRotation(3);
            mimg = createImage(imgSrc);
        }

        // keep aspect ratio
        if (((long)imgMaxWidth * (long)imgSrc.height / (long)imgSrc.width) > (long)imgMaxHeight)
        {
                imgMaxWidth = (int)((long)imgMaxHeight * (long)imgSrc.width / (long)imgSrc.height);
        } else {
                imgMaxHeight = (int)((long)imgMaxWidth * (long)imgSrc.height / (long)imgSrc.width);
        }

        // Centres in the space left inside the margins: (560 - 385) / 2 + 14 = 101.
        int imgStartX = ((pageDim.width - imgRightMargin) - imgMaxWidth) / 2
                + imgLeftMargin; // centering in page
        int imgStartY = ((pageDim.height - imgBottomMargin) - imgMaxHeight)
                / 2 + imgTopMargin; // centering in page
        
        // For non-AWT jobs the image is downscaled to the preferred resolution: 385 points at 300
        // dpi allows 1604 pixels, so a wider source is replaced by a scaled copy.
        if (!(printJob instanceof PrintJob)) {
            int maxWidth = imgMaxWidth * preferredResolution / 72;
            int maxHeight = imgMaxHeight * preferredResolution / 72;
            // scale image down to the preferred resolution
                if (maxWidth < imgSrc.width) {
                imgSrc = new EMemImageSource(imgSrc.extractMemImgRegion(0, 0, imgSrc.width, imgSrc.height,
                            maxWidth, maxHeight), true); // produce asynchronously
                    mimg = createImage(imgSrc); // load imgSrc asynchronously
            }
        }

        if (annotationMode()) {
            props.put("ANNOTATIONS", imgInfo.shapeLists[imgInfo.page - 1]);
        } else
            props.remove("ANNOTATIONS");
        try {
            // The scaled image and the shapes, mapped onto the printed rectangle, go to the page
            // graphics; disposing that graphics sends the page to the printer.
            if (printJob instanceof PrintJob) {
            	PrintJob pJob = (PrintJob) printJob;
            	Graphics pg = pJob.getGraphics();
            	if (pg != null) {
                    PrintImage.setPageDimensions(pJob);
            		pg.drawImage(mimg, imgStartX, imgStartY,
                        imgMaxWidth, imgMaxHeight, this);
                    if (btnAnnotations.isEnabled() && showAnnotations) {
                        imgInfo.shapeLists[imgInfo.page - 1]
                                .applyBounds(new Rectangle(imgStartX, imgStartY,
                                        imgMaxWidth, imgMaxHeight));
                        imgInfo.shapeLists[imgInfo.page - 1].drawAll(pg, false);
            }
                    pg.dispose();
            	}
            }
            else
            	book = PrintImage2.printImage( printJob, book, mimg, imgSrc.width, imgSrc.height, 
            	                               new Dimension( imgMaxWidth, imgMaxHeight ),
                                               imgStartX, imgStartY, imgMaxWidth, imgMaxHeight, props );
        } catch (Throwable e) {
            String msg = e.toString();
                showOkBox(DemoLocal.s_Printing, msg);
        }
        System.gc();
        return true;
        }
        return false;
    }

    /**
     * Parse a page number / range string and return next page to print.
     * @param pps - Page Print Selection ("ALL 1-3,5,6-21")
     * @return next page to print or -1
     */
    int nextPageFromPrintPageSelection(String pps, int lastPrinted)
    {
        // Returns the first selected page after lastPrinted, or -1. Tokens split on space, ';' or
        // ','; "ALL" gives lastPrinted + 1. For "1-3,5": after 0 gives 1, after 1 gives 2, after 3
        // gives 5, after 5 gives -1.
        int ppn = -1;
        String range = "";
        StringTokenizer st = new StringTokenizer(pps, " ;,");
        while ((st.hasMoreTokens()) && (ppn <= lastPrinted))
        {
            try
            {
                range = st.nextToken();
                if (range.equalsIgnoreCase("ALL"))
                {
                    ppn = lastPrinted + 1;
                } else {
                    ppn = Integer.parseInt(range);
                }
            } catch (NumberFormatException nfe) { // range with '-' ?
                // A range only yields a page when part of it lies beyond lastPrinted; malformed
                // ranges such as "2-" are skipped.
                try {
                    StringTokenizer st2 = new StringTokenizer(range, " -");
                    int startPage = Integer.parseInt(st2.nextToken());
                    int endPage = Integer.parseInt(st2.nextToken());
                    if (startPage > lastPrinted) ppn = startPage;
                    else if (endPage > lastPrinted) ppn = lastPrinted +1;
                } catch (Exception e) {}
            }
        }
        // The page count is the catalogue size when it is shown, else the combined count over all
        // slides.
        int numPages = imgInfo.numPages;
        if (slides != null) {
            if (showCatalog && isAncestorOf(catPanel))
                numPages = slides.length;
            else
                numPages += slides.length - 1;
        }
        if (ppn > numPages || ppn <= lastPrinted)
            ppn = -1;
        return ppn;
    }

    /**
     * Send all pages specified in pageRange of the current image to the printer.
     * @param printJob    the print job initialized by the BatchPrinter
     * @param resolution  the preferred print resolution
     * @param pageRange   the desired page range (like "ALL 1,3-6")
     */
    public void batchPrint(Object printJob, int resolution, String pageRange) {
        // When the page shown is the first one selected, it prints at once and then moves on;
        // otherwise the first page is loaded and imageProducerUpdate prints it when it arrives.
        if (printJob != null) {
            this.printJob = printJob;
            preferredResolution = resolution;
            int currentPage = imgInfo.page;
            if (slides != null)
                currentPage += slideIdx;
            printPageSelection = pageRange;
            printPageNum = nextPageFromPrintPageSelection(pageRange, 0);
            if (currentPage == printPageNum) {
                autoPrintImage(printJob);
                
                printPageNum = nextPageFromPrintPageSelection(pageRange, printPageNum);
                if (printPageNum >= 0) {
                    setPageNum(printPageNum);
                } else {
                    if (printJob instanceof PrintJob)
                        ((PrintJob)printJob).end();
                    else
                    {
                    	PrintImage2.printBook( printJob, book );
                    	book = null;
                    }
                    this.printJob = null;
                }
            } else
                setPageNum(printPageNum);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // button handling

    boolean controlAnnotationButton(IconButton which, int mode) {
        // Modes are 1 select, 2 rectangle, 3 oval, 4 polygon, 5 memo, 6 text and 7 stamp; select
        // uses the arrow cursor and pointer help, the drawing tools the crosshair.
        annotationButtonGroup.setSelected(which, true);
        setGraphEdMode(mode);
        if (mode == 4) { // polygon mode
            toolHelpLbl.setText(DemoLocal.s_PolygonHelp);
        } else {
            toolHelpLbl.setText("");
        }
        if (mode == 1) { // select mode
            setCanvasCursor(Cursor.DEFAULT_CURSOR);
            toolHelpLbl.setText(DemoLocal.s_PointerHelp);
        } else
            setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
        return true;
    }

    boolean handleActionEvent(Event e) {
        // Targets are matched by identity, so replacement controls added through addXxxControl do
        // not reach these branches.
        if (e.target == btnSave) {
            downloadImage();
            return true;
        }
        if (e.target == btnZoomIn) {
            zoomIn();
            return true;
        }
        if (e.target == btnZoomOut) {
            zoomOut();
            return true;
        }
        if (e.target == btnNavigation) {
            return navigation();
        }
        if (e.target == btn1to1) {
            zoom1To1();
            return true;
        }
        if (e.target == btnFitHoriz) {
            fitHoriz();
            return true;
        }
        if (e.target == btnFitInWindow) {
            fitInWindow();
            return true;
        }
        if (e.target == btnScaleSmooth) {
            toggleSmoothScaling();
            return true;
        }
        if (e.target == btnAnnotations) {
            toggleAnnotations();
            return true;
        }
        if (e.target == btnNextPage) {
            return setNextPage();
        }
        if (e.target == btnThumbnails) {
            toggleThumbnails();
            return true;
        }
        if (e.target == btnPrevPage) {
            return setPreviousPage();
        }
        if (e.target == btnRot090) {
            return rotate090();
        }
        if (e.target == btnRot180) {
            return rotate180();
        }
        if (e.target == btnRot270) {
            return rotate270();
        }
        if (e.target == btnMirror) {
            return mirror();
        }
        if (e.target == btnFlip) {
            return flip();
        }
        if (e.target == btnInvert) {
            return invert();
        }
        if (e.target == btnPrint) {
            return printImage(true);
        }
        if (e.target == btnPrintView) {
            return printCurrentView(true);
        }
        if (e.target == btnHelp) {
            showKeyHelp();
            return true;
        }
        if (e.target == tfPageNum) {
            try {
                // Non-numeric input lands in the catch, which restores the real page number in the
                // field.
                return setPageNum(tbc.getPageNum());
            } catch (Exception ex) {
                updatePageNum(); // restore proper page
            }
            return true;
        }
        if (e.target == tfZoom) {
            // Text that does not parse keeps the current zoom.
            zoom(tbc.getZoomFactor(xZoom));
            return true;
        }
        // annotation buttons (GraphicEditor modes)
        if (e.target == btnPointer)
            return controlAnnotationButton(btnPointer, 1);
        if (e.target == btnRectangle)
            return controlAnnotationButton(btnRectangle, 2);
        if (e.target == btnOval)
            return controlAnnotationButton(btnOval, 3);
        if (e.target == btnPolygon)
            return controlAnnotationButton(btnPolygon, 4);
        if (e.target == btnMemo)
            return controlAnnotationButton(btnMemo, 5);
        if (e.target == btnText)
            return controlAnnotationButton(btnText, 6);
        if (e.target == btnStamp)
            return controlAnnotationButton(btnStamp, 7);
        if (e.target == btnShapeProps) {
            // The dialog's results go into props, which addAnnotationPanel reads again next time.
            // The tool selection is restored because pressing this grouped button changed it.
            IconButton lastSelected = annotationButtonGroup.getSelected();

            graphEd.requestShapeProps();
            props.put("STAMPS", graphEd.getStamps());
            props.put("CURRENTSTAMP", new Integer(graphEd.currentStampIdx));
            props.put("SHAPEPROPS", graphEd.currentShapeProps);

            annotationButtonGroup.setSelected(lastSelected, true);
            return true;
        }
        if (e.target == btnSaveAnnot) {
            IconButton lastSelected = annotationButtonGroup.getSelected();

            annotationSaver.saveAnnotations();

            annotationButtonGroup.setSelected(lastSelected, true);
            return true;
        }

        ((Component) imgCanvas).requestFocus();

        // Events not handled here go to Component.handleEvent.
        return super.handleEvent(e);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // event handler

    /**
     * Key events handled here: KEY_ACTION (arrow keys, Home, End and PgUp, PgDn
     * if ctrl is pressed: y-axis only) Caller consider: keys only handled if
     * focus is set to canvas or ImagePanel
     *
     * @param   e  the event
     * @return  true if consumed
     */
    boolean handleKeyAction(Event e) {
        int dir;
        switch (e.key) {
        	case Event.DELETE :
                // Delete removes the current page's selected shapes when any are selected.
                if (annotationMode() && imgInfo.shapeLists[imgInfo.page - 1].taggedCount() > 0) {
                    imgInfo.shapeLists[imgInfo.page - 1].removeTaggedShapes();
                    forceImageUpdate();
            }
            return true;
            case Event.HOME :
                // Home and End jump to the horizontal ends, Ctrl+PgUp and Ctrl+PgDn to the
                // vertical ends; the modifier must be exactly CTRL_MASK.
                if (sScrPane.isSbHenabled()) {
                    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getMinimum());
                    sScrPane.saveValues();
                    repaint();
                }
            return true;
            case Event.END :
                if (sScrPane.isSbHenabled()) {
                    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getMaximum());
                    sScrPane.saveValues();
                    repaint();
                }
            return true;
            case Event.PGUP :
                if (sScrPane.isSbVenabled()) {
                if (e.modifiers == Event.CTRL_MASK) { // Home
                        sScrPane.sbVert.setValue(sScrPane.sbVert.getMinimum());
                } else { // PgUp
                        sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
                                - sScrPane.sbVert.getPageIncrement());
                }
                sScrPane.saveValues();
                repaint();
            }
            return true;
            case Event.PGDN :
                if (sScrPane.isSbVenabled()) {
                    if (e.modifiers == Event.CTRL_MASK) { // End
                        sScrPane.sbVert.setValue(sScrPane.sbVert.getMaximum());
            } else { // PgDn
                        sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
                                + sScrPane.sbVert.getPageIncrement());
            }
            sScrPane.saveValues();
            repaint();
            }
            return true;
            case Event.UP : // Up (up arrow)
                if (sScrPane.isSbVenabled()) {
                    sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
                            - sScrPane.sbVert.getLineIncrement());
                    sScrPane.saveValues();
                    repaint();
                }
            return true;
            case Event.DOWN : // Down (down arrow)
                if (sScrPane.isSbVenabled()) {
                    sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
                            + sScrPane.sbVert.getLineIncrement());
                    sScrPane.saveValues();
                    repaint();
                }
            return true;
            case Event.LEFT : // Left (left arrow)
                if (sScrPane.isSbHenabled()) {
                    // Left and right move by one line, or by one page with Ctrl held.
                    dir = sScrPane.sbHoriz.getLineIncrement();
                if (e.modifiers == Event.CTRL_MASK)
                        dir = sScrPane.sbHoriz.getPageIncrement();
                    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getValue() - dir);
                    sScrPane.saveValues();
                    repaint();
                }
            return true;
            case Event.RIGHT : // Right (right arrow)
                if (sScrPane.isSbHenabled()) {
                    dir = sScrPane.sbHoriz.getLineIncrement();
                if (e.modifiers == Event.CTRL_MASK)
                        dir = sScrPane.sbHoriz.getPageIncrement();
                    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getValue() + dir);
                    sScrPane.saveValues();
                    repaint();
                }
            return true;
            case Event.F1 :
                showKeyHelp();
            return true;
        default :
            return super.handleEvent(e);
        }
    }

    /**
     * Key events handled here:
     * <dl>
     * <dt>Enter</dt><dd>Go to selected thumbnail</dd>
     * <dt>#</dt><dd>Toggle smooth scaling</dd>
     * <dt>+</dt><dd>Zoom in</dd>
     * <dt>-</dt><dd>Zoom out</dd>
     * <dt>1</dt><dd>1:1 zooming</dd>
     * <dt>0</dt><dd>Fit in window</dd>
     * <dt>></dt><dd>Next page</dd>
     * <dt><</dt><dd>Previous page</dd>
     * <dt>I</dt><dd>Invert</dd>
     * <dt>P</dt><dd>Print</dd>
     * </dl>
     * Caller keys: KEY_PRESS, KEY_ACTION (see handleKeyAction()).
     *
     * @param   e  the event
     * @return  true if consumed
     */
    boolean handleKeyPress(Event e) {
        // Characters are uppercased, so 'i' and 'p' work as well.
        switch (Character.toUpperCase((char) e.key)) {
            case '\n' :
                getSelected();
            return true;
            case '#' :
                toggleSmoothScaling();
            return true;
            case '+' :
                zoomIn();
            return true;
            case '-' :
                zoomOut();
            return true;
            case '0' :
                if (!fitInWindow) {
                    fitInWindow = true;
                    fitHoriz = false;
                    repaint();
                }
            return true;
            case '1' :
                zoom1To1();
            return true;
            case '>' :
            return setNextPage();
            case 'I' :
                imgSrc.invert();
                forceImageUpdate();
            return true;
            case 'P' :
                // Printing by key is skipped while the print control is disabled, e.g. after
                // -NOPRINT.
                if (cPrint.isEnabled())
                    return printImage(true);
            return true;
            case '<' :
            return setPreviousPage();
        default :
            // Keys not listed fall through, so Delete, which arrives as a key press, still reaches
            // the shape removal.
            return handleKeyAction(e);
        }
    }

    /**
     * Scrollbar actions.
     *
     * @param   e  the event
     * @return  true if consumed
     */
    boolean handleScrollbarEvent(Event e) {
        boolean pageStep = true;
        boolean lineStep = false;

        ((Component) imgCanvas).requestFocus();
            switch (e.id) {
                case Event.SCROLL_LINE_UP :
		// Flags whether the bar moved by less than one step since the last saved value: old 100,
		// now 95, line step 10 gives true; the scroll pane then uses that flag.
		if (e.target == sScrPane.sbHoriz)
		    sScrPane.needStepAdjust = sScrPane.oldHvalue - sScrPane.sbHoriz.getValue() < sScrPane.sbHoriz.getLineIncrement();
		else
		    sScrPane.needStepAdjust = sScrPane.oldVvalue - sScrPane.sbVert.getValue() < sScrPane.sbVert.getLineIncrement();
                    doScrollStep(e.target, -1, lineStep);
                return true;
                case Event.SCROLL_LINE_DOWN :
		if (e.target == sScrPane.sbHoriz)
		    sScrPane.needStepAdjust = sScrPane.sbHoriz.getValue() - sScrPane.oldHvalue < sScrPane.sbHoriz.getLineIncrement();
		else
		    sScrPane.needStepAdjust = sScrPane.sbVert.getValue() - sScrPane.oldVvalue < sScrPane.sbVert.getLineIncrement();
                    doScrollStep(e.target, +1, lineStep);
                return true;
                case Event.SCROLL_PAGE_UP :
		if (e.target == sScrPane.sbHoriz)
		    sScrPane.needStepAdjust = sScrPane.oldHvalue - sScrPane.sbHoriz.getValue() < sScrPane.sbHoriz.getPageIncrement();
		else
		    sScrPane.needStepAdjust = sScrPane.oldVvalue - sScrPane.sbVert.getValue() < sScrPane.sbVert.getPageIncrement();
                    doScrollStep(e.target, -1, pageStep);
                return true;
                case Event.SCROLL_PAGE_DOWN :
		if (e.target == sScrPane.sbHoriz)
		    sScrPane.needStepAdjust = sScrPane.sbHoriz.getValue() - sScrPane.oldHvalue < sScrPane.sbHoriz.getPageIncrement();
		else
		    sScrPane.needStepAdjust = sScrPane.sbVert.getValue() - sScrPane.oldVvalue < sScrPane.sbVert.getPageIncrement();
                    doScrollStep(e.target, +1, pageStep);
                return true;
                // A dragged thumb needs no step, only saving the new value.
                case Event.SCROLL_ABSOLUTE :
                    sScrPane.saveValues();
                    repaint();
                return true;
            }
        return super.handleEvent(e);
    }

    /**
     * Mouse events handled here:
     * <dl>
     * <dt>MOUSE_DOWN</dt>
     * <dd>Start zooming to selected rectangle, use right-button for scrolling</dd>
     * <dt>MOUSE_UP</dt><dd>Zoom to selected rectangle</dd>
     * <dt>MOUSE_DRAG</dt><dd>Move the zooming- or scrolling-rectangle</dd>
     * </dl>
     *
     *
     * @param   e  the event
     * @return  true if consumed
     */
    boolean handleMouseEvent(Event e) {
        // With ImgCanvas only events targeted at the canvas are handled; coordinates are then made
        // relative to imgPanel.
        if (imgCanvas instanceof ImgCanvas && e.target != imgCanvas)
            return super.handleEvent(e);
        Rectangle bounds = imgPanel.bounds();
        e.translate(-bounds.x, -bounds.y);
        switch (e.id) {
            case Event.MOUSE_DOWN :
                if (inside(e.x, e.y)) {
                    mouseDown = true;
                    mouseStart.move(e.x, e.y);
                    mouseMove.move(e.x, e.y);
                    Graphics g = ((Component) imgCanvas).getGraphics();
                    // The meta modifier, set for the right button, starts scrolling; otherwise the
                    // annotation editor gets the click first, and without annotation action a
                    // rubber band starts.
                    if ((e.modifiers & Event.META_MASK) != 0) {
                        setCanvasCursor(Cursor.MOVE_CURSOR);
                    } else if (annotationMode()
                            && graphEd.handleMouseDown(
                                    e.x, e.y, e.modifiers, e.clickCount, g))
                        ; // object selection or drawing
                    else {
                        setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
                        drawMouseRect(g);
                        // On pre-1.1 VMs with an indexed colour model the XOR colours are
                        // corrected once, and the rectangle is drawn again.
                        if (!versionEqualGreater1_1 && getToolkit().getColorModel() instanceof IndexColorModel
                                && !paletteCorrected) {
                            // correct the XOR colors once for index color
                            // models on pre-1.1 VMs
                            g.setColor(Color.black);
                            g.setXORMode(Color.white);
                            update(g);
                            paletteCorrected = true;
                            drawMouseRect(g);
                        }
                    }
                    g.dispose();
                    return true;
                }
                break;
            case Event.MOUSE_UP :
                if (mouseDown) {
                    // Shapes moved by a drag force a redraw; a scroll drag restores the crosshair;
                    // otherwise the editor finishes its shape or the XOR rectangle is erased by
                    // redrawing it and the view zooms to it.
                    if (annotationMode()
                            && imgInfo.shapeLists != null
                            && imgInfo.shapeLists[imgInfo.page - 1].taggedCount() > 0
                            && !mouseMove.equals(mouseStart))
                        forceImageUpdate();
                    else if ((e.modifiers & Event.META_MASK) != 0) {
                        setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
                    } else {
                        Graphics g = ((Component) imgCanvas).getGraphics();
                        if (annotationMode()
                                && graphEd.handleMouseUp(e.x, e.y,
                                        e.modifiers, g))
                            forceImageUpdate();
                        else {
                            drawMouseRect(g);
                            mouseMove.move(e.x, e.y);
                            mouseDown = false;
                            zoomToRect(new PRectangle(mouseStart, mouseMove));
                        }
                        g.dispose();
                    }
                    return true;
                }
                break;
            case Event.MOUSE_DRAG :
                if (mouseDown) {
                    Graphics g = ((Component) imgCanvas).getGraphics();
                    if (annotationMode()
                            && graphEd.handleMouseDrag(
                                    mouseMove.x, mouseMove.y, e.x, e.y,
                                    e.modifiers, g)) {
                        mouseMove.move(e.x, e.y);
                    } else if ((e.modifiers & Event.META_MASK) != 0) { // Scrolling
                        // Dragging 20 pixels left at zoom 2 with offset 200 gives (200 + 20) / 2 =
                        // 110 image pixels, which scrollAbs turns into 220.
                        Point imgPos = imageOffset();
                        scrollAbs((int)((imgPos.x + mouseMove.x - e.x) / xZoom),
                                  (int)((imgPos.y + mouseMove.y - e.y) / yZoom));
                        mouseMove.move(e.x, e.y);
                    } else { // Zooming
                        // The old rectangle is erased by drawing it again in XOR mode before the
                        // new one is drawn.
                        drawMouseRect(g);
                        mouseMove.move(e.x, e.y);
                        drawMouseRect(g);
                    }
                    g.dispose();
                    return true;
                }
                break;
        }

        return super.handleEvent(e);
    }

    /**
     * Handle events.
     *
     * @param   e  the event
     * @return  true if consumed
     */
    public boolean handleEvent(Event e) {
        // While an OkBox is open, mouse-down, key and action events bring it to the front instead
        // of being handled.
        if (!((e.id == Event.MOUSE_DOWN || e.id == Event.KEY_PRESS
                    || e.id == Event.KEY_ACTION || e.id == Event.ACTION_EVENT)
                && OkBox.currentOkBox != null)) {
            switch (e.id) {
                case Event.WINDOW_DESTROY :
                cleanUp(); // exit application
                return true;
                case Event.KEY_ACTION :
                    // Key events from other components, such as typing in tfZoom, go to
                    // Component.handleEvent.
                    if (e.target != this && e.target != imgCanvas)
                        return super.handleEvent(e);
                return handleKeyAction(e);
                case Event.KEY_PRESS :
                    if (e.target != this && e.target != imgCanvas)
                        return super.handleEvent(e);
                return handleKeyPress(e);
                case Event.MOUSE_DOWN :
                case Event.MOUSE_DRAG :
                case Event.MOUSE_UP :
                return handleMouseEvent(e);
                case Event.ACTION_EVENT :
                return handleActionEvent(e);
            case CATALOGFINISHED : // event from CatalogPanel
                // The catalogue's list becomes the slide list; for a single file the current page
                // picks the slide index.
                slides = (String[]) e.arg; // reserved attribute arg
                if (slideIdx < 0) // a single file: its pages are the slides now
                    slideIdx = imgInfo.page - 1;
                tbc.setNumPagesText(slides.length);
                updatePageNum(); // marks the entry shown
                return true;
            default :
                    // Events from anything other than scrollbars go to Component.handleEvent;
                    // scroll events are handled and then passed on as well.
                    if (!(e.target instanceof Scrollbar || e.target instanceof ScrollComponent))
                        return super.handleEvent(e);
            handleScrollbarEvent(e);
            return super.handleEvent(e);
            }
        } else {
        OkBox.showCurrentOkBox();
        return super.handleEvent(e);
        }
    }

  /**
   * Error handling for undetected events.
   */
    public boolean action(Event e, Object o) {
        System.err.println("Unexpected action: " + e.toString());
        return super.action(e, o);
    }

    void trackImage(Image img) {
        // Blocks until the image is loaded; an interrupt ends the wait early.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(img, 0x2a);
        try {
            tracker.waitForID(0x2a);
        } catch (InterruptedException e) {
        }
    }

    void trackEMemImageSource(EMemImageSource mis) {
        // waitForCompleteInitialization
        while (!mis.isInitialized() && mis.errorMsg == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                mis.abort();
            }
        }
        // waitForCompleteImage
        while (!mis.isComplete() && mis.errorMsg == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                mis.abort();
            }
        }
    }

    /**
     * See ImgProdObserver.imageProducerUpdate(). Update the image panel with the
     *       image generated by the image producer.
     * @param producer  the image producer
     * @param errorMsg  the error message
     * @param imgInfo   the info of the loaded image
     */
    public void imageProducerUpdate(ImageProducer producer, String errorMsg, ImageInfo imgInfo) {
        boolean startAdditionalThread = true;

        // A loader error is kept in errorMsg, which paint draws in place of the image.
        if (errorMsg != null && errorMsg.length() > 0) {
            this.errorMsg = DemoLocal.s_fileNotFoundOrError + "\r\n" + errorMsg;
            imgSrc = null;
            } else
            try {
                // Other producers are copied into a new EMemImageSource and waited for; an error
                // or a height of 0 or less clears imgSrc after a message.
                if (producer instanceof EMemImageSource)
                    imgSrc = (EMemImageSource) producer;
                else {
                    EMemImageSource mis = new EMemImageSource(
                            producer, startAdditionalThread);
                    trackEMemImageSource(mis);
                    if (mis.errorMsg != null) {
                        String msg = mis.errorMsg;
                        showOkBox(DemoLocal.s_error, msg + ": "
                                + imgInfo.imgName);
                        mis = null;
                    } else if (mis.height <= 0) {
                        showOkBox(DemoLocal.s_error,
                                DemoLocal.s_fileNotFoundOrError + " "
                                        + imgInfo.imgName);
                        mis = null;
                }
                    imgSrc = mis;
            }
        } catch (Throwable e) {
                showOkBox(DemoLocal.s_error, DemoLocal.s_fileNotFoundOrError + " "
                        + imgInfo.imgName);
            }
        if (imgSrc != null) {
            // Startup invert, rotation and unskew apply to every image or page as it arrives,
            // unskew when horizontal and vertical dpi differ.
            if (doInvert)
                imgSrc.invert();
            if (doRotate != 0) {
            switch (doRotate) {
                case 1 :
                    imgSrc = imgSrc.getRotated090();
                    applyShapeListRotation(1);
                    break;
                case 2 :
                    imgSrc.rotate180();
                    applyShapeListRotation(2);
                    break;
                case 3 :
                    imgSrc = imgSrc.getRotated270();
                    applyShapeListRotation(3);
                    break;
                }
            }
            if (unskewAllowed && imgSrc.horizDpi != imgSrc.vertDpi)
                imgSrc = imgSrc.unskew();
            // The page count comes from the loaded source, which may report a different page than
            // was requested.
            this.imgInfo.page = imgSrc.page; // update for range loading
            this.imgInfo.numPages = imgSrc.numPages;
        } else {
            this.imgInfo.page = 1;
            this.imgInfo.numPages = 0;
        }
        // Shapes are switched on only when the current page has its own list.
        if (this.imgInfo.shapeLists != null // loaded?
                && this.imgInfo.shapeLists.length >= imgInfo.page
                && this.imgInfo.shapeLists[this.imgInfo.page - 1] != null) { // page has
            // annotations?
            enableAnnotations(imgInfo.shapeLists[imgInfo.page - 1]);
        } else {
            disableAnnotations();
        }

        // set EMemImageSource and starts layout
        showPanel();

        // During a print job the page just loaded is printed and the next selected page is
        // requested; with none left the job is finished.
        if (printJob != null) {
            try {
                autoPrintImage(printJob);
            } catch (Throwable e) {
            }
            printPageNum = nextPageFromPrintPageSelection(printPageSelection, printPageNum);
            if (printPageNum >= 0) {
                setPageNum(printPageNum);
            } else {
                if (printJob instanceof PrintJob)
                    ((PrintJob)printJob).end();
                else
                {
                	PrintImage2.printBook( printJob, book );
                	book = null;
                }
                printJob = null;
            }
        }

        // Command-line printing runs once, synchronously; cleanUp follows when no batch job
        // remains.
        if (cmdLinePrint) {
            printImage(false); // synchronous printing here, because we cleanUp()
            cmdLinePrint = false;
            cmdLineExit = true;
        }
        if (cmdLineExit && printJob == null)
            cleanUp();
    }

    void checkAnnotationsModified() {
        // Asks once whether to save when any page's shapes changed; YES goes to annotationSaver.
        boolean modified = false;
        if (imgInfo.shapeLists != null) {
            for (int i = 0; i < imgInfo.shapeLists.length; i++)
                if (imgInfo.shapeLists[i].isModified())
                    modified = true;
        }
        if (modified) {
            // ask user
            YesNoBox askDialog = new YesNoBox( dummyFrame, DemoLocal.s_Annotations, 
                                               DemoLocal.s_Save + "?" );
            askDialog.show();
            if (askDialog.getAnswer() == YesNoBox.YES)
                annotationSaver.saveAnnotations();
            askDialog.dispose();
        }
    }

    /**
     * Load a new image (url or file) in a background thread.
     * @param   info  The image info with the name, url and page to load
     */
    public void loadImage(final ImageInfo info) {
        // The changed-annotations question comes before imgInfo is replaced, while the old shape
        // lists are still in place.
        setCanvasCursor(Cursor.WAIT_CURSOR);

        checkAnnotationsModified();

        errorMsg = null;

        Toolkit toolkit = getToolkit();
        imgInfo = info;
        boolean async = false;

        System.gc();

        // The ImageInfo runs on its own thread and reports to this panel through
        // imageProducerUpdate.
        info.setAsynchronousTools(toolkit, this, async);
        new Thread(info).start(); // preloading and registering image producers
        if (navDialog != null) {
            navDialog.dispose();
            navDialog = null;
        }
    }

    /**
     * Repaints and stops further updates if image loading was aborted.
     *
     * @param   img  the image to update
     * @param   flags  infoflags see ImageObserver
     * @param   x  the x coordinate
     * @param   y  the y coordinate
     * @param   w  the width
     * @param   h  the height
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // An aborted load gets one repaint, and returning false stops further updates for that
        // image.
        if ((flags & ABORT) != 0) {
            repaint();
            return false;
        }
        return super.imageUpdate(img, flags, x, y, w, h);
    }

    // draw/erase a rectangle onto (draw/erase twice)

    void drawMouseRect(Graphics g) {
        // XOR drawing in black over white, so drawing the same rectangle twice erases it.
        g.setColor(Color.black);
        g.setXORMode(Color.white);
        Rectangle mouseRect = new PRectangle(mouseStart, mouseMove);
        g.drawRect(mouseRect.x, mouseRect.y, mouseRect.width, mouseRect.height);
    }

    public void paint(Graphics g) {
        // The Canvas version paints its children before the image, the component version after it.
        if (!(imgCanvas instanceof ImgComponent))
            super.paint(g); // avoid painting twice for Canvas-version

        try {
            if (imgSrc != null && imgCanvas != null && imgSrc.height > 0) {
                frameUpdated = true;
                // Buffered annotation XML is parsed here, and the current page's list is enabled.
                if (bufferedAnnotations != null) {
                    imgInfo.shapeLists = new Annotations()
                            .createShapeLists(bufferedAnnotations);
                    bufferedAnnotations = null;
                    enableAnnotations(imgInfo.shapeLists[imgInfo.page - 1]);
                    showPanel();
                }
                // The catalogue receives its pending entries once, then catSlides is cleared.
                if (showCatalog && catSlides != null && catSlides.length > 0) {
                    catPanel.addImageList(catSlides, new Dimension(
                            thumbNailWidth, thumbNailHeight),
                            4);
                    catSlides = null;
                }

                int imgWidth = imgSrc.width;
                int imgHeight = imgSrc.height;

                // scaling decision
                if (fitHoriz) {
                    if (imgCanvas instanceof ImgComponent)
                        validate(); // resizes ImgCanvas from scroll information
                    int sbW = sScrPane.getVisibleWidth(imgPanel);
                    sScrPane.getVisibleHeight(imgPanel);
                    xZoom = sbW / (double)imgWidth;
                    yZoom = xZoom;
                } else if (fitInWindow) { // fitInWindow
                    // Fit-in-window turns the scrollbars off and fits the width unless the height
                    // then overflows: a 600x400 view and a 1200x1200 image give 0.5, then 400/1200
                    // = 1/3.
                    sScrPane.disableScrollPane();
                    if (imgCanvas instanceof ImgComponent)
                        validate(); // resizes ImgCanvas from scroll information
                    xZoom = sScrPane.getVisibleWidth(imgPanel) / (double)imgWidth;
                    if (xZoom * imgHeight <= sScrPane.getVisibleHeight(imgPanel)) {
                        yZoom = xZoom;
                    } else {
                        yZoom = sScrPane.getVisibleHeight(imgPanel)
                                / (double)imgHeight;
                        xZoom = yZoom;
                    }
                }

                int scrWidth = (int) (xZoom * imgWidth);
                int scrHeight = (int) (yZoom * imgHeight);

                // Restores the saved scroll values before the bars are resized to the scaled
                // image, so imgX and imgY are the negated offsets.
                sScrPane.restoreValues();
                sScrPane.updateScrollbars(imgPanel, new Dimension(scrWidth, scrHeight));
                int imgX = -sScrPane.getHorizValue(imgPanel, scrWidth);
                int imgY = -sScrPane.getVertValue(imgPanel, scrHeight);
                if (imgInfo.shapeLists != null // loaded?
		    && imgInfo.shapeLists.length >= imgInfo.page
		    && imgInfo.shapeLists[imgInfo.page - 1] != null) {
                    imgInfo.shapeLists[imgInfo.page - 1].applyBounds( // shift or
                            // scaling
                            // changed?
                            new Rectangle(imgX, imgY, scrWidth, scrHeight));
                }
                // The canvas is resized to the visible viewport whenever its size differs.
                int vpWidth = sScrPane.getVisibleWidth(imgPanel);
                int vpHeight = sScrPane.getVisibleHeight(imgPanel); // after scrollbar.setValue
                
                if (((Component) imgCanvas).size().width != vpWidth
                        || ((Component) imgCanvas).size().height != vpHeight)
                    imgCanvas.resize(vpWidth, vpHeight);
                // check focus explicitly because of possible ScrollBar
                // interactions
                imgCanvas.checkFocus();

                /***********************************************************************
                 * From here on, all local width/height variables contain
                 * background exclusion rectangle dimensions and all scr dimensions
                 * contain on screen dimensions
                 **********************************************************************/

                newTmpImgRect = getRealCoordinates(new Rectangle(0, 0,
                        vpWidth, vpHeight));
                newTmpImgRect = newTmpImgRect.intersection(new Rectangle(0, 0,
                        imgWidth, imgHeight));
                boolean roi = false;
                // Zoomed in with only part visible, only that region is scaled into tmpImg: a
                // 2000x2000 image at zoom 2 with an 800x600 view at offset (400, 0) gives region
                // (200, 0, 400, 300).
                if ((xZoom >= 1.0 || yZoom >= 1.0)
                        && (newTmpImgRect.width < imgWidth || newTmpImgRect.height < imgHeight)) { //
                    // region of
                    // interest
                    roi = true;

                    if (!newTmpImgRect.equals(tmpImgRect)) {
                        // new tmpImg needed (view changed)
                        tmpImgRect = newTmpImgRect;

                        int cursor = getCanvasCursor();
                        setCanvasCursor(Cursor.WAIT_CURSOR);
                        try {
                            if (versionEqualGreater1_1 && (xZoom != 1.0 || yZoom != 1.0)) {
                                // use an intermediate EMemImageSource for roi and scaled
                                tmpImg = createImage( imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y, 
                                                                                 tmpImgRect.width, tmpImgRect.height, 
                                                                                 vpWidth, vpHeight));
                            } else {
                                // optimization when roi and unscaled:
                                tmpImg = createImage( imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y,
                                                                                 tmpImgRect.width, tmpImgRect.height));
                            }
                        } finally {
                            setCanvasCursor(cursor);
                        }
                    }

                    // redraw canvas and background as roi img
                    if (newTmpImgRect.width < imgWidth)
                        imgX = 0;
                    else
                        vpWidth = scrWidth; // else use initial vpWidth
                    if (newTmpImgRect.height < imgHeight)
                        imgY = 0;
                    else
                        vpHeight = scrHeight; // else use initial vpHeight
                }

                if ((xZoom < 1.0 || yZoom < 1.0)) { // scaledown mode
                    roi = true;
                    // Rebuilt when the region changes, or for one-bit images whose full-width
                    // cache no longer matches scrWidth.
                    if (
                        !newTmpImgRect.equals(tmpImgRect)
                        || (imgSrc.calcPixelSize() == 1 && tmpImgRect.width == imgSrc.width && tmpImg.getWidth(this) != scrWidth)
                    ) {
                        // new tmpImg needed (view changed)
                        tmpImgRect = newTmpImgRect;
                        
                        int cursor = getCanvasCursor();
                        setCanvasCursor(Cursor.WAIT_CURSOR);
                        try {
                            // With both axes partial only the region is scaled; multi-bit images
                            // use getScaledInstance with scaleHint, one-bit images
                            // extractMemImgRegion. On NoSuchMethodError the method switches to
                            // region scaling for good.
                            if (newTmpImgRect.width < imgWidth && newTmpImgRect.height < imgHeight) {
                                // scaledown with roi scrolling into large images
                                if (
                                    scaledInstanceSupported  
                                    && imgSrc.calcPixelSize() > 1
                                ) {
                                    try {
                                        // scaledown of roi (scrolling into large images) in generic order
                                        EMemImageSource mimgSub = new EMemImageSource(
                                            createImage(imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y, 
                                                tmpImgRect.width, tmpImgRect.height)).getScaledInstance(vpWidth, vpHeight, scaleHint).getSource(), false);
                                        trackEMemImageSource(mimgSub);
                                        tmpImg = createImage(mimgSub);
                                    } catch (NoSuchMethodError e) {
                                        tmpImg = createImage(imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y,
                                                tmpImgRect.width, tmpImgRect.height, vpWidth, vpHeight));
                                        scaledInstanceSupported = false;
                                        showOkBox("Antialiasing", DemoLocal.s_scaleSmooth
                                                + DemoLocal.s_notSupportedByVM);
                                    }
                                } else {
                                    tmpImg = createImage(imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y,
                                            tmpImgRect.width, tmpImgRect.height, vpWidth, vpHeight));
                                }
                            } else {
                                // scaledown in generic order
                                if (scaledInstanceSupported && imgSrc.calcPixelSize() > 1) { 
                                    try {
                                        // scaledown in generic order
                                        EMemImageSource mimg = new EMemImageSource(
                                            createImage(imgSrc).getScaledInstance(scrWidth, scrHeight, scaleHint).getSource(), false);
                                        trackEMemImageSource(mimg);
                                        tmpImg = createImage(mimg);
                                    } catch (NoSuchMethodError e) {
                                        tmpImg = createImage(imgSrc.extractMemImgRegion(0, 0, imgWidth, imgHeight,
                                                scrWidth, scrHeight));
                                        scaledInstanceSupported = false;
                                        showOkBox("Antialiasing", DemoLocal.s_scaleSmooth
                                                + DemoLocal.s_notSupportedByVM);
                                    }
                                } else {
                                    tmpImg = createImage(imgSrc.extractMemImgRegion(0, 0, imgWidth, imgHeight,
                                            scrWidth, scrHeight));
                                }
                            }
                        } finally {
                            setCanvasCursor(cursor);
                        }
                    }
                    // Partial views draw at 0, whole views at the full scaled size.
                    if (newTmpImgRect.width < imgWidth && newTmpImgRect.height < imgHeight) { // roi: scrolling into large images
                        imgX = imgY = 0;
                    } else {
                        vpWidth = scrWidth; // else use initial vpWidth
                        vpHeight = scrHeight; // else use initial vpHeight
                    }
                }
                
                // draw background
                imgCanvas.setBackgroundExclusion(imgX, imgY, imgWidth, imgHeight); // init imgCanvas here
                // The first call sets the unscaled image size; when zoomed it is replaced by the
                // viewport size (partial) or the full scaled size.
                if (xZoom != 1.0 || yZoom != 1.0) { // scrWidth,scrHeight: image size on screen (scrollable view port)
                    if (roi) { 
                        // img origin with respect to tmpImg
                        imgCanvas.setBackgroundExclusion(imgX, imgY,
                                vpWidth, vpHeight); // roi: clip to viewport smallest view
                    } else {
                        imgCanvas.setBackgroundExclusion(imgX, imgY,
                                scrWidth, scrHeight);
                    }
                }

                // At 1:1 the image is drawn unscaled; zoomed partial views draw tmpImg, scaled
                // only when its size differs from the viewport.
                if (xZoom == 1.0 && yZoom == 1.0) {
                    if (roi)
                        imgCanvas.drawImage(tmpImg, imgX, imgY);
                    else
                        imgCanvas.drawImage(createImage(imgSrc), imgX, imgY);
                } else {
                    if (roi) {
                        if (tmpImg.getWidth(this) == vpWidth && tmpImg.getHeight(this) == vpHeight)
                            imgCanvas.drawImage(tmpImg, imgX, imgY);
                        else
                            imgCanvas.drawImage(tmpImg, imgX, imgY,
                                    vpWidth, vpHeight, scaleHint);
                    } else {
                        imgCanvas.drawImage(createImage(imgSrc), imgX, imgY,
                                scrWidth, scrHeight, scaleHint); // full scaled image
                    }
                }
                // free memory after creating a temporary image
                if (roi)
                    System.gc();

                // draw annotations
                if (annotationMode()
                        && imgInfo.shapeLists.length >= imgInfo.page) {
                    imgCanvas.drawShapes(imgInfo.shapeLists[imgInfo.page - 1]);
                } else
                    imgCanvas.drawShapes(null);

                // handle buttons
                if (imgInfo.numPages > imgInfo.page && !pageSlide() || (slides != null && slideIdx < slides.length - 1)) { // auto-slideshow
                    if (!cNextPage.isEnabled()) {
                        if (versionEqualGreater1_1)
                            cNextPage.setEnabled(true);
                        else
                            cNextPage.enable();
                    }
                } else {
                    if (cNextPage.isEnabled()) {
                        if (versionEqualGreater1_1)
                            cNextPage.setEnabled(false);
                        else
                            cNextPage.disable();
                    }
                }
                if (imgInfo.page > 1 && !pageSlide() || (slides != null && slideIdx > 0)) { // auto-slideshow
                    if (!cPrevPage.isEnabled()) {
                        if (versionEqualGreater1_1)
                            cPrevPage.setEnabled(true);
                        else
                            cPrevPage.enable();
                    }
                } else {
                    if (cPrevPage.isEnabled()) {
                        if (versionEqualGreater1_1)
                            cPrevPage.setEnabled(false);
                        else
                            cPrevPage.disable();
                    }
                }

                tbc.setZoomText(xZoom);

                btnScaleSmooth.setToggleState(scaleHint == Image.SCALE_SMOOTH);

                if (isAncestorOf(catPanel) && showCatalog) { // auto-slideshow
                    cThumbnails.enable();
                    btnThumbnails.setToggleState(true);
                } else {
                    btnThumbnails.setToggleState(false);
                }

                // An open navigation window follows the visible region; a closed one is forgotten.
                if (navDialog != null) {
                    if (navDialog.isShowing())
                        navDialog.setViewRect(newTmpImgRect);
                    else
                        navDialog = null;
                }
            }
        } catch (NullPointerException e) {
        } // because of possible scrollbar/paint events
        // after disposing (exiting app)

        if (errorMsg != null) {
            // With an error, the whole canvas is cleared and the message drawn, and it is printed
            // to standard error on every paint.
            imgCanvas.setBackgroundExclusion(0, 0, size().width, size().height);
            Graphics cg = ((Component) imgCanvas).getGraphics();
            cg.clearRect(0, 0, size().width, size().height);
            cg.dispose();
            imgCanvas.drawError(errorMsg);
            System.err.println(errorMsg);
        }
        
        if (imgCanvas instanceof ImgComponent)
            super.paint(g); // avoid painting twice for Canvas-version
    }
    
    public void update(Graphics g) {
        // Calls paint directly so the area is not cleared first, as the default update would do.
        try {
            paint(g);
        } catch (NullPointerException e) {
        } // because of possible scrollbar/paint ops
        // after exiting app
    }

}
