/*
 * Opens a Swing window that keeps a list of images, and beside each image a row with a time text
 * field, a "(t)" label and a "Clr n" button. A thread started by the constructor checks the static
 * MesImages.image list every 500 ms. It drops the rows of images whose windows were closed, and
 * adds a row when the list grew by exactly one. Every button sends its clicks to one
 * ActionButtonTumeur listener. That listener adds, loads or simulates images, and runs analyses:
 * voxel sums, voxel curves, PCA, ICA, and a two-class fuzzy c-means whose results go to a CSV
 * file. The thread and the listener lock the same listener object and set the
 * isbeingEvent/isbeingThread flags, so only one of them edits the row lists at a time.
 */
package classes;

import Jama.Matrix;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImageAnalysis extends Thread {
	
	/**
	 * Vertical pitch of the image rows in pixels; each row is drawn 70% of it tall (30 gives 21),
	 * and repaint lowers it by 4 per call while the frame is taller than 1000, never below 5.
	 */
	int spacer=30;
	JLabel tumeur=new JLabel("Image");
	/**
	 * These three lists run parallel to the image list: index t in each belongs to image t, and
	 * every add or remove changes all three together.
	 */
	ArrayList<JTextField> timetumeur;
	ArrayList<JLabel> minuttumeur;
	ArrayList<JButton> closetumeur;
	/**
	 * Set by actionPerformed and run while they hold the listener's lock, and both reset to false
	 * when either one finishes.
	 */
	boolean isbeingEvent=false;
	boolean isbeingThread=false;
	JButton importI=new JButton("liste");	
	JButton addtumeur=new JButton("ADD");
	JButton superpose=new JButton("superpose");
	JButton imsimule=new JButton("im_simule");
	JButton test=new JButton("test");
	JButton pca=new JButton("PCA");
	JButton ica=new JButton("ICA");
	JButton lma=new JButton("LMA");
	JButton fcmeans=new JButton("FCMeans");
	int sizeW=300;
	int sizeH=130;
	JFrame frame;
	/**
	 * The single listener for every button; its monitor is also the lock that the polling thread
	 * takes.
	 */
	ActionButtonTumeur actionButtonTumeur=new ActionButtonTumeur();
	/**
	 * The panel uses absolute positioning (null layout). superpose, test, PCA, ICA, LMA and
	 * FCMeans get their listener here, but they are placed and added to the panel only by repaint,
	 * so they appear after the first row is added.
	 */
	public ImageAnalysis(){
		frame=new JFrame("Image analysis");frame.setSize(sizeW,sizeH);
		// The panel is a static field of OrganSegmentation that repaint, run and the listener all
		// use, so building another window replaces the panel they draw on.
		OrganSegmentation.pane=new JPanel();OrganSegmentation.pane.setLayout(null);
		
		timetumeur=new ArrayList<JTextField>();
		closetumeur=new ArrayList<JButton>();
		minuttumeur=new ArrayList<JLabel>();
		
		tumeur.setBounds(70, 10, 60, 20); OrganSegmentation.pane.add(tumeur);
		int posit=40;

		importI.setBounds(140, posit, 100, 20);importI.addActionListener(actionButtonTumeur); OrganSegmentation.pane.add(importI);
		addtumeur.setBounds(20, posit, 100, 20);addtumeur.addActionListener(actionButtonTumeur); OrganSegmentation.pane.add(addtumeur);superpose.addActionListener(actionButtonTumeur); 
		imsimule.setBounds(20, posit+25, 100, 20);imsimule.addActionListener(actionButtonTumeur); OrganSegmentation.pane.add(imsimule);
		test.addActionListener(actionButtonTumeur);pca.addActionListener(actionButtonTumeur);ica.addActionListener(actionButtonTumeur);lma.addActionListener(actionButtonTumeur);fcmeans.addActionListener(actionButtonTumeur);

		posit=40;
		frame.getContentPane().add(OrganSegmentation.pane, BorderLayout.CENTER);frame.setVisible(true);
		// Launches run on a new thread once the frame is visible.
		start();
	}
	/**
	 * Lays the window out again from the current lists: it removes every row, makes new close
	 * buttons numbered by position so each "Clr t" label matches its index, and then stacks the
	 * fixed buttons below. Example with two rows and spacer 30: rows at 40 and 70, ADD/liste at
	 * 100, im_simule at 125, superpose/test at 150, PCA/ICA/LMA at 180, FCMeans at 210, so the
	 * frame height is 240+70=310.
	 */
	private void repaint(){
		int maxposit=0;
		int height=frame.getSize().height;	
		if(height>1000){
			spacer-=4;if(spacer<5) spacer=5;
		}
		
		int posit=40;
		for(int t=0;t<timetumeur.size();t++){		
			closetumeur.get(t).setVisible(false);OrganSegmentation.pane.remove(closetumeur.get(t));
		}
		closetumeur.clear();
		// Each row is removed before it is re-added, so no component sits on the panel twice after
		// repeated calls.
		for(int t=0;t<timetumeur.size();t++){		
			closetumeur.add(new JButton("Clr "+t));closetumeur.get(t).addActionListener(actionButtonTumeur);					
			timetumeur.get(t).setVisible(false);OrganSegmentation.pane.remove(timetumeur.get(t));
			minuttumeur.get(t).setVisible(false);OrganSegmentation.pane.remove(minuttumeur.get(t));					

			timetumeur.get(t).setBounds(20, posit, 30, (int)(spacer*.7));
			minuttumeur.get(t).setBounds(60, posit, 30, (int)(spacer*.7));closetumeur.get(t).setBounds(100, posit, 80, (int)(spacer*.7));

			OrganSegmentation.pane.add(timetumeur.get(t));OrganSegmentation.pane.add(minuttumeur.get(t));OrganSegmentation.pane.add(closetumeur.get(t));				
			timetumeur.get(t).setVisible(true);minuttumeur.get(t).setVisible(true);closetumeur.get(t).setVisible(true);		
			posit+=spacer;
		}
		addtumeur.setVisible(false);OrganSegmentation.pane.remove(addtumeur);addtumeur.setBounds(20, posit, 100, 20);OrganSegmentation.pane.add(addtumeur);addtumeur.setVisible(true);
		importI.setVisible(false);OrganSegmentation.pane.remove(importI);importI.setBounds(140, posit, 100, 20);OrganSegmentation.pane.add(importI);importI.setVisible(true);
		imsimule.setVisible(false);OrganSegmentation.pane.remove(imsimule);imsimule.setBounds(20, posit+25, 100, 20);OrganSegmentation.pane.add(imsimule);imsimule.setVisible(true);
		posit+=50;
		
		superpose.setVisible(false);OrganSegmentation.pane.remove(superpose);superpose.setBounds(20, posit, 150, 20);OrganSegmentation.pane.add(superpose);superpose.setVisible(true);
		test.setVisible(false);OrganSegmentation.pane.remove(test);test.setBounds(180, posit, 90, 20);OrganSegmentation.pane.add(test);test.setVisible(true);
		posit+=30;
		pca.setVisible(false);OrganSegmentation.pane.remove(pca);pca.setBounds(20, posit, 75, 20);OrganSegmentation.pane.add(pca);pca.setVisible(true);
		ica.setVisible(false);OrganSegmentation.pane.remove(ica);ica.setBounds(105, posit, 75, 20);OrganSegmentation.pane.add(ica);ica.setVisible(true);
		lma.setVisible(false);OrganSegmentation.pane.remove(lma);lma.setBounds(190, posit, 80, 20);OrganSegmentation.pane.add(lma);lma.setVisible(true);
		posit+=30;
		fcmeans.setVisible(false);OrganSegmentation.pane.remove(fcmeans);fcmeans.setBounds(20, posit, 150, 20);OrganSegmentation.pane.add(fcmeans);fcmeans.setVisible(true);
		posit+=30;
		if(posit>maxposit)
			maxposit=posit;
		
		// Only the height follows the content; the width stays fixed at sizeW.
		frame.setSize(sizeW, maxposit+70);
	}
	/**
	 * Polls twice a second and ends the thread once the frame is no longer visible.
	 */
	public void run(){
		while(true){
			try{
				Thread.sleep(500);
				if(!frame.isVisible()) return;
				// actionPerformed is a synchronized method on the same object, so this block and a
				// button handler never run at the same time.
				synchronized(actionButtonTumeur){
				// Because isbeingThread is set just before the test, the test reduces to
				// !isbeingEvent. If an exception skips the reset below, isbeingThread stays true,
				// and the next click is refused with the "Commande annulée" message, which then
				// clears both flags.
				isbeingThread=true;											
				if(!isbeingEvent&&isbeingThread){							
					// After a removal the list shifts left, so i-- makes the loop check the same
					// index again.
					for(int i=0;i<MesImages.image.size();i++){
						if(!MesImages.image.get(i).imp.isVisible()){
							MesImages.image.remove(i);
							// The description list may be shorter than the image list, so it is
							// trimmed only when it has that index.
							if (i<MesImages.description.size()) MesImages.description.remove(i);
							closetumeur.get(i).setVisible(false);OrganSegmentation.pane.remove(closetumeur.get(i));closetumeur.remove(i);
							timetumeur.get(i).setVisible(false);OrganSegmentation.pane.remove(timetumeur.get(i));timetumeur.remove(i);
							minuttumeur.get(i).setVisible(false);OrganSegmentation.pane.remove(minuttumeur.get(i));minuttumeur.remove(i);							
							repaint();
							i--;
						}
					}
					// Only a growth of exactly one image gets a new row here; any other mismatch
					// is left as it is.
					if(MesImages.image.size()!=closetumeur.size()){
						if(MesImages.image.size()==closetumeur.size()+1){
							if(timetumeur.size()==0){
								// The new time is the previous field's integer plus one ("5" gives
								// "6"); when the previous text is not an integer it is copied
								// unchanged ("abc" stays "abc").
								timetumeur.add(new JTextField("1"));
							}else{
								try{
									timetumeur.add(new JTextField(""+(Integer.valueOf(timetumeur.get(timetumeur.size()-1).getText())+1)));
								}catch(Exception er){
									timetumeur.add(new JTextField(""+(timetumeur.get(timetumeur.size()-1).getText())));
								}
							}
							minuttumeur.add(new JLabel("(t)"));
							closetumeur.add(new JButton("Clr "+closetumeur.size()));
							closetumeur.get(closetumeur.size()-1).addActionListener(actionButtonTumeur);
							repaint();	
						}
					}								
				}
				isbeingThread=false;isbeingEvent=false;
				}
			}
			catch(Exception h){
				IJ.log("Attention, il est conseillé d'utiliser la commande 'ADD' pour ajouter des images");
				IJ.log("Probleme identification d'images Thread...");IJ.log("Il est vivement conseillé de relancer le programme");
			}
		}


	}

	/**
	 * Handles every button by its action command. Its tumeur field reaches the same static image
	 * list that run reads through MesImages.image.
	 */
	class ActionButtonTumeur implements ActionListener{
		public MesImages tumeur=new MesImages();
		public synchronized void actionPerformed(ActionEvent event){			
			isbeingEvent=true;
			// A click that arrives while the thread flag is set is refused and logged, not queued.
			if(isbeingEvent&&!isbeingThread){
				
				String label=event.getActionCommand();
				// Same purge of closed image windows as in run, so the indexes that the commands
				// below use match the row lists.
				for(int i=0;i<tumeur.image.size();i++){
					if(!tumeur.image.get(i).imp.isVisible()){
						tumeur.image.remove(i);
						if (i<tumeur.description.size()) tumeur.description.remove(i);
						closetumeur.get(i).setVisible(false);OrganSegmentation.pane.remove(closetumeur.get(i));closetumeur.remove(i);
						timetumeur.get(i).setVisible(false);OrganSegmentation.pane.remove(timetumeur.get(i));timetumeur.remove(i);
						minuttumeur.get(i).setVisible(false);OrganSegmentation.pane.remove(minuttumeur.get(i));minuttumeur.remove(i);	
						repaint();
						i--;
					}					
				}	
				
				// ADD loads one image through the MesImages prompt and appends a row numbered
				// after the previous time.
				if(label.equals("ADD")){
					tumeur.addTIF();
					if(timetumeur.size()==0){
						timetumeur.add(new JTextField("1"));
					}else{
						try{
							timetumeur.add(new JTextField(""+(Integer.valueOf(timetumeur.get(timetumeur.size()-1).getText())+1)));
						}catch(Exception er){
							timetumeur.add(new JTextField(""+(timetumeur.get(timetumeur.size()-1).getText())));
						}
					}
					minuttumeur.add(new JLabel("(t)"));
					closetumeur.add(new JButton("Clr "+closetumeur.size()));
					closetumeur.get(closetumeur.size()-1).addActionListener(this);
					repaint();	
				}else
					if(label.equals("liste")){
						try {
								
							OpenDialog od = new OpenDialog("Ouvrir le fichier contenant les chemins des images", null);
							if (od.getPath()!=null) { 
								String path=od.getDirectory()+od.getFileName();
								InputStream ips=new FileInputStream(path); 
								InputStreamReader ipsr=new InputStreamReader(ips);
								BufferedReader br=new BufferedReader(ipsr);
								String ligne;boolean firstline=true;
								while ((ligne=br.readLine())!=null){
									File ip=new File(ligne);
									if(ip.exists()){																			
										try{tumeur.addTIF(ligne);}catch(Exception ee){IJ.log("WARNING : le fichier doit contenir les chemins d'une liste d'images");continue;}
										if(timetumeur.size()==0){
											timetumeur.add(new JTextField("1"));
										}else{
											try{
												timetumeur.add(new JTextField(""+(Integer.valueOf(timetumeur.get(timetumeur.size()-1).getText())+1)));
											}catch(Exception er){
												timetumeur.add(new JTextField(""+(timetumeur.get(timetumeur.size()-1).getText())));
											}
										}
										minuttumeur.add(new JLabel("(t)"));
										closetumeur.add(new JButton("Clr "+closetumeur.size()));
										closetumeur.get(closetumeur.size()-1).addActionListener(this);
										repaint();			 		
									}else{
										if(ligne.length()>5) IJ.log("file not found : "+ligne);						
									}
								}	
								br.close();
							}
						} catch (Exception ee) {IJ.log("WARNING : Exception : proble lecture fichier");				}

					}else
						if(label.equals("im_simule")){
							// Builds six synthetic 16x16x1 frames, and gives them the times 0 to 5
							// whatever the times of the existing rows are.
							int nbim=6;
							for(int i=0;i<nbim;i++){

								timetumeur.add(new JTextField(""+i));
								minuttumeur.add(new JLabel("(t)"));
								closetumeur.add(new JButton("Clr "+closetumeur.size()));
								closetumeur.get(closetumeur.size()-1).addActionListener(this);
								double m[][][]=new double[16][16][1];
								double mm[][][]=new double[16][16][1];
								for(int j=0;j<16;j++){
									for(int jj=0;jj<16;jj++){
										m[j][jj][0]=0;
									}
								}			
								// Two bright bars on rows 5-6 and 9-10, columns 4-11: the first
								// rises as sqrt(i+1)+3 (4 at i=0, about 5.45 at i=5) and the
								// second falls as sqrt(7)-sqrt(i+1)+3 (about 4.65 at i=0, about
								// 3.20 at i=5).
								for(int j=5;j<7;j++){
									for(int jj=4;jj<12;jj++){
										m[j][jj][0]=Math.sqrt(i+1)+3;
									}
								}
								for(int j=9;j<11;j++){
									for(int jj=4;jj<12;jj++){
										m[j][jj][0]=Math.sqrt(nbim+1)-Math.sqrt(i+1)+3;
									}
								}
								Traitement t=new Traitement();
								double[] sizeVoxelXYZ={0.5,0.5,1};
								double[][][] filt=t.makeGaussianFilter(1, sizeVoxelXYZ, 0.01);								
								for(int j=0;j<16;j++){
									for(int jj=0;jj<16;jj++){
										double som=0;int num=0;
										// The kernel is centred on the pixel, and only its middle
										// z plane is used. Taps that fall outside the 16x16 array
										// throw and are skipped, and num counts only the taps that
										// fit, so border pixels are averaged over fewer taps.
										for(int k=0,jk=-filt.length/2;k<filt.length;k++,jk++){
											for(int kk=0,jjkk=-filt[0].length/2;kk<filt[0].length;kk++,jjkk++){
												try{som+=m[j+jk][jj+jjkk][0]*filt[k][kk][0+filt[0][0].length/2];num++;}catch(Exception e){}
											}
										}
										mm[j][jj][0]=som/num;
									}
								}
								// Multiplies each pixel by a Gaussian factor with mean 1 and
								// standard deviation 0.05.
								Random rand=new Random();
								for(int j=0;j<16;j++){
									for(int jj=0;jj<16;jj++){
										mm[j][jj][0]*=((rand.nextGaussian()/20.)+1);
									}
								}
								MonImage image=new MonImage();								
								// The matrix is shown first so that the resulting ImagePlus can be
								// wrapped with its size and voxel size before it joins the list.
								ImagePlus imp=image.display(mm);								
								int[] sizeImage={16,16,1};
								image=new MonImage(imp, sizeImage , sizeVoxelXYZ);								
								tumeur.addMonImage(image);																
							}							
							repaint();	
						}else 
							if(label.startsWith("Clr")){
								for(int t=0;t<timetumeur.size();t++){		
									if(label.equals("Clr "+t)){			
										tumeur.image.get(t).closeImage();																
										tumeur.removeClosedImages();				
										closetumeur.get(t).setVisible(false);OrganSegmentation.pane.remove(closetumeur.get(t));closetumeur.remove(t);
										timetumeur.get(t).setVisible(false);OrganSegmentation.pane.remove(timetumeur.get(t));timetumeur.remove(t);
										minuttumeur.get(t).setVisible(false);OrganSegmentation.pane.remove(minuttumeur.get(t));minuttumeur.remove(t);										
										repaint();
									}
								}
							}else if(label.equals("superpose")){
								superpose();
							}else if(label.equals("test")){
								test();
							}else if(label.equals("PCA")){
								pca();
							}else if(label.equals("ICA")){
								ica();
							}else if(label.equals("LMA")){
								icatot();
							}else
								if(label.equals("FCMeans")){
									try{
									IJ.log("Merci de sélectionner le fichier d'enregistrement des résultats");
										JFileChooser dialogue;
										// The chooser starts in the first image's directory; if
										// that fails, for example with an empty list, it starts in
										// the working directory.
										try{	dialogue=new JFileChooser(new File(tumeur.image.get(0).dir));	}catch(Exception e){	dialogue=new JFileChooser(new File("."));			}
										int x = dialogue.showOpenDialog(null);
								
									  if(x==JFileChooser.APPROVE_OPTION){
											File fichier= dialogue.getSelectedFile();String fil=fichier.getPath();
											// ".csv" is appended only when the path has no ".csv"
											// anywhere in it.
											int posit=fil.lastIndexOf(".csv");if(posit==-1) fil+=".csv";
											String[] result=new String[tumeur.image.size()+1]; result[0]="ID;time;area_(nb_pix);volume_(mL);concentration_(AU/mL);somme_segmentee;somme_totale;maxi";	
											for(int i=0;i<tumeur.image.size();i++){
												double[][][] mat= tumeur.image.get(i).getMatrice();
												int nb_cl=2;
												double[] r=FCM(mat,nb_cl);												
												// Columns come from FCM's result for the brighter
												// class. Example: a weighted count of 100 voxels of
												// 0.5x0.5x1 gives volume 25, and a weighted sum of
												// 500 gives a concentration of 500/25=20.
												result[i+1]=""+i+";"+timetumeur.get(i).getText()+";"+r[0]+";"+r[0]*(tumeur.image.get(i).sizeVoxel[0]*tumeur.image.get(i).sizeVoxel[1]*tumeur.image.get(i).sizeVoxel[2])+";"+(r[1]/(r[0]*(tumeur.image.get(i).sizeVoxel[0]*tumeur.image.get(i).sizeVoxel[1]*tumeur.image.get(i).sizeVoxel[2])))+";"+r[1]+";"+r[3]+";"+r[2];
											}											
											PrintWriter sortie;
											sortie = new PrintWriter( new FileWriter(fil,false));
											for(int line=0; line<result.length; line++){ sortie.println(""+ result[line]);}							
											IJ.log("Well done !");
										
											sortie.close();
									  }else if(x==JFileChooser.CANCEL_OPTION){
											IJ.log("operation annulé");
										}
										else{
											IJ.log("WARNING : proble enregistrement fichier (showOpenDialog)");
										}
									}catch(Exception ee){IJ.log("WARNING : Exception : proble enregistrement fichier");}
								}
			}else{
				IJ.log("Commande annulée, Pardon, veuillez la relancer");
			}
			// Clears both flags whichever branch ran, including the refused one.
			isbeingThread=false;isbeingEvent=false;
		}		
		/**
		 * Flattens each image into one row of an images-by-voxels matrix, in x, y, z order with z
		 * changing fastest, using the first image's dimensions for all images. It then shows rows
		 * 0 to 2 of the PCA result, each reshaped to those dimensions and shifted by +100.
		 */
		private void pca() {
			double[][][][] m=new double[tumeur.image.size()][][][];//matImage
			for(int j=0;j<tumeur.image.size();j++){
				m[j]=tumeur.image.get(j).getMatrice();
			}		
			double[][] mat=new double[tumeur.image.size()][m[0].length*m[0][0].length*m[0][0][0].length];
			int k=0;
			for(int i=0;i<m[0].length;i++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=0;iii<m[0][0][0].length;iii++){
						for(int j=0;j<tumeur.image.size();j++){
							mat[j][k]=m[j][i][ii][iii];
						}
						k++;
					}
				}
			}		
			MyIPCA pca=new MyIPCA();
			double[][] mpca=pca.pca(mat);
			int nb_dim=3;//dimension at the end
			double[][][][] matres=new double[nb_dim][m[0].length][m[0][0].length][m[0][0][0].length];
			k=0;
			for(int i=0;i<m[0].length;i++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=0;iii<m[0][0][0].length;iii++){						
						for(int j=0;j<nb_dim;j++){
							matres[j][i][ii][iii]=mpca[j][k]+100;
						}
						k++;
					}
				}
			}
			MonImage mi=new MonImage();
			for(int i=0;i<nb_dim;i++){
				mi.display(matres[i]);
			}						
		}
		/**
		 * Reads only z slice 22, so every image needs a depth of at least 23. Here mat is images x
		 * pixels, the layout used in pca and ica.
		 */
		private void icatot() {
			double[][][][] m=new double[tumeur.image.size()][][][];//matImage
			for(int j=0;j<tumeur.image.size();j++){
				m[j]=tumeur.image.get(j).getMatrice();
			}
			// One value per (x, y) position, since only slice 22 is taken.
			int i=m[0].length*m[0][0].length*1;			
			double[][] mat=new double[tumeur.image.size()][i];
			int k=0;
			for(int i1=0;i1<m[0].length;i1++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=22;iii<22+1;iii++){
						for(int j=0;j<tumeur.image.size();j++){
							mat[j][k]=m[j][i1][ii][iii];
						}
						k++;
					}
				}
			}
			int nb_dim=2;//dimension at the end
            
            double[][] mma = new double[][]{
			 { 6., 8., 6., 14.5, 14., 11., 5.5, 13., 9.}, 
			 { 6., 8., 7., 14.5, 14., 10., 7., 12.5, 9.5}, 
			 { 5., 8., 11., 15.5, 12., 5.5, 14., 8.5, 12.5}, 
			 { 5.5, 8., 9.5, 15., 12.5, 7., 11.5, 9.5, 12.}};
			MyIPCA myica=new MyIPCA();
			double[][] mica=myica.ica(mat,nb_dim);
			// Each component becomes a one-slice volume shifted by +10; its values are also
			// logged, one line per x.
			double[][][][] matres=new double[nb_dim][m[0].length][m[0][0].length][1];
			for(int j=0;j<nb_dim;j++){
                IJ.log("mat : "+j);
				k=0;
                for(int i1=0;i1<m[0].length;i1++){
                    String s="";
					for(int ii=0;ii<m[0][0].length;ii++){
						for(int iii=0;iii<1;iii++){	
							matres[j][i1][ii][iii]=mica[j][k]+10;
                            s+=mica[j][k]+" ";
						}
						k++;
					}
                    IJ.log(""+s);
				}
                IJ.log("");IJ.log("");
			}			
			MonImage mi=new MonImage();
			for(int i1=0;i1<nb_dim;i1++){
				mi.display(matres[i1]);
			}						
		}
		/**
		 * Flattens the images as pca does, then smooths each voxel's time course. The course is
		 * passed as an images-by-1-by-1 volume through Traitement.waveletATrous with a Gaussian
		 * filter of width 1.5 and level 2, and written back before two ICA components are shown.
		 */
		private void ica() {
			double[][][][] m=new double[tumeur.image.size()][][][];//matImage
			for(int j=0;j<tumeur.image.size();j++){
				m[j]=tumeur.image.get(j).getMatrice();
			}		

			double[] cour1=new double[tumeur.image.size()];
			double[] cour2=new double[tumeur.image.size()];
			double[][] mat=new double[tumeur.image.size()][m[0].length*m[0][0].length*m[0][0][0].length];
			IJ.log("t"+m[0][0][0].length);
			int k=0;
			for(int i=0;i<m[0].length;i++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=0;iii<m[0][0][0].length;iii++){
						for(int j=0;j<tumeur.image.size();j++){
							mat[j][k]=m[j][i][ii][iii];
						}
						k++;
					}
				}
			}
			int nb_dim=2;//dimension at the end
			// A random voxel index whose smoothed course is copied into cour2.
			int place=(int)(m[0].length*m[0][0].length*m[0][0][0].length*Math.random());
			double[] tu={1,1,1};
			Traitement t=new Traitement();
			double[][][] f=t.makeGaussianFilter(1.5, tu,.1);
			for(int i=0;i<m[0].length*m[0][0].length*m[0][0][0].length;i++){
				double[][][] filt=new double[tumeur.image.size()][1][1];
				for(int j=0;j<tumeur.image.size();j++){
					filt[j][0][0]=mat[j][i];
					cour1[j]=filt[j][0][0];
				}
				
				filt=t.waveletATrous(filt, f, 2);
				
				// Logs the raw time course of every voxel whose flat index leaves 7 when divided
				// by 16.
				if(i%16==7){
					String s="";for(int j=0;j<tumeur.image.size();j++) s+=cour1[j]+" ";IJ.log(""+s);
				}
				
				for(int j=0;j<tumeur.image.size();j++){
					mat[j][i]=filt[j][0][0];
					if(place==i){
						cour2[j]=mat[j][place];
					}
				}
			}
			IJ.log(""+mat[0][0]);
			IJ.log(""+mat[1][0]);
			IJ.log(""+mat[0][1]);
			double[][] mma = new double[][]{
			 { 6., 8., 6., 14.5, 14., 11., 5.5, 13., 9.}, 
			 { 6., 8., 7., 14.5, 14., 10., 7., 12.5, 9.5}, 
			 { 5., 8., 11., 15.5, 12., 5.5, 14., 8.5, 12.5}, 
			 { 5.5, 8., 9.5, 15., 12.5, 7., 11.5, 9.5, 12.}};
			MyIPCA myica=new MyIPCA();
			double[][] mica=myica.ica(mat,nb_dim);
			double[][][][] matres=new double[nb_dim][m[0].length][m[0][0].length][m[0][0][0].length];
			IJ.log("leng "+matres.length+"  "+matres[0].length+"   "+m[0][0].length+"   "+m[0][0][0].length);
			k=0;
			for(int i=0;i<m[0].length;i++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=0;iii<m[0][0][0].length;iii++){	
						for(int j=0;j<nb_dim;j++){
							matres[j][i][ii][iii]=mica[j][k];
						}
						k++;
					}
				}
			}
			MonImage mi=new MonImage();
			for(int ii=0;ii<nb_dim;ii++){
				mi.display(matres[ii]);
			}			
		}
		
		/**
		 * Uses only voxels where at least one image exceeds 2 (a course of 1, 3, 0 is kept), in a
		 * voxels-by-images matrix, which is the transpose of pca and ica. Three ICA components are
		 * read back as mica[k][j] with +100, and the unselected voxels are set to 0.
		 */
		private void icalent() {
			double[][][][] m=new double[tumeur.image.size()][][][];//matImage
			for(int j=0;j<tumeur.image.size();j++){
				m[j]=tumeur.image.get(j).getMatrice();
			}		

			double seuil=2;
			int nb=0;
			for(int i=0;i<m[0].length;i++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=0;iii<m[0][0][0].length;iii++){
						boolean bb=false;
						for(int j=0;j<tumeur.image.size();j++){
							if(m[j][i][ii][iii]>seuil){
								bb=true;
							}
						}
						if(bb) nb++;
					}
				}
			}
			System.out.println("nb : "+nb);
			double[][] mat=new double[nb][tumeur.image.size()];
			int k=0;
			for(int i=0;i<m[0].length;i++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=0;iii<m[0][0][0].length;iii++){
						boolean bb=false;
						for(int j=0;j<tumeur.image.size();j++){
							if(m[j][i][ii][iii]>seuil){
								bb=true;
							}
						}
						for(int j=0;j<tumeur.image.size();j++){
							if(bb){
								mat[k][j]=m[j][i][ii][iii];
							}
						}
						if(bb) k++;
					}
				}
			}
			int nb_dim=3;//dimension at the end
			
			double[][] mma = new double[][]{
			 { 6., 8., 6., 14.5, 14., 11., 5.5, 13., 9.}, 
			 { 6., 8., 7., 14.5, 14., 10., 7., 12.5, 9.5}, 
			 { 5., 8., 11., 15.5, 12., 5.5, 14., 8.5, 12.5}, 
			 { 5.5, 8., 9.5, 15., 12.5, 7., 11.5, 9.5, 12.}};
			MyIPCA myica=new MyIPCA();
			double[][] mica=myica.ica(mat,nb_dim);
			double[][][][] matres=new double[nb_dim][m[0].length][m[0][0].length][m[0][0][0].length];
			k=0;
			for(int i=0;i<m[0].length;i++){
				for(int ii=0;ii<m[0][0].length;ii++){
					for(int iii=0;iii<m[0][0][0].length;iii++){
						boolean bb=false;
						for(int j=0;j<tumeur.image.size();j++){
							if(m[j][i][ii][iii]>seuil){
								bb=true;
							}
						}
						for(int j=0;j<nb_dim;j++){
							if(bb){
								matres[j][i][ii][iii]=mica[k][j]+100;
							}else{
								matres[j][i][ii][iii]=0;
							}
						}
						if(bb) k++;
					}
				}
			}
			MonImage mi=new MonImage();
			for(int i=0;i<nb_dim;i++){
				mi.display(matres[i]);
			}						
		}
		/**
		 * Runs PCA on the input first, then standardises each row in place with the sample
		 * deviation (n-1), so the caller's array is changed. Row {1,2,3} becomes {-1,0,1}, and a
		 * constant row gives NaN. Both matrices are printed and the standardised rows are
		 * returned.
		 */
		private double[][] acp(double[][] mat) {
			MyIPCA pca=new MyIPCA();
			double[][] res=pca.pca(mat);
			double[] mean=new double[mat.length];
			double[] std=new double[mat.length];
			for(int i=0;i<mat.length;i++){
				mean[i]=0;
				for(int j=0;j<mat[0].length;j++){
					mean[i]+=mat[i][j];
				}
				mean[i]/=mat[0].length;
				std[i]=0;
				for(int j=0;j<mat[0].length;j++){
					std[i]+=Math.pow(mat[i][j]-mean[i],2);
				}
				std[i]/=mat[0].length-1;
				std[i]=Math.sqrt(std[i]);
				for(int j=0;j<mat[0].length;j++){
					mat[i][j]=(mat[i][j]-mean[i])/std[i];
				}
			}
			Matrix mm=new Matrix(mat);
			Matrix nn=new Matrix(res);
			mm=mm.transpose();
			nn=nn.transpose();
			mm.print(9,9);
			nn.print(9,9);
			return mm.transpose().getArray();		
		
		}
		
		
		/**
		 * Adds every image voxel by voxel into the first image's matrix. Voxels missing from a
		 * smaller image are logged and skipped, and voxels of later images that lie outside the
		 * first image's dimensions are ignored. The result goes into image 0 with display range 0
		 * to its maximum, and the other windows are closed, so the next purge removes their rows.
		 */
		private void superpose() {
		
			
			String s="";
			double[][][] m;
			if(tumeur.image.size()>=1){
				m=tumeur.image.get(0).getMatrice();
			}else{
				IJ.log("probleme aucune image trouvee");return;
			}
			for(int i=1;i<tumeur.image.size();i++){
				IJ.showProgress(((float)i)/tumeur.image.size());
				double[][][] mm=tumeur.image.get(i).getMatrice();
				for(int u=0;u<m.length;u++){
					for(int uu=0;uu<m[0].length;uu++){
						for(int uuu=0;uuu<m[0][0].length;uuu++){
							
							try{
								m[u][uu][uuu]+=mm[u][uu][uuu];	
							}
							catch(Exception er){
								IJ.log("warning : images taille differente");
							}
						}
					}
				}
			}
			// maxi starts at 0, so a sum with only negative voxels gets the range 0 to 0.
			double maxi=0;
			for(int u=0;u<m.length;u++){
				for(int uu=0;uu<m[0].length;uu++){
					for(int uuu=0;uuu<m[0][0].length;uuu++){
						if(m[u][uu][uuu]>maxi) maxi=m[u][uu][uuu];
					}
				}
			}
			tumeur.image.get(0).setMatrice(m);
			tumeur.image.get(0).imp.setDisplayRange(0, maxi);
			for(int i=tumeur.image.size()-1;i>=1;i--){
				tumeur.image.get(i).imp.close();
			}
		}

		/**
		 * For six fixed voxels, averages each voxel with its six face neighbours (seven values) in
		 * every image, plots the curve over the images and logs it. Each image must be at least
		 * 16x15x23 for these indexes.
		 */
		private void test() {			
			String s="";
			int x=6;int y=6;int z=21;
			double[] v=new double[tumeur.image.size()];		
			for(int i=0;i<tumeur.image.size();i++){		
				double[][][] m=tumeur.image.get(i).getMatrice();
				v[i]=(m[x][y][z]+
						m[x-1][y][z]+m[x+1][y][z]+
						m[x][y-1][z]+m[x][y+1][z]+
						m[x][y][z-1]+m[x][y][z+1])/7.0;		
				s+=v[i]+" ";
			}
			new TraceurCourbe(v);IJ.log(""+s);
			s="";
			x=2;y=8;z=19;
			 v=new double[tumeur.image.size()];		
			for(int i=0;i<tumeur.image.size();i++){		
				double[][][] m=tumeur.image.get(i).getMatrice();
				v[i]=(m[x][y][z]+
						m[x-1][y][z]+m[x+1][y][z]+
						m[x][y-1][z]+m[x][y+1][z]+
						m[x][y][z-1]+m[x][y][z+1])/7.0;		
				s+=v[i]+" ";
			}
			new TraceurCourbe(v);IJ.log(""+s);
			
			s="";
			x=5;y=12;z=20;
			v=new double[tumeur.image.size()];		
			for(int i=0;i<tumeur.image.size();i++){		
				double[][][] m=tumeur.image.get(i).getMatrice();
				v[i]=(m[x][y][z]+
						m[x-1][y][z]+m[x+1][y][z]+
						m[x][y-1][z]+m[x][y+1][z]+
						m[x][y][z-1]+m[x][y][z+1])/7.0;		
				s+=v[i]+" ";
			}
			new TraceurCourbe(v);IJ.log(""+s);
			
			s="";
			x=14;y=8;z=13;
			v=new double[tumeur.image.size()];		
			for(int i=0;i<tumeur.image.size();i++){		
				double[][][] m=tumeur.image.get(i).getMatrice();
				v[i]=(m[x][y][z]+
						m[x-1][y][z]+m[x+1][y][z]+
						m[x][y-1][z]+m[x][y+1][z]+
						m[x][y][z-1]+m[x][y][z+1])/7.0;		
				s+=v[i]+" ";
			}
			new TraceurCourbe(v);IJ.log(""+s);
			
			s="";
			x=13;y=1;z=10;
			v=new double[tumeur.image.size()];		
			for(int i=0;i<tumeur.image.size();i++){		
				double[][][] m=tumeur.image.get(i).getMatrice();
				v[i]=(m[x][y][z]+
						m[x-1][y][z]+m[x+1][y][z]+
						m[x][y-1][z]+m[x][y+1][z]+
						m[x][y][z-1]+m[x][y][z+1])/7.0;		
				s+=v[i]+" ";
			}
			new TraceurCourbe(v);IJ.log(""+s);
			
			
			s="";
			x=9;y=13;z=5;
			v=new double[tumeur.image.size()];		
			for(int i=0;i<tumeur.image.size();i++){		
				double[][][] m=tumeur.image.get(i).getMatrice();
				v[i]=(m[x][y][z]+
						m[x-1][y][z]+m[x+1][y][z]+
						m[x][y-1][z]+m[x][y+1][z]+
						m[x][y][z-1]+m[x][y][z+1])/7.0;		
				s+=v[i]+" ";
			}
			new TraceurCourbe(v);IJ.log(""+s);
			
			
		}

		/**
		 * Two-or-more-class fuzzy c-means on voxel intensities with fuzzifier 2 and 30 iterations.
		 * The centres start at random in [0, max) and are sorted after every update, so class 0 is
		 * always the darkest and the last class the brightest.
		 */
		private double[] FCM(double[][][] mat, int nb_classe) {
			double somTot=0;
			double m=2;//fuzzifier
			double[][][][] mu=new double[nb_classe][mat.length][mat[0].length][mat[0][0].length];
			int iter=30;
			double maxi=0;for(int i=0;i<mat.length;i++)for(int ii=0;ii<mat[0].length;ii++)for(int iii=0;iii<mat[0][0].length;iii++){somTot+=mat[i][ii][iii];if(mat[i][ii][iii]>maxi) maxi=mat[i][ii][iii];}
			double[]centre=new double[nb_classe];
			for(int j=0;j<nb_classe;j++) centre[j]=Math.random()*maxi;
			Arrays.sort(centre);
			for(int t=0;t<iter;t++){
				//mise à jour appartenance pixelS
				for(int i=0;i<mat.length;i++)for(int ii=0;ii<mat[0].length;ii++)for(int iii=0;iii<mat[0][0].length;iii++){
					for(int j=0;j<nb_classe;j++){
						double somme=0;			
						for(int jj=0;jj<nb_classe;jj++){
							// With m=2 the exponent is 2. Example with centres 2 and 10 and a
							// voxel of 4: class 0 gets 1/(1+(2/6)^2)=0.9 and class 1 gets
							// 1/((6/2)^2+1)=0.1.
							somme+=Math.pow( Math.abs((mat[i][ii][iii]-centre[j]))/ Math.abs((mat[i][ii][iii]-centre[jj])) ,2/(m-1));
						}
						mu[j][i][ii][iii]=1/somme;
					}					
				}
				for(int j=0;j<nb_classe;j++){
					double somme1=0;
					double somme2=0;
					for(int i=0;i<mat.length;i++)for(int ii=0;ii<mat[0].length;ii++)for(int iii=0;iii<mat[0][0].length;iii++){
						somme1+=mat[i][ii][iii]*mu[j][i][ii][iii];
						somme2+=mu[j][i][ii][iii];
					}
					// A class with zero total membership ends the centre update for the rest of
					// that iteration.
					if(somme2==0){
						IJ.log("probleme FCM : somme nulle. algo stopped");break;
					}
					centre[j]=somme1/somme2;
				}
				Arrays.sort(centre);				
			}
			// Voxels brighter than the top centre or darker than the lowest centre get full
			// membership in that class.
			for(int i=0;i<mat.length;i++)for(int ii=0;ii<mat[0].length;ii++)for(int iii=0;iii<mat[0][0].length;iii++){
				if(mat[i][ii][iii]>centre[nb_classe-1]){
					mu[nb_classe-1][i][ii][iii]=1;
					for(int j=0;j<nb_classe-1;j++){
						mu[j][i][ii][iii]=0;
					}
				}
				if(mat[i][ii][iii]<centre[0]){
					mu[0][i][ii][iii]=1;
					for(int j=1;j<nb_classe;j++){
						mu[j][i][ii][iii]=0;
					}
				}
			}
			double[]countvox=new double[nb_classe];double[]sommePonder=new double[nb_classe];
			for(int j=0;j<nb_classe;j++){sommePonder[j]=0;countvox[j]=0;}
			for(int i=0;i<mat.length;i++)for(int ii=0;ii<mat[0].length;ii++)for(int iii=0;iii<mat[0][0].length;iii++){
				for(int j=0;j<nb_classe;j++){
					sommePonder[j]+=mu[j][i][ii][iii]*mat[i][ii][iii];
					countvox[j]+=mu[j][i][ii][iii];
				}
			}
			
			IJ.log("id     nb_pix     volume(ml)                Total_concentration              mean_concentration            max");
			// The logged volume uses the fixed factor 0.666*0.666 per voxel, not the image's voxel
			// size.
			for(int j=0;j<nb_classe;j++)
				IJ.log(""+j+"  "+countvox[j]+"  "+countvox[j]*(0.666)*(0.666)+"  "+sommePonder[j]+"  "+ (sommePonder[j]/(countvox[j]*(0.666)*(0.666)))+"  "+maxi);
			IJ.log("");
			double res[]=new double[4];
			// The FCMeans export reads these four slots: weighted count of the brightest class,
			// its weighted sum, the maximum and the total sum.
			res[0]=countvox[countvox.length-1];res[1]=sommePonder[countvox.length-1];res[2]=maxi;res[3]=somTot;
			return res;
		}
	}	
}
