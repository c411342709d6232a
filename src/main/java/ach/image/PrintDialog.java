/*
 * Shows a modal print settings dialog for one image and turns the user's choices into a print area
 * and a set of print properties. Positions and sizes are kept internally in units of 1/1000 cm,
 * are shown in centimetre text fields, and are converted to device pixels only by the public
 * getters. Item, text and focus events keep the paper, orientation, margins, size mode and
 * location mode consistent with one another, and each change ends in updateAreaPos, which redraws
 * a scaled page preview. OK writes the settings back into the caller's properties table. Cancel,
 * Escape or closing the window clears printArea, so the caller sees null from getPrintArea and
 * getPageRange.
 */
package ach.image;

import ach.ImgCanvas;
import ach.Messages;
import ach.PrintDialogLocal;
import app.dialog.file.pr;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.util.Date;
import java.util.Hashtable;

/**
 * A modal dialog that also acts as its own listener for buttons, checkboxes, text fields, focus,
 * keys and window events. Every handler compares the event source against the component fields, so
 * those fields must be set by createControls before any event can arrive.
 */
@SuppressWarnings("deprecation")
public class PrintDialog extends Dialog
    implements ActionListener, ItemListener, WindowListener, TextListener, FocusListener, KeyListener
{

    /**
     * The chosen print rectangle on the paper, in 1/1000 cm units, with its origin at the paper's
     * top-left corner. It is set to null on cancel, and the getters use that null as the cancel
     * signal.
     */
    Rectangle printArea; 
    /**
     * Margins are in 1/1000 cm units, so each default of 1000 is 1 cm. Properties read in
     * createControls can override them.
     */
    int leftMargin  = 1000;
    int rightMargin = 1000;
    int topMargin   = 1000;
    int bottomMargin= 1000;
    /**
     * Image size in pixels and its resolution. They turn the original size into paper units and
     * set the aspect ratio when proportions are kept, so imageWidth, imageHeight and imageDpi must
     * not be zero where those paths run.
     */
    int imageWidth,imageHeight,imageDpi;
    /**
     * Target device resolution, used to convert between paper units and device pixels. For
     * example, 2540 units (1 inch) at 300 dpi is 300 pixels.
     */
    int deviceDpi;
    Image image;
    /**
     * Caller-owned settings table, read when the controls are built and written back by OKactions.
     * It must hold a String under PAGERANGE, because createControls calls equalsIgnoreCase on it
     * directly.
     */
    Hashtable properties;
    
    /**
     * Paper names, matched by index to PAPER_SIZES. The index of the selected paperChoice item
     * picks the size.
     */
    static final String[] PAPER_NAMES={"B5","Executive","Letter","Legal","A4",
                                       "B4","A3","Tabloid","A2","A1","A0"};
    /**
     * Portrait width and height of each paper in 1/1000 cm. For example, A4 is 21000 x 29700,
     * which is 21 x 29.7 cm. Landscape is handled by swapping the two values wherever they are
     * read.
     */
    static final Dimension[] PAPER_SIZES={
        new Dimension(18200,25700),new Dimension(19050,26670),
        new Dimension(21590,27940),new Dimension(21590,35560),
        new Dimension(21000,29700),new Dimension(25700,36400),
        new Dimension(29700,42000),new Dimension(27940,43180),
        new Dimension(42000,59400),new Dimension(59400,84000),
        new Dimension(84000,118000) };
    /**
     * Each entry starts with an integer followed by a space, and getResolution relies on that form
     * to parse the dpi value.
     */
    static final String[] RESOLUTION_NAMES={"72 dpi","150 dpi","300 dpi","360 dpi",
                                            "600 dpi","720 dpi","1200 dpi","1440 dpi"};

    /**
     * Internal length unit: 1000 units per centimetre, so one unit is 0.01 mm and an inch is 2540
     * units.
     */
    static final int UNITS_PER_CM=1000;
    static final int UNITS_PER_INCH=2540;

    Frame owner=null;
    ImgCanvas previewCanvas;
    /**
     * Length of the preview's longer side in pixels. The shorter side is scaled to the paper's
     * aspect ratio.
     */
    int previewSize=256;
    
    /**
     * Set once createControls has finished, so a second call returns false instead of adding
     * duplicate controls.
     */
    boolean initialized = false;
    /**
     * Tracks the current orientation. itemStateChanged compares it with the clicked box so margins
     * are rotated only on a real change.
     */
    boolean portrait = true;
    /**
     * Mirrors jdk11Box. It is read from and written back to the FORCEJDK11PRINTJOB property.
     */
    boolean forceJdk11PrintJob = false;
    Button okButton;
    Button cancelButton;
    
    CheckboxGroup orientationGroup;
    Checkbox portraitBox;
    Checkbox landscapeBox;
    TextField leftMarginField,rightMarginField;
    TextField topMarginField,bottomMarginField;
    
    TextField pageRangeField;
    Checkbox jdk11Box;
    CheckboxGroup pageRangeGroup;
    Checkbox currentPageBox;
    Checkbox allPagesBox;
    Checkbox selectionBox;
    
    CheckboxGroup sizeGroup;
    Checkbox fitToPageBox;
    Checkbox userSizeBox;
    Checkbox originalSizeBox;
    Choice paperChoice;
    Choice resolutionChoice;
    TextField areaWidthField,areaHeightField;
    Checkbox keepProportionsBox;
    
    CheckboxGroup locationGroup;
    Checkbox centerPageBox;
    Checkbox locateAtBox;
    TextField areaXField,areaYField;
    
    Checkbox showPreviewBox;

    /**
     * Copies the image and device data, then either builds the full control set or a reduced
     * notice form. It packs the dialog, centres it on screens of at least 640x480, and fixes its
     * size.
     */
    public PrintDialog(Frame owner,String title,
            int imageWidth,int imageHeight,int imageDpi,
            int deviceDpi,Image image,Hashtable properties ) {
        // The true argument makes the dialog modal, so showing it blocks its owner frame until
        // dispose is called.
        super(owner,title,true);

        this.owner=owner;
        printArea = new Rectangle();
        this.imageWidth=imageWidth;
        this.imageHeight=imageHeight;
        this.imageDpi=imageDpi;
        this.deviceDpi=deviceDpi;
        this.image=image;
        this.properties=properties;
        
        int regState= pr.checkRegistered(owner);
        Date today= new Date(System.currentTimeMillis());
        // When the value returned by pr.checkRegistered is below 1 and the current time is past a
        // fixed cutoff, only a notice and a cancel button are shown. In that case createControls
        // is skipped, so okButton and the other controls stay null.
        if( regState<1 && today.after(new Date(2009-1900,0,31)) ) {
            setLayout(new BorderLayout(2,2));
            add("Center",new Label(Messages.expiredNotice));
            cancelButton=new Button(" "+PrintDialogLocal.s_cancel+" ");
            cancelButton.addActionListener(this);
            add("South",cancelButton);
        } else {
            createControls(this);
        }
        pack();
        // Centring uses the packed size, so pack must run first. On smaller screens the default
        // position is kept.
        Dimension screen=getToolkit().getScreenSize();
        if( screen.width>=640  && screen.height>=480 ) move(
                (screen.width-size().width)/2,
                (screen.height-size().height)/2 );
        setResizable(false);
        // Focus goes to OK when it exists, so Enter typed right away confirms the settings.
        if( okButton!=null ) okButton.requestFocus();
    }
        
    /**
     * Builds two grid-bag columns: settings on the left, and buttons, preview and the preview
     * checkbox on the right. It then loads margins from the properties and sizes the print area
     * for the chosen page range. It returns false without changes if it was already initialized or
     * the container is null.
     */
    boolean createControls(Container container) {
        if( initialized || container==null ) return false;
        if( !( container instanceof Container ) ) return false;
        
        container.setBackground(Color.lightGray);
        GridBagLayout gridBag=new GridBagLayout();
        GridBagConstraints constraints=new GridBagConstraints();
        container.setLayout(gridBag);
        // Creates the container's native peer before the children are added and its font is read
        // for the bold labels.
        container.addNotify();

        //settings groupbox{
        Panel settingsPanel=new Panel();
        GridBagLayout settingsBag=new GridBagLayout();
        GridBagConstraints settingsConstr=new GridBagConstraints();
        settingsPanel.setLayout(settingsBag);
        
        //page settings label
        Label label=new Label(PrintDialogLocal.s_pageSettings+":");
        // The bold section-title font is derived from the container's font. If the container has
        // no font, the titles keep the default font.
        Font boldFont=null;
        Font font=container.getFont();
        if( font!=null ) {
            boldFont=new Font(font.getName(),Font.BOLD,font.getSize());
            label.setFont(boldFont);
        }
            
        // REMAINDER ends the grid row after this component. Each row sets it for its last cell and
        // then resets gridwidth to 1 for the next row.
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsConstr.anchor=GridBagConstraints.WEST;
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;

        //page format selector
        label=new Label(PrintDialogLocal.s_pageFormat+":");
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        paperChoice=new Choice();
        for( int i=0;i<PAPER_NAMES.length;i++ )
            paperChoice.addItem(PAPER_NAMES[i]);
        // Restores the saved paper name. If the property is missing, A4 is preselected.
        String tmp=(String)properties.get("PAGESIZE");
        if( tmp==null ) tmp="A4";
        paperChoice.select(tmp);
        paperChoice.addItemListener(this);
        settingsBag.setConstraints(paperChoice,settingsConstr);
        settingsPanel.add(paperChoice);
        
        //resolution selector
        resolutionChoice=new Choice();
        for( int i=0;i<RESOLUTION_NAMES.length;i++ )
            resolutionChoice.addItem(RESOLUTION_NAMES[i]);
        tmp=(String)properties.get("RESOLUTION");
        if( tmp==null ) tmp="300 dpi";
        resolutionChoice.select(tmp);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(resolutionChoice,settingsConstr);
        settingsPanel.add(resolutionChoice);
        settingsConstr.gridwidth=1;

        //disable resolution choice if WPrintJob is not available
        if( System.getProperty("java.version").compareTo("1.2")<0 ) {
            try {
                if( Class.forName("com.ms.awt.WPrintJob")==null )
                    resolutionChoice.setEnabled(false);
            } catch( Throwable th ) {
                resolutionChoice.setEnabled(false);
            }
        }
        //if resolution choice is disabled, show "Default dpi" selected
        if( !resolutionChoice.isEnabled() ) {
            resolutionChoice.insert("Default dpi",0);
            resolutionChoice.select(0);
        }
            
        //orientation
        label=new Label(PrintDialogLocal.s_orientation+":");
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        orientationGroup=new CheckboxGroup();
        // A stored Boolean under ORIENTATION overrides the portrait default, where true means
        // portrait.
        Boolean bool=(Boolean)properties.get("ORIENTATION");
        if( bool!=null )
            portrait=(bool).booleanValue();
        portraitBox=new Checkbox(PrintDialogLocal.s_portrait,orientationGroup,portrait);
        portraitBox.addItemListener(this);
        settingsBag.setConstraints(portraitBox,settingsConstr);
        settingsPanel.add(portraitBox);
        landscapeBox=new Checkbox(PrintDialogLocal.s_landscape,orientationGroup,!portrait);
        landscapeBox.addItemListener(this);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(landscapeBox,settingsConstr);
        settingsPanel.add(landscapeBox);
        settingsConstr.gridwidth=1;

        //margins
        label=new Label(PrintDialogLocal.s_margins+" "+
                PrintDialogLocal.s_leftright+":");
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        Panel panel=new Panel();
        // The placeholder text only sets the field's column count (four characters here).
        // setMargins overwrites the text at the end of createControls.
        leftMarginField=new TextField("9.99");
        leftMarginField.addTextListener(this);
        panel.add(leftMarginField);
        panel.add(new Label(" cm,  "));
        settingsBag.setConstraints(panel,settingsConstr);
        settingsPanel.add(panel);
        rightMarginField=new TextField("9.99");
        rightMarginField.addTextListener(this);
        settingsBag.setConstraints(rightMarginField,settingsConstr);
        settingsPanel.add(rightMarginField);
        label=new Label("cm");
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;
        
        label=new Label(PrintDialogLocal.s_margins+" "+
                PrintDialogLocal.s_topbottom+":");
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        panel=new Panel();
        topMarginField=new TextField("9.99");
        topMarginField.addTextListener(this);
        panel.add(topMarginField);
        panel.add(new Label(" cm,  "));
        settingsBag.setConstraints(panel,settingsConstr);
        settingsPanel.add(panel);
        bottomMarginField=new TextField("9.99");
        bottomMarginField.addTextListener(this);
        settingsBag.setConstraints(bottomMarginField,settingsConstr);
        settingsPanel.add(bottomMarginField);
        label=new Label("cm");
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;

        label=new Label(PrintDialogLocal.s_PrintJobType+":");
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        bool=(Boolean)properties.get("FORCEJDK11PRINTJOB");
        if( bool!=null )forceJdk11PrintJob=(bool).booleanValue();
        // The checkbox starts from the stored FORCEJDK11PRINTJOB flag, and itemStateChanged keeps
        // forceJdk11PrintJob in step with it.
        jdk11Box=new Checkbox(PrintDialogLocal.s_JDK11compatible,forceJdk11PrintJob);
        jdk11Box.addItemListener(this);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(jdk11Box,settingsConstr);
        settingsPanel.add(jdk11Box);
        settingsConstr.gridwidth=1;

        //page range groupbox{
        label=new Label(PrintDialogLocal.s_range+":");
        if( boldFont!=null ) label.setFont(boldFont);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        // A 12-pixel top inset separates each section title from the section above. It is reset to
        // zero right after the title.
        settingsConstr.insets=new Insets(12,0,0,0);
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;
        settingsConstr.insets=new Insets(0,0,0,0);

        label=new Label(PrintDialogLocal.s_pageRange+":");
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        pageRangeGroup=new CheckboxGroup();
        // A PAGERANGE value of ALL, in any case, selects all pages. Any other value selects the
        // current page, and selection is never preselected.
        boolean allPages= ( (String)properties.get("PAGERANGE") ).equalsIgnoreCase("ALL");
        currentPageBox=new Checkbox(PrintDialogLocal.s_currentPage,
                pageRangeGroup,!allPages); 
        currentPageBox.addItemListener(this);
        settingsBag.setConstraints(currentPageBox,settingsConstr);
        settingsPanel.add(currentPageBox);
        allPagesBox=new Checkbox(PrintDialogLocal.s_allPages,
                pageRangeGroup,allPages); 
        allPagesBox.addItemListener(this);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(allPagesBox,settingsConstr);
        settingsPanel.add(allPagesBox);
        settingsConstr.gridwidth=1;
        selectionBox=new Checkbox(PrintDialogLocal.s_selection+":",pageRangeGroup,false); 
        selectionBox.addItemListener(this);
        // gridx=1 puts the selection box in the column under the current-page box, with no label
        // in front. The next line goes back to relative placement.
        settingsConstr.gridx=1;
        settingsBag.setConstraints(selectionBox,settingsConstr);
        settingsPanel.add(selectionBox);
        settingsConstr.gridx=GridBagConstraints.RELATIVE;
        // The range field shows the stored PAGERANGE text. It can be edited only while the
        // selection box is chosen.
        pageRangeField=new TextField("",6);
        pageRangeField.setText((String)properties.get("PAGERANGE"));
        pageRangeField.setEditable(false);
        pageRangeField.addTextListener(this);
        settingsBag.setConstraints(pageRangeField,settingsConstr);
        settingsPanel.add(pageRangeField);
        label=new Label(" ("+PrintDialogLocal.s_example+" 1;3;6-9)");
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;
        //page range groupbox}
        
        //size groupbox{
        label=new Label(PrintDialogLocal.s_size+":");
        if( boldFont!=null ) label.setFont(boldFont);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsConstr.insets=new Insets(12,0,0,0);
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;
        settingsConstr.insets=new Insets(0,0,0,0);
        
        sizeGroup=new CheckboxGroup();
        // The size modes are fit to page (the default), user size and original size. Only user
        // size lets the width and height fields be edited.
        fitToPageBox=new Checkbox(PrintDialogLocal.s_fitToPage,sizeGroup,true); 
        fitToPageBox.addItemListener(this);
        settingsBag.setConstraints(fitToPageBox,settingsConstr);
        settingsPanel.add(fitToPageBox);
        // An unconstrained empty panel fills one grid cell, so the keep-proportions box lines up
        // with the field column of the rows below.
        settingsPanel.add(new Panel());
        // This is a standalone checkbox in no group. While it is on, changing one dimension
        // recomputes the other from the image's aspect ratio.
        keepProportionsBox=new Checkbox(PrintDialogLocal.s_keepProp,null,true);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        keepProportionsBox.addItemListener(this);
        settingsBag.setConstraints(keepProportionsBox,settingsConstr);
        settingsPanel.add(keepProportionsBox);
        settingsConstr.gridwidth=1;

        userSizeBox=new Checkbox(PrintDialogLocal.s_userSize,sizeGroup,false); 
        userSizeBox.addItemListener(this);
        settingsBag.setConstraints(userSizeBox,settingsConstr);
        settingsPanel.add(userSizeBox);
        panel=new Panel();
        // The six-character placeholder sets the field width. The fields start read-only and
        // become editable through user size, setPrintArea or focusGained.
        areaWidthField=new TextField("999.99");
        areaWidthField.setEditable(false);
        areaWidthField.addTextListener(this);
        areaWidthField.addFocusListener(this);
        panel.add(areaWidthField);
        panel.add(new Label(" cm  X"));
        settingsBag.setConstraints(panel,settingsConstr);
        settingsPanel.add(panel);
        areaHeightField=new TextField("999.99");
        areaHeightField.setEditable(false);
        areaHeightField.addTextListener(this);
        areaHeightField.addFocusListener(this);
        settingsBag.setConstraints(areaHeightField,settingsConstr);
        settingsPanel.add(areaHeightField);
        label=new Label("cm");
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;

        originalSizeBox=new Checkbox(PrintDialogLocal.s_origSize,sizeGroup,false); 
        originalSizeBox.addItemListener(this);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        // weightx=1 on this row's last cell lets the settings panel give extra width to the final
        // column.
        settingsConstr.weightx=1;
        settingsBag.setConstraints(originalSizeBox,settingsConstr);
        settingsPanel.add(originalSizeBox);
        settingsConstr.gridwidth=1;
        settingsConstr.weightx=0;
        //size groupbox}

        //location groupbox{
        label=new Label(PrintDialogLocal.s_location+":");
        if( boldFont!=null ) label.setFont(boldFont);
        settingsConstr.insets=new Insets(12,0,0,0);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;
        settingsConstr.insets=new Insets(0,0,0,0);

        locationGroup=new CheckboxGroup();
        centerPageBox=new Checkbox(PrintDialogLocal.s_centerPage,locationGroup,true);
        centerPageBox.addItemListener(this);
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsConstr.weightx=1;
        settingsBag.setConstraints(centerPageBox,settingsConstr);
        settingsPanel.add(centerPageBox);
        settingsConstr.gridwidth=1;
        settingsConstr.weightx=0;

        locateAtBox=new Checkbox(PrintDialogLocal.s_locateAt+" ",locationGroup,false);
        locateAtBox.addItemListener(this);
        settingsBag.setConstraints(locateAtBox,settingsConstr);
        settingsPanel.add(locateAtBox);
        panel=new Panel();
        areaXField=new TextField("999.99");
        areaXField.addTextListener(this);
        areaXField.addFocusListener(this);
        areaXField.setEditable(false);
        panel.add(areaXField);
        panel.add(new Label(" cm,  "));
        settingsBag.setConstraints(panel,settingsConstr);
        settingsPanel.add(panel);
        areaYField=new TextField("999.99");
        areaYField.addTextListener(this);
        areaYField.addFocusListener(this);
        areaYField.setEditable(false);
        settingsBag.setConstraints(areaYField,settingsConstr);
        settingsPanel.add(areaYField);
        label=new Label("cm");
        settingsConstr.gridwidth=GridBagConstraints.REMAINDER;
        settingsBag.setConstraints(label,settingsConstr);
        settingsPanel.add(label);
        settingsConstr.gridwidth=1;
        //location groupbox}
        
        //settings groupbox}
        constraints.insets=new Insets(4,4,4,4);
        gridBag.setConstraints(settingsPanel,constraints);
        container.add(settingsPanel);
        
        //preview area and buttons
        Panel previewCont=new Panel();
        previewCont.setLayout(new BorderLayout(0,4));
        Panel buttonsCont=new Panel();
        buttonsCont.setLayout(new BorderLayout(0,4));
        
        okButton=new Button(" "+PrintDialogLocal.s_OK+" ");
        okButton.addActionListener(this);
        buttonsCont.add("North",okButton);
        cancelButton=new Button(" "+PrintDialogLocal.s_cancel+" ");
        cancelButton.addActionListener(this);
        buttonsCont.add("Center",cancelButton);

        // The preview canvas is sized to a 4:3 placeholder. updateAreaPos resizes it to the
        // paper's aspect ratio and repacks the dialog.
        previewCanvas=new ImgCanvas(previewCont);
        previewCont.add("North",buttonsCont);
        previewCont.add("Center",previewCanvas);
        previewCanvas.resize(previewSize,previewSize*3/4);
        // clearBeforePaint is set before the first update so each preview redraw starts from a
        // clear canvas.
        previewCanvas.clearBeforePaint=true;
        
        showPreviewBox=new Checkbox(PrintDialogLocal.s_showPreview,null,false);
        showPreviewBox.addItemListener(this);
        previewCont.add("South",showPreviewBox);
        
        // REMAINDER puts the preview column to the right of the settings panel in the same row.
        constraints.gridwidth=GridBagConstraints.REMAINDER;
        constraints.anchor=GridBagConstraints.EAST;
        constraints.weightx=1;
        constraints.anchor=GridBagConstraints.NORTH;
        constraints.insets=new Insets(4,8,4,4);
        gridBag.setConstraints(previewCont,constraints);
        container.add(previewCont);
        constraints.gridwidth=1;

        addWindowListener(this);

        // Saved margins override the 1 cm defaults. setMargins then writes them into the four
        // fields as centimetres, for example 1500 becomes "1.5".
        leftMargin=getIntProp("LEFTMARGIN",leftMargin);
        rightMargin=getIntProp("RIGHTMARGIN",rightMargin);
        topMargin=getIntProp("TOPMARGIN",topMargin);
        bottomMargin=getIntProp("BOTTOMMARGIN",bottomMargin);
        setMargins(leftMargin,rightMargin,topMargin,bottomMargin);
        // Both branches size the area to the usable page. The all-pages branch also forces
        // fit-to-page, centring and kept proportions, and locks the size and location controls.
        if( allPagesBox.getState() ) disableUserAndOrigSize();
        else setAreaToPageSize();
        // Registering the key listener on every component lets Enter and Escape work whichever
        // child has focus. It must run after all children are added.
        addKeyListenerRecursive(container);
        initialized=true;
        return true;
    }

    /**
     * Adds this dialog as key listener to comp and, depth-first, to every component nested inside
     * it.
     */
    void addKeyListenerRecursive( Component comp ) {
        comp.addKeyListener(this);
        if( !( comp instanceof Container ) ) return;
        Container cont=(Container)comp;
        for( int i=0;i<cont.countComponents();i++ )
            addKeyListenerRecursive( cont.getComponent(i) );
    }

    /**
     * Returns the Integer stored under key. If there is none, it returns defValue. A value of
     * another type fails the cast.
     */
    int getIntProp(String key,int defValue) {
        Integer integer=(Integer)properties.get(key);
        return integer!=null? integer.intValue(): defValue;
    }

    /**
     * Converts printArea from 1/1000 cm to device pixels and rounds each value. For example,
     * x=2540 at deviceDpi=300 gives 2540*300/2540 = 300. It returns null after a cancel.
     */
    public Rectangle getPrintArea() {
        if( printArea==null ) return null;
        return new Rectangle((int)Math.round((double)printArea.x*deviceDpi/UNITS_PER_INCH),
                (int)Math.round((double)printArea.y*deviceDpi/UNITS_PER_INCH),
                (int)Math.round((double)printArea.width*deviceDpi/UNITS_PER_INCH),
                (int)Math.round((double)printArea.height*deviceDpi/UNITS_PER_INCH) );
    }
    /**
     * Takes a rectangle in device pixels and converts it to paper units, the inverse of
     * getPrintArea. It then switches to user size and locate-at with editable fields, so the given
     * area is kept rather than fitted or centred. A null area is ignored.
     */
    public void setPrintArea(Rectangle area) {
        if( area==null ) return;
        printArea.reshape(
                (int)Math.round( (double)area.x*UNITS_PER_INCH/deviceDpi ),
                (int)Math.round( (double)area.y*UNITS_PER_INCH/deviceDpi ),
                (int)Math.round( (double)area.width*UNITS_PER_INCH/deviceDpi ),
                (int)Math.round( (double)area.height*UNITS_PER_INCH/deviceDpi ) );
        userSizeBox.setState(true);
        areaWidthField.setEditable(true);
        areaHeightField.setEditable(true);
        locateAtBox.setState(true);
        areaXField.setEditable(true);
        areaYField.setEditable(true);
        // The position is set before the size because setAreaSize ends in updateAreaPos, which
        // draws the preview from both.
        setAreaPos(printArea.x,printArea.y);
        setAreaSize(printArea.width,printArea.height);
    }
    
    /**
     * Returns null after a cancel, an empty string for the current page, "ALL" for all pages, and
     * otherwise the raw text of the range field, such as "1;3;6-9".
     */
    public String getPageRange() {
        if( printArea==null ) return null;
        if( this.currentPageBox.getState() )
            return "";
        else if( this.allPagesBox.getState() )
            return "ALL";
        else return pageRangeField.getText();
    }

    /**
     * A disabled choice means the device resolution is used. Otherwise the number before the first
     * space of the selected item is parsed, so "300 dpi" gives 300.
     */
    public int getResolution() {
        if( !resolutionChoice.isEnabled() ) return deviceDpi;
        String str=resolutionChoice.getSelectedItem();
        return Integer.parseInt( str.substring( 0,str.indexOf(" ") ) );
    }
    
    /**
     * Returns the selected paper size in device pixels, with width and height swapped for
     * landscape. For example, A4 portrait at 300 dpi gives 21000*300/2540 ≈ 2480 by 29700*300/2540
     * ≈ 3508.
     */
    public Dimension getPaperDimension() {
        // A copy is made so the swap for landscape does not change the shared PAPER_SIZES entry.
        Dimension dim=new Dimension(PAPER_SIZES[paperChoice.getSelectedIndex()]);
        if( landscapeBox.getState() )
            dim.setSize(dim.height,dim.width);
        return new Dimension(
                (int)Math.round((double)dim.width*deviceDpi/UNITS_PER_INCH),
                (int)Math.round((double)dim.height*deviceDpi/UNITS_PER_INCH) );
    }
        
    /**
     * Parses a centimetre string into 1/1000 cm and truncates toward zero, so "2.5" gives 2500.
     * Text that is not a number writes a BEL character to standard output and gives 0.
     */
    int cmTxtToDim(String cmText) {
        try {
            return (int)( (Double.valueOf(cmText)*UNITS_PER_CM) );
        } catch( NumberFormatException e ) {
            System.out.print( (char)0x07 );
            return 0;
        }
    }
    
    /**
     * Stores all four margins and shows each one in centimetres in its field.
     */
    void setMargins(int left,int right,int top, int bottom) {
        leftMargin=left;rightMargin=right;topMargin=top;bottomMargin=bottom;
        leftMarginField.setText( String.valueOf((double)left/UNITS_PER_CM) );
        rightMarginField.setText( String.valueOf((double)right/UNITS_PER_CM) );
        topMarginField.setText( String.valueOf((double)top/UNITS_PER_CM) );
        bottomMarginField.setText( String.valueOf((double)bottom/UNITS_PER_CM) );
    }

    /**
     * Moves printArea without changing its size and shows the new position in the X and Y fields
     * in centimetres.
     */
    void setAreaPos(int x,int y) {
        printArea.move(x,y);
        areaXField.setText( String.valueOf((double)x/UNITS_PER_CM) );
        areaYField.setText( String.valueOf((double)y/UNITS_PER_CM) );
    }
        
    /**
     * Recomputes the centred position if centring is on, then redraws the preview. The preview
     * shows the paper, the margin area and the print area scaled to previewSize pixels on the
     * longer side.
     */
    void updateAreaPos() {
        Dimension paperSize=PAPER_SIZES[paperChoice.getSelectedIndex()];
        int paperW,paperH;
        if( landscapeBox.getState() ) {
            paperW=paperSize.height;paperH=paperSize.width;
        } else {
            paperW=paperSize.width;paperH=paperSize.height;
        }
        // Centring places the area in the middle of the space between the margins. For example, A4
        // portrait with 1000-unit margins and a 19000-wide area gives x =
        // (21000-19000-2000)/2+1000 = 1000.
        if( centerPageBox.getState() )
            setAreaPos((paperW-printArea.width-leftMargin-rightMargin)/2+leftMargin,
                       (paperH-printArea.height-topMargin-bottomMargin)/2+topMargin);
        int previewW;int previewH;
        // The longer paper side gets previewSize pixels. For A4 portrait, previewH=256 and
        // previewW=256*21000/29700 = 181 with integer division.
        if( paperW>=paperH ) {
            previewW=previewSize;previewH=previewSize*paperH/paperW;
        } else {
            previewH=previewSize;previewW=previewSize*paperW/paperH;
        }
        // The canvas is resized and the dialog repacked only when the preview size actually
        // changes, which happens on paper or orientation changes.
        if( previewCanvas.size().width!=previewW ||
            previewCanvas.size().height!=previewH ) {
            previewCanvas.resize(previewW,previewH);
            pack();
        }
        // Passes the rectangle inside the margins, scaled to preview pixels, to the canvas as its
        // background exclusion.
        previewCanvas.setBackgroundExclusion(leftMargin*previewW/paperW,
                topMargin*previewH/paperH,
                previewW-(leftMargin+rightMargin)*previewW/paperW,
                previewH-(topMargin+bottomMargin)*previewH/paperH );
        // Scales the print area into preview pixels with integer division, which rounds toward
        // zero.
        int x=printArea.x*previewW/paperW;
        int y=printArea.y*previewH/paperH;
        int w=printArea.width*previewW/paperW;
        int h=printArea.height*previewH/paperH;
        if( showPreviewBox.getState() ) {
            ImageProducer ip=image.getSource();
            // For an EMemImageSource whose calcPixelSize returns 1, the preview is built from
            // extractMemImgRegion over the full image bounds at w by h. Any other source is drawn
            // scaled with SCALE_FAST.
            if( ip instanceof EMemImageSource &&
                ((EMemImageSource)ip).calcPixelSize()==1 ) {
                ip=((EMemImageSource)ip).extractMemImgRegion(0,0,imageWidth,imageHeight,w,h);
                previewCanvas.drawImage(previewCanvas.createImage(ip),x,y);
            } else previewCanvas.drawImage(image,x,y,w,h,Image.SCALE_FAST);
        } else previewCanvas.drawImage(null,x,y,w,h,Image.SCALE_FAST);
    }
    
    /**
     * Resizes printArea, shows the new size in centimetres, then repositions and redraws through
     * updateAreaPos.
     */
    void setAreaSize(int width,int height) {
        printArea.resize(width,height);
        areaWidthField.setText( String.valueOf((double)width/UNITS_PER_CM) );
        areaHeightField.setText( String.valueOf((double)height/UNITS_PER_CM) );
        updateAreaPos();
    }

    /**
     * Returns the paper width minus the left and right margins, using the paper height as the
     * width in landscape. A4 portrait with 1 cm margins gives 21000-2000 = 19000.
     */
    int getUsableWidth() {
        Dimension paperSize=PAPER_SIZES[paperChoice.getSelectedIndex()];
        int paperW;
        if( landscapeBox.getState() ) paperW=paperSize.height;
        else paperW=paperSize.width;
        return paperW-(leftMargin+rightMargin);
    }
    
    /**
     * Returns the paper height minus the top and bottom margins, using the paper width as the
     * height in landscape.
     */
    int getUsableHeight() {
        Dimension paperSize=PAPER_SIZES[paperChoice.getSelectedIndex()];
        int paperH;
        if( landscapeBox.getState() ) paperH=paperSize.width;
        else paperH=paperSize.height;
        return paperH-(topMargin+bottomMargin);
    }
    
    /**
     * Fills the usable page, either exactly or at the image's aspect ratio when proportions are
     * kept. For example, an 800x600 image on A4 portrait with 1 cm margins tries h = 19000*600/800
     * = 14250, which fits in 27700, so the size is 19000 by 14250.
     */
    void setAreaToPageSize() {
        int useableW=getUsableWidth();int useableH=getUsableHeight();
        if( !keepProportionsBox.getState() )
            setAreaSize(useableW,useableH);
        else {
            // The long product avoids int overflow for large images. If the width-bound height
            // does not fit, the width is derived from the usable height instead.
            int h=(int)( (long)useableW*imageHeight/imageWidth);
            if( h<=useableH ) setAreaSize(useableW,h);
            else setAreaSize((int)((long)useableH*imageWidth/imageHeight),useableH);
        }
    }

    /**
     * Saves paper, resolution, orientation, job type, margins and whether fit-to-page is off into
     * properties, then closes the dialog. printArea is left set, so the caller reads the area and
     * the page range through the getters.
     */
    void OKactions() {
        properties.put("PAGESIZE",PAPER_NAMES[paperChoice.getSelectedIndex()]);
        properties.put("RESOLUTION",RESOLUTION_NAMES[resolutionChoice.getSelectedIndex()]);
        properties.put("ORIENTATION",new Boolean(portrait));
        properties.put("FORCEJDK11PRINTJOB",new Boolean(forceJdk11PrintJob));
        properties.put("LEFTMARGIN",new Integer(leftMargin));
        properties.put("RIGHTMARGIN",new Integer(rightMargin));
        properties.put("TOPMARGIN",new Integer(topMargin));
        properties.put("BOTTOMMARGIN",new Integer(bottomMargin));
        // USERSIZE is true for both user size and original size, meaning any mode other than fit
        // to page.
        properties.put("USERSIZE",new Boolean(!fitToPageBox.getState()));
        dispose();
    }
    
    /**
     * OK commits through OKactions. Cancel nulls printArea before disposing, and that null tells
     * callers the dialog was cancelled.
     */
    public void actionPerformed(ActionEvent event) {
        if( event.getSource()==okButton ) {
            OKactions();
        } else if( event.getSource()==cancelButton ) {
            printArea=null;
            dispose();
        }
    }

    /**
     * Forces fit-to-page, kept proportions and centring, then locks every control that could
     * change the area's size or position. It is used whenever more than the current page will
     * print, and it ends by refitting the area to the page.
     */
    void disableUserAndOrigSize() {
        fitToPageBox.setState(true);
        keepProportionsBox.setState(true);
        centerPageBox.setState(true);
        locateAtBox.setEnabled(false);
        keepProportionsBox.setEnabled(false);
        userSizeBox.setEnabled(false);
        originalSizeBox.setEnabled(false);
        areaWidthField.setEditable(false);
        areaHeightField.setEditable(false);
        areaXField.setEditable(false);
        areaYField.setEditable(false);
        setAreaToPageSize();
    }
    
    /**
     * Routes each checkbox or choice change to the state update it needs. Range boxes lock or
     * unlock the size controls, size and location boxes toggle field editing and resize or
     * re-place the area, and paper or orientation changes recompute the layout.
     */
    public void itemStateChanged(ItemEvent event) {
        Object source=event.getSource();
        if( source==allPagesBox ) {
            disableUserAndOrigSize();
            pageRangeField.setEditable(false);
        } else if( source==selectionBox ) {
            disableUserAndOrigSize();
            pageRangeField.setEditable(true);
            pageRangeField.selectAll();
            pageRangeField.requestFocus();
        } else if( source==currentPageBox ) {
            keepProportionsBox.setEnabled(true);
            userSizeBox.setEnabled(true);
            originalSizeBox.setEnabled(true);
            locateAtBox.setEnabled(true);
            pageRangeField.setEditable(false);
        } else if( source==fitToPageBox ) {
            areaWidthField.setEditable(false);
            areaHeightField.setEditable(false);
            setAreaToPageSize();
        } else if( source==userSizeBox ) {
            areaWidthField.setEditable(true);
            areaHeightField.setEditable(true);
        } else if( source==originalSizeBox ) {
            areaWidthField.setEditable(false);
            areaHeightField.setEditable(false);
            // Original size converts pixels at the image's own dpi to paper units. For example,
            // 600 px at 300 dpi gives 600*2540/300 = 5080, which is 5.08 cm.
            setAreaSize((int)((long)imageWidth*UNITS_PER_INCH/imageDpi),
                        (int)((long)imageHeight*UNITS_PER_INCH/imageDpi));
        } else if( source==centerPageBox ) {
            areaXField.setEditable(false);
            areaYField.setEditable(false);
            updateAreaPos();
        } else if( source==locateAtBox ) {
            areaXField.setEditable(true);
            areaYField.setEditable(true);
        } else if( source==paperChoice ||
                   source==portraitBox ||
                   source==landscapeBox ) {
            // Margins rotate only when the clicked orientation differs from the current one.
            // Clicking the already selected box still refits and redraws below.
            if( (source==portraitBox && !portrait)
                || (source==landscapeBox && portrait) ) {
                portrait=!portrait;
                // Rotates the margins with the paper: the old top becomes left, the old bottom
                // becomes right, the old left becomes top and the old right becomes bottom. For
                // example, margins (1,2,3,4) cm become (3,4,1,2).
                setMargins(topMargin,bottomMargin,leftMargin,rightMargin);
            }
            // Only fit-to-page refits the area to the new usable size. Other size modes keep their
            // size and are only re-placed and redrawn.
            if( fitToPageBox.getState() ) setAreaToPageSize();
            updateAreaPos();
        } else if( source==jdk11Box ) {
            forceJdk11PrintJob=jdk11Box.getState();
        } else if( source==keepProportionsBox ) {
            if( fitToPageBox.getState() )
                setAreaToPageSize();
            else if( userSizeBox.getState() ) { //user size
                // Turning proportions on in user size keeps the width and derives the height from
                // the image ratio. The field is rewritten only if the value changes.
                int h=(int)Math.round( (double)printArea.width*imageHeight/imageWidth );
                if( printArea.height!=h ) {
                    printArea.height=h;
                    areaHeightField.setText( String.valueOf((double)h/UNITS_PER_CM) );
                }
            }
        } else if( source==showPreviewBox ) {
            updateAreaPos();
        }
    }
    
    /**
     * Parses edited centimetre fields into printArea or the margins and redraws through
     * updateAreaPos. Margin edits that are negative or leave no usable width or height are
     * rejected by restoring the old value in the field.
     */
    public void textValueChanged(TextEvent event) {
        if( event.getSource()==areaWidthField ) {
            printArea.width=cmTxtToDim(areaWidthField.getText());
            if( keepProportionsBox.getState() ) {
                int h=(int)Math.round( (double)printArea.width*imageHeight/imageWidth );
                // The other dimension is rewritten only when it differs by more than one unit, so
                // a one-unit rounding difference from the reverse computation leaves it alone.
                if( Math.abs(printArea.height-h)>1 ) {
                    printArea.height=h;
                    areaHeightField.setText( String.valueOf((double)h/UNITS_PER_CM) );
                }
            }
            updateAreaPos();
        } else if( event.getSource()==areaHeightField ) {
            printArea.height=cmTxtToDim(areaHeightField.getText());
            if( keepProportionsBox.getState() ) {
                int w=(int)Math.round( (double)printArea.height*imageWidth/imageHeight );
                if( Math.abs(printArea.width-w)>1 ) {
                    printArea.width=w;
                    areaWidthField.setText( String.valueOf((double)w/UNITS_PER_CM) );
                }
            }
            updateAreaPos();
        } else if( event.getSource()==areaXField ) {
            int x=cmTxtToDim(areaXField.getText());
            // Position changes of one unit or less are ignored, so rewriting a field with the
            // value it already holds causes no redraw.
            if( Math.abs(printArea.x-x)>1 ) {
                printArea.x=x;
                updateAreaPos();
            }
        } else if( event.getSource()==areaYField ) {
            int y=cmTxtToDim(areaYField.getText());
            if( Math.abs(printArea.y-y)>1 ) {
                printArea.y=y;
                updateAreaPos();
            }
        } else if( event.getSource()==leftMarginField ) {
            int tmp=cmTxtToDim(leftMarginField.getText());
            int useableW=getUsableWidth();
            // useableW already subtracts the current left margin, so adding it back and
            // subtracting the new value gives the new usable width. For example, A4 portrait with
            // a 1 cm right margin and a new left margin of 20 cm gives 19000-20000+1000 = 0, which
            // is rejected.
            if( tmp<0 || useableW-tmp+leftMargin<=0 ) {
                leftMarginField.setText( String.valueOf((double)leftMargin/UNITS_PER_CM));
                tmp=leftMargin;
            }
            // A changed margin refits the area under fit-to-page. Otherwise it only re-centres and
            // redraws.
            if( leftMargin!=tmp ) {
                leftMargin=tmp;
                if( fitToPageBox.getState() ) setAreaToPageSize();
                else updateAreaPos();
            }
        } else if( event.getSource()==rightMarginField ) {
            int tmp=cmTxtToDim(rightMarginField.getText());
            int useableW=getUsableWidth();
            if( tmp<0 || useableW-tmp+rightMargin<=0 ) {
                rightMarginField.setText( String.valueOf((double)rightMargin/UNITS_PER_CM));
                tmp=rightMargin;
            }
            if( rightMargin!=tmp ) {
                rightMargin=tmp;
                if( fitToPageBox.getState() ) setAreaToPageSize();
                else updateAreaPos();
            }
        } else if( event.getSource()==topMarginField ) {
            int tmp=cmTxtToDim(topMarginField.getText());
            int useableH=getUsableHeight();
            if( tmp<0 || useableH-tmp+topMargin<=0 ) {
                topMarginField.setText( String.valueOf((double)topMargin/UNITS_PER_CM));
                tmp=topMargin;
            }
            if( topMargin!=tmp ) {
                topMargin=tmp;
                if( fitToPageBox.getState() ) setAreaToPageSize();
                else updateAreaPos();
            }
        } else if( event.getSource()==bottomMarginField ) {
            int tmp=cmTxtToDim(bottomMarginField.getText());
            int useableH=getUsableHeight();
            if( tmp<0 || useableH-tmp+bottomMargin<=0 ) {
                bottomMarginField.setText( String.valueOf((double)bottomMargin/UNITS_PER_CM));
                tmp=bottomMargin;
            }
            if( bottomMargin!=tmp ) {
                bottomMargin=tmp;
                if( fitToPageBox.getState() ) setAreaToPageSize();
                else updateAreaPos();
            }
        }
    }

    /**
     * Escape cancels just like the Cancel button, and Enter commits like OK. This fires from any
     * component, because every one got this listener in createControls.
     */
    public void keyTyped(KeyEvent event) {
        if( event.getKeyChar()==KeyEvent.VK_ESCAPE ) {
            printArea=null;
            dispose();
        } else if( event.getKeyChar()==KeyEvent.VK_ENTER ) {
            OKactions();
        }
    }
    public void keyPressed(KeyEvent event) {}
    public void keyReleased(KeyEvent event) {}

    /**
     * Focusing a size field switches to user size, and focusing a position field switches to
     * locate-at, but only while that mode is enabled. In all-pages and selection modes both stay
     * locked.
     */
    public void focusGained(FocusEvent event) {
        if( (event.getSource()==areaWidthField ||
             event.getSource()==areaHeightField) &&
             userSizeBox.isEnabled() ) {
            userSizeBox.setState(true);
            areaWidthField.setEditable(true);
            areaHeightField.setEditable(true);
        } else if( (event.getSource()==areaXField ||
                    event.getSource()==areaYField) &&
                    locateAtBox.isEnabled() ) {
            locateAtBox.setState(true);
            areaXField.setEditable(true);
            areaYField.setEditable(true);
        }
    }
    public void focusLost(FocusEvent event) {}

    public void windowClosed(WindowEvent event) {}
    public void windowDeiconified(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {}
    public void windowActivated(WindowEvent event) {}
    public void windowDeactivated(WindowEvent event) {}
    public void windowOpened(WindowEvent event) {}
    /**
     * Closing the window counts as a cancel: printArea becomes null before the dialog is disposed.
     */
    public void windowClosing(WindowEvent event) {
        printArea=null;
        dispose();
    }
}
