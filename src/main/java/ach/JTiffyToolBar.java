/*
 * Builds a Swing toolbar of icon buttons, a zoom field and a page-number field, and turns their
 * clicks and Enter presses into calls on an ImagePanel. The constructor lays out the controls, and
 * setImagePanel must then be called before any action fires, since actionPerformed calls methods
 * on the stored panel. The panel registers this toolbar as its ToolbarController, and the
 * setPageNumText, setNumPagesText and setZoomText methods keep the fields in step with the panel's
 * page and zoom. The panel's buttonPanelCtrl string hides chosen toolbar components by their
 * position.
 */
package ach;

import app.dialog.file.ParamUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class JTiffyToolBar extends JToolBar implements ActionListener, MouseListener, ToolbarController {

	// parent component & controller
	ImagePanel imagePanel;

	// tool bar controls
	ImageIcon saveIcon = loadImageIcon("save.gif");
	/**
	 * Field initializers run before the constructor body, so every icon is loaded before jbInit
	 * uses it; a resource that fails to load leaves its field null, and that button is then given
	 * no icon.
	 */
	ImageIcon navigationIcon = loadImageIcon("grabhand.gif");
	ImageIcon zoomInIcon = loadImageIcon("zoomplus.gif");
	ImageIcon zoomOutIcon = loadImageIcon("zoominus.gif");
	ImageIcon zoom1To1Icon = loadImageIcon("1to1.gif");
	ImageIcon horizScaleIcon = loadImageIcon("horscale.gif");
	ImageIcon winScaleIcon = loadImageIcon("winscale.gif");
	ImageIcon antialiaIcon = loadImageIcon("antialia.gif");
	ImageIcon pgBackIcon = loadImageIcon("pgback.gif");
	ImageIcon pgFwdIcon = loadImageIcon("pgfwd.gif");
	ImageIcon thumbnailIcon = loadImageIcon("thumbnails.gif");
	ImageIcon turnleftIcon = loadImageIcon("turnleft.gif");
	ImageIcon turn180Icon = loadImageIcon("turn180.gif");
	ImageIcon turnrghtIcon = loadImageIcon("turnrght.gif");
	ImageIcon mirrorIcon = loadImageIcon("mirror.gif");
	ImageIcon flipIcon = loadImageIcon("flip.gif");
	ImageIcon invertIcon = loadImageIcon("invert.gif");
	ImageIcon annotationIcon = loadImageIcon("annotation.gif");
	ImageIcon printIcon = loadImageIcon("printer.gif");
	ImageIcon printViewIcon = loadImageIcon("printview.gif");
	ImageIcon helpIcon = loadImageIcon("help.gif");

	JButton saveBtn = new JButton();
	JButton navigationBtn = new JButton();
	JButton zoomOutBtn = new JButton();
	JButton zoomInBtn = new JButton();
	JButton zoom1to1Btn = new JButton();
	JButton horizScaleBtn = new JButton();
	JButton winScaleBtn = new JButton();
	JToggleButton antialiasBtn = new JToggleButton();
	JButton pgBackBtn = new JButton();
	JButton pgFwdBtn = new JButton();
	JToggleButton thumbnailBtn = new JToggleButton();
	JButton turnLeftBtn = new JButton();
	JButton turnRghtBtn = new JButton();
	JButton turn180Btn = new JButton();
	JButton mirrorBtn = new JButton();
	JButton flipBtn = new JButton();
	JButton printBtn = new JButton();
	JButton printViewBtn = new JButton();
	JButton invertBtn = new JButton();
	/**
	 * Starts selected, and customizeButton sets the same icon again.
	 */
	JToggleButton annotationBtn = new JToggleButton(annotationIcon,true);
	JButton helpBtn = new JButton();
	/**
	 * Starts at "100%", four columns wide; the text before the first '%' is read as a percentage
	 * by getZoomFactor and actionPerformed.
	 */
	JTextField tfZoom = new JTextField("100%",4);
	JTextField tfPageNum = new JTextField("1",3);
	JLabel lNumPages = new JLabel();

	/**
	 * Construct the toolbar
	 */
	public JTiffyToolBar() {
		try {
			// An exception is only printed, so the toolbar can come out partly built.
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Initialize the toolbar
	 */
	void jbInit() throws Exception {
		customizeButton(saveBtn,24, 24, "saveBtn", saveIcon, DemoLocal.s_Save+" ("+DemoLocal.s_Download+")");
		customizeButton(navigationBtn,24, 24, "navigationBtn", navigationIcon, DemoLocal.s_navigation);
		customizeButton(zoomInBtn,24, 24, "zoomInBtn", zoomInIcon, DemoLocal.s_zoomIn);
		customizeButton(zoomOutBtn,24, 24, "zoomOutBtn", zoomOutIcon, DemoLocal.s_zoomOut);
		customizeButton(zoom1to1Btn,24, 24, "zoom1to1Btn", zoom1To1Icon, DemoLocal.s_origSize);
		customizeButton(horizScaleBtn,24, 24, "horizScaleBtn", horizScaleIcon, DemoLocal.s_fitHorizWindow);
		customizeButton(winScaleBtn,24, 24, "winScaleBtn", winScaleIcon, DemoLocal.s_fitInWindow);
		// The smooth-scaling and invert buttons are 38 pixels wide, the others 24.
		customizeButton(antialiasBtn,38, 24, "antialiasBtn", antialiaIcon, DemoLocal.s_scaleSmooth);
		customizeButton(pgBackBtn,24, 24, "pgBackBtn", pgBackIcon, DemoLocal.s_pageBack);
		customizeButton(pgFwdBtn,24, 24, "pgFwdBtn", pgFwdIcon, DemoLocal.s_pageFwd);
		customizeButton(thumbnailBtn,24, 24, "thumbnailBtn", thumbnailIcon, DemoLocal.s_preview);
		customizeButton(turnLeftBtn,24, 24, "turnLeftBtn", turnleftIcon, DemoLocal.s_rot270);
		customizeButton(turn180Btn,24, 24, "turn180Btn", turn180Icon, DemoLocal.s_rot180);
		customizeButton(turnRghtBtn,24, 24, "turnRghtBtn", turnrghtIcon, DemoLocal.s_rot090);
		customizeButton(mirrorBtn,24, 24, "mirrorBtn", mirrorIcon, DemoLocal.s_mirror);
		customizeButton(flipBtn,24, 24, "flipBtn", flipIcon, DemoLocal.s_flip);
		customizeButton(printBtn,24, 24, "printBtn", printIcon, DemoLocal.s_print);
		customizeButton(printViewBtn,24, 24, "printViewBtn", printViewIcon, DemoLocal.s_printView);
		customizeButton(invertBtn,38, 24, "invertBtn", invertIcon, DemoLocal.s_invert);
		customizeButton(annotationBtn,24, 24, "annotationBtn", annotationIcon, DemoLocal.s_annotations);
		customizeButton(helpBtn,24, 24, "helpBtn", helpIcon, DemoLocal.s_help);

		//-- add controls to JToolBar
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));
		this.add(saveBtn, null);
		// Stays disabled until setImagePanel copies the enabled state of the panel's own save
		// button.
		saveBtn.setEnabled(false);
		this.add(printBtn, null);
		this.add(printViewBtn, null);
		// Spacer buttons split the controls into groups; each one is a component, so it takes a
		// place in the buttonPanelCtrl index.
		addToolBarSeparator(this);
		this.add(navigationBtn, null);
		this.add(zoomInBtn, null);
		this.add(zoomOutBtn, null);
		this.add(tfZoom);
		// The text fields are not set up by customizeButton, so they are registered here; a
		// JTextField fires an action when Enter is pressed.
		tfZoom.addActionListener(this);
		this.add(zoom1to1Btn, null);
		this.add(horizScaleBtn, null);
		this.add(winScaleBtn, null);
		addToolBarSeparator(this);
		this.add(pgBackBtn, null);
		this.add(tfPageNum);
		tfPageNum.addActionListener(this);
		this.add(lNumPages);
		this.add(pgFwdBtn, null);
		this.add(thumbnailBtn, null);
		addToolBarSeparator(this);
		this.add(turnLeftBtn, null);
		this.add(turn180Btn, null);
		this.add(turnRghtBtn, null);
		this.add(mirrorBtn, null);
		this.add(flipBtn, null);
		addToolBarSeparator(this);
		this.add(antialiasBtn, null);
		this.add(invertBtn, null);
		this.add(annotationBtn, null);
		addToolBarSeparator(this);
		this.add(helpBtn, null);
	}

	/**
	 * Initialize a button
	 */
	void customizeButton(AbstractButton button, int xSize, int ySize, String actionCommand, ImageIcon icon, String toolTipText) {
		button.setMaximumSize(new Dimension(xSize, ySize));
		button.setPreferredSize(new Dimension(xSize, ySize));
		button.setActionCommand(actionCommand);
		button.setIcon(icon);
		// Clears the button text so only the icon is shown.
		button.setLabel("");
		// The border stays hidden until the mouse enters the button, through mouseEntered.
		button.setBorderPainted(false);
		button.setToolTipText(toolTipText);
		button.setMinimumSize(new Dimension(xSize, ySize));
		// Hover listener that shows and hides the border; the action listener below routes clicks
		// to actionPerformed.
		button.addMouseListener(this);
		button.addActionListener(this);
	}

	/**
	 * Loads an icon from a resource; returns null if it cannot be loaded.
	 * @param resourceName
	 * @return (ImageIcon)
	 */
	ImageIcon loadImageIcon(String resourceName) {
		try {
			// The resource name is looked up relative to this class; any exception is caught
			// below.
			return new ImageIcon(ParamUtil.getResourceAsByteArray(resourceName,this.getClass()));
		} catch (Exception ex) {
			System.err.println("Resource not found: " +resourceName);
		}
		return null;
	}

	/**
	 * Adds a narrow button that acts as a separator.
	 * @param c
	 */
	void addToolBarSeparator(Container c) {
		// A plain JButton only 2 pixels wide, used as a visual gap; it has no listeners, so
		// clicking it does nothing.
		JButton spacerButton = new JButton();
		spacerButton.setMaximumSize(new Dimension(2, 24));
		spacerButton.setPreferredSize(new Dimension(2, 24));
		spacerButton.setMinimumSize(new Dimension(2, 24));
		spacerButton.setLabel("");
		c.add(spacerButton, null); // add "separator"
	}

	/**
	 * Connects the toolbar to the image panel.
	 * @param imgPnl
	 */
	public void setImagePanel(ImagePanel imgPnl) {
		// connect toolbar to image panel
		imagePanel = imgPnl;

		// Each toolbar button is handed to the panel, and the enabled state of the panel's
		// matching button is copied onto it.
		imgPnl.addSaveControl(saveBtn);
		saveBtn.setEnabled(imgPnl.btnSave.isEnabled());

		imgPnl.addPrintControl(printBtn);
		printBtn.setEnabled(imgPnl.btnPrint.isEnabled());

		imgPnl.addPrintViewControl(printViewBtn);
		printViewBtn.setEnabled(imgPnl.btnPrintView.isEnabled());

		// These controls only register with the panel; their enabled state is not copied here.
		imgPnl.addPrevPageControl(pgBackBtn);
		imgPnl.addNextPageControl(pgFwdBtn);
		imgPnl.addThumbnailsControl(thumbnailBtn);
		imgPnl.addAnnotationsControl(annotationBtn);
		imgPnl.addScaleSmoothControl(antialiasBtn);

		// register as controller, then add the scrollbars
		imgPnl.setToolbarController(this);
		// The new scroll bars have value 0, extent 100, minimum 0 and maximum 100.
		imgPnl.sScrPane.sbHoriz = new JTScrollBar(JScrollBar.HORIZONTAL, 0, 100, 0, 100);
		imgPnl.sScrPane.sbVert = new JTScrollBar(JScrollBar.VERTICAL, 0, 100, 0, 100);

		// preset button visibility
	    Component c;
		// Character i of buttonPanelCtrl governs the i-th component in the order jbInit added
		// them, spacers included. "0" hides the component, any other character shows it, and
		// components past the end of the string are left unchanged. For example, "1101" hides
		// printViewBtn, the third component, and leaves the first spacer at index 3 visible.
		for (int i=0; i<countComponents(); i++) {
			c = getComponent(i);
			if (imgPnl.buttonPanelCtrl!=null && imgPnl.buttonPanelCtrl.length()>i)
				c.setVisible(!imgPnl.buttonPanelCtrl.substring(i,i+1).equals("0"));
		}
	}

	/**
	 * Updates Toolbar's Page Number.
	 * @see ToolbarController#setPageNumText
	 */
	public void setPageNumText(int pageNum) {
		String s = String.valueOf(pageNum);
		// setText is skipped when the field already shows this number, so matching text is not
		// rewritten.
		if (!tfPageNum.getText().equals(s)) {
			tfPageNum.setText(String.valueOf(pageNum));
		}
	}

	/**
	 * Returns the page number entered in the toolbar.
	 * @see ToolbarController#getPageNum
	 */
	public int getPageNum() {
		// Integer.parseInt throws NumberFormatException on non-numeric text, such as an empty
		// field, and the caller has to handle it.
		return Integer.parseInt(tfPageNum.getText()); 
	}

	/**
	 * Updates Toolbar's count of Pages.
	 * @see ToolbarController#setNumPagesText
	 */
	public void setNumPagesText(int numPages) {
		// For example, 12 pages shows " / 12" after the page field.
		lNumPages.setText(" / "+String.valueOf(numPages));
	}

	/**
	 * Updates Toolbar's Zoom percent.
	 * @see ToolbarController#setZoomText
	 */
	public void setZoomText(double zoom) {
		// The factor is shown as a rounded percentage: 1.5 gives "150%", and 0.333 gives 33.3,
		// which rounds to "33%".
		String s = Long.toString(Math.round(zoom*100))+"%";
		if (!tfZoom.getText().equals(s)) {
			tfZoom.setText(s);
		}
	}

	/**
	 * Returns the zoom factor to use in zoom action.
	 * @see ToolbarController#getZoomFactor(double)
	 */
	public double getZoomFactor(double ifInvalid) {
		String s = tfZoom.getText();
		double factor = ifInvalid;
		try {
			// Only the text before the first '%' is parsed: "150%" gives 1.5 and "50%x" gives 0.5.
			// Text that cannot be parsed, such as "abc", makes ifInvalid the result.
			if (s.indexOf('%')>=0)
				s = s.substring(0, s.indexOf('%'));
			factor = Double.valueOf(s)/100;
		} catch (Exception ee) {}
		return factor; 
	}

	/**
	 * The press, release and click handlers are empty; MouseListener requires them, and only enter
	 * and exit are used.
	 */
	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Shows the button border while the mouse is over it.
	 */
	public void mouseEntered(MouseEvent e) {
		// The check guards the cast; the listener is only added to buttons by customizeButton.
		if (e.getSource() instanceof AbstractButton)
			((AbstractButton)e.getSource()).setBorderPainted(true);
	}

	/**
	 * Hides the button border when the mouse leaves it.
	 */
	public void mouseExited(MouseEvent e) {
		if (e.getSource() instanceof AbstractButton)
			((AbstractButton)e.getSource()).setBorderPainted(false);
	}

	/**
	 * Dispatches toolbar actions to the image panel.
	 */
	public void actionPerformed(ActionEvent e) {

		// if this button is the event source then call the associated action
		if (e.getSource()==saveBtn) {
			// This is a separate if and not part of the else-if chain below; a save click goes on
			// through that chain and matches no other source.
			imagePanel.downloadImage();
		}
		// One branch of the chain runs for each source; a click on the antialias, thumbnail or
		// annotation toggle calls its toggle method on the panel.
		if (e.getSource()==zoomInBtn) {
			imagePanel.zoomIn();
		} else if (e.getSource()==navigationBtn) {
			imagePanel.navigation();
		} else if (e.getSource()==zoomOutBtn) {
			imagePanel.zoomOut();
		} else if (e.getSource()==zoom1to1Btn) {
			imagePanel.zoom1To1();
		} else if (e.getSource()==horizScaleBtn) {
			imagePanel.fitHoriz();
		} else if (e.getSource()==winScaleBtn) {
			imagePanel.fitInWindow();
		} else if (e.getSource()==antialiasBtn) {
			imagePanel.toggleSmoothScaling();
		} else if (e.getSource()==pgBackBtn) {
			imagePanel.setPreviousPage();
		} else if (e.getSource()==pgFwdBtn) {
			imagePanel.setNextPage();
		} else if (e.getSource()==thumbnailBtn) {
			imagePanel.toggleThumbnails();
		} else if (e.getSource()==turnRghtBtn) {
			imagePanel.rotate090();
		} else if (e.getSource()==turn180Btn) {
			imagePanel.rotate180();
		} else if(e.getSource()==turnLeftBtn) {
			imagePanel.rotate270();
		} else if(e.getSource()==mirrorBtn) {
			imagePanel.mirror();
		} else if(e.getSource()==flipBtn) {
			imagePanel.flip();
		} else if (e.getSource()==invertBtn) {
			imagePanel.invert();
		} else if (e.getSource()==annotationBtn) {
			imagePanel.toggleAnnotations();
		} else if (e.getSource()==printBtn) {
			imagePanel.printImage(true);
		} else if (e.getSource()==printViewBtn) {
			imagePanel.printCurrentView(true);
		} else if (e.getSource()==helpBtn) {
			imagePanel.showKeyHelp();
		} else if (e.getSource()==tfPageNum) {
			try {
				// Non-numeric text makes parseInt throw, and any exception from setPageNum is
				// caught as well; updatePageNum is then called on the panel instead.
				imagePanel.setPageNum(Integer.parseInt(tfPageNum.getText()));
			} catch (Exception ee) {
				imagePanel.updatePageNum();
			}
		} else if (e.getSource()==tfZoom) {
			// This parses the same way as getZoomFactor, but invalid text is ignored: the zoom is
			// not changed, and the field keeps the text as typed.
			try {
				String s = tfZoom.getText();
				if (s.indexOf('%')>=0)
					s = s.substring(0, s.indexOf('%'));
				imagePanel.zoom(Double.valueOf(s)/100);
			} catch (Exception ee) {}
		}

	}
}
