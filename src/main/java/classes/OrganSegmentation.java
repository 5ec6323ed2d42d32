/*
 * Builds a Swing window of organ rows, each a radio button, a name and a result label, and runs
 * segmentation and measurement on the images held in MesImages.image when its buttons are pressed.
 * Every press first rereads the background, time and class-count fields into centre, reduit and
 * nbclasse, then dispatches on the button text to k-means, threshold, measure, export, add or
 * delete. The row widgets and their export rows live in four static parallel lists indexed by
 * organ position, and Actionradio.organNumber holds the selected index that every action reads.
 * Each segmentation or measurement replaces that organ's result label and export row, and the CSV
 * export writes all rows.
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

/**
 * All state is static, so every instance shares the one window; the constructor fills the lists
 * and lays out the widgets with absolute bounds on a null layout.
 */
public class OrganSegmentation {
	
	
	/**
	 * resultat, organ, organName and measure are parallel: entry i of each belongs to organ row i,
	 * so every add or remove must touch all four at the same index.
	 */
	static ArrayList<JLabel> resultat;
	static ArrayList<JRadioButton> organ;
	static ArrayList<JLabel> organName;
	static JLabel fond, nbcl, temps;
	static JFrame frame;
	static JPanel pane;
	static ButtonGroup groupeOrgan;
	static JButton buttonkmeans;
	static JTextField textNcl, textName;
	static JTextField factor, bias;
	static boolean is=false;
	/**
	 * Next radio label; it only grows, so labels stay unique after deletes and Actionradio can
	 * find a row by its label.
	 */
	static int id=-1;
	static JButton buttonAdd, buttonDelete, buttonmeasure, buttonexport;
	static JButton buttonT;
	static ArrayList<String> measure;
	static JCheckBox check;
	/**
	 * reduit (time), centre (background) and nbclasse are refreshed from the text fields on every
	 * button press and used by all the statistics methods.
	 */
	static double reduit=1;
	static double centre=0;
	static int nbclasse=2; 
	public OrganSegmentation (){
		frame = new JFrame("Organ Segmentation");
		
		int sizeW=400;
		int sizeH=550;
		frame.setSize(sizeW, sizeH);
		
		
		resultat=new ArrayList<JLabel>();
		organ = new ArrayList<JRadioButton>();
		organName = new ArrayList<JLabel>();
		groupeOrgan = new ButtonGroup();
		measure=new ArrayList<String>();
		pane=new JPanel();
		pane.setLayout(null);
		
		
		// id starts at -1 and is post-incremented, so the 17 default buttons are labelled -1 to 15
		// and id ends at 16, the label of the first added organ.
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++)));
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++))); 
		organ.add(new JRadioButton(String.valueOf(id++)));
		organ.add(new JRadioButton(String.valueOf(id++)));
		
		
		organName.add(new JLabel("Skin")); 
		organName.add(new JLabel("Muscle")); 
		organName.add(new JLabel("Lung")); 
		organName.add(new JLabel("Heart"));  
		organName.add(new JLabel("Liver")); 
		organName.add(new JLabel("Pancreas")); 
		organName.add(new JLabel("Spleen"));
		organName.add(new JLabel("First intestine")); 
		organName.add(new JLabel("Surenal")); 
		organName.add(new JLabel("Kidney L")); 
		organName.add(new JLabel("Kidney R")); 
		organName.add(new JLabel("Salivary gland"));  
		organName.add(new JLabel("Sub-cut. Tumor")); 
		organName.add(new JLabel("Inguinal")); 
		organName.add(new JLabel("Axilary")); 
		organName.add(new JLabel("Brachial")); 
		organName.add(new JLabel("Brain"));
		
		
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		resultat.add(new JLabel(""));
		
		
		// One empty export row per default organ; Export writes these as blank lines until that
		// organ is measured.
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add(""); 
		measure.add("");
		
		ActionButton actionButton = new ActionButton();
		
		
		int posit=20;
		temps=new JLabel("time:");
		temps.setBounds(20, posit, 60, 20);
		pane.add(temps);
		factor=new JTextField("1000");
		factor.setBounds(80, posit, 80, 20);
		pane.add(factor);
		fond=new JLabel("background:");
		fond.setBounds(190, posit, 90, 20);
		pane.add(fond);
		bias=new JTextField("180");
		bias.setBounds(300, posit, 80, 20);
		pane.add(bias);
		// Organ rows start at y = 60 with 20 px per row; repaintResult and actualize use the same
		// 60 + 20*index rule, so these three must change together.
		posit+=40;
		
		for(int i=0; i<organ.size(); i++){  ///0 is the first posit in y and after we add 20 pixels each time
			organ.get(i).setBounds(20, posit, 20, 20);
			groupeOrgan.add(organ.get(i));
			// Each button gets its own Actionradio, which records the clicked row's index in the
			// shared organNumber.
			organ.get(i).addActionListener(new Actionradio());
			pane.add(organ.get(i));
			organName.get(i).setBounds(50, posit, 100, 20);
			pane.add(organName.get(i));
			resultat.get(i).setBounds(170, posit, 210, 20);
			pane.add(resultat.get(i));
			posit+=20;
		}
		
		textName=new JTextField("name");
		textName.setBounds(20, posit, 100, 20);
		pane.add(textName);
		buttonAdd=new JButton("add organ");
		buttonAdd.setBounds(130, posit, 120, 20);
		buttonAdd.addActionListener(actionButton);
		pane.add(buttonAdd);
		buttonDelete=new JButton("delete");
		buttonDelete.setBounds(260, posit, 120, 20);
		buttonDelete.addActionListener(actionButton);
		pane.add(buttonDelete);
		posit+=30;
		
		nbcl=new JLabel("nombre de classes:");
		nbcl.setBounds(20, posit, 150, 20);
		pane.add(nbcl);
		textNcl=new JTextField("2");
		textNcl.setBounds(190, posit, 60, 20);
		pane.add(textNcl);
		buttonT=new JButton("T");
		buttonT.setBounds(254, posit, 45, 20);
		buttonT.addActionListener(actionButton);
		pane.add(buttonT);
		posit+=30;
		
		buttonkmeans=new JButton("k-means");
		buttonkmeans.setBounds(20, posit, 100, 30);
		buttonkmeans.addActionListener(actionButton);
		pane.add(buttonkmeans);
		buttonmeasure=new JButton("Measure");
		buttonmeasure.setBounds(150, posit, 110, 30);
		buttonmeasure.addActionListener(actionButton);
		pane.add(buttonmeasure);
		buttonexport=new JButton("Export");
		buttonexport.setBounds(280, posit, 100, 30);
		buttonexport.addActionListener(actionButton);
		pane.add(buttonexport);
		posit+=40;
		
		check=new JCheckBox("Report segmented region and measure");
		check.setSelected(false);;
		check.setBounds(20, posit, 370, 20);
		pane.add(check);
		posit+=20;
		
		
		
		
		frame.getContentPane().add(pane, BorderLayout.CENTER);
		frame.setVisible(true);
	}
	
	
	/**
	 * Puts the result label for a row at y = 60 + 20*position, e.g. row 3 at y = 120, matching the
	 * row layout.
	 */
	private static void repaintResult(int position){
		resultat.get(position).setBounds(170, 60+20*position, 210, 20);
		resultat.get(position).setVisible(true);
		pane.add(resultat.get(position));
	} 
	/**
	 * Hides the old label before the caller swaps in a new one at the same index, so the two do
	 * not overlap on the pane.
	 */
	private static void removeResult(int position){
		resultat.get(position).setVisible(false);
	} 
	
	/**
	 * Looks up the widgets by index, so it must run while they are still in the lists; clearing
	 * the group selection leaves no radio selected.
	 */
	private static void eraseButton(int position){
		groupeOrgan.remove(organ.get(position));
		groupeOrgan.clearSelection();
		
		organ.get(position).setVisible(false);
		organName.get(position).setVisible(false);
		resultat.get(position).setVisible(false);
	}
	
	/**
	 * Re-lays out every remaining row from y = 60 and moves the controls below the last row, so it
	 * must follow any change to the list sizes. Adding a component that is already on the pane
	 * does not duplicate it, so the repeated pane.add calls are harmless.
	 */
	private static void actualize(){
		int posit=60;
		for(int i=0; i<organ.size(); i++){  ///0 is the first posit in y and after we add 20 pixels each time
			organ.get(i).setVisible(false);
			organ.get(i).setBounds(20, posit, 20, 20);
			groupeOrgan.add(organ.get(i));
			organ.get(i).setVisible(true);
			pane.add(organ.get(i));
			
			organName.get(i).setVisible(false);
			organName.get(i).setBounds(50, posit, 100, 20);
			organName.get(i).setVisible(true);
			pane.add(organName.get(i));
			
			resultat.get(i).setVisible(false);
			resultat.get(i).setBounds(170, posit, 210, 20);
			resultat.get(i).setVisible(true);
			pane.add(resultat.get(i));
			posit+=20;
		}
		
		ActionButton actionButton = new ActionButton();
		
		
		textName.setBounds(20, posit, 100, 20);
		textName.repaint();
		buttonAdd.setBounds(130, posit, 120, 20);
		buttonAdd.repaint();
		buttonDelete.setBounds(260, posit, 120, 20);
		buttonDelete.repaint();
		posit+=30;
		
		nbcl.setBounds(20, posit, 150, 20);
		pane.repaint();
		textNcl.setBounds(190, posit, 60, 20);
		pane.repaint();
		buttonT.setBounds(254, posit, 45, 20);
		buttonT.repaint();
		posit+=30;
		
		buttonkmeans.setBounds(20, posit, 100, 30);
		buttonkmeans.repaint();
		buttonmeasure.setBounds(170, posit, 110, 30);
		buttonmeasure.repaint();
		buttonexport.setBounds(280, posit, 100, 30);
		buttonexport.repaint();
		posit+=40;
		
		check.setBounds(20, posit, 370, 20);
		check.repaint();
		posit+=20;
		
		
		// The frame height follows the row count: with the 17 default rows posit reaches 400 after
		// the loop and 520 at the end, giving a 570 px frame.
		frame.setSize(400, posit+50);
	}
	
	
	/**
	 * Handles every non-radio button; its statistics methods read and write the outer class's
	 * static lists and parameters.
	 */
	static class ActionButton implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Each field is parsed once to test it and again to store it; a field that does not
			// parse leaves its holder null and the parameter falls back to its default with a log
			// line. This runs on every press, even Export, add and delete.
			Double c=null;
			
			try{
				c = new Double(Double.parseDouble(bias.getText()));
			}catch(Exception e){}
			
			Double r=null;
			
			try{
				r = new Double(Double.parseDouble(factor.getText()));
			}catch(Exception e){}
			
			//// il faudrait lever une exception en cas de mauvais entier
						if(!(c==null)) centre=Double.parseDouble(bias.getText());
						else{
							IJ.log("WARNING : background parameter unrecognized -> default value : 0");
							centre=0;
						}
						
						if(!(r==null)) reduit=Double.parseDouble(factor.getText());
						else{
							IJ.log("WARNING : time parameter unrecognized -> default value : 1");
							reduit=1;
						}
			
			////// nombre de classes : valeur par defaut si ce n'est pas un entier
						Integer nc=null;
						try{
							nc = new Integer(Integer.parseInt(textNcl.getText()));
						}catch(Exception e){}
							if(!(nc==null)) nbclasse=Integer.parseInt(textNcl.getText());
							else{
								IJ.log("WARNING : class number parameter unrecognized -> default value : 2");
								// nbclasse falls back to 2 when the class count is not an integer.
								nbclasse=2;
							}
				
			// Buttons are told apart by their action command, which for these JButtons is their
			// text, so renaming a button changes which branch runs.
			String label = event.getActionCommand();
			if(label.equals("k-means")){
				MesImages mi=new MesImages();
				// nbRoi counts the images whose isROI() is true after removeClosedImages() has
				// run.
				mi.removeClosedImages();
				int nbRoi=0;
				for(int i = 0; i < MesImages.image.size(); i++){
					if(MesImages.image.get(i).isROI()) nbRoi++;
				}
				
				//recup ID la classe selectionn
				int num=Actionradio.organNumber;
				if(num==-1) IJ.log("WARNING : no radio button selected");
				else{
					if(check.isSelected()){
						// The report mode needs exactly two images, one of them with an ROI: the
						// ROI image is segmented and the other one is measured through that
						// segmentation.
						if(MesImages.image.size()==2 && nbRoi==1){
							int idROI=0;
							for(int i = 0; i < MesImages.image.size(); i++){
								if(MesImages.image.get(i).isROI()){
									idROI=i;
									break;
								}
							} 
						
							// The image without an ROI is given the ROI of the segmented one
							// before its matrix is read.
							for(int i = 0; i < MesImages.image.size(); i++) if(!(i==idROI)) MesImages.image.get(i).setRoi(MesImages.image.get(idROI).getRoi());
							
							
							// After kmeans, mROI holds each voxel's class mean in original units,
							// so its distinct values serve as class labels for measureMeanSTD on
							// the other image.
							double[][][] mROI=MesImages.image.get(idROI).getMatrice();
							mROI=kmeans(mROI, nbclasse, num);
							MesImages.image.get(idROI).setMatrice(mROI);
							
							for(int i = 0; i < MesImages.image.size(); i++){
								if(!(i==idROI)){
									double[][][] m=MesImages.image.get(i).getMatrice();
									m=measureMeanSTD(m, mROI, 2, num);
									MesImages.image.get(i).setMatrice(m);
								}
							}
							// ROIs are killed here only on success; the report-mode warning path
							// below leaves them in place.
							for(int i = 0; i < MesImages.image.size(); i++) MesImages.image.get(i).killROI(); 
						
						}else{
							IJ.log("WARNING : the algorithm needs 1 image with ROI and one image without ROI");
						}
					}
					else{
						
						// Without the report box exactly one ROI image is required; it is
						// segmented alone and its ROI killed. With zero or several ROIs every ROI
						// is killed after the warning.
						if(nbRoi==1){
							for(int i = 0; i < MesImages.image.size(); i++){
								if(MesImages.image.get(i).isROI()){
									double[][][] m=MesImages.image.get(i).getMatrice();
									m=kmeans(m, nbclasse, num);
									MesImages.image.get(i).setMatrice(m);
									MesImages.image.get(i).killROI();
								}
							}
								
						}else{
							IJ.log("WANING : the algorithm works with only one ROI");
							for(int i = 0; i < MesImages.image.size(); i++) MesImages.image.get(i).killROI(); 
						}
					}
				}
				// actualize runs even after a warning, since it sits outside the checks.
				OrganSegmentation.actualize();
			}//// fin action k-means

			// This test is a separate if rather than part of the chain below, so a k-means press
			// also runs through that chain, which matches none of its labels. The T branch mirrors
			// k-means with Th, a fixed threshold, in place of kmeans.
			if(label.equals("T")){
				MesImages mi=new MesImages();
				mi.removeClosedImages();
				int nbRoi=0;
				for(int i = 0; i < MesImages.image.size(); i++){
					if(MesImages.image.get(i).isROI()) nbRoi++;
				}
				
				//recup ID la classe selectionn
				int num=Actionradio.organNumber;
				if(num==-1) IJ.log("WARNING : no radio button selected");
				else{
					if(check.isSelected()){
						if(MesImages.image.size()==2 && nbRoi==1){
							int idROI=0;
							for(int i = 0; i < MesImages.image.size(); i++){
								if(MesImages.image.get(i).isROI()){
									idROI=i;
									break;
								}
							} 
						
							for(int i = 0; i < MesImages.image.size(); i++) if(!(i==idROI)) MesImages.image.get(i).setRoi(MesImages.image.get(idROI).getRoi());
							
							
							double[][][] mROI=MesImages.image.get(idROI).getMatrice();
							mROI=Th(mROI, num);
							MesImages.image.get(idROI).setMatrice(mROI);
							
							for(int i = 0; i < MesImages.image.size(); i++){
								if(!(i==idROI)){
									double[][][] m=MesImages.image.get(i).getMatrice();
									m=measureMeanSTD(m, mROI, 2, num);
									MesImages.image.get(i).setMatrice(m);
								}
							}
							for(int i = 0; i < MesImages.image.size(); i++) MesImages.image.get(i).killROI(); 
						
						}else{
							IJ.log("WARNING : the algorithm needs 1 image with ROI and one image without ROI");
						}
					}
					else{
						
						if(nbRoi==1){
							for(int i = 0; i < MesImages.image.size(); i++){
								if(MesImages.image.get(i).isROI()){
									double[][][] m=MesImages.image.get(i).getMatrice();
									m=Th(m, num);
									MesImages.image.get(i).setMatrice(m);
									MesImages.image.get(i).killROI();
								}
							}
								
						}else{
							IJ.log("WANING : the algorithm works with only one ROI");
							for(int i = 0; i < MesImages.image.size(); i++) MesImages.image.get(i).killROI(); 
						}
					}
				}
				OrganSegmentation.actualize();
			}/// fin du if(T)
			else if(label.equals("Measure")){
				//recup ID la classe selectionn
				int num=Actionradio.organNumber;
				if(num==-1) IJ.log("WARNING : no radio button selected");
				else{
					MesImages mi=new MesImages();
					mi.removeClosedImages();
					// idROI ends as the last ROI image found, but it is used only when exactly one
					// is found.
					int idROI=-1;
					int countid=0;
					for(int i = 0; i < MesImages.image.size(); i++){
						if(MesImages.image.get(i).isROI()){
							countid++;
							idROI=i;
						}
					}
					if(countid==0) IJ.log("WARNING : no ROI selected");
					else if(countid>=2) IJ.log("WARNING : to much ROI selected");
					else if(countid==1){
						double[][][] m=MesImages.image.get(idROI).getMatrice();
						
						// Measures the whole ROI as one class; unlike the segmentation branches,
						// no setMatrice or killROI follows.
						measureMeanSTD(m, num);
						
					}
				}
				OrganSegmentation.actualize();
			}/// fin du if(Measure)
			else if(label.equals("Export")){
				
				// Any failure in choosing or writing the file is caught below and only logged.
				try{
					JFileChooser dialogue;
					try{
						// Starts the chooser in the first image's folder; with no images get(0)
						// throws IndexOutOfBoundsException and the current directory is used
						// instead.
						dialogue=new JFileChooser(new File(MesImages.image.get(0).dir));
					}
					catch(Exception e){
						dialogue=new JFileChooser(new File("."));
					}
				
					int x=dialogue.showSaveDialog(null);
					if(x==JFileChooser.APPROVE_OPTION){
						File fichier=dialogue.getSelectedFile();
						String fil=fichier.getPath();
						// ".csv" is appended only if it appears nowhere in the path, e.g. "scan"
						// becomes "scan.csv" while "scan.csv.bak" is kept as is.
						int posit=fil.lastIndexOf(".csv");
						if( posit==-1) fil=fil+".csv";
						// FileWriter with append false overwrites an existing file.
						PrintWriter sortie=new PrintWriter(new FileWriter(fil,false));
						sortie.println("numero;Organ;Area (background);Mean (background);Standard_deviation (background);Area (class 1);Mean (class 1);Standard_deviation (class 1);Area (class 2);Mean (class 2);Standard_deviation (class 2);...");
						for(int i=0; i<measure.size(); i++){
							String value=""+measure.get(i);
							// Fields are separated by semicolons, so turning every dot into a
							// comma writes decimal commas without splitting fields, e.g.
							// "3;Lung;12;1.5;0.2" becomes "3;Lung;12;1,5;0,2". A row for an
							// unmeasured organ is an empty line.
							sortie.println(value.replace(".", ","));
						}
						sortie.close();
					}
					else if(x==JFileChooser.CANCEL_OPTION) IJ.log("enregistrement annul\u00e9");
					else IJ.log("WARNING : proble enregistrement fichier (showOpenDialog)");
				}
				catch(Exception ee){
					IJ.log("WARNING : Exception : proble enregistrement fichier");
				}
			}/// fin du if(Export)
			else if(label.equals("add organ")){
				// The new row takes the next id as its label and the name field's text; actualize
				// places it and adds it to the button group before its listener is attached.
				organ.add(new JRadioButton(""+String.valueOf(id++))); 
				organName.add(new JLabel(textName.getText()));
				resultat.add(new JLabel(""));
				measure.add("");
				OrganSegmentation.actualize();
				organ.get(organ.size()-1).addActionListener(new Actionradio());
			}
			else if(label.equals("delete")){
				//recup ID la classe selectionn
				int num=Actionradio.organNumber;
				if(num==-1) IJ.log("WARNING : no radio button selected");
				else{
								// eraseButton looks items up by index, so it must run before the
								// four lists shrink. organNumber is reset afterwards, as the
								// selection is cleared.
								OrganSegmentation.eraseButton(num);
								OrganSegmentation.organ.remove(num);
								OrganSegmentation.organName.remove(num);
								OrganSegmentation.resultat.remove(num);
								OrganSegmentation.measure.remove(num);
								OrganSegmentation.actualize();
								Actionradio.organNumber=-1;
				}
			}
				
		
					
		

	}
	

		/**
		 * Measures m through an existing segmentation: m is normalised, the first nb_class
		 * distinct values of the segmentation become class labels, and each class's area, mean and
		 * population stdev become this organ's result and export row. Each voxel of m is then set
		 * to its class mean in original units and m is returned.
		 */
		public double[][][] measureMeanSTD(double[][][] m, double[][][] segmentation, int nb_class, int numOrgane) {// faire les moyennes (normales) et les stdev
			double[] valueClass=new double[nb_class];
			double[] mu=new double[nb_class];
			double[] std=new double[nb_class];
			
			// Normalisation shared by all four statistics methods: v becomes (v - centre) /
			// reduit, clamped at 0; e.g. with centre 180 and reduit 1000, 1180 gives 1.0 and 100
			// gives 0. Negative entries are left as they are and skipped by every later loop.
			for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				if(m[i][j][k]>=0){
					m[i][j][k]=(m[i][j][k]-centre)/reduit;
					if(m[i][j][k]<0) m[i][j][k]=0; 
				}
			}
			
			///trouver le nb de classes dans l'image segment et les valeurs
			int IDvalue=-1;
			
			// Class values are collected in scan order. A new one is recorded only when it differs
			// from the last recorded one, and the scan stops after nb_class values. Classes never
			// met keep 0.0 in valueClass. The values are then sorted, so the organ (highest) class is
			// the last, as kmeans reports it. The segmentation is indexed with m's bounds, so it must
			// have the same dimensions.
			l1: for(int i=0; i<segmentation.length; i++)  for(int j=0; j<segmentation[0].length; j++) for(int k=0; k<segmentation[0][0].length; k++){
				if(segmentation[i][j][k]>=0){
					if(IDvalue==-1){
						valueClass[0]=segmentation[i][j][k];
						IDvalue=1;
						
					}else if( segmentation[i][j][k] !=valueClass[IDvalue-1]){
						valueClass[IDvalue]=segmentation[i][j][k];
						IDvalue++;
						if(IDvalue==nb_class) break l1;
					}
				}
			}
			Arrays.sort(valueClass);
			
			for(int c=0; c<nb_class; c++){}
			
			///moyenne  
			int[] area=new int[nb_class];
			for(int c=0; c<nb_class; c++){
				mu[c]=0;
				area[c]=0;
				double nb=0;
				for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
					// Exact double equality works because every voxel of one class received the
					// same value from the same expression in kmeans or Th.
					if(m[i][j][k]>=0 && segmentation[i][j][k]==valueClass[c]){
						mu[c]+=m[i][j][k];
						nb+=1.0;
						area[c]++;
					}
				}	
				// A class with no matching voxel divides 0 by 0, so its mean and stdev are NaN.
				mu[c]=mu[c]/nb;
			}
			////stdev
			for(int c=0; c<nb_class; c++){
				std[c]=0;
				double nb=0;
				for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
					if(m[i][j][k]>=0 && segmentation[i][j][k]==valueClass[c]){
						std[c]+=Math.pow(m[i][j][k]-mu[c],2);
						nb+=1.0;
					}
				}
				// Divides by the voxel count, not count minus one, giving the population standard
				// deviation.
				std[c]=std[c]/nb;
				std[c]=Math.sqrt(std[c]);
			}/////en suppossant une repartition gaussienne
			
			
			
			NumberFormat nf = new DecimalFormat();
		    nf.setMaximumFractionDigits(2);
			// Shows the mean of the highest class value, the organ's.
			String res="mean: "+nf.format(mu[nb_class-1]);
			
			for(int c=0; c<nb_class; c++){
			}
			removeResult(numOrgane);
			resultat.remove(numOrgane);
			resultat.add(numOrgane, new JLabel(res));
			
			
			// Export row: radio label, organ name, then area;mean;std for each class in ascending
			// class-value order, matching the CSV header; means and stdevs are in normalised
			// units.
			String resultExport="";
			resultExport+=organ.get(numOrgane).getText();
			resultExport+=";" + organName.get(numOrgane).getText();
			for(int c=0; c<nb_class; c++){
				resultExport+=";"+area[c];
				resultExport+=";"+mu[c];
				resultExport+=";"+std[c];
			}
			resultExport.replace(".", ",");
			measure.remove(numOrgane);
			measure.add(numOrgane, resultExport);
			
			// The replaced label is positioned and shown at the organ's row.
			repaintResult(numOrgane);
			
			
			/////

			for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				// Writes back mu*reduit + centre, undoing the normalisation: a class mean of 1.0
				// with reduit 1000 and centre 180 becomes 1180.
				if(m[i][j][k]>=0){
					for(int c=0; c<nb_class; c++){
						if(segmentation[i][j][k]==valueClass[c]){
							m[i][j][k]=mu[c]*reduit+centre;
						}
					}
				}
			}
			
			return m;
	}
		
		

	
	/**
	 * Measures every non-negative voxel of m as a single class after the same normalisation and
	 * stores the mean as this organ's result and export row. m is normalised in place and is not
	 * rewritten to class means.
	 */
	public void measureMeanSTD(	double[][][] m, int numOrgane) {// faire les moyennes (normales) et les stdev
			int nb_class=1;
			double[] valueClass=new double[nb_class];
			double[] mu=new double[nb_class];
			double[] std=new double[nb_class];
			
			for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				if(m[i][j][k]>=0){
					m[i][j][k]=(m[i][j][k]-centre)/reduit;
					if(m[i][j][k]<0) m[i][j][k]=0; 
				}
			}
			
			
			///moyenne  
			int area=0;
			mu[0]=0;
			double nb=0;
			for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
					if(m[i][j][k]>=0){
							mu[0]+=m[i][j][k];
							nb+=1.0;
							area++;
					}
			}	
			mu[0]=mu[0]/nb;
			
			////stdev
			std[0]=0;
			nb=0;
			for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
					if(m[i][j][k]>=0){
						std[0]+=Math.pow(m[i][j][k]-mu[0],2);
						nb+=1.0;
					}
			}
			std[0]=std[0]/nb;
			std[0]=Math.sqrt(std[0]);
			/////en suppossant une repartition gaussienne
			
			
			
			NumberFormat nf = new DecimalFormat();
		    nf.setMaximumFractionDigits(2);
			String res="mean: "+nf.format(mu[0]);/// FIXME si class 1 le fond ou la classe dtecte brightness?
			
			removeResult(numOrgane);
			resultat.remove(numOrgane);
			resultat.add(numOrgane, new JLabel(res));
			
			
			String resultExport="";
			resultExport+=organ.get(numOrgane).getText();
			resultExport+=";" + organName.get(numOrgane).getText();
			// ";;;;" leaves three empty background fields, so area, mean and stdev land in the
			// class 1 columns of the header.
			resultExport+=";;;;"+area;    
			resultExport+=";"+mu[0];
			resultExport+=";"+std[0];
			
			resultExport.replace(".", ",");
			measure.remove(numOrgane);
			measure.add(numOrgane, resultExport);
			
			repaintResult(numOrgane);
			
	}
		
		
		
	/**
	 * One-dimensional k-means on the normalised non-negative voxels of m: centres start at random
	 * points in the value range, then voxels join the nearest centre and centres reset to their
	 * class means, up to 20 times. The class stats become the organ's result and export row, and
	 * each voxel is replaced by its class mean in original units before m is returned.
	 */
	public double[][][] kmeans(double[][][] m, int nb_class, int numOrgane){
		
		double[] mu=new double[nb_class];
		
		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			if(m[i][j][k]>=0){
				m[i][j][k]=(m[i][j][k]-centre)/reduit;
				if(m[i][j][k]<0) m[i][j][k]=0; 
			}
		}
		
		// mini and maxi bound the normalised values and scale both the random start and the stop
		// threshold.
		double mini=Double.MAX_VALUE;
		double maxi=-99999;		
		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			if(m[i][j][k]>=0){
				if(m[i][j][k]<mini)mini=m[i][j][k];
				if(m[i][j][k]>maxi)maxi=m[i][j][k];
			}
		}
		
		
		double[] muold=new double[nb_class];
		for(int c=0; c<nb_class; c++){	
			// Math.random() makes each run start differently, so repeated runs on the same data
			// can end in different classes.
			mu[c]=Math.random()*(maxi-mini)+mini;
			// muold starts at 2*(maxi - mini) + 1, further than any centre can be, so the first
			// movement sums are large.
			muold[c]=(maxi-mini) *2+1;
		}
		
		// Sorted starting centres on a line keep their order under nearest-centre assignment, so
		// class nb_class-1 is the brightest as long as no class empties.
		Arrays.sort(mu);  //croissant
		
		int iterMax=20;	
		double ecart=0.005;		
		int[][][]  segmentation=new int[m.length][m[0].length][m[0][0].length];
		
/////// k-means
		for(int t=0; t<iterMax; t++){

			double sommemu=0;
			for(int c=0; c<nb_class; c++) {
				sommemu+=Math.abs(mu[c]-muold[c]);
				muold[c]=mu[c];
			}
			// Stops once the centres have moved in total less than nb_class*0.005*(maxi - mini),
			// but only from t = 3, so at least three assignment passes run; e.g. 2 classes over a
			// range of 2.0 stop when the total move is under 0.02.
			if(t>2 && sommemu<nb_class*ecart*(maxi-mini)) break;

			double[] distance=new double[nb_class];
			for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				if(m[i][j][k]>=0){
					for(int c=0; c<nb_class; c++) distance[c]=Math.abs(m[i][j][k]-mu[c]);
					int positMini=0;
					// On equal distances the lower class index wins, since only a strictly smaller
					// distance replaces positMini.
					for(int c=1; c<nb_class; c++) if(distance[c]<distance[positMini]) positMini=c;
					segmentation[i][j][k]=positMini;
				}
			}

			for(int c=0; c<nb_class; c++){
				mu[c]=0;
				double nb=0;
				for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
					if(m[i][j][k]>=0){
						if(segmentation[i][j][k]==c){
							mu[c]+=m[i][j][k];
							nb++;
						}
					}
				}
				// A class that receives no voxel gets 0/0, a NaN centre.
				mu[c]=mu[c]/nb;
			}
		}		
		int[] area=new int[nb_class];
		double[] std=new double[nb_class];
		for(int c=0; c<nb_class; c++){
			std[c]=0;
			double nb=0;
			area[c]=0;
			for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				if(m[i][j][k]>=0){
					if(segmentation[i][j][k]==c){
						std[c]+=Math.pow(m[i][j][k]-mu[c],2);
						nb++;
						area[c]++; // en pixels
					}
				}
			}
			std[c]=std[c]/nb;
			std[c]=Math.sqrt(std[c]);
		}	
		
		NumberFormat nf = new DecimalFormat();
	    nf.setMaximumFractionDigits(2);
		// Shows the mean of the last class, the highest when the centre order holds, in normalised
		// units with at most two decimals.
		String res="mean: "+nf.format(mu[nb_class-1]);/// FIXME si class 1 le fond ou la classe dtecte brightness?
		
		for(int c=0; c<nb_class; c++){
		}
		removeResult(numOrgane);
		resultat.remove(numOrgane);
		resultat.add(numOrgane, new JLabel(res));
		
		
		String resultExport="";
		resultExport+=organ.get(numOrgane).getText();
		resultExport+=";" + organName.get(numOrgane).getText();
		for(int c=0; c<nb_class; c++){
			resultExport+=";"+area[c];
			resultExport+=";"+mu[c];
			resultExport+=";"+std[c];
		}
		// This row keeps dots; Export turns them into commas when writing.
		measure.remove(numOrgane);
		measure.add(numOrgane,resultExport);
		
		repaintResult(numOrgane);
		
		
		/////

		for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			// Same write-back as in measureMeanSTD, so the returned matrix holds one value per
			// class and can serve as a segmentation there.
			if(m[i][j][k]>=0){
				for(int c=0; c<nb_class; c++){
					if(segmentation[i][j][k]==c){
						m[i][j][k]=mu[c]*reduit+centre;
					}
				}
			}
		}
		
		
		
		return m;
	}
			
	/**
	 * Splits the normalised voxels of m into two classes at 300 in original units, measures both,
	 * reports class 1 as the organ result and export row, and rewrites each voxel to its class
	 * mean in original units.
	 */
	public double[][][] Th(double[][][] m, int numOrgane){
		
		
		
		////////les mesures avec decalage centre et facteur de division reduc
		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			if(m[i][j][k]>=0){
				m[i][j][k]=(m[i][j][k]-centre)/reduit;
				if(m[i][j][k]<0) m[i][j][k]=0; 
			}
		}
		
		
		
		
		int iterMax=20;	
		double ecart=0.005;		
		int[][][]  segmentation=new int[m.length][m[0].length][m[0][0].length];
		
/////// seuillage a 300
		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			if(m[i][j][k]>=0){
				// The cut (300 - centre)/reduit is 300 in original units: with centre 180 and
				// reduit 1000 it is 0.12, so an original 301 goes to class 1 and 300 to class 0.
				// When centre is above 300 the cut is negative, so every voxel lands in class 1.
				if(m[i][j][k]> (300-centre)/reduit) segmentation[i][j][k]=1;
				else segmentation[i][j][k]=0;
			}
		}
		
		// As in kmeans, an empty class gives a NaN mean and stdev.
		double[] mu=new double[2];
		for(int c=0; c<2; c++){
			mu[c]=0;
			double nb=0;
			for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				if(m[i][j][k]>=0){
					if(segmentation[i][j][k]==c){
						mu[c]+=m[i][j][k];
						nb++;
					}
				}
			}
			mu[c]=mu[c]/nb;
		}
		
		
		int[] area=new int[2];
		double[] std=new double[2];
		for(int c=0; c<2; c++){
			std[c]=0;
			double nb=0;
			area[c]=0;
			for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				if(m[i][j][k]>=0){
					if(segmentation[i][j][k]==c){
						std[c]+=Math.pow(m[i][j][k]-mu[c],2);
						nb++;
						area[c]++; // en pixels
					}
				}
			}
			std[c]=std[c]/nb;
			std[c]=Math.sqrt(std[c]);
		}	
		
		NumberFormat nf = new DecimalFormat();
	    nf.setMaximumFractionDigits(2);
		String res="mean: "+nf.format(mu[1]);/// FIXME si class 1 le fond ou la classe dtecte brightness?
		
		for(int c=0; c<2; c++){
		}
		removeResult(numOrgane);
		resultat.remove(numOrgane);
		resultat.add(numOrgane, new JLabel(res));
		
		
		String resultExport="";
		resultExport+=organ.get(numOrgane).getText();
		resultExport+=";" + organName.get(numOrgane).getText();
		// Only class 1 is exported, after three empty background fields.
		resultExport+=";;;;"+area[1]; ///c ets le c du nbclasse=1
		resultExport+=";"+mu[1]; ///c ets le c du nbclasse=1
		resultExport+=";"+std[1]; ///c ets le c du nbclasse=1
		
		measure.remove(numOrgane);
		measure.add(numOrgane, resultExport);
		
		repaintResult(numOrgane);
		
		
		/////

		for(int i=0; i<m.length; i++)  for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			if(m[i][j][k]>=0){
				for(int c=0; c<2; c++){
					if(segmentation[i][j][k]==c){
						m[i][j][k]=mu[c]*reduit+centre;
					}
				}
			}
		}
		
		
		
		return m;
	}
			
	}
		/**
		 * Listener shared by every organ radio button; it finds the clicked button's row by
		 * comparing action commands, which are the button labels, and stores that index.
		 */
		public static class Actionradio implements ActionListener{
			/**
			 * -1 means no selection; delete resets it to -1. It keeps its last value when no label
			 * matches.
			 */
			static int organNumber=-1; ///par defaut pas de selection de bouton
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				
				String organ=e.getActionCommand();
				boolean find=false;
				for(int i=0; i<OrganSegmentation.organ.size(); i++){
					String label=OrganSegmentation.organ.get(i).getActionCommand();
					if(label.equals(organ)){
						organNumber=i;
						break;
					}
				}
					
			}
		}
}
