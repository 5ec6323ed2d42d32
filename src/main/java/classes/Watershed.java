/*
 * Builds a small Swing window that drives a seeded watershed segmentation of the first image in
 * MesImages.image, using ImageJ for display and logging. ADD copies the vertices of the current
 * ROI on the current slice into two static seed lists, one for tumour seeds and one for background
 * seeds. Watershed crops a box around the tumour seeds, floods an inverted intensity map level by
 * level, and keeps basins that hold a tumour seed or whose centre lies nearer a tumour seed than
 * the border. The 0/1/2 result is kept in the static monimage, which both Save commands read. So
 * seeds must be added before Watershed, and Watershed must run before Save, or the save fails and
 * only a warning is logged.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.BorderLayout;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Watershed {
	
	/**
	 * With a null layout, every component is placed by hand from sizeW and sizeH, and each needs
	 * its own setBounds call.
	 */
	public Watershed() {
		JFrame frame=new JFrame("Watershed");
		final int sizeW=400;
		final int sizeH=230;
		// Half the frame width (200). It centres the heading and sets the width of the ADD
		// buttons.
		final int milieu=sizeW/2;
		frame.setSize(sizeW,sizeH);

		JLabel labeltumeur=new JLabel("Germe Tumeur");
		JButton buttontumeur=new JButton("ADD");
		JButton buttontumeurClear=new JButton("Clr");

		JLabel germes=new JLabel("GERMES");
		JLabel vide=new JLabel("");

		JLabel labelfond=new JLabel("Germe Fond");
		JButton buttonfond=new JButton("ADD");
		JButton buttonfondClear=new JButton("Clr");
		
		// One listener serves ADD and Clr, and it tells them apart only by button text, so
		// renaming a button changes what it does.
		ActionListenerTumeur alt= new ActionListenerTumeur();
		buttontumeur.addActionListener(alt);
		buttontumeurClear.addActionListener(alt);
		
		ActionListenerBackground alb= new ActionListenerBackground();
		buttonfond.addActionListener(alb);
		buttonfondClear.addActionListener(alb);

		JPanel pane=new JPanel();
		pane.setLayout(null);
		
		germes.setBounds(milieu-20,1,100,20);
		pane.add(germes);
		
		labeltumeur.setBounds(20,25,sizeW/3-20,20);
		buttontumeur.setBounds(sizeW/3,25,milieu-20,20);
		pane.add(labeltumeur);
		pane.add(buttontumeur);
		
		labelfond.setBounds(20,50,sizeW/3-20,20);
		buttonfond.setBounds(sizeW/3,50,milieu-20,20);
		pane.add(labelfond);
		pane.add(buttonfond);
	
		// x = 5*400/6-5 = 328 and width 56, which puts Clr just right of ADD (ADD ends at 133+180
		// = 313).
		buttonfondClear.setBounds(5*sizeW/6-5,50,sizeW/6-10,20);
		pane.add(buttonfondClear);
		
		buttontumeurClear.setBounds(5*sizeW/6-5,25,sizeW/6-10,20);
		pane.add(buttontumeurClear);
		
		
	    JButton deconvML = new JButton("Deconvoluer un peu");
	    // The deconvolution and watershed buttons share this instance and are told apart by their
	    // text; germeT and germeF live on this instance.
	    ActionListenerWatershed al = new ActionListenerWatershed();
	    deconvML.addActionListener(al);
	    final int marge=50;
	    deconvML.setBounds(marge,90,sizeW-2*marge,20);
	    pane.add(deconvML);

		JButton watershed=new JButton("Watershed");
		watershed.addActionListener(al);
		watershed.setBounds(marge,120,sizeW-2*marge,30);
		pane.add(watershed);
		
		JButton apply=new JButton("Save");
		// The Save buttons get separate instances, but the methods they call are static, so no
		// state differs between them.
		ActionListenerApply alp = new ActionListenerApply();
		apply.addActionListener(alp);
		apply.setBounds(marge,170,130,20);
		pane.add(apply);
		JButton apply2=new JButton("Save as...");
		ActionListenerApply alp2 = new ActionListenerApply();
		apply2.addActionListener(alp2);
		apply2.setBounds(220,170,130,20);
		pane.add(apply2);

		frame.getContentPane().add(pane,BorderLayout.CENTER);
		frame.setVisible(true);
	}

	
	
	
	
	static class ActionListenerTumeur implements ActionListener {

		ActionListenerTumeur(){}
		
		/**
		 * Shared by every instance. Each entry is {x, y, zero-based slice}; the list only grows
		 * until Clr clears it.
		 */
		public static ArrayList <int[]> al =new ArrayList<int[]> (); 
		
		/**
		 * Any command other than "ADD" clears the list, so Clr depends only on not being labelled
		 * ADD.
		 */
		public void actionPerformed(ActionEvent event) {
			String label=event.getActionCommand();
			if(label.equals("ADD") ){
				addPoint();				
			}else{
				al.clear();	
			}
		}
		public static void addPoint(){
			MesImages mi= new MesImages();
			mi.removeClosedImages();
			// The outer catch reports a missing image (for example an empty image list). The inner
			// one reports a null ROI, which fails at getPolygon.
			try{
				Roi roi = mi.image.get(0).imp.getRoi();
				try {
					// Only polygon vertices are stored, not the pixels inside: a rectangle adds
					// its 4 corners and a point selection adds its points.
					Polygon p = roi.getPolygon(); 
					// ImageJ slices are numbered from 1, so subtracting 1 makes z a 0-based index
					// like x and y.
					int positZ= mi.image.get(0).imp.getCurrentSlice()-1;
					for (int i=0; i<p.npoints ;i++){
						int[] pp = new int[3];
						 pp[0]=p.xpoints[i];
						 pp[1]=p.ypoints[i];
						 pp[2]=positZ;
						 al.add(pp);
					}	
				}catch (Exception e) {
					IJ.log("no ROI"); 
				}				  
			}catch (Exception e) {
				IJ.log("no image open"); 
			}
		}
		public static void lecturePoint(){
			for(int i=0; i<al.size(); i++){
				IJ.log(""+al.get(i)[0]+"   "+al.get(i)[1]+"   "+al.get(i)[2]);
			}
		}	
	}

	
	/**
	 * Works like ActionListenerTumeur but fills its own static list, which the watershed uses only
	 * in distance calculations.
	 */
	static class ActionListenerBackground implements ActionListener {

		ActionListenerBackground(){}
		
		public static ArrayList <int[]> al =new ArrayList<int[]> (); 
		
		public void actionPerformed(ActionEvent event) {
			String label=event.getActionCommand();
			if(label.equals("ADD") ) {
				addPoint();			
			}else{
				al.clear();
			}
		}
		
		
		public static void addPoint(){
			MesImages mi= new MesImages();
			mi.removeClosedImages();
			try{
				Roi roi = mi.image.get(0).imp.getRoi();
				try {
					Polygon p = roi.getPolygon(); 
					int positZ= mi.image.get(0).imp.getCurrentSlice()-1;
					for (int i=0; i<p.npoints ;i++){
						int[] pp = new int[3];
						 pp[0]=p.xpoints[i];
						 pp[1]=p.ypoints[i];
						 pp[2]=positZ;
						 al.add(pp);
					}	
				}catch (Exception e) {
					IJ.log("no ROI"); 
				}				  
			}catch (Exception e) {
				IJ.log("no image open"); 
			}
		}
		public static void lecturePoint(){
			for(int i=0; i<al.size(); i++){
			}
		}	
	}
	
	
	
	
	
	
	static class ActionListenerApply implements ActionListener {

		ActionListenerApply(){				
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			
			String label=event.getActionCommand();
			if(label.equals("Save") ){
					valide();					
			}else if( label.equals("Save as...") ){
				    valideSavePath();					
			}
		}
		
		
		
		/**
		 * Needs ActionListenerWatershed.monimage from an earlier Watershed run. If it is null or
		 * its matrix shape differs from the first image's, the exception is caught below and only
		 * a warning is logged.
		 */
		public static void valide(){
			try{
				MesImages mi = new MesImages();
				mi.removeClosedImages();
				double [][][] m=mi.image.get(0).getMatrice();
	            double [][][] mseg=ActionListenerWatershed.monimage.getMatrice();
	            double maxi=0.0;
	            for(int i =0; i<m.length; i++){
					for(int ii =0; ii<m[0].length; ii++){
						for(int iii =0; iii<m[0][0].length; iii++){
							// Voxels the segmentation labelled 0 are zeroed, so only labels 1 and
							// 2 pass. maxi is then the brightest voxel that survives.
							if(mseg[i][ii][iii]<0.1)
								m[i][ii][iii]=0;
							if(m[i][ii][iii]> maxi)
								maxi=m[i][ii][iii];
						}
					}	
				}
	          //Enleve le bruit de fond
	            double[][][] mo = new double[m.length][m[0].length][m[0][0].length];
				// Faint voxels below a ten-thousandth of maxi are dropped into a separate copy,
				// mo. Example: maxi = 1000 gives a cutoff of 0.1.
				for(int i =0; i<m.length; i++){
					for(int ii =0; ii<m[0].length; ii++){
						for(int iii =0; iii<m[0][0].length; iii++){
							if(m[i][ii][iii] < maxi*0.0001){
								mo[i][ii][iii]=0.0;
							}else{
								mo[i][ii][iii]=m[i][ii][iii];
							}
						}
					}	
				}		
				
				
				
				
				// Neighbours are counted in mo while zeros are written to m, so zeroing one voxel
				// cannot change the count of a voxel visited later.
				for(int i = 0; i<m.length;i++){
			        for(int j = 0; j<m[0].length;j++){
			            for(int k = 0; k<m[0][0].length;k++){
			            	int nbVoisin = 0;
			            		for(int a = -1; a<=1;a++){
						            for(int aa = -1; aa<=1;aa++){
					            		for(int aaa = -1; aaa<=1;aaa++){
							            	// Offsets outside the array throw and are skipped, so
							            	// border voxels have fewer than 27 cells to count.
							            	try{
						            	  		if(mo[i+a][j+aa][k+aaa] >= maxi*0.1){ 
						            		     	nbVoisin++;
						            		    }
						            	  	}catch (Exception e) {
						            	  	}
					            		}
				          			}
				            	}
			          		// The 27-cell count includes the voxel itself. With maxi = 1000, a
			          		// voxel is erased unless at least 3 cells reach 100.
			          		if(nbVoisin<=2){
			            	 	m[i][j][k]=0;
			            	}
			            }
			        }
			    }
			
				

				Traitement t= new Traitement();
	            mi.image.get(0).fillZeroEverywhere();
				mi.image.get(0).setMatrice(m);
				String path =mi.image.get(0).dir+mi.image.get(0).fil;
		    	// If the path has no dot, lastIndexOf returns -1 and substring throws, which the
		    	// outer catch turns into the warning.
		    	int positionPointString = path.lastIndexOf(".");
				String filenametif = path.substring(0, positionPointString);
				// Example: image file scan.tif becomes scanWithoutBackground.tif in the same
				// directory.
				mi.image.get(0).saveImageTIF(filenametif+"WithoutBackground.tif", mi.image.get(0).sizeVoxel);
				// Every value above zero becomes 1.0, turning the filtered matrix into a 0/1 mask
				// that is then put back into the first image.
				for(int i =0; i<m.length; i++){
					for(int ii =0; ii<m[0].length; ii++){
						for(int iii =0; iii<m[0][0].length; iii++){
							if(m[i][ii][iii]>0.0){
								m[i][ii][iii]=1.0;
							}
						}
					}	
				}
	            mi.image.get(0).fillZeroEverywhere();
	        	mi.image.get(0).setMatrice(m);
	        	// The file saved under the SegmentedMask name is monimage, using the first image's
	        	// voxel size.
	        	ActionListenerWatershed.monimage.saveImageTIF(filenametif+"SegmentedMask.tif",
	        					mi.image.get(0).sizeVoxel);	
			
				
			}catch(Exception e){
				IJ.log("WARNING : Probleme validation");}
		}
		
			
		/**
		 * Same processing as valide, but the files are named after the path chosen in the dialog.
		 * If the dialog is cancelled nothing is written.
		 */
		public static void valideSavePath(){
			try{	
				IJ.log("Merci de sélectionner le fichier d'enregistrement des résultats");
				JFileChooser dialogue;
				try{
				// If no image is available, the dialog opens in the current working directory
				// instead.
				dialogue = new JFileChooser(new File(MesImages.image.get(0).dir));
				}catch(Exception e){
				dialogue = new JFileChooser(new File("."));	
				}
				String fil = "";
				int x=dialogue.showSaveDialog(null);
				// Cancelling returns before any matrix is read, so nothing is written and no
				// warning is logged.
				if(x==JFileChooser.APPROVE_OPTION){
					File fichier=dialogue.getSelectedFile();
					fil=fichier.getPath();
				}else{
					return;
				}
				IJ.log("path : "+fil);
				
				
				// From here the masking, faint-voxel cutoff and neighbour count match valide step
				// for step; only the output names differ.
				MesImages mi = new MesImages();
				mi.removeClosedImages();
				double [][][] m=mi.image.get(0).getMatrice();
	            double [][][] mseg=ActionListenerWatershed.monimage.getMatrice();
	            double maxi=0.0;
	            for(int i =0; i<m.length; i++){
					for(int ii =0; ii<m[0].length; ii++){
						for(int iii =0; iii<m[0][0].length; iii++){
							if(mseg[i][ii][iii]<0.1)
								m[i][ii][iii]=0;
							if(m[i][ii][iii]> maxi)
								maxi=m[i][ii][iii];
						}
					}	
				}
	          //Enleve le bruit de fond
	            double[][][] mo = new double[m.length][m[0].length][m[0][0].length];
				for(int i =0; i<m.length; i++){
					for(int ii =0; ii<m[0].length; ii++){
						for(int iii =0; iii<m[0][0].length; iii++){
							if(m[i][ii][iii] < maxi*0.0001){
								mo[i][ii][iii]=0.0;
							}else{
								mo[i][ii][iii]=m[i][ii][iii];
							}
						}
					}	
				}		
				
				
				
				
				for(int i = 0; i<m.length;i++){
			        for(int j = 0; j<m[0].length;j++){
			            for(int k = 0; k<m[0][0].length;k++){
			            	int nbVoisin = 0;
			            		for(int a = -1; a<=1;a++){
						            for(int aa = -1; aa<=1;aa++){
					            		for(int aaa = -1; aaa<=1;aaa++){
							            	try{
						            	  		if(mo[i+a][j+aa][k+aaa] >= maxi*0.1){ 
						            		     	nbVoisin++;
						            		    }
						            	  	}catch (Exception e) {
						            	  	}
					            		}
				          			}
				            	}
			          		if(nbVoisin<=2){
			            	 	m[i][j][k]=0;
			            	}
			            }
			        }
			    }
			
				

				Traitement t= new Traitement();
				mi.image.get(0).fillZeroEverywhere();
				mi.image.get(0).setMatrice(m);
				// The chosen path is used as-is without removing an extension. Example: choosing
				// result gives resultWithoutBackground.tif.
				mi.image.get(0).saveImageTIF(fil+"WithoutBackground.tif", mi.image.get(0).sizeVoxel);
				for(int i =0; i<m.length; i++){
					for(int ii =0; ii<m[0].length; ii++){
						for(int iii =0; iii<m[0][0].length; iii++){
							if(m[i][ii][iii]>0.0){
								m[i][ii][iii]=1.0;
							}
						}
					}	
				}
	            mi.image.get(0).fillZeroEverywhere();
	            mi.image.get(0).setMatrice(m);
	        	ActionListenerWatershed.monimage.saveImageTIF(fil+"SegmentedMask.tif",
	        					mi.image.get(0).sizeVoxel);	
				
				
				
			}catch(Exception e){
				IJ.log("WARNING : Probleme validation");}			
		}
	}
	

	
	
	
	
	
	
	
	/**
	 * Holds the seed lists converted to ROI coordinates and the last segmentation result. The
	 * watershed reads the seeds that manageROI leaves on this same instance.
	 */
	static class ActionListenerWatershed implements ActionListener {
        ArrayList <int[]> germeT=new ArrayList<int[]>(); 
        ArrayList <int[]> germeF=new ArrayList<int[]>(); 
		
		ActionListenerWatershed(){
		}
		
		/**
		 * Static so the Save listeners can read the last result. It stays null until a Watershed
		 * run reaches the image-creation step.
		 */
		static MonImage monimage;
		
		@Override
		public void actionPerformed(ActionEvent event) {
			String label=event.getActionCommand();
			if(label.equals("Watershed") ){
				// manageROI must run first: it sets the ROI, z range and ROI-relative seeds that
				// getMatrice and the watershed use. With no tumour seeds, the seeds from the
				// previous run stay in place.
				manageROI(); 
				MesImages mi= new MesImages();
				mi.removeClosedImages();
				double [][][] m=mi.image.get(0).getMatrice();
				m=watershed(m);
				
				
				//Cree une nouvelle image
			    try{ 
				// The result image is sized from sizeImage (the full image) and uses the source
				// bit depth, so setMatrice writes the labels into a matching stack.
				ImagePlus imptmp=IJ.createImage("segmentation_result",mi.image.get(0).sizeImage[0],mi.image.get(0).sizeImage[1],mi.image.get(0).sizeImage[2],mi.image.get(0).imp.getBitDepth());
				monimage=new MonImage(imptmp,mi.image.get(0).sizeImage,mi.image.get(0).sizeVoxel);
				
				Roi roi = mi.image.get(0).getRoi();
			    monimage.imp.setRoi(roi);
			    monimage.debutZ=mi.image.get(0).debutZ;
			    monimage.finZ=mi.image.get(0).finZ;
				monimage.setMatrice(m);
			    
			    monimage.imp.show();
			    // Merges the result as red over the source image as gray; keep leaves both inputs
			    // open.
			    IJ.run("Merge Channels...", "red="+"segmentation_result"+" green=*None* blue=*None* gray=["+mi.image.get(0).imp.getTitle()+"] keep"+" create");
			    double tXY=Math.max(monimage.imp.getWidth(),monimage.imp.getHeight());
			    // Truncates 256/side to an integer, then multiplies by 100. A 100-pixel side gives
			    // 200 and a 128-pixel side gives 200; any side above 256 gives 0.
			    tXY=(int)(1./tXY*256.*1)/1*100.;
			    IJ.run("Set... ", "zoom="+(int)tXY);
			   
			    // Labels run from 0 to 2, so a 0..5 display range shows them as distinct low
			    // intensities. It applies to whatever image ImageJ treats as current after the
			    // merge.
			    IJ.setMinAndMax(0,5);
			    monimage.imp.hide();
			}catch(Exception ee){
				IJ.log("probleme dans la creation de l'image resultat");
			}
			}else if(label.equals("Deconvoluer un peu")){
				MesImages mi= new MesImages();
				mi.removeClosedImages();
	            double [][][] mat = mi.image.get(0).getMatrice();
            	//  deconvolution de la matrice
            	Deconvolution dec=new Deconvolution(mat,1.6);
		        // Overwrites the first image's matrix in place, so repeated clicks apply the
		        // deconvolution again to the already processed data.
		        mat=dec.deconvolutionMultiplicative(5);
		        //  changer la matrice in image
		        mi.image.get(0).setMatrice(mat);
			}
		}
		

		/**
		 * Computes the bounding box of the tumour seeds, pads it, stores it as the image ROI and z
		 * range, and shifts all seeds into that frame.
		 */
		public void manageROI(){
			MesImages mi = new MesImages();
			// Starting each minimum at the image size and each maximum at 0 lets the first seed
			// set both.
			int xROIdebut = mi.image.get(0).sizeImage[0];int xROIfin   =0;
			int yROIdebut = mi.image.get(0).sizeImage[1];int yROIfin   =0;
			int zROIdebut = mi.image.get(0).sizeImage[2];int zROIfin   =0;
			int nbPT = ActionListenerTumeur.al.size();
			if(nbPT >0){
				for(int i=0; i<nbPT; i++){
					if(ActionListenerTumeur.al.get(i)[0] < xROIdebut) xROIdebut=ActionListenerTumeur.al.get(i)[0];
					if(ActionListenerTumeur.al.get(i)[1] < yROIdebut) yROIdebut=ActionListenerTumeur.al.get(i)[1];
					if(ActionListenerTumeur.al.get(i)[2] < zROIdebut) zROIdebut=ActionListenerTumeur.al.get(i)[2];
					if(ActionListenerTumeur.al.get(i)[0] > xROIfin) xROIfin=ActionListenerTumeur.al.get(i)[0];
					if(ActionListenerTumeur.al.get(i)[1] > yROIfin) yROIfin=ActionListenerTumeur.al.get(i)[1];
					if(ActionListenerTumeur.al.get(i)[2] > zROIfin) zROIfin=ActionListenerTumeur.al.get(i)[2];
				}
				// The 50-voxel margin is also applied to z, so a stack with few slices keeps its
				// whole depth. Example: seeds with x from 120 to 160 on a 256-wide image give x
				// 70..210 and width 140.
				int biais = 50;
				xROIdebut=xROIdebut-biais;
				yROIdebut=yROIdebut-biais;
				zROIdebut=zROIdebut-biais;
				xROIfin=xROIfin+biais;
				yROIfin=yROIfin+biais;
				zROIfin=zROIfin+biais;
				// Clamping keeps the box inside the image. A seed at x = 30 gives a start of 0,
				// not -20.
				if(xROIdebut<0) xROIdebut=0;
				if(yROIdebut<0) yROIdebut=0;
				if(zROIdebut<0) zROIdebut=0;
				if(xROIfin>mi.image.get(0).sizeImage[0]) xROIfin=mi.image.get(0).sizeImage[0];
				if(yROIfin>mi.image.get(0).sizeImage[1]) yROIfin=mi.image.get(0).sizeImage[1];
				if(zROIfin>mi.image.get(0).sizeImage[2]) zROIfin=mi.image.get(0).sizeImage[2];
				int width = xROIfin-xROIdebut;
				int height = yROIfin-yROIdebut;
				mi.image.get(0).debutZ=zROIdebut;
				mi.image.get(0).finZ=zROIfin; 
				Roi roi = new Roi(xROIdebut,yROIdebut,xROIfin-xROIdebut,yROIfin-yROIdebut);
				mi.image.get(0).setRoi(roi);
				this.germeT.clear();
	            this.germeF.clear();
	            // germes exprimes dans le repere de la ROI
	            for(int i=0; i<ActionListenerTumeur.al.size(); i++){
        	  		 int[] g = new int[3];
                	 g[0]=ActionListenerTumeur.al.get(i)[0]-xROIdebut;
                	 g[1]=ActionListenerTumeur.al.get(i)[1]-yROIdebut;
                	 g[2]=ActionListenerTumeur.al.get(i)[2]-zROIdebut;
                	 this.germeT.add(g);
            	}
            	// Background seeds are shifted by the tumour box origin and may fall outside the
            	// box with negative coordinates. They are only used in distance sums, never as
            	// indices.
            	for(int i=0; i<ActionListenerBackground.al.size(); i++){
        	  		 int[] g = new int[3];
            	 	 g[0]=ActionListenerBackground.al.get(i)[0]-xROIdebut;
            	 	 g[1]=ActionListenerBackground.al.get(i)[1]-yROIdebut;
            	 	 g[2]=ActionListenerBackground.al.get(i)[2]-zROIdebut;
            		 this.germeF.add(g);
            	}
		     }else{IJ.log("ATTENTION : il faut au moins un germe dans la lésion");}
		}
		
		
		/**
		 * Builds a map in (0,1] that is near 1 close to tumour seeds and near 0 close to
		 * background seeds or the array border.
		 */
		public double[][][] mapBuilding(double[][][] mat){
			double[][][] carte = new double[mat.length][mat[0].length][mat[0][0].length];
			
			for(int i=0; i<mat.length; i++){
	      		for(int ii=0; ii<mat[0].length; ii++){
	            	for(int iii=0; iii<mat[0][0].length; iii++){
	            		// 100000 acts as infinity when a seed list is empty.
	            		double distSeedF = 100000.;
	       				for(int gy=0;gy<this.germeF.size();gy++){
	       					distSeedF= Math.min(Math.sqrt(((double)i-this.germeF.get(gy)[0])*((double)i-this.germeF.get(gy)[0])
	       									  +((double)ii-this.germeF.get(gy)[1])*((double)ii-this.germeF.get(gy)[1])
	       								      +((double)iii-this.germeF.get(gy)[2])*((double)iii-this.germeF.get(gy)[2])), distSeedF);
	       	       		}
	       				int decalXY=1; int decalZ=1;
	       				// More than 3 slices counts as a volume, and all six faces are tested.
	       				// Otherwise only the four x/y sides are tested, in the plane.
	       				if(mat[0][0].length >3){
	       					// The step of length+2 visits exactly t = -1 and t = length+1, the
	       					// layers just outside the array. For length 10, t is -1 and then 11.
	       					for(int t=-decalXY; t<= mat.length+decalXY; t=t+mat.length+2*decalXY){
	       						for(int tt=-decalXY; tt<= mat[0].length+decalXY; tt++){
	       							for(int ttt=-decalZ; ttt<= mat[0][0].length+decalZ; ttt++){
	       								distSeedF= Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)+((double)iii-ttt)*((double)iii-ttt)), distSeedF);
	       							}
	       						}
	       					}
	       					for(int t=-decalXY; t<= mat.length+decalXY; t++){
	       						for(int tt=-decalXY; tt<= mat[0].length+decalXY; tt=tt+mat[0].length+2*decalXY){
	       							for(int ttt=-decalZ; ttt<= mat[0][0].length+decalZ; ttt++){
	       								distSeedF= Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)+((double)iii-ttt)*((double)iii-ttt)), distSeedF);
	       							}
	       						}
	       					}
	       					for(int t=-decalXY; t<= mat.length+decalXY; t++){
	       						for(int tt=-decalXY; tt<= mat[0].length+decalXY; tt++){
	       							for(int ttt=-decalZ; ttt<= mat[0][0].length+decalZ; ttt=ttt+mat[0][0].length+2*decalZ){
	       								distSeedF= Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)+((double)iii-ttt)*((double)iii-ttt)), distSeedF);
	       							}
	       						}
	       					}
	       				}else{
	       					for(int t=-decalXY; t<= mat.length+decalXY; t=t+mat.length+2*decalXY){
	       						for(int tt=-decalXY; tt<= mat[0].length+decalXY; tt++){
	       							distSeedF= Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)), distSeedF);
	       						}
	       					}
	       					for(int t=-decalXY; t<= mat.length+decalXY; t++){
	       						for(int tt=-decalXY; tt<= mat[0].length+decalXY; tt=tt+mat[0].length+2*decalXY){
	       							distSeedF= Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)), distSeedF);
	       						}
	       					}
	       				}
	       				double distSeedT = 100000.;
	       				for(int gy=0;gy<this.germeT.size();gy++){
	       					distSeedT= Math.min(Math.sqrt(((double)i-this.germeT.get(gy)[0])*((double)i-this.germeT.get(gy)[0])
	       									  +((double)ii-this.germeT.get(gy)[1])*((double)ii-this.germeT.get(gy)[1])
	       								      +((double)iii-this.germeT.get(gy)[2])*((double)iii-this.germeT.get(gy)[2])), distSeedT);
	       	       		}
	            		// Example: equal distances give 0.5, a tumour seed at distance 0 gives 1,
	            		// and dT = 3 with dF = 1 gives 0.1. dF = 0 with dT > 0 divides to infinity
	            		// and gives 0.
	            		carte[i][ii][iii]=1/(1+Math.pow((distSeedT/distSeedF),2));
	            	}
	            }
	    	 }
			return carte;	
		}
		
		
		
		/**
		 * Overwrites m in place and returns it, holding 0 for background, 1 for a boundary that
		 * touches the interior, and 2 for tumour interior.
		 */
		public double[][][] watershed (double[][][] m){
			int [][][] mask = new int [m.length][m[0].length][m[0][0].length];
			double [][][] map = new double [m.length][m[0].length][m[0][0].length];
			// Only non-negative voxels count. Negative voxels are kept out of the flooding
			// altogether.
			double max = -100000;
			double min = 0;
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						mask[i][j][k]=-1;
						if((m[i][j][k]>=0)&&(m[i][j][k]>max)){
							max=m[i][j][k];
						}
					}
				}
			}
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						if(map[i][j][k] < 0.2*max){
						}
					}
				}
			}
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						// Inverting the values as max - m makes the brightest voxels flood first.
						// Negative voxels get -1 and stay unlabelled.
						if((m[i][j][k]>=0)){
							map[i][j][k]=max-m[i][j][k];
						}else{
							map[i][j][k]=-1;
						}
					}
				}
			}
			// With min fixed at 0, each level rises by max/10000, so the loop runs about 10000
			// times. If max is 0 or less, nothing is flooded.
			double pas = 0.0001; 
			int nb_masse=0;
			// inondation progressive par paliers
			for(double step = 0; step <max;step=step+pas*(max-min)){
				ArrayList <int[]> al_new= new ArrayList<int[]>();
				for(int i =0; i<m.length; i++){
					for(int j =0; j<m[0].length; j++){
						for(int k =0; k<m[0][0].length; k++){
							// Collects the unlabelled (-1) voxels whose inverted value is now
							// under water.
							if((m[i][j][k]>=0)&&(map[i][j][k]<=step)&&(mask[i][j][k]==-1)){
								int[] d=new int[3]; d[0]=i; d[1]=j; d[2]=k;
								al_new.add(d);
							}
						}
					}
				}
				int previous_size = al_new.size();
				int new_size = al_new.size();
				// Repeats until a pass labels nothing, so labels spread voxel by voxel through the
				// newly flooded set.
				do{
					previous_size=new_size;
	                for(int i=0;i<al_new.size();i++){
	                	// Index 0 is never filled, because only labels above 0 are counted; divide
	                	// voxels (0) do not pass on a label.
	                	int[] voisin = new int [nb_masse+1];			
	                	for(int t=1;t<nb_masse+1;t++){voisin[t]=0;}
	                	// The 3x3 neighbours in the same slice are checked here, then the slices
	                	// above and below in the next loop (10 cells in all). Out-of-range offsets
	                	// are swallowed by the catch.
	                	for(int a =-1; a<=1;a++){
	                		for(int b =-1; b<=1;b++){
	                			int c = 0;
	                			try{
		                			if(mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]>0){
		                				voisin[mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]]++;
		                			}
	                			}catch (Exception e) {}
	                		}
	                	}
	                	for(int c =-1; c<=1;c++){
	                		int b = 0; int a = 0;
	                		try{
		                		if(mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]>0){
		                			voisin[mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]]++;
		                		}
	                		}catch (Exception e) {}
	                	}
	                	int posit_voisin = 0;
	                	int count_voisin_different = 0;
	                	for(int t=1;t<nb_masse+1;t++){
	                		if(voisin[t]>0){
	                			count_voisin_different++;
	                			posit_voisin = t;
	                		}
	                	}
	                	// One basin touching the voxel gives it that label. Two or more make it a
	                	// divide line, 0.
	                	if(count_voisin_different == 1){
	                		mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]] = posit_voisin;
	                	}else{
	                		if(count_voisin_different > 1){
	                			mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]] = 0;
	                		}
	                	}
	                	// Voxels that received a label or a 0 leave the list, and i-- makes the
	                	// loop check the element that moves into their place.
	                	if(count_voisin_different != 0){al_new.remove(i);i--;}
	                }
	                new_size=al_new.size();
				}while(new_size!=previous_size);
				
				// What is left touches no basin. Each voxel joins the basin of an earlier adjacent
				// leftover (the last one found), or otherwise starts a new basin.
				for(int i =0; i<al_new.size(); i++){
					boolean aUnVoisinDansLaListeResiduelle =  false;
					int[] positVoisin =new int[3];
					for(int j =0; j<i; j++){
						if( (Math.abs(al_new.get(i)[0]-al_new.get(j)[0])<=1)
							&&(Math.abs(al_new.get(i)[1]-al_new.get(j)[1])<=1)
							&&(Math.abs(al_new.get(i)[2]-al_new.get(j)[2])<=1)){
							aUnVoisinDansLaListeResiduelle =  true;
							positVoisin[0]=al_new.get(j)[0];
							positVoisin[1]=al_new.get(j)[1];
							positVoisin[2]=al_new.get(j)[2];
						}
					}
					if(aUnVoisinDansLaListeResiduelle){
						mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]] = mask[positVoisin[0]][positVoisin[1]][positVoisin[2]];
					}else{
						nb_masse++;
						mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]] = nb_masse;
					}
				}
				al_new.clear();
			}
			
			MonImage mi= new MonImage();
			mi.display(mask);
			
			// Basins that contain a tumour seed come first. The loop below adds basins whose
			// centre lies nearer a tumour seed than the border.
			boolean[][][] isTumor= isIncludingTheMarks(m,mask,  nb_masse+1);
			for(int t=1;t<nb_masse+1;t++){
				if( isNearTheCenter(  m, mask, t) ){
	   				for(int i =0; i<m.length; i++){
	   					for(int j =0; j<m[0].length; j++){
	   						for(int k =0; k<m[0][0].length; k++){
	   							if(mask[i][j][k]==t){
	   								isTumor[i][j][k]=true ;
	   							}
	   						}
	   					}
	   				}
				}
			}
			
			// Divide voxels touching any tumour voxel in a 3x3x3 neighbourhood become -2. This
			// widens the tumour to cover its surrounding divide lines.
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						if( (mask[i][j][k]==0) ){
							for(int a =-1; a<=1;a++){
						    	for(int b =-1; b<=1;b++){
						        	for(int c =-1; c<=1;c++){
						        		try{
						        			if(isTumor[i+a][j+b][k+c]) mask[i][j][k] = -2;
						        		}catch (Exception e) {}
						        	}
						    	}
						    }
			}}}}
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						if(mask[i][j][k]==-2){
							isTumor[i][j][k]= true;
						}
					}
				}
			}
			// Encoding: a tumour voxel that was a divide line becomes 1, any other tumour voxel
			// becomes 2, and every other voxel becomes 0.
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						if(isTumor[i][j][k] ){
							
							if(mask[i][j][k] ==-2){
								mask[i][j][k] = 1;
							} else {
								mask[i][j][k] = 2;
							}
							
						}else{
							mask[i][j][k] = 0;
						}
					}
				}
			}
			
			
			
			
			
			// A boundary voxel (1) is kept only if one of its 26 neighbours is interior (2);
			// otherwise it becomes 0.
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						m[i][j][k]=mask[i][j][k];
						if(mask[i][j][k] == -1){
							m[i][j][k]=0.0;
						} else if(mask[i][j][k] == 1){
							boolean voisinegal2 = false;
							for(int a =-1; a<=1;a++){
						    	for(int aa =-1; aa<=1;aa++){
						        	for(int aaa =-1; aaa<=1;aaa++){
						        		try{
						        			if(mask[i+a][j+aa][k+aaa] == 2) voisinegal2= true;
						        		}catch (Exception e) {}
						        	}
						    	}
						    }
							if(!voisinegal2) m[i][j][k]=0.0;
						}
					}
				}
			}
			return m;
		}
		
		/**
		 * Returns true when basin numMasse, placed at its intensity-weighted centre, is strictly
		 * nearer a tumour seed than the array border and the background seeds.
		 */
		boolean isNearTheCenter(double[][][] m, int[][][] mask, int numMasse){
			// Each voxel's coordinates are weighted by its intensity in m, so bright voxels pull
			// the centre toward them.
			double[] positionBarycentre = new double[3];    
			positionBarycentre[0]=0.0; positionBarycentre[1]=0.0; positionBarycentre[2]=0.0;
			double count=0.0;
			for(int i =0; i<mask.length; i++){
				for(int j =0; j<mask[0].length; j++){
					for(int k =0; k<mask[0][0].length; k++){
						if(mask[i][j][k]==numMasse){
							positionBarycentre[0]=positionBarycentre[0]+i*m[i][j][k];
							positionBarycentre[1]=positionBarycentre[1]+j*m[i][j][k];
							positionBarycentre[2]=positionBarycentre[2]+k*m[i][j][k];
							count=count+m[i][j][k];
						}
					}
				}	
			}
			for(int t=0;t<3;t++){
				positionBarycentre[t]=positionBarycentre[t]/count;
			}
			// Border distance is sampled on the planes at index 0 and at length-1 of each axis,
			// over every position of the other two axes.
			double minDistanceBord =1000000.0;
			boolean[][][] bord = new boolean[m.length][m[0].length][m[0][0].length];
			for(int j =0; j<mask[0].length; j++){
				for(int k =0; k<mask[0][0].length; k++){
					bord[0][j][k]=true;
					bord[mask.length-1][j][k]=true;
					if(minDistanceBord > Math.sqrt( Math.pow( (positionBarycentre[0]-0), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-k) , 2)) ){
						minDistanceBord =  Math.sqrt( Math.pow( (positionBarycentre[0]-0), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-k) , 2));
					}
					if(minDistanceBord > Math.sqrt( Math.pow( (positionBarycentre[0]-(mask.length-1)), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-k) , 2)) ){
						minDistanceBord =  Math.sqrt( Math.pow( (positionBarycentre[0]-(mask.length-1)), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-k) , 2));
					}
				}	
			}
			for(int i =0; i<mask.length; i++){
				for(int k =0; k<mask[0][0].length; k++){
					bord[i][0][k]=true;
					bord[i][mask[0].length-1][k]=true;
					if(minDistanceBord > Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-0), 2)+Math.pow( (positionBarycentre[2]-k) , 2)) ){
						minDistanceBord =  Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-0), 2)+Math.pow( (positionBarycentre[2]-k) , 2));
					}
					if(minDistanceBord > Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-(mask[0].length-1)), 2)+Math.pow( (positionBarycentre[2]-k) , 2)) ){
						minDistanceBord =  Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-(mask[0].length-1)), 2)+Math.pow( (positionBarycentre[2]-k) , 2));
					}
				}	
			}
			for(int i =0; i<mask.length; i++){
				for(int j =0; j<mask[0].length; j++){
					bord[i][j][0]=true;
					bord[i][j][mask[0][0].length-1]=true;
					if(minDistanceBord > Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-0) , 2)) ){
						minDistanceBord =  Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-0) , 2));
					}
					if(minDistanceBord > Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-(mask[0][0].length-1)) , 2)) ){
						minDistanceBord =  Math.sqrt( Math.pow( (positionBarycentre[0]-i), 2)+Math.pow( (positionBarycentre[1]-j), 2)+Math.pow( (positionBarycentre[2]-(mask[0][0].length-1)) , 2));
					}
				}	
			}
			// A background seed within 3 voxels counts as distance 0, and farther ones are moved 3
			// voxels closer, so any of them can take over from the border distance.
			for(int i=0;i<this.germeF.size();i++){
				double distanceBord = Math.sqrt( Math.pow( (positionBarycentre[0]-germeF.get(i)[0]), 2)+Math.pow( (positionBarycentre[1]-germeF.get(i)[1]), 2)+Math.pow( (positionBarycentre[2]-germeF.get(i)[2]) , 2));
				if( distanceBord>3.0){
					distanceBord=distanceBord-3.0;
				}else{
					distanceBord=0.0;
				}
				if(distanceBord< minDistanceBord){
		       		minDistanceBord=distanceBord;
		       	}

			}
			// The same 3-voxel allowance is applied to the nearest tumour seed. Example: a border
			// at 4 and a tumour seed at 6 give 3 < 4, so the result is true.
			double minDistancegerme =1000000.0;
			for(int i=0;i<this.germeT.size();i++){
				double distanceGerme = Math.sqrt( Math.pow( (positionBarycentre[0]-germeT.get(i)[0]), 2)+Math.pow( (positionBarycentre[1]-germeT.get(i)[1]), 2)+Math.pow( (positionBarycentre[2]-germeT.get(i)[2]) , 2));
				if( distanceGerme<minDistancegerme){
					minDistancegerme=distanceGerme;
				}	
			}
			if( minDistancegerme>3.0 ){
				minDistancegerme=minDistancegerme-3.0;
			}else{
				minDistancegerme=0.0;
			}
			if(minDistancegerme < minDistanceBord){
				return true;
			}else{
				return false;
			}
		}
		
		/**
		 * Flags the voxels of every basin that holds a tumour seed, then adds divide voxels next
		 * to them. It also writes -2 into mask, so the caller sees those changes.
		 */
		boolean[][][] isIncludingTheMarks(double[][][] m, int[][][] mask, int nb_mass){
			boolean[] isTheNearest= new boolean[nb_mass];
			for(int i=0; i<nb_mass;i++) isTheNearest[i]=false;
			for(int i=0;i<this.germeT.size();i++){
				// Tumour seeds must lie inside mask. An out-of-range seed throws here, and nothing
				// in watershed catches it. A seed on a divide line flags index 0, which the next
				// loop never reads.
				if(mask[germeT.get(i)[0]][germeT.get(i)[1]][germeT.get(i)[2]]>=0){
					isTheNearest[mask[germeT.get(i)[0]][germeT.get(i)[1]][germeT.get(i)[2]]]=true;
				}
			}
			boolean[][][] isTumor= new boolean[m.length][m[0].length][m[0][0].length];
			for(int i =0; i<mask.length; i++){
				for(int j =0; j<mask[0].length; j++){
					for(int k =0; k<mask[0][0].length; k++){
						if( mask[i][j][k]>0 ){
							if( (mask[i][j][k]>=0)&&(isTheNearest[mask[i][j][k]]) ){
								isTumor[i][j][k]=true ;
							}else{
								isTumor[i][j][k]=false;
							}
						}
					}
				}
			}
			// Divide voxels within one step of a flagged basin become -2 in mask and count as
			// tumour.
			for(int i =0; i<mask.length; i++){
				for(int j =0; j<mask[0].length; j++){
					for(int k =0; k<mask[0][0].length; k++){
						if( (mask[i][j][k]==0) ){
							for(int a =-1; a<=1;a++){
						    	for(int b =-1; b<=1;b++){
						        	for(int c =-1; c<=1;c++){
						        		try{
						        			if(isTumor[i+a][j+b][k+c]) mask[i][j][k] = -2;
						        		}catch (Exception e) {}
						        	}
						    	}
						    }
			}}}}
			for(int i =0; i<mask.length; i++){
				for(int j =0; j<mask[0].length; j++){
					for(int k =0; k<mask[0][0].length; k++){
						if(mask[i][j][k]==-2){
							isTumor[i][j][k]= true;
						}
					}
				}
			}

			return isTumor;
		}
		
		/**
		 * For each positive voxel, collects the positive values among its 27 neighbours (itself
		 * included) and keeps the smallest of them. Voxels that are zero or negative stay 0.
		 */
		public double[][][] medianMin(double[][][] m){
			double[][][] matres = new double[m.length][m[0].length][m[0][0].length];
			int taille=1;
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						matres[i][j][k]=0.0;
					}
				}
			}
			for(int i =0; i<m.length; i++){
				for(int j =0; j<m[0].length; j++){
					for(int k =0; k<m[0][0].length; k++){
						if(m[i][j][k]>0){
							int count = 0;
							for(int x =-taille; x<=taille;x++){
					        	for(int y =-taille; y<=taille;y++){
					            	for(int z =-taille; z<=taille;z++){
					            		try{
					            			if(m[i+x][j+y][k+z]>0) count++;
					            		}catch (Exception e) {}
					            	}
					        	}
					        }
							// count is at least 1, because the centre voxel itself is positive.
							double[] v = new double[count];
							int cpt=0;
							for(int x =-taille; x<=taille;x++){
					        	for(int y =-taille; y<=taille;y++){
					            	for(int z =-taille; z<=taille;z++){
					            		try{
					            			if(m[i+x][j+y][k+z]>0){
					            				v[cpt]=m[i+x][j+y][k+z];
					            				cpt++;
					            			}
					            		}catch (Exception e) {} 
					            	}
					        	}
					        }
							// After sorting, v[0] is the minimum. Example: values 5, 2 and 9 give
							// 2.
							Arrays.sort(v);
							matres[i][j][k]=v[0];
						}
					}
				}
			}


			return matres;
		}
	
	}
	
	
	
}
