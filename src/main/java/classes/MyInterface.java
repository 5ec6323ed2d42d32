/*
 * Builds a Swing window titled "Reconstruction" that gathers localization and rendering parameters
 * through text fields and check boxes, and uses a static flag so that only one window is built
 * while another is open. The constructor stacks four panels in a one-column grid: a labelled
 * parameter block, then three panels placed by absolute coordinates for reconstruction options,
 * acquisition control and buttons. All three buttons share one inner listener. On APPLY it parses
 * each field into a local with a fallback value and logs unreadable input through ImageJ; STOP and
 * RESTART do nothing. Closing the window clears the flag and disposes the frame.
 */
package classes;

import ij.IJ;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class MyInterface {
	
/**
 * Static, so it is shared by every instance and starts false; the constructor sets it before
 * building and the window-closing listener clears it.
 */
static boolean exists;
	
/**
 * This initial frame is never shown, because the constructor replaces it before adding any
 * components.
 */
JFrame frame = new JFrame("Reconstruction");
public JTextField snr = new JTextField("5");
public JTextField fwhm = new JTextField("4");
public JTextField pixSize = new JTextField("106.00");
public JTextField render = new JTextField("30");
public JTextField update = new JTextField("20000");

public JTextField symmetry = new JTextField("0");
public JTextField threshold = new JTextField("20");//local threshold (% of the local max)
public JTextField iter = new JTextField("250");
JCheckBox checkDrift = new JCheckBox("Drift correction (2D)");
JCheckBox check3D = new JCheckBox("3D reconstruction, calibration file path : ");	
JCheckBox checkLaserPulse = new JCheckBox("Smart laser activation (photobleaching correction)");	
public JTextField channelPulse = new JTextField("1");
public JTextField timePulse = new JTextField("1");
public JTextField path = new JTextField("C:\\Program Files\\Micro-Manager-1.4ter\\plugins\\Astigmatism calibration.xls");

public MyInterface(){
	// only one window may be open at a time
	boolean canBeInstancied = false;
	// Reading a static boolean cannot throw, so canBeInstancied is simply the negation of exists;
	// a second call while a window is open returns an object whose frame is never displayed.
	try {
		if (exists)
			canBeInstancied=false;
		else
			canBeInstancied=true;
	} catch (Exception firsttime){canBeInstancied=true;} ;
	
	if (canBeInstancied) {
		exists = true;
		// The frame was just created and is not yet visible, so this branch runs on every
		// permitted construction.
		if (!frame.isVisible()) {
			frame = new JFrame("Reconstruction");
			int sizeW = 350;
			int sizeH = 850;
			int positX = 250;
			int milieu = sizeW/2;
			int posit=0;//line position
			frame.setSize(sizeW, sizeH); 
			// Four equal-height rows hold pane1, pane3, pane4 and pane5, in the order they are
			// added at the end.
			frame.setLayout(new GridLayout(4, 1));	
			JPanel pane1 = new JPanel(); 
			pane1.setLayout(new FlowLayout(FlowLayout.LEFT));
			posit = 20;

			Border border = BorderFactory.createTitledBorder("QuickPALM parameters");
			pane1.setBorder(border);
			
			// GridLayout sizes every cell to the largest preferred height among its components, so
			// setting 30 on one label and one field makes all six rows at least 30 pixels tall.
			Dimension d = new Dimension(-1, 30);

			JPanel pane1prime = new JPanel();
			// Both columns use this one layout (six rows, 10 px gaps), so row k of labels lines up
			// with row k of fields; GridLayout keeps only its parameters, so sharing it is
			// harmless.
			GridLayout gridLayout1 = new GridLayout(6,1, 10,10);
			pane1prime.setLayout(gridLayout1);


			JLabel labelSNR = new JLabel("Minimum SNR : ");
			pane1prime.add(labelSNR);
			labelSNR.setPreferredSize(d);
			JLabel labelFWHM = new JLabel("Maximum FWHM (in px) : ");
			pane1prime.add(labelFWHM);
			JLabel labelPixSize = new JLabel("Image plane pixel size (nm) : ");
			pane1prime.add(labelPixSize);
			JLabel labelSymmetry = new JLabel("Minimum symmetry (%) : ");
			pane1prime.add(labelSymmetry);
			JLabel labelThreshold = new JLabel("Local Threshold : (% maximum intensity) : ");
			pane1prime.add(labelThreshold);
			JLabel labelMaxIter = new JLabel("Maximum iterations per frame : ");
			pane1prime.add(labelMaxIter);

			JPanel pane1second = new JPanel();
			pane1second.setLayout(gridLayout1);
			snr.setPreferredSize(d);
			// Fields must be added in the same order as their labels above, or the wrong label
			// will sit beside a field.
			pane1second.add(snr);
			pane1second.add(fwhm);
			pane1second.add(pixSize);
			pane1second.add(symmetry);
			pane1second.add(threshold);
			pane1second.add(iter);

			pane1.add(pane1prime);
			pane1.add(pane1second);
			
			JPanel pane3 = new JPanel();
			// With a null layout, setBounds alone positions each component. Each row adds 30 to
			// posit, so the rows sit at y = 20, 50, 80 and 110; the path field then sits at 135,
			// only 25 below its check box. Labels start at x = 20 and fields at x = positX = 250.
			pane3.setLayout(null);
			Border border3 = BorderFactory.createTitledBorder("Real time reconstruction");
			pane3.setBorder(border3);
			posit = 20;
				
			JLabel labelRender = new JLabel("PALM/STORM image resolution (nm) : ");
			labelRender.setBounds(20, posit, positX-20, 20);
			pane3.add(labelRender);
			render.setBounds(positX, posit, 50, 20);
			pane3.add(render);
			posit+=30;
			
			JLabel labelUpdate = new JLabel("Update every (particle) : ");
			labelUpdate.setBounds(20, posit, positX-20, 20);
			pane3.add(labelUpdate);
			update.setBounds(positX, posit, 50, 20);
			pane3.add(update);
			posit+=30;	

			checkDrift.setBounds(20, posit, 280, 20);
			pane3.add(checkDrift);
			posit+=30;
			
			check3D.setBounds(20, posit, 280, 20);
			pane3.add(check3D);
			posit+=25;
			
			path.setBounds(20, posit, 280, 20);
			pane3.add(path);	
			
			//ACQUISITION CONTROL
			JPanel pane4 = new JPanel();
			pane4.setLayout(null);
			Border border4 = BorderFactory.createTitledBorder("Real time acquisition control");
			pane4.setBorder(border4);
			posit = 20;
			checkLaserPulse.setBounds(20, posit, 280, 20);
			pane4.add(checkLaserPulse);
			posit+=30;	
			
			if (true){
				JLabel labelchannel = new JLabel("Chanel of laser  : ");
				labelchannel.setBounds(20, posit, positX-20, 20);
				pane4.add(labelchannel);
				channelPulse.setBounds(positX, posit, 50, 20);
				pane4.add(channelPulse);
				posit+=30;	
			
				JLabel labeltimeP = new JLabel("Time of pulse  : ");
				labeltimeP.setBounds(20, posit, positX-20, 20);
				pane4.add(labeltimeP);
				timePulse.setBounds(positX, posit, 50, 20);
				pane4.add(timePulse);	
			}		
			
		//BOUTONS	
			JPanel pane5 = new JPanel();
			pane5.setLayout(null);
			posit = 20;
			JButton submit = new JButton("APPLY");
			submit.setBounds(20, posit, 80, 30); 
			// One listener serves all three buttons and tells them apart by action command. By
			// default that command is the button text, so renaming a button changes what the
			// listener matches.
			MyActionListener alt = new MyActionListener();
			submit.addActionListener(alt);
			pane5.add(submit);
			
			JButton restart = new JButton("RESTART");
			restart.setBounds(220, posit, 80, 30); 
			restart.addActionListener(alt);
			pane5.add(restart);
						
			JButton stop = new JButton("STOP");
			stop.setBounds(120, posit, 80, 30); 
            stop.addActionListener(alt);
            pane5.add(stop);
	//FINAL ARRANGEMENT
			frame.getContentPane().add(pane1);
			frame.getContentPane().add(pane3);
			frame.getContentPane().add(pane4);
			frame.getContentPane().add(pane5);
			frame.setVisible(true);
			frame.addWindowListener(new WindowAdapter (){
				// Clearing the flag here is the only way a later constructor call can build a
				// window again. A JFrame's default close operation only hides the window, so the
				// listener also disposes it.
				public void windowClosing (WindowEvent we){
					exists = false;
					we.getWindow().dispose();
					IJ.log("closed");
				}
			});
			
			
		}
	}
}

class MyActionListener implements ActionListener
{ 
	public void actionPerformed(ActionEvent event)
    {
        String label = event.getActionCommand();
        if(label.equals("APPLY"))
        { 

		// default values //not 0 for some values

        //protect against empty fields
        	int snr_ = 5;
        	double fwhm_ = 4;
        	double pixelsize_ = 106;
        	double render_ = 30;
        	// If the update field cannot be read, the fallback is 3000, not the 20000 the field
        	// first shows.
        	int viewer_update_ = 3000;
        	double symmetry_  = 0.0;
        	double threshold_ = 20.0;
       	 	int iter_ = 250;
        
        try{snr_ = Integer.parseInt(snr.getText());} catch (Exception ui){IJ.log("SNR non lisible");}
        try{viewer_update_ = Integer.parseInt(update.getText());} catch (Exception ui){IJ.log("viewer_update non lisible");}
        try{iter_ = Integer.parseInt(iter.getText());} catch (Exception ui){IJ.log("iter nb non lisible");}
    	
    	try{fwhm_ = Double.parseDouble(fwhm.getText());} catch (Exception ui){IJ.log("FWHM non lisible");}
    	try{pixelsize_ = Double.parseDouble(pixSize.getText());} catch (Exception ui){IJ.log("pixel size non lisible");}
    	try{render_ = Double.parseDouble(render.getText());} catch (Exception ui){IJ.log("render non lisible");}
    	try{symmetry_ = Double.parseDouble(symmetry.getText());} catch (Exception ui){IJ.log("symmetry non lisible");}
    	try{threshold_ = Double.parseDouble(threshold.getText());} catch (Exception ui){IJ.log("threshold non lisible");}

		// The path is read whether or not the 3D box is ticked.
		String pathname = path.getText();
		boolean smartsnr_ = true;
        boolean recon2D   = checkDrift.isSelected();
        boolean recon3D   = check3D.isSelected();
        int time = 0;
        int channel = -1;
       	// If the box is not ticked, channel stays -1 and time stays 0. If the channel parses but
       	// the time does not, channel keeps its parsed value and time stays 0.
       	if (checkLaserPulse.isSelected()) {
       		try{
					channel = Integer.parseInt(channelPulse.getText());
					time = Integer.parseInt(timePulse.getText());
					}  
			catch (Exception ui){IJ.log("Pulse channel impossible to read without AOTF managment");}
        }
        

    int minimumTimeSleep = 100;
	int i = 3000; 
        }
        else if(label.equals("STOP") || label.equals("RESTART"))
        {
            
        }
    }
}


}
