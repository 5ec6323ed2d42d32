/*
 * Builds and shows a two-tab Swing window of reconstruction settings and turns its buttons into
 * parsed numbers, ImageJ log messages and a written configuration file. The constructor builds a
 * window only while the static flag exists is false, and clears the flag again when the window
 * closes. Each panel builder adds its preferred size to shared counters: width keeps the widest
 * panel, and heightOngl1 and heightOngl2 sum the panel heights of each tab. createPage1 and
 * createPage2 turn these into height, and the constructor then sizes the tabs and the frame from
 * width and height. Inner listeners parse the text fields one by one, keep a default for any field
 * that fails, and log its name.
 */
package classes;

import ij.IJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class MyNewInterface {

	private JTabbedPane tabbedPane;
	private JPanel panel1;
	private JPanel panel2;
	/**
	 * Relative file name, so it resolves against the working directory. The constructor's local
	 * variable of the same name leaves this field unchanged; the save panel and the SAVE listener
	 * read this field.
	 */
	String nameFileConfig = "configRecons.txt";
	/**
	 * Preferred sizes given to a few labels, fields and check boxes: d1 is 50 by 25 and d2 is 50
	 * by 20.
	 */
	Dimension d1 = new Dimension(50, 25), d2 = new Dimension(50, 20);
	/**
	 * Static, so one flag is shared by every instance. It is set when a window is built and
	 * cleared by that window's closing listener, so at most one window is open at a time.
	 */
	static boolean exists;
	/**
	 * This initial frame is never made visible, so the constructor's isVisible check always passes
	 * and replaces it.
	 */
	JFrame frame = new JFrame("Reconstruction");

	/**
	 * Initial field texts match the fallback values in both listeners, except channelPulse: its
	 * field starts at "1" but its fallback is -1.
	 */
	public JTextField snr = new JTextField("5"), fwhm = new JTextField("4");
	public JTextField pixSize = new JTextField("106.00"), render = new JTextField("30"),
			updateFrame = new JTextField("100"), updateDrift = new JTextField("50000");

	public JTextField symmetry = new JTextField("0"), threshold = new JTextField("20");

	public JTextField iter = new JTextField("250");
	public JTextField thread = new JTextField("5");

	/**
	 * Holds the two drift check boxes, so at most one is checked and the checked one can still be
	 * unchecked (see MyButtonGroup).
	 */
	MyButtonGroup bg = new MyButtonGroup();

	JCheckBox checkDrift = new JCheckBox("Drift correction (2D)");
	JCheckBox checkDriftOtherSlice = new JCheckBox("Drift correction at a different depth (2D)");

	/**
	 * Filled by the two depth buttons and shown, with two decimals, in the labels below.
	 */
	double depthcell = 0, depthbead = 0;
	JLabel labeldepthcell = new JLabel(""), labeldepthbead = new JLabel("");

	
	/**
	 * Plain ButtonGroup for particle or frame drift, so one of them is always selected and
	 * clicking it again does not clear it.
	 */
	ButtonGroup bgfp = new ButtonGroup();
	JCheckBox checkPartDrift = new JCheckBox("particle"), checkFrameDrift = new JCheckBox("frame");

	JCheckBox check3D = new JCheckBox("3D reconstruction, calibration file path : ");

	JCheckBox checkLaserPulse = new JCheckBox("Smart laser activation (photobleaching correction)");
	public JTextField channelPulse = new JTextField("1");
	public JTextField timePulse = new JTextField("10");
	public JTextField mintimePulsefreq = new JTextField("100");
	public JTextField maxtimePulsefreq = new JTextField("10000");
	public JTextField inittimePulsefreq = new JTextField("1000");
	public JTextField powerPulse = new JTextField("100");

	public JTextField path = new JTextField("C:\\Program Files\\Micro-Manager-1.4ter\\plugins\\Astigmatism calibration.xls");

	
	/**
	 * width and height collect the largest panel size across both tabs; heightOngl1 and
	 * heightOngl2 sum the panel heights of each tab; xdecal and ydecal are the gaps used in the
	 * layouts and in the size sums.
	 */
	int width = 0, height = 0, heightOngl1 = 0, heightOngl2 = 0, xdecal = 10, ydecal = 20;

	public MyNewInterface() {

		String nameFileConfig = "configurationInterfaceReconstruction.txt";

		boolean canBeInstancied = false;
		try {
			if (exists) { // if not the first time, and if page is open -> cannot be instanciated
				canBeInstancied = false;
			}

			// do not instanciate if already exists -> no double
			else {//then can be instanciated
				canBeInstancied = true;
			}
		}
		catch (Exception firsttime) {
			canBeInstancied = true;
		}

		// While another window is open, nothing is built and this instance keeps only its unshown
		// frame.
		if (canBeInstancied) {
			exists = true;

			if (!frame.isVisible()) {//frane is not there

				frame = new JFrame("Reconstruction");
				JPanel topPanel = new JPanel();				
				topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
				frame.getContentPane().add(topPanel);
				
				// Both pages must be built before the next line, because building them is what
				// sets width and height.
				createPage1();
				createPage2();
				tabbedPane = new JTabbedPane();
				tabbedPane.addTab("Settings", panel1);
				tabbedPane.addTab("Advances settings", panel2);
				// The tab area gets the measured content plus one gap in each direction.
				tabbedPane.setPreferredSize(new Dimension(width + xdecal, height + ydecal));
				
				// The frame adds a further margin for the tab headers and window decorations: with
				// width 400 and height 500 the frame is 470 by 590.
				frame.setSize(width + xdecal + 20+20, height + ydecal + 20+50);

				
				topPanel.add(tabbedPane);
				frame.setVisible(true);

				// Closing clears the flag so that a later constructor call can build a new window.
				// A JFrame only hides on close by default, so the listener also disposes it.
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent we) {
						exists = false;
						we.getWindow().dispose();
						IJ.log("closed");
					}
				});
			}

		}
	}
	/**
	 * Fills the first tab in display order. Each builder adds its own height plus ydecal to
	 * heightOngl1.
	 */
	public void createPage1() {
		panel1 = new JPanel();
		
		panel1.setLayout(new FlowLayout(FlowLayout.CENTER,xdecal,ydecal));
		
		panel1.add(createPanel1_1());
		panel1.add(createPanel1_2_drift());
		panel1.add(createPanel1_2_3D());
		panel1.add(createPanel1_3());
		panel1.add(createPanel1_valid());
		// Adds one more gap under the last panel and keeps the larger tab height. Five panels each
		// 80 high with ydecal 20 give heightOngl1 500 and height 520, unless page two is taller.
		if (heightOngl1+ydecal>height) height=heightOngl1+ydecal;		

	}
	
	/**
	 * Two side-by-side columns, labels on the left and fields on the right. One GridLayout
	 * instance serves both columns, so the rows line up: row n of labels sits beside row n of
	 * fields.
	 */
	JPanel createPanel1_1() {
		JPanel pane1_1 = new JPanel();
				pane1_1.setLayout(new FlowLayout(FlowLayout.LEFT)); 
				
			Border border = BorderFactory.createTitledBorder("Image settings");
			pane1_1.setBorder(border);
			// Three rows for the three fields; a change to the field count must change this count
			// too.
			GridLayout gridLayout1 = new GridLayout(3, 1, 10, 10);			
				JPanel pane1prime = new JPanel();
				pane1prime.setLayout(gridLayout1);
					JLabel labelPixSize = new JLabel("Camera pixel size  (nm) : ");
					pane1prime.add(labelPixSize);
					labelPixSize.setPreferredSize(d1);

					JLabel labelRender = new JLabel("Reconstructed pixel size (nm) : ");
					pane1prime.add(labelRender);

					JLabel labelupdateFrame = new JLabel("Update every (frame) : ");
					pane1prime.add(labelupdateFrame);
				JPanel pane1second = new JPanel();
				pane1second.setLayout(gridLayout1);
					pane1second.add(pixSize);
					pixSize.setPreferredSize(d1);

					pane1second.add(render);

					pane1second.add(updateFrame);
					
				pane1_1.add(pane1prime);
				pane1_1.add(pane1second);
				Dimension dd = pane1_1.getPreferredSize();
				// Panel widths are compared with twice the gap added: a panel 300 wide raises
				// width to at least 320.
				if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;
				heightOngl1+=dd.height+ydecal;
		return pane1_1;
	}
	
	/**
	 * Adds the check boxes to the shared groups. Each call registers them again, so this runs once
	 * per built window.
	 */
	JPanel createPanel1_2_drift() {
		this.bg.add( checkDrift);
		this.bg.add( checkDriftOtherSlice);
		
		this.bgfp.add( checkFrameDrift);
		this.bgfp.add( checkPartDrift);

		

		
		MyButtonGroup osef = new MyButtonGroup();
		
		JPanel pane1_2 = new JPanel();		
			GridLayout gridLayout = new GridLayout(4, 1, 0, 0);
			pane1_2.setLayout(gridLayout);
			Border border = BorderFactory.createTitledBorder("Drift correction");
			pane1_2.setBorder(border);	
				JPanel panetmp = new JPanel();
					panetmp.setLayout(new GridLayout(2, 1, 0, 0));
						panetmp.add(this.checkPartDrift);
						// Particle starts selected. Because bgfp is a plain group, one of particle
						// or frame stays selected from here on.
						this.checkPartDrift.setSelected(true);
						panetmp.add(this.checkFrameDrift);
				JPanel panpan = new JPanel();
					panpan.setLayout(new FlowLayout(FlowLayout.LEFT));
						JLabel labelRender = new JLabel("Compute cross correlation every ");
						panpan.add(labelRender);
						panpan.add(this.updateDrift);
						panpan.add(panetmp);
				JPanel panbut = new JPanel();
					panbut.setLayout(new FlowLayout(FlowLayout.LEFT,xdecal,0));				
						JButton setCell = new JButton("setCellDepth");
						// Each depth button gets its own listener, but both listeners branch on
						// the button text, so their behavior is the same.
						MyDepthActionListener alt1 = new MyDepthActionListener();
						setCell.addActionListener(alt1);
						panbut.add(setCell);panbut.add(this.labeldepthcell);
						JButton setBead = new JButton("setBeadDepth");
						MyDepthActionListener alt2 = new MyDepthActionListener();
						setBead.addActionListener(alt2);
						panbut.add(setBead);panbut.add(this.labeldepthbead);
			pane1_2.add(panpan);
			// An outer GridLayout of four rows gives the cross-correlation row, the two drift
			// boxes and the depth buttons the same height.
			pane1_2.add(this.checkDrift);this.checkDrift.setPreferredSize(d2);
			pane1_2.add(this.checkDriftOtherSlice);
			pane1_2.add(panbut);
				Dimension dd = pane1_2.getPreferredSize();
				if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;
				heightOngl1+=dd.height+ydecal;
		return pane1_2;
	}
	/**
	 * The 3D check box sits above the calibration path field, which is read as raw text when APPLY
	 * is pressed.
	 */
	JPanel createPanel1_2_3D() {
		JPanel pane1_2 = new JPanel();		
			GridLayout gridLayout = new GridLayout(2, 1, 0, 0);
			pane1_2.setLayout(gridLayout);
			Border border = BorderFactory.createTitledBorder("3D reconstruction");
			pane1_2.setBorder(border);	
			this.check3D.setPreferredSize(d1);
			pane1_2.add(this.check3D);
			pane1_2.add(this.path);
			
			Dimension dd = pane1_2.getPreferredSize();
			if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;

			heightOngl1+=dd.height+ydecal;
		return pane1_2;
	}
	/**
	 * The laser check box sits above the channel field; the other pulse fields are on the second
	 * tab.
	 */
	JPanel createPanel1_3() {
		JPanel pane1_3 = new JPanel();		
			GridLayout gridLayout = new GridLayout(2, 1, 0, 0);
			pane1_3.setLayout(gridLayout);
			Border border = BorderFactory.createTitledBorder("Acquisition control");
			pane1_3.setBorder(border);	
				JPanel panpan = new JPanel();
					panpan.setLayout(new FlowLayout(FlowLayout.LEFT));
					JLabel labelRender = new JLabel("Laser channel : ");
					panpan.add(labelRender);panpan.add(channelPulse);channelPulse.setPreferredSize(d1);
					
			pane1_3.add(checkLaserPulse);
			// This method runs after createPanel1_2_drift, so checkDrift keeps d1 here rather than
			// the d2 it got there. The drift panel's height was measured before this change.
			checkDrift.setPreferredSize(d1);
			pane1_3.add(panpan);
			
			Dimension dd = pane1_3.getPreferredSize();
			if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;
			heightOngl1+=dd.height+ydecal;
		return pane1_3;
	}
	/**
	 * All three buttons share one listener, which branches on the button text. Renaming a button
	 * means changing the matching string in MyActionListener.
	 */
	JPanel createPanel1_valid(){
		JPanel panpan = new JPanel();
			panpan.setLayout(new FlowLayout(FlowLayout.LEFT, xdecal*4, 0));
				JButton submit = new JButton("APPLY");
				MyActionListener alt = new MyActionListener();
				submit.addActionListener(alt);
				panpan.add(submit);
				
				JButton stop = new JButton("STOP");
					stop.addActionListener(alt);
					panpan.add(stop);				
				JButton restart = new JButton("RESTART");
					restart.addActionListener(alt);
					panpan.add(restart);
			
		Dimension dd = panpan.getPreferredSize();
		if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;
		heightOngl1+=dd.height+ydecal;
		return panpan;
		
	}

	
	/**
	 * Builds the second tab like the first, adding to heightOngl2 and keeping the larger tab
	 * height in height.
	 */
	public void createPage2() {
		panel2 = new JPanel();
		
		panel2.setLayout(new FlowLayout(FlowLayout.CENTER,xdecal,ydecal));
		
		panel2.add(createPanel2_1());		
		panel2.add(this.createPanel2_2());		
		panel2.add(createPanel2_saveLoad());
		if (heightOngl2+ydecal>height) height=heightOngl2+ydecal;
	}
	
	
	JPanel createPanel2_1() {
		
		JPanel panel2_1 = new JPanel();
			panel2_1.setLayout(new FlowLayout(FlowLayout.LEFT)); 
				
			Border border = BorderFactory.createTitledBorder("QuickPALM parameters");
				panel2_1.setBorder(border);
			JPanel pane1prime = new JPanel();
			// Six rows, one for each field added to pane1second below; the label and field columns
			// share this layout.
			GridLayout gridLayout1 = new GridLayout(6, 1, 10, 10);
				pane1prime.setLayout(gridLayout1);
					JLabel labelSNR = new JLabel("Minimum SNR : ");			
						pane1prime.add(labelSNR);	labelSNR.setPreferredSize(d2);		
					JLabel labelFWHM = new JLabel("Maximum FWHM (in px) : ");
						pane1prime.add(labelFWHM);	
					JLabel labelSymmetry = new JLabel("Minimum symmetry (%) : ");
						pane1prime.add(labelSymmetry);
					JLabel labelThreshold = new JLabel("Local Threshold : (% maximum intensity) : ");		
						pane1prime.add(labelThreshold);			
					JLabel labelMaxIter = new JLabel("Maximum iterations per frame : ");		
						pane1prime.add(labelMaxIter);		
					JLabel labelThread = new JLabel("Number of CPU used : ");
						pane1prime.add(labelThread);	
				JPanel pane1second = new JPanel();
				pane1second.setLayout(gridLayout1);
						snr.setPreferredSize(d2);
					pane1second.add(snr);	
					pane1second.add(fwhm);		
					pane1second.add(symmetry);	
					pane1second.add(threshold);	
					pane1second.add(iter);	
					pane1second.add(thread);
				
				
			panel2_1.add(pane1prime);
			panel2_1.add(pane1second);
				Dimension dd = panel2_1.getPreferredSize();
				if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;
				heightOngl2+=dd.height+ydecal;
		return panel2_1;
	}
	

	JPanel createPanel2_2() {
		
		JPanel panel2_2 = new JPanel();
			panel2_2.setLayout(new FlowLayout(FlowLayout.LEFT)); 
				
			Border border = BorderFactory.createTitledBorder("Smart laser activation");
			panel2_2.setBorder(border);
			JPanel pane1prime = new JPanel();
			// Five rows match the five pulse fields. The laser channel field itself lives on the
			// first tab.
			GridLayout gridLayout1 = new GridLayout(5, 1, 10, 10);
				pane1prime.setLayout(gridLayout1);
				JLabel x = new JLabel("Initial time frequency (ms) : ");			
					pane1prime.add(x); x.setPreferredSize(d2);					
				JLabel xx = new JLabel("Minimum time frequency (ms) : ");		
					pane1prime.add(xx);
				JLabel xxx = new JLabel("Maximum time frequency (ms) : ");		
					pane1prime.add(xxx); 
				JLabel xxxx = new JLabel("Activation time (ms) : ");
					pane1prime.add(xxxx); 
				JLabel xxxxx = new JLabel("Laser power (%) : ");
					pane1prime.add(xxxxx); 		
				JPanel pane1second = new JPanel();
				pane1second.setLayout(gridLayout1);
				this.inittimePulsefreq.setPreferredSize(d2);
					pane1second.add(this.inittimePulsefreq);
					pane1second.add(this.mintimePulsefreq);
					pane1second.add(this.maxtimePulsefreq);
					pane1second.add(this.timePulse);
					pane1second.add(this.powerPulse);
				
			panel2_2.add(pane1prime);
			panel2_2.add(pane1second);
				Dimension dd = panel2_2.getPreferredSize();
				if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;
				heightOngl2+=dd.height+ydecal;
		return panel2_2;
	}
	
	JPanel createPanel2_saveLoad() {
		JPanel panpan = new JPanel();
		panpan.setLayout(new GridLayout(2, 1, 10, 10));
		
			Border border = BorderFactory.createTitledBorder("Configuration file");
			panpan.setBorder(border);
			// Shows the absolute path as resolved when the window is built. A later change of
			// working directory moves the file that SAVE writes but does not change this label.
			File f = new File(this.nameFileConfig);
				JLabel path = new JLabel(f.getAbsolutePath());
				
				MyConfigFileActionListener alt = new MyConfigFileActionListener();
				
				JButton stop = new JButton("SAVE");
					stop.addActionListener(alt);
					panpan.add(path);
					panpan.add(stop);	
			
		Dimension dd = panpan.getPreferredSize();
		if (dd.width+xdecal*2>width) width = dd.width+xdecal*2;
		heightOngl2+=dd.height+ydecal;
		return panpan;
		
	}


	/**
	 * Handles APPLY, STOP and RESTART. It uses the action command, which for these buttons is
	 * their text.
	 */
	class MyActionListener implements ActionListener {

		/**
		 * Each field is parsed in its own try, so one bad field only falls back to its own
		 * default. For example, fwhm "4,5" makes parseDouble throw, fwhm_ stays 4, and "FWHM non
		 * lisible" is logged.
		 */
		public void actionPerformed(ActionEvent event) {

			String label = event.getActionCommand();


			if (label.equals("APPLY")) {

				int snr_ = 5;
				double fwhm_ = 4;
				double pixelsize_ = 106;
				double render_ = 30;
				int viewer_update_frame = 100;
				double symmetry_ = 0;
				double threshold_ = 20;
				int iter_ = 250;
				int update_drift = 50000;
				int timePulse_ = 10;
				// Stays -1 unless the laser box is checked and the channel text parses.
				int channelPulse_ = -1;
				int mintimePulsefreq_ = 100;
				int maxtimePulsefreq_ = 10000;
				int inittimePulsefreq_ = 1000;
				int powerPulse_ = 100;

				
				try {
					int snr_1 = Integer.parseInt(snr.getText());
					snr_ = snr_1;
				}
				catch (Exception ui) {
					IJ.log("SNR non lisible");
				}

				try {
					int viewer_update_frame_1 = Integer.parseInt(updateFrame.getText());
					viewer_update_frame = viewer_update_frame_1;
				}
				catch (Exception ui) {
					IJ.log("viewer_update non lisible");
				}
				try {
					int update_drift1 = Integer.parseInt(updateDrift.getText());
					update_drift = update_drift1;
				}
				catch (Exception ui) {
					IJ.log("viewer_update non lisible");
				}
				try {
					int iter1 = Integer.parseInt(iter.getText());
					iter_ = iter1;
				}
				catch (Exception ui) {
					IJ.log("iter nb non lisible");
				}


				try {
					double fwhm_1 = Double.parseDouble(fwhm.getText());
					fwhm_ = fwhm_1;
				}
				catch (Exception ui) {
					IJ.log("FWHM non lisible");
				}


				try {
					double pixelsize_1 = Double.parseDouble(pixSize.getText());
					pixelsize_ = pixelsize_1;
				}
				catch (Exception ui) {
					IJ.log("pixel size non lisible");
				}


				try {
					double render_1 = Double.parseDouble(render.getText());
					render_ = render_1;
				}
				catch (Exception ui) {
					IJ.log("render non lisible");
				}


				try {
					double symmetry_1 = Double.parseDouble(symmetry.getText());
					symmetry_ = symmetry_1;
				}
				catch (Exception ui) {
					IJ.log("symmetry non lisible");
				}


				try {
					double threshold_1 = Double.parseDouble(threshold.getText());
					threshold_ = threshold_1;
				}
				catch (Exception ui) {
					IJ.log("threshold non lisible");
				}


				
				String path_ = path.getText();
				
				boolean smartsnr_ = true;
				boolean drift = checkDrift.isSelected();
				boolean detect3D_ = check3D.isSelected();
		
				if (checkLaserPulse.isSelected()) {
					// Channel and activation time share one try. If the channel fails, the time is
					// not read. If only the time fails, the channel value has already been set and
					// the time stays 10.
					try {
						int channelPulse_1 = Integer.parseInt(channelPulse.getText());
						channelPulse_ = channelPulse_1;
            int timePulse_1 = Integer.parseInt(timePulse.getText());
            timePulse_ = timePulse_1;


					}
					catch (Exception ui) {
						IJ.log("Pulse channel impossible to read without AOTF managment");
					}
				}


			}


			else if (label.equals("STOP")) {
			}
			else if (label.equals("RESTART")) {
			}
		}
	}

	/**
	 * Parses the same fields in the same way as APPLY, then writes the file named by
	 * nameFileConfig.
	 */
	class MyConfigFileActionListener implements ActionListener {

		public void actionPerformed(ActionEvent event) {

			String label = event.getActionCommand();

			if (label.equals("SAVE")) {

				File f = new File(nameFileConfig);
				// The outer catch handles any failure while creating or writing the file and logs
				// its message; parse failures are caught by their own inner blocks first.
				try {

					int snr_ = 5;
					double fwhm_ = 4;
					double pixelsize_ = 106;
					double render_ = 30;
					int viewer_update_frame = 100;
					double symmetry_ = 0;
					double threshold_ = 20;
					int iter_ = 250;
					int update_drift = 50000;
					int timePulse_ = 10;
					int channelPulse_ = -1;
					int mintimePulsefreq_ = 100;
					int maxtimePulsefreq_ = 10000;
					int inittimePulsefreq_ = 1000;
					int powerPulse_ = 100;

					try {
						int snr_1 = Integer.parseInt(snr.getText());
						snr_ = snr_1;
					}
					catch (Exception ui) {
						IJ.log("SNR non lisible");
					}

					try {
						int viewer_update_frame_1 = Integer.parseInt(updateFrame.getText());
						viewer_update_frame = viewer_update_frame_1;
					}
					catch (Exception ui) {
						IJ.log("viewer_update non lisible");
					}
					try {
						int update_drift1 = Integer.parseInt(updateDrift.getText());
						update_drift = update_drift1;
					}
					catch (Exception ui) {
						IJ.log("viewer_update non lisible");
					}
					try {
						int iter1 = Integer.parseInt(iter.getText());
						iter_ = iter1;
					}
					catch (Exception ui) {
						IJ.log("iter nb non lisible");
					}


					try {
						double fwhm_1 = Double.parseDouble(fwhm.getText());
						fwhm_ = fwhm_1;
					}
					catch (Exception ui) {
						IJ.log("FWHM non lisible");
					}


					try {
						double pixelsize_1 = Double.parseDouble(pixSize.getText());
						pixelsize_ = pixelsize_1;
					}
					catch (Exception ui) {
						IJ.log("pixel size non lisible");
					}


					try {
						double render_1 = Double.parseDouble(render.getText());
						render_ = render_1;
					}
					catch (Exception ui) {
						IJ.log("render non lisible");
					}


					try {
						double symmetry_1 = Double.parseDouble(symmetry.getText());
						symmetry_ = symmetry_1;
					}
					catch (Exception ui) {
						IJ.log("symmetry non lisible");
					}


					try {
						double threshold_1 = Double.parseDouble(threshold.getText());
						threshold_ = threshold_1;
					}
					catch (Exception ui) {
						IJ.log("threshold non lisible");
					}

					// FileWriter without an append flag creates the file or truncates an existing
					// one, so each SAVE replaces what was there before.
					FileWriter fw = new FileWriter(f);

					
					fw.write("\r\n");

					fw.close();


				}
				catch (Exception exception) {
					IJ.log("save Error : " + exception.getMessage());
				}
			}
		}
	}
	
	class MyDepthActionListener implements ActionListener {

		/**
		 * Formats the depth with exactly two fraction digits and a decimal separator that is
		 * always shown, so 12.5 becomes "12.50". The separator follows the default locale.
		 */
		public void actionPerformed(ActionEvent event) {

			String label = event.getActionCommand();
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			df.setDecimalSeparatorAlwaysShown(true);
			if (label.equals("setCellDepth")) {
				depthcell = detectDepth();
				// The label is hidden and shown again around the text change, and the frame is
				// repainted, so the new text appears on screen.
				labeldepthcell.setVisible(false);
				labeldepthcell.setText(df.format(depthcell)+"");
				labeldepthcell.setVisible(true);
				frame.repaint();

			}
			else if (label.equals("setBeadDepth")) {
				depthbead = detectDepth();
				labeldepthbead.setVisible(false);
				labeldepthbead.setText(df.format(depthbead)+"");
				labeldepthbead.setVisible(true);
				frame.repaint();
			}
			else {
				IJ.log("problem selection");
			}
		}
		/**
		 * Both depth buttons take their value from this method.
		 */
		double detectDepth() {
			double x = 323.14556565456;
			return x;
		}
	}
	
	/**
	 * A standard ButtonGroup ignores a deselect request. This override clears the group when its
	 * selected model is deselected, so clicking the checked box unchecks it and leaves the group
	 * empty. Selecting the model that is already selected does nothing.
	 */
	class MyButtonGroup extends ButtonGroup {
		public void setSelected(ButtonModel m, boolean b) {
			if (b && m != null && m != getSelection()) {
				super.setSelected(m, b);
			}
			else if (!b && m == getSelection()) { // cannot remove itself. Should be clearSelection() to remove
				clearSelection();
			}
		} 
	}
	
	/**
	 * A check box drawn light gray while unchecked and black while checked. It listens to its own
	 * clicks to switch the color.
	 */
	class TCheckBox extends JCheckBox
	implements ActionListener
{
  public TCheckBox()
  { this(""); }

  public TCheckBox(String text)
  {
    super( text );
    // Stores an initial SelectionState of 0 as a client property on the box.
    putClientProperty("SelectionState", Integer.valueOf(0));
    setForeground(Color.LIGHT_GRAY);
    addActionListener(this);
  }

@Override
public void actionPerformed(ActionEvent e) {
	// The color is always set on this box. When the event comes from the self-registration in the
	// constructor, the source is this same box.
	TCheckBox tcb = (TCheckBox)e.getSource();
    if( tcb.isSelected())
      setForeground(Color.BLACK);
    else
      setForeground(Color.LIGHT_GRAY);
	
}
}
	
}
