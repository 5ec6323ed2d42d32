/*
 * Builds a Swing window for measuring organs in images: each row pairs a radio button, an organ
 * name and a result label, kept in static lists that stay index-aligned with a CSV export row per
 * organ. Every button click goes to ActionButton, which first rereads the background and time
 * fields into centre and reduit. It then runs a two-class k-means on the image carrying an ROI, or
 * measures a mean and standard deviation, and writes the result label and export row for the
 * selected organ. Actionradio stores the selected row index in a shared static that k-means,
 * Measure and delete read, and actualize lays the rows out again after each change to the lists.
 */
package classes;

import ij.IJ;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class OrganMouseSegmentation {
	
	/**
	 * Result labels, one per organ row; organ, organName and measure are kept the same length and
	 * in the same order, so index i of each list describes row i.
	 */
	static ArrayList<JLabel> resultat;
	static ArrayList<JRadioButton> organ;
	static ArrayList<JLabel> organName;
	static JLabel fond;
	static JLabel temps;
	static JFrame frame;
	static JPanel pane;
	static ButtonGroup groupeOrgan;
	static JButton buttonkmeans;
	static JTextField textName;
	static JTextField factor;
	static JTextField bias;
	static boolean is=false;
	/**
	 * Counter for radio button labels; it is post-incremented, so each add organ takes the next
	 * value and the labels stay unique for the Actionradio lookup.
	 */
	static int id=-1;
	static JButton buttonAdd;
	static JButton buttonDelete;
	static JButton buttonmeasure;
	static JButton buttonexport;
	/**
	 * One export row per organ in the form ID;Organ;Area;Mean;Standard_deviation, or an empty
	 * string until that organ is measured.
	 */
	static ArrayList<String> measure;
	static JCheckBox check;
	/**
	 * Divisor in the normalisation (value - centre) / reduit that runs before any statistics; it
	 * is reset from the time field on each button click.
	 */
	static  double reduit = 1.0;  // reduction of computation time impact factor
	/**
	 * Reset from the background field on each button click, the same way reduit is reset from the
	 * time field.
	 */
	static  double centre = 0d; // Background impact factor
	
	/**
	 * Lays the window out with absolute positions: parameter fields at y=20, organ rows from y=60
	 * at 20 px apart, then the name field with add and delete, the action buttons and the report
	 * checkbox; actualize and repaintResult assume the same coordinates.
	 */
	public OrganMouseSegmentation(){
		
		// create the interface
		
		 frame = new JFrame("Organ Segmentation");
		int sizeW=400;
		int sizeH=200;
		frame.setSize(sizeW,sizeH);
		
		resultat = new ArrayList<JLabel>();
		organ = new ArrayList<JRadioButton>();
		organName = new ArrayList<JLabel>();
		groupeOrgan = new ButtonGroup();
		measure = new ArrayList<String>();
    	pane = new JPanel();
		pane.setLayout(null);
		
		// Post-increment makes these two labels -1 and 0; a radio button's text also serves as its
		// action command.
		organ.add(new JRadioButton(String.valueOf(id++)));
		organ.add(new JRadioButton(String.valueOf(id++)));
		
		organName.add(new JLabel("Heart"));
		organName.add(new JLabel("Liver"));
		
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		
		measure.add("");
		measure.add("");
		
		ActionButton actionButton = new ActionButton();
		
		int posit=20;
		
		temps = new JLabel("time:");
		temps.setBounds(20,posit,60,20);
		pane.add(temps);
		factor = new JTextField("1");
		factor.setBounds(80,posit,80,20);
		pane.add(factor);
		fond = new JLabel("background:");
		fond.setBounds(190,posit,90,20);
		pane.add(fond);
		bias = new JTextField("0");
		bias.setBounds(300,posit,80,20);
		pane.add(bias);
		
		
		posit+=40;
       
        
       // Every row joins the single ButtonGroup, so only one organ can be selected at a time, and
       // each row gets its own Actionradio listener.
       for(int i=0;i<organ.size();i++){
        	organ.get(i).setBounds(20,posit,20,20);
        	groupeOrgan.add(organ.get(i));
        	organ.get(i).addActionListener(new Actionradio());
        	pane.add(organ.get(i));
        	organName.get(i).setBounds(50,posit,100,20);
        	pane.add(organName.get(i));
        	resultat.get(i).setBounds(170,posit,210,20);
        	pane.add(resultat.get(i));
        	posit+=20;
        }
       
        
        textName = new JTextField("name");
        textName.setBounds(20,posit,100,20);
        pane.add(textName);
        
        buttonAdd = new JButton("add organ");
        buttonAdd.setBounds(130,posit,120,20);
        buttonAdd.addActionListener(actionButton);
        pane.add(buttonAdd);
        
        buttonDelete = new JButton("delete");
        buttonDelete.setBounds(260,posit,120,20);
        buttonDelete.addActionListener(actionButton);
        pane.add(buttonDelete);
        
        posit+=30;
        buttonkmeans = new JButton("k-means");
        buttonkmeans.setBounds(20,posit,100,30);
        buttonkmeans.addActionListener(actionButton);
		pane.add(buttonkmeans);
		buttonmeasure = new JButton("Measure");
        buttonmeasure.setBounds(140,posit,100,30);
        buttonmeasure.addActionListener(actionButton);
		pane.add(buttonmeasure);
        buttonexport = new JButton("Export");
        buttonexport.setBounds(280,posit,100,30);
        buttonexport.addActionListener(actionButton);
		pane.add(buttonexport);
		
        posit+=40;
        check = new JCheckBox("Report segmented region and measure");
        check.setSelected(false);
        check.setBounds(20,posit,370,20);
        pane.add(check);
        
        posit+=20;
		
		frame.getContentPane().add(pane,BorderLayout.CENTER);
		frame.setVisible(true); 

	}
	
	private static void repaintResult(int position){
		// Uses the same row position as actualize, 60 plus 20 per row, so row 2 sits at y=100; the
		// label is added to the pane because callers replace the list entry with a new JLabel.
		resultat.get(position).setBounds(170,60+20*position,210,20);
		resultat.get(position).setVisible(true);
		pane.add(resultat.get(position));
	}
	
	private static void removeResult(int position){
		// Hides the old label before the caller drops it from the list, because it stays in the
		// pane and would otherwise show under its replacement.
		resultat.get(position).setVisible(false);
	}
	
	private static void eraseButton(int position){
		// The selection is cleared because the selected row is going away; its components stay in
		// the pane but hidden, the caller removes them from the lists and actualize closes the
		// gap.
		groupeOrgan.remove(organ.get(position));
		groupeOrgan.clearSelection();
		organ.get(position).setVisible(false);
		organName.get(position).setVisible(false);
		resultat.get(position).setVisible(false);
	}
	
	private static void actualize(){
		// Places every remaining row again from y=60, moves the controls below the last row and
		// sizes the frame to fit: with two organs the rows end at 100, the checkbox line ends at
		// 190 and the frame becomes 240 high.
		int posit=60;
        for(int i=0;i<organ.size();i++){
        	organ.get(i).setVisible(false);
        	organ.get(i).setBounds(20,posit,20,20);
        	groupeOrgan.add(organ.get(i));
        	organ.get(i).setVisible(true);
        	pane.add(organ.get(i));
        	organName.get(i).setVisible(false);
        	organName.get(i).setBounds(50,posit,100,20);
        	organName.get(i).setVisible(true);
        	pane.add(organName.get(i));
        	resultat.get(i).setVisible(false);
        	resultat.get(i).setBounds(170,posit,210,20);
        	resultat.get(i).setVisible(true);
        	pane.add(resultat.get(i));
        	posit+=20;
        }
       
        
        ActionButton actionButton = new ActionButton();
        
        textName.setBounds(20,posit,100,20);
        textName.repaint();
        
         buttonAdd.setBounds(130,posit,120,20);
         buttonAdd.repaint();
      
         buttonDelete.setBounds(260,posit,120,20);
         buttonDelete.repaint();
        
         posit+=30;
        buttonkmeans.setBounds(20,posit,100,30);
		buttonkmeans.repaint();
		buttonmeasure.setBounds(140,posit,100,30);
		buttonmeasure.repaint();
		buttonexport.setBounds(280,posit,100,30);
		buttonexport.repaint();
        
         posit+=40;
         check.setBounds(20,posit,370,20);
         check.repaint();
         
         posit+=20;
         
         frame.setSize(400,posit+50);
	}
	
	/**
	 * Handles every push button by dispatching on its text; the actions that need an organ read
	 * its index from Actionradio.organNumber and stop with a warning when it is -1.
	 */
	static class ActionButton implements ActionListener{
		public void actionPerformed(ActionEvent event){
			// Both fields are parsed on every click before dispatch, so an edit takes effect on
			// the next press; text that is not a number falls back to 0 for background and 1 for
			// time, with a logged warning.
			Double c = null;
			try{
				c = new Double(Double.parseDouble(bias.getText()));
			}catch(Exception e) {
			}
			Double r = null;
			try{
				r = new Double(Double.parseDouble(factor.getText()));
			}catch(Exception e) {
			}
			if(c!=null){
				centre = Double.parseDouble(bias.getText());
			} else {
				IJ.log("WARNING : background parameter unrecognized -> default value : 0");
				centre = 0d;
			}
			if(r!=null){
				reduit = Double.parseDouble(factor.getText());
			} else {
				IJ.log("WARNING : time parameter unrecognized -> default value : 1");
				reduit = 1d;
			}

			String label = event.getActionCommand();
			if(label.equals("k-means")){
				int num = Actionradio.organNumber;
				if(num==-1){
					IJ.log("WARNING : no radio button selected");
				} else {
					// Closed images are dropped before the ROIs are counted, so only open images
					// take part.
					MesImages mi = new MesImages();
					mi.removeClosedImages();
					// k=2 
					int nbRoi=0;
					for(int i=0;i<mi.image.size();i++){
						if(mi.image.get(i).isROI())
							nbRoi++;
					}
					
					// Without the report option, only the first image that has an ROI is
					// segmented, and then the ROI is removed from every image.
					if(check.isSelected()==false){
						for(int i=0;i<mi.image.size();i++){
							if(mi.image.get(i).isROI()){
								double[][][] m = mi.image.get(i).getMatrice();
								m = kmeans(m,2,num);
								mi.image.get(i).setMatrice(m);
								break;
							}
						}
						for(int i=0;i<mi.image.size();i++){
								mi.image.get(i).killROI();
						}
					} else {
						// Report mode needs exactly two open images, one of them with an ROI: the
						// ROI is copied onto the other image, k-means segments the ROI image, and
						// the other image is measured per class of that segmentation.
						if(mi.image.size()!=2 || nbRoi!=1){
							IJ.log("WARNING : the algorithm needs 1 image with ROI and one image without ROI");
						} else {
							int idROI=0;
							for(int i=0;i<mi.image.size();i++){
								if(mi.image.get(i).isROI()){
									idROI=i;
									break;
								}
							}
							for(int i=0;i<mi.image.size();i++){
								if(i!=idROI){
									mi.image.get(i).setRoi(mi.image.get(idROI).getRoi());
								}
							}
							{
								// After kmeans, each non-negative voxel of mROI holds its class
								// mean in original units, so the distinct values in it identify
								// the classes that measureMeanSTD reads.
								double[][][] mROI = mi.image.get(idROI).getMatrice();
								mROI = kmeans(mROI,2,num);
								mi.image.get(idROI).setMatrice(mROI);
								for(int i=0;i<mi.image.size();i++){
									if(i!=idROI){
										double[][][] m = mi.image.get(i).getMatrice();
										m = measureMeanSTD(m,mROI,2,num);
										mi.image.get(i).setMatrice(m);
									}
								}
							}
							for(int i=0;i<mi.image.size();i++){
								mi.image.get(i).killROI();
							}
						}
					}
				}
				actualize();
			} else if(label.equals("Measure")){
				int num = Actionradio.organNumber;
				if(num==-1){
					IJ.log("WARNING : no radio button selected");
				} else {
					MesImages mi = new MesImages();
					mi.removeClosedImages();
					int idROI=-1;
					int countid=0;
					// Counts the images that have an ROI; Measure goes ahead only when exactly one
					// has one.
					for(int i=0;i<mi.image.size();i++){
						if(mi.image.get(i).isROI()){
								countid++;
							idROI=i;
						}
					}
					if(countid==0){
							IJ.log("WARNING : no ROI selected");
					} else if(countid>=2){
						IJ.log("WARNING : to much ROI selected");
					} else if(countid==1) {
						double[][][] m = mi.image.get(idROI).getMatrice();
						measureMeanSTD(m,num);
					}
				}
				actualize();
			} else if(label.equals("Export")){
				try {
					
					JFileChooser dialogue;
					try {
						// Opens the chooser in the first image's directory; any exception there
						// falls back to the working directory.
						dialogue = new JFileChooser(new File(MesImages.image.get(0).dir));
					}
					catch(Exception e) {
						dialogue = new JFileChooser(new File("."));
					}
					
					int x=dialogue.showSaveDialog(null);
					if (x == JFileChooser.APPROVE_OPTION) {
						File fichier= dialogue.getSelectedFile();					
						String fil = fichier.getPath();
						// Appends .csv only when the path contains .csv nowhere, so a name such as
						// a.csv.txt is kept as it is.
						int posit = fil.lastIndexOf(".csv");
						if(posit==-1){
							fil = fil+".csv";
						}
      // ecriture au format csv
						PrintWriter sortie = new PrintWriter (new FileWriter(fil,false)); 
						// The file is overwritten, not appended to; rows for organs that were
						// never measured come out as empty lines.
						sortie.println("ID;Organ;Area;Mean;Standard_deviation");
						for (int i=0;i<measure.size();i++) {
								sortie.println(""+measure.get(i));
						}
						sortie.close();
					}	else if(x == JFileChooser.CANCEL_OPTION) {
						IJ.log("enregistrement annulé");
					} else {
						IJ.log("WARNING : proble enregistrement fichier (showOpenDialog)");
					}
				} catch (Exception ee) {
				  IJ.log("WARNING : Exception : proble enregistrement fichier");
				}
			} else if(label.equals("add organ")){
				// The new row takes the next id as its label and the name field's text, with an
				// empty result and export row so that all four lists stay aligned.
				organ.add(new JRadioButton(""+String.valueOf(id++)));
				organName.add(new JLabel(textName.getText()));
				resultat.add(new JLabel(""));
				measure.add("");
				// actualize also adds the new button to the ButtonGroup; the listener is attached
				// afterwards.
				actualize();
				// updater actionlistener avec le nouveau bouton radio
				organ.get(organ.size()-1).addActionListener(new Actionradio());
			}  else if((label.equals("apply"))){
			} else if((label.equals("delete"))){
				int num = Actionradio.organNumber;
				if(num==-1){
					IJ.log("WARNING : no radio button selected");
				}else{
					// The row is hidden before its entries leave the lists, and the selection is
					// then reset because the index no longer names a row; later rows move down one
					// index, which Actionradio resolves by label on the next click.
					eraseButton(num);
					organ.remove(num);
					organName.remove(num);
					resultat.remove(num);
					measure.remove(num);
					actualize();
					Actionradio.organNumber = -1;
				}
			}
		}
		
		/**
		 * Measures m against the classes of an existing segmentation of the same shape,
		 * normalising m in place first: with centre 100 and reduit 2, a voxel of 300 becomes 100
		 * and one of 80 becomes 0 after clamping; negative voxels are left as they are and skipped
		 * throughout.
		 */
		public double[][][] measureMeanSTD(double[][][] m,double[][][] segmentation,int nb_class,int numOrgane){
			// mesure de m sur les classes d'une segmentation existante
			
			double[] valueClass = new double[nb_class];
			double[] mu = new double[nb_class];
			double[] std = new double[nb_class];
			
			// normalisation (fond et temps)
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0){
							m[i][j][k]=(m[i][j][k]-centre)/reduit;
							if(m[i][j][k]<0)
									m[i][j][k]=0;
						}
					}
				}
			}
			
			// valeurs des classes dans la segmentation
			int IDvalue=-1;
			// Collects class values from non-negative segmentation voxels: the first value seen,
			// then each value that differs from the last one collected, stopping at nb_class;
			// voxels 5, 5, 12 give {5, 12}, and if only one value occurs the remaining slots stay
			// 0.
			search:
			for(int i=0;i<segmentation.length;i++){
				for(int j=0;j<segmentation[0].length;j++){
					for(int k=0;k<segmentation[0][0].length;k++){
						if(segmentation[i][j][k]>=0){
							if(IDvalue==-1){
								valueClass[0]=segmentation[i][j][k];
								IDvalue=1;
							} else { 
								boolean fin=false;
								if(segmentation[i][j][k]!=valueClass[IDvalue-1]){
									valueClass[IDvalue]=segmentation[i][j][k];
									IDvalue++;
									if(IDvalue==nb_class){
										fin=true;
									}
								}
								if(fin){
									break search;
								}
							}
						}
					}
				}
			}
			for(int c=0;c<nb_class;c++){
			}
			
			// Sorting puts the highest class value last, and that last class is the one reported.
			Arrays.sort(valueClass);
			// calcul des moyennes
			int area=0;
			for(int c=0;c<nb_class;c++){
				mu[c]=0;
				double nb=0;
				// area is reset for each class, so after the loop it counts only the last class's
				// voxels; a class with no voxels gives 0/0, a NaN mean.
				area=0;
				for(int i=0;i<m.length;i++){
					for(int j=0;j<m[0].length;j++){
						for(int k=0;k<m[0][0].length;k++){
							if(m[i][j][k]>=0 && segmentation[i][j][k]==valueClass[c]){
								mu[c]+=m[i][j][k];
								nb++;
								area++;
							}
						}
					}
				}
				mu[c]/=nb;
			}
			
			// calcul des STD
			for(int c=0;c<nb_class;c++){
				std[c] = 0;
				double nb=0;
				for(int i=0;i<m.length;i++){
					for(int j=0;j<m[0].length;j++){
						for(int k=0;k<m[0][0].length;k++){
							if(m[i][j][k]>=0 && segmentation[i][j][k]==valueClass[c]){
								std[c] +=Math.pow(m[i][j][k]-mu[c],2);
								nb++;
							}
						}
					}
				}
				// Population standard deviation: the squared deviations are divided by the count,
				// not by the count minus one.
				std[c] /= nb;
				std[c] = Math.sqrt(std[c]);
			}
			
			NumberFormat nf = new DecimalFormat();
			nf.setMaximumFractionDigits(2);
			// The label shows the last class's mean in normalised units, with at most two fraction
			// digits.
			String res = "mean: "+nf.format(mu[nb_class-1]);
			for(int c=0;c<nb_class;c++){
			}
			
			removeResult(numOrgane);
			resultat.remove(numOrgane);
			resultat.add(numOrgane,new JLabel(res));
			
			String resultExport = ""+organ.get(numOrgane).getText();
			resultExport+=";"+organName.get(numOrgane).getText();
			resultExport+=";"+area;
			resultExport+=";"+mu[nb_class-1];
			resultExport+=";"+std[nb_class-1];
			// Replacing the entry at the same index keeps measure aligned with the rows.
			measure.remove(numOrgane);
			measure.add(numOrgane, resultExport);
			
			repaintResult(numOrgane);
			
		// ======= attribution nouvelle valeur au pixel ===============
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0)
							for(int c=0;c<nb_class;c++){
								if(segmentation[i][j][k]==valueClass[c])
									m[i][j][k]=mu[c]*reduit + centre;
							}
					}
				}
			}
				
			return m;
		}
		
		/**
		 * Single-class measure: every non-negative voxel of the normalised image counts, area is
		 * their number, and the mean and population standard deviation fill the label and the
		 * export row; the pixels are not rewritten.
		 */
		public void measureMeanSTD(double[][][] m,int numOrgane){
			double[] valueClass = new double[1];
			double[] mu = new double[1];
			double[] std = new double[1];
			
			// normalisation (fond et temps)
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0){
							m[i][j][k]=(m[i][j][k]-centre)/reduit;
							if(m[i][j][k]<0)
									m[i][j][k]=0;
						}
					}
				}
			}
			
			// calcul des moyennes
			int area=0;
			mu[0] = 0;
			double nb=0;
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0){
							mu[0]+=m[i][j][k];
							nb++;
							area++;
						}
					}
				}
			}
			mu[0]/=nb;
			
			// calcul des STD
			std[0] = 0;
			nb=0;
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0){
							std[0] +=Math.pow(m[i][j][k]-mu[0],2);
							nb++;
						}
					}
				}
			}
			std[0] /= nb;
			std[0] = Math.sqrt(std[0]);
			
			NumberFormat nf = new DecimalFormat();
			nf.setMaximumFractionDigits(2);
			String res = "mean: "+nf.format(mu[0]);
			
			removeResult(numOrgane);
			resultat.remove(numOrgane);
			resultat.add(numOrgane,new JLabel(res));
			
			String resultExport = ""+organ.get(numOrgane).getText();
			resultExport+=";"+organName.get(numOrgane).getText();
			resultExport+=";"+area;
			resultExport+=";"+mu[0];
			resultExport+=";"+std[0];
			measure.remove(numOrgane);
			measure.add(numOrgane, resultExport);
			repaintResult(numOrgane);
		}
		
		/**
		 * One-dimensional k-means on voxel values: normalises m in place, seeds nb_class means at
		 * random between the smallest and largest non-negative value, then alternates nearest-mean
		 * assignment with a mean update.
		 */
		public double[][][] kmeans(double[][][] m, int nb_class,int numOrgane){
			// calcul des k moyennes - k=parametre - 
			
			double[] mu = new double[nb_class];
			
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0){
							m[i][j][k]=(m[i][j][k]-centre)/reduit;
							if(m[i][j][k]<0)
									m[i][j][k]=0;
						}
						// valeur negative exclues
					}
				}
			}
			
			// Range of the non-negative normalised values, which scales both the seeds and the
			// stopping threshold.
			double mini=Double.MAX_VALUE;
			double maxi=-99999;
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0){
							if(m[i][j][k]<mini)
								mini=m[i][j][k];
							if(m[i][j][k]>maxi)
								maxi=m[i][j][k];
						}
					}
				}
			}
			
			double[] muold = new double[nb_class];
			
			// initialise moyenne de base
			for(int c=0;c<nb_class;c++){
				mu[c]=Math.random()*(maxi-mini)+mini;
				// muold starts at 2*(maxi-mini)+1, farther from any seed than the range allows, so
				// the first shift is large.
				muold[c]=(maxi-mini)*2+1;
			}
			
			// With ascending means, nearest-mean assignment splits the voxels at the midpoints, so
			// the means stay ascending and the last class is the brightest, unless a class ends up
			// empty.
			Arrays.sort(mu); // ordre croissant
			
			int iterMax=20;
			double ecart=0.005;
			
			// Voxels with negative values keep class 0 here, but every use also tests m >= 0, so
			// they are never counted.
			int[][][] segmentation = new int[m.length][m[0].length][m[0][0].length];
			
			// boucle de classification	
			for(int t=0;t<iterMax;t++){
				double sommemu=0;
				for(int c=0;c<nb_class;c++){
					sommemu+=Math.abs(mu[c]-muold[c]);
					muold[c]=mu[c];
				}
				// The shift compares the means from the previous pass; from the fourth pass on,
				// the loop stops once the total shift drops below nb_class*0.005*(maxi-mini),
				// which is 10 for two classes over a range of 0 to 1000, and otherwise it runs at
				// most 20 passes.
				if(t>2){
					if(sommemu<nb_class*ecart*(maxi-mini)){
						break;
					}
				}
				double[] distance = new double[nb_class];
				for(int i=0;i<m.length;i++){
					for(int j=0;j<m[0].length;j++){
						for(int k=0;k<m[0][0].length;k++){
							if(m[i][j][k]>=0){
								for(int c=0;c<nb_class;c++){
									distance[c]=Math.abs(m[i][j][k]-mu[c]);
								}
								// classe avec distance mini
								int positMini=0;
								for(int c=1;c<nb_class;c++){
									if(distance[c]<distance[positMini]){
										positMini=c;
									}
								}
								segmentation[i][j][k]=positMini;
							}
							// valeur negative exclues
						}
					}
				}
				// calcul des moyennes
				for(int c=0;c<nb_class;c++){
					mu[c]=0;
					double nb=0;
					for(int i=0;i<m.length;i++){
						for(int j=0;j<m[0].length;j++){
							for(int k=0;k<m[0][0].length;k++){
								if(m[i][j][k]>=0 && segmentation[i][j][k]==c){
									mu[c]+=m[i][j][k];
									nb++;
								}
							}
						}
					}
					// An empty class gives 0/0, so its mean becomes NaN.
					mu[c]/=nb;
				}
			}
			
			// calcul des ecart-types
			int area=0;
			double[] std = new double[nb_class];
			for(int c=0;c<nb_class;c++){
				std[c] = 0;
				double nb=0;
				// As in measureMeanSTD, area ends as the voxel count of the last class, which is
				// reported with its mean and population standard deviation.
				area=0;
				for(int i=0;i<m.length;i++){
					for(int j=0;j<m[0].length;j++){
						for(int k=0;k<m[0][0].length;k++){
							if(m[i][j][k]>=0 && segmentation[i][j][k]==c){
								std[c] +=Math.pow(m[i][j][k]-mu[c],2);
								nb++;
								area++;
							}
						}
					}
				}
				std[c] /= nb;
				std[c] = Math.sqrt(std[c]);
			}
			
			NumberFormat nf = new DecimalFormat();
			nf.setMaximumFractionDigits(2);
			String res = "mean: "+nf.format(mu[nb_class-1]);
			for(int c=0;c<nb_class;c++){
			}
			
			removeResult(numOrgane);
			resultat.remove(numOrgane);
			resultat.add(numOrgane,new JLabel(res));
						
			String resultExport = ""+organ.get(numOrgane).getText();
			resultExport+=";"+organName.get(numOrgane).getText();
			resultExport+=";"+area;
			resultExport+=";"+mu[nb_class-1];
			resultExport+=";"+std[nb_class-1];
			measure.remove(numOrgane);
			measure.add(numOrgane, resultExport);
			
			repaintResult(numOrgane);
		
		// ======= attribution nouvelle valeur au pixel ===============
			for(int i=0;i<m.length;i++){
				for(int j=0;j<m[0].length;j++){
					for(int k=0;k<m[0][0].length;k++){
						if(m[i][j][k]>=0)
							for(int c=0;c<nb_class;c++){
								if(segmentation[i][j][k]==c)
									m[i][j][k]=mu[c]*reduit + centre;
							}
					}
				}
			}
			
			return m;
	
			
		}
	}
	
	/**
	 * Stores the index of the clicked radio button in the static organNumber shared by all
	 * instances, by matching the event's action command, which for a radio button with none set is
	 * its text, against each button in organ; if no label matches, the previous index is kept.
	 */
	public static class Actionradio implements ActionListener{
		 static int organNumber = -1;
		 
		 public void actionPerformed(ActionEvent e){
			 String organName = e.getActionCommand();
			 boolean find=false;
			 for(int i=0;i<organ.size();i++){
				 String label = organ.get(i).getActionCommand();
				 if(label.equals(organName)){
					organNumber = i;
					break;
				 }
			 } 
		 }
	}
}
