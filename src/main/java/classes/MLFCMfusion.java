/*
 * Drives a lesion segmentation of one open 3D image in ImageJ through a small Swing window. The
 * FUSIONepaisseur button runs recalage(), which resamples the 3D stack onto the grid of a 2D
 * height map, draws a thickness outline stack, merges the two into a composite renamed SeedImage,
 * saves it, and stores the linear 2D-to-3D mapping in AX, BX, AY, BY and AZ. The ADD buttons turn
 * ROI points drawn on SeedImage into tumour or background seeds through that mapping, so
 * recalage() must run first. The MLFCM button crops around the tumour seeds, builds a
 * seed-distance prior, calls deconvolutionFCMwithMAP, keeps the seeded regions with a watershed,
 * logs per-class figures and shows an overlay. The Save buttons then write the masked and cleaned
 * result held in the static fields.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Holds the window plus the static state that the nested listeners share: the two parameter
 * fields, the last FCM and watershed results, the report text and the mapping coefficients.
 */
public class MLFCMfusion {

		/**
		 * Static so that ActionListenerMLFCM can read the text when MLFCM is clicked; the initial
		 * texts are not numbers, so an untouched field makes the listener fall back to its default
		 * value.
		 */
		public static JTextField lambdaPane=new JTextField("Lambda");
		public static JTextField iterMaxPane=new JTextField("NbIterMax");
		/**
		 * Set by the MLFCM action; valide() and valideSavePath() change this array in place, so a
		 * second save works on values that are already masked.
		 */
		public static double[][][] resultFCM;
		/**
		 * Watershed labels per voxel: 0 for background, 1 for a contour voxel next to tumour, 2
		 * for tumour.
		 */
		public static double[][][] resultWAT;
		/**
		 * Semicolon-separated report, rebuilt on each MLFCM run and written to the _MLFCM.txt file
		 * by valide().
		 */
		public static String resultat;

	/**
	 * Lays out every control with absolute pixel bounds in a 400x400 frame and wires each button
	 * to its listener; the frame is shown at the end of the constructor.
	 */
	public MLFCMfusion() {

		JFrame frame = new JFrame("MLFCM");

		int sizeW=400;
		int sizeH=400;
		int milieu=sizeW/2;

		frame.setSize(sizeW, sizeH);


		JLabel labeltumeur=new JLabel("Germe Tumeur");
		JButton buttontumeur=new JButton("ADD");
		JButton buttontumeurClear=new JButton("Clr");

		JLabel germes=new JLabel("GERMES");
		JLabel labelhaut=new JLabel("");

		JLabel labelfond=new JLabel("Germe Fond");
		JButton buttonfond=new JButton("ADD");
		JButton buttonfondClear=new JButton("Clr");

		// One listener serves both ADD and Clr; it tells them apart by the button label, which
		// becomes the action command.
		ActionListenerTumeur alt=new ActionListenerTumeur();
		buttontumeur.addActionListener(alt);
		buttontumeurClear.addActionListener(alt);

		ActionListenerBackground alb=new ActionListenerBackground();
		buttonfond.addActionListener(alb);
		buttonfondClear.addActionListener(alb);


		// A null layout makes every setBounds call below an absolute position inside the panel.
		JPanel pane = new JPanel(); pane.setLayout(null);


		// Vertical offset of the seed rows; the GERMES label sits at y=61, the tumour row at y=85
		// and the background row at y=110.
		int p=60;
		JButton buttonFusion=new JButton("FUSIONepaisseur");

		buttonFusion.setBounds(sizeW/4,25,sizeW/2,30);
		pane.add(buttonFusion);

		germes.setBounds(milieu-20,0+1+p,100, 20);
		pane.add(germes);


		labeltumeur.setBounds(20,25 +p,sizeW/3-20, 20);
		buttontumeur.setBounds(sizeW/3,25 +p,milieu-20, 20);
		pane.add(labeltumeur);
		pane.add(buttontumeur);


		labelfond.setBounds(20,50 +p,sizeW/3-20, 20);
		buttonfond.setBounds(sizeW/3,50 +p,milieu-20, 20);
		pane.add(labelfond);
		pane.add(buttonfond);


		buttonfondClear.setBounds(5*sizeW/6-5,50 +p,sizeW/6-10, 20);
		pane.add(buttonfondClear);

		buttontumeurClear.setBounds(5*sizeW/6-5,25 +p,sizeW/6-10, 20);
		pane.add(buttontumeurClear);

		lambdaPane.setBounds(50,80+p,100, 20);
		pane.add(lambdaPane);
		// posit starts at 90, so the NbIterMax field sits at y=170; after the +30 below, MLFCM
		// sits at y=250 and the two save buttons at y=300.
		int posit=30+p;

		iterMaxPane.setBounds(50,80+posit,100, 20);
		pane.add(iterMaxPane);

		posit=posit+30;


		JButton mlfcm= new JButton("MLFCM");
		ActionListenerMLFCM alm=new ActionListenerMLFCM();
		mlfcm.addActionListener(alm);
		mlfcm.setBounds(50,130+posit,sizeW-100,30);
		pane.add(mlfcm);

		JButton apply=new JButton("Save");
		// Separate ActionListenerMLFCM instances are used, but Save and Save as... only reach
		// static methods, so they do not depend on which instance handles them.
		ActionListenerMLFCM alp=new ActionListenerMLFCM();
		apply.addActionListener(alp);
		apply.setBounds(50,180+posit,130,20);
		pane.add(apply);

		JButton apply2=new JButton("Save as...");
		ActionListenerMLFCM alp2=new ActionListenerMLFCM();
		apply2.addActionListener(alp2);
		apply2.setBounds(220,180+posit,130,20);
		pane.add(apply2);

		// The fusion button reuses alp2; its label "FUSIONepaisseur" routes the event to
		// recalage().
		buttonFusion.addActionListener(alp2);

		frame.getContentPane().add(pane, BorderLayout.CENTER);
		frame.setVisible(true);
	}


	/**
	 * Collects tumour seeds as {x, y, z} voxel coordinates in the 3D image grid; the list is
	 * static, so manageROI reads it without needing an instance.
	 */
	static class ActionListenerTumeur implements ActionListener {

		public static ArrayList<int[]> al=new ArrayList<int[]>();

	    @Override
	    public void actionPerformed(ActionEvent event) {
	      String label = event.getActionCommand();
	      // Any command other than "ADD" (that is, Clr) empties the whole list.
	      if(label.equals("ADD")) addPoint();
	      else al.clear();
	    }

		/**
		 * Finds the image described as "SeedImage" (the last one if several are present) and
		 * appends one seed for each vertex of its current ROI polygon, all taken on the current
		 * slice. With no such image, iDcomposite stays -1 and get(-1) throws into the outer catch.
		 * With no ROI, getPolygon is called on null and the inner catch logs the problem.
		 */
		public static void addPoint(){
			MesImages mi=new MesImages();
			mi.removeClosedImages();

			try {
				int iDcomposite=-1;
				for(int y=0;y<MesImages.image.size();y++){
					if(MesImages.image.get(y).description.equals("SeedImage")){
						if(iDcomposite>=0) IJ.log("AIE AIE AIE...probleme : plusieurs images SeedImage detect\u00e9es");
						iDcomposite=y;
					}
				}
				Roi roi = MesImages.image.get(iDcomposite).imp.getRoi();
				try {
				Polygon  p= roi.getPolygon();
				// 0-based stack index of the displayed slice; it is halved before the x mapping
				// below.
				int positZ=MesImages.image.get(iDcomposite).imp.getCurrentSlice()-1;
				for(int i=0;i<p.npoints;i++){
					int [] pp=new int[3];
					// Maps through px3D = px2D*A + B from recalage(). Example: AX=0.5, BX=-10 and
					// slice 41 give positZ 40 and floor(20*0.5-10) = 0. The z coordinate flips the
					// row so that the bottom row of SeedImage maps to z=0. Before recalage() has
					// run, every coefficient is 0 and each seed lands on (0,0,0).
					pp[0]=(int)Math.floor(positZ/2.*AX+BX);
					pp[1]=(int)Math.floor(p.xpoints[i]*AY+BY);
					pp[2]=(int)(Math.round((MesImages.image.get(iDcomposite).imp.getHeight()-p.ypoints[i])*AZ));
					al.add(pp);
				}
				}
				catch(Exception e){
					IJ.log("WHAT ? no seed on seedImage...");
				}
			}
			catch(Exception e){
				IJ.log("no image open... Avez vous mis les germes sur 'SeedImage'");
			}
		}

		/**
		 * Logs every stored seed as three space-separated coordinates.
		 */
		public static void lecturePoint(){
			for(int i=0;i<al.size();i++){
				IJ.log(""+al.get(i)[0]+"   "+al.get(i)[1]+"   "+al.get(i)[2]);
			}
		}
	}


	/**
	 * Same as the tumour listener, but fills the background seed list, which mapBuilding uses as a
	 * distance reference.
	 */
	static class ActionListenerBackground implements ActionListener {

		public static ArrayList<int[]> al=new ArrayList<int[]>();

	    @Override
	    public void actionPerformed(ActionEvent event) {
	      String label = event.getActionCommand();
	      if(label.equals("ADD")) addPoint();
	      else al.clear();
	    }

		public static void addPoint(){
			MesImages mi=new MesImages();
			mi.removeClosedImages();

			try {
				int iDcomposite=-1;
				for(int y=0;y<MesImages.image.size();y++){
					if(MesImages.image.get(y).description.equals("SeedImage")){
						if(iDcomposite>=0) IJ.log("AIE AIE AIE...probleme : plusieurs SeedImage detect\u00e9es");
						iDcomposite=y;
					}
				}

				Roi roi = MesImages.image.get(iDcomposite).imp.getRoi();
				try {
				Polygon p = roi.getPolygon();
				int positZ=MesImages.image.get(iDcomposite).imp.getCurrentSlice()-1;
				for(int i=0;i<p.npoints;i++){
					int [] pp=new int[3];
					pp[0]=(int)Math.floor(positZ/2.*AX+BX);
					pp[1]=(int)Math.floor(p.xpoints[i]*AY+BY);
					pp[2]=(int)(Math.round((MesImages.image.get(iDcomposite).imp.getHeight()-p.ypoints[i])*AZ));
					al.add(pp);
				}
				}
				catch(Exception e){
					IJ.log("WHAT ? no seed on seedImage...");
				}
			}
			catch(Exception e){
				IJ.log("probleme : no seedImage open ?");
			}
		}

		public static void lecturePoint(){
			for(int i=0;i<al.size();i++){
			}
		}
	}


	/**
	 * Runs the fusion, the MLFCM segmentation and the two save actions; the static fields pass
	 * sizes and offsets from recalage() to the later overlay built by recalage(double[][][],
	 * double[][][]).
	 */
	static class ActionListenerMLFCM implements ActionListener {


		/**
		 * Stack of thickness outline slices built by recalage(); the overlay step copies it into a
		 * new image.
		 */
		static ImagePlus IPLepaisseur;
		static ImageStack ISepaisseur;

		/**
		 * fluosizeImage is the size of the source 3D matrix, fluosizeAvantResize the {width,
		 * height, slices} of the rebuilt stack, and fluosizeApresResize the target passed to
		 * resize.
		 */
		static int [] fluosizeImage;
		static int [] fluosizeApresResize;
		static int [] fluosizeAvantResize;

		/**
		 * Slice and column offsets where the source volume was placed in the rebuilt stack, reused
		 * so the overlay lines up with it.
		 */
		static int debutCoupeX;
		static int debutCoupeY;
		static int tyty;

	    /**
	     * Seeds shifted to the crop origin by manageROI; mapBuilding, isNearTheCenter and
	     * isIncludingTheMarks read them during the same MLFCM click, so they are per instance.
	     */
	    ArrayList<int[]> germeT=new ArrayList<int[]>();
	    ArrayList<int[]> germeF=new ArrayList<int[]>();

	    static MonImage monimage;

	    @Override
	    public void actionPerformed(ActionEvent event) {
	      // Routes Save, Save as... and FUSIONepaisseur by label; MLFCM is handled by the separate
	      // test below.
	      String label = event.getActionCommand();
	      if(label.equals("Save")) valide();
	      else
	      if(label.equals("Save as...")) valideSavePath();
	      else if(label.equals("FUSIONepaisseur")) recalage();

	      if(label.equals("MLFCM")){

	  		// Must run first: it sets the XY ROI and the debutZ/finZ range on image 0 and fills
	  		// germeT and germeF. With no tumour seed it only logs, and the return below ends the
	  		// action.
	  		manageROI();//gestion ROI + germes
	  		if(ActionListenerTumeur.al.isEmpty()){return;}
	  		MesImages mi=new MesImages();
	  		mi.removeClosedImages();
	  		double[][][] mat=mi.image.get(0).getMatrice();

	  		int nb_classe=2;
	  		int nbdim=3;


	  		// Both parameters keep their defaults (0.1 and 50) when the text does not parse.
	  		double lambda=0.1;
	  		try{
	  			lambda=Double.valueOf(lambdaPane.getText());
	  		}
	  		catch(Exception e){
	  			IJ.log("Warning : Valeur de LAMBDA illisible / lambda=0.1");
	  		}

	  		int iterMax=50;
	  		try{
	  			iterMax=Integer.valueOf(iterMaxPane.getText());
	  		}
	  		catch(Exception e){
	  			IJ.log("Warning : Valeur de ITERMAX illisible / iterMax=300");
	  		}

	  		// Prior in [0,1], equal to 1 on tumour seeds and 0.5 where a voxel is equally far from
	  		// tumour and background.
	  		double[][][] carte=mapBuilding(mat);

			// Brightest voxel where the prior exceeds 0.5, which means closer to a tumour seed
			// than to any background point; it scales lambda below.
			double maxi=0;
			for(int i=0;i<mat.length;i++)for(int ii=0;ii<mat[0].length;ii++) for(int iii=0;iii<mat[0][0].length;iii++)
				if(carte[i][ii][iii]>0.5)
				if(mat[i][ii][iii]>maxi) maxi=mat[i][ii][iii];

	  		Traitement t=new Traitement();
	        double[] siz=new double[3];
	        siz[0]=1;siz[1]=1;siz[2]=1;t.makeGaussianFilter(2., siz, 0.1);


	  		resultat="";
	  		resultat+="Parametres:\n";
	  		resultat+="nbIterMax;"+iterMax+"\n";
	  		resultat+="lambda;"+lambda+"\n";
	  		resultat+="max;"+maxi+"\n";


	  		Deconvolution dec;
	  		dec=new Deconvolution(mat,1.6,iterMax);
	  		// Example: lambda 0.1 and maxi 200 give 0.0005. If no voxel passed the 0.5 test, maxi
	  		// is 0 and lambda becomes infinite.
	  		lambda=lambda/maxi;
	  		resultat+="lambda/max;"+lambda+"\n";
	  		resultFCM=dec.deconvolutionFCMwithMAP(carte,nb_classe,lambda);
	  		// Per-voxel class index from the FCM run; it must stay in [0, nb_classe) because it
	  		// indexes volume and total.
	  		int[][][] resSegment=dec.segmentation;


	  		resultat+="m;"+dec.m+"\n";

	  		resultat+="nbClasses;"+nb_classe+"\n";
	  		resultat+="Mesures:\n";
	  		resultat+="NumClasse;Moyenne(au/pix);Volume(nbpix);TOTAL(sumIpix)\n";

	  		IJ.log("lambda : "+lambda);

	  		{
		  		resultWAT=watershed(resultFCM);
				double[] volume=new double[nb_classe];
				double[] total=new double[nb_classe];
				for(int c=0;c<nb_classe;c++ ) {
					volume[c]=0;
					total[c]=0;
				}
				for(int i=0;i<resultWAT.length;i++)for(int ii=0;ii<resultWAT[0].length;ii++) for(int iii=0;iii<resultWAT[0][0].length;iii++){
					// Voxels that the watershed labels 0 are forced into class 0, so class 1
					// counts only the seeded region and its contour. volume counts voxels and
					// total sums FCM values for each class.
					if(resultWAT[i][ii][iii]==0) resSegment[i][ii][iii]=0;
					volume[resSegment[i][ii][iii]]++   ;
					total[resSegment[i][ii][iii]]+=   resultFCM[i][ii][iii]   ;
				}
				for(int c=0;c<nb_classe;c++ ) {
					resultat+=c+";"+dec.centre[c]+";"+volume[c]+";"+total[c]+"\n";
				}

	  		}

	  		IJ.log(""+resultat);

	  		MonImage mon=new MonImage();

	  		// Builds the overlay from the stored registration; it needs recalage() to have run
	  		// earlier in the session (ISepaisseur and the size arrays), and it indexes both arrays
	  		// up to fluosizeImage.
	  		recalage(resultFCM,resultWAT);

	  	}
	  }


	/**
	 * Crops around the tumour seeds: their bounding box is grown by 50 voxels on each side and
	 * clamped to the image. Example: seed x values 120..140 give 70..190 if the image is wider
	 * than 190. X and Y become an ImageJ Roi, and Z goes into debutZ/finZ. All seeds are then
	 * re-expressed relative to the box start. Background seeds do not enlarge the box, so they may
	 * fall outside it; they are only used for distances.
	 */
	public void manageROI(){
  		MesImages mi=new MesImages();
		// Minimums start at the image size and maximums at 0, so the first seed always replaces
		// them.
		int xROIdebut=mi.image.get(0).sizeImage[0];
		int xROIfin=0;
		int yROIdebut=mi.image.get(0).sizeImage[1];
		int yROIfin=0;
		int zROIdebut=mi.image.get(0).sizeImage[2];
		int zROIfin=0;

		int nbPT=ActionListenerTumeur.al.size();

		if(nbPT>0){
			for(int i=0; i<nbPT; i++){
				if(ActionListenerTumeur.al.get(i)[0]<xROIdebut) xROIdebut=ActionListenerTumeur.al.get(i)[0];
				if(ActionListenerTumeur.al.get(i)[1]<yROIdebut) yROIdebut=ActionListenerTumeur.al.get(i)[1];
				if(ActionListenerTumeur.al.get(i)[2]<zROIdebut) zROIdebut=ActionListenerTumeur.al.get(i)[2];
				if(ActionListenerTumeur.al.get(i)[0]>xROIfin) xROIfin=ActionListenerTumeur.al.get(i)[0];
				if(ActionListenerTumeur.al.get(i)[1]>yROIfin) yROIfin=ActionListenerTumeur.al.get(i)[1];
				if(ActionListenerTumeur.al.get(i)[2]>zROIfin) zROIfin=ActionListenerTumeur.al.get(i)[2];
			}

			int biais=50;
			xROIdebut=xROIdebut-biais;
			yROIdebut=yROIdebut-biais;
			zROIdebut=zROIdebut-biais;
			xROIfin=xROIfin+biais;
			yROIfin=yROIfin+biais;
			zROIfin=zROIfin+biais;

			if(xROIdebut<0) xROIdebut=0;
			if(yROIdebut<0) yROIdebut=0;
			if(zROIdebut<0) zROIdebut=0;
			if(xROIfin>mi.image.get(0).sizeImage[0]) xROIfin=mi.image.get(0).sizeImage[0];
			if(yROIfin>mi.image.get(0).sizeImage[1]) yROIfin=mi.image.get(0).sizeImage[1];
			if(zROIfin>mi.image.get(0).sizeImage[2]) zROIfin=mi.image.get(0).sizeImage[2];

			int width=xROIfin-xROIdebut;
			int height=yROIfin-yROIdebut;

			mi.image.get(0).debutZ=zROIdebut;
			mi.image.get(0).finZ=zROIfin;

			// The Roi width and height are fin minus debut, so the clamped end acts as an
			// exclusive bound.
			Roi roi= new Roi(xROIdebut,yROIdebut,xROIfin-xROIdebut,yROIfin-yROIdebut);
			mi.image.get(0).setRoi(roi);

			//decalage
			germeT.clear();
			germeF.clear();
			for(int i=0;i<ActionListenerTumeur.al.size();i++){
				int[] g=new int[3];
				g[0]=ActionListenerTumeur.al.get(i)[0]-xROIdebut;
				g[1]=ActionListenerTumeur.al.get(i)[1]-yROIdebut;
				g[2]=ActionListenerTumeur.al.get(i)[2]-zROIdebut;
				germeT.add(g);
			}
			for(int i=0;i<ActionListenerBackground.al.size();i++){
				int[] g=new int[3];
				g[0]=ActionListenerBackground.al.get(i)[0]-xROIdebut;
				g[1]=ActionListenerBackground.al.get(i)[1]-yROIdebut;
				g[2]=ActionListenerBackground.al.get(i)[2]-zROIdebut;
				germeF.add(g);
			}

		}
		else IJ.log("ATTENTION : il faut au moins un germe dans la l\u00e9sion");

}

	/**
	 * For each voxel, distF is the distance to the nearest background seed or to a shell one voxel
	 * outside the array, so the volume border counts as background. distT is the distance to the
	 * nearest tumour seed, and the prior is 1/(1+(distT/distF)^2). Example: distT 3 and distF 6
	 * give 0.8. With no tumour seed, distT stays 100000 and the prior is close to 0. The border
	 * scan makes the cost grow with voxels times border points.
	 */
	public double[][][] mapBuilding(double[][][] mat){
		double[][][] carte=new double[mat.length][mat[0].length][mat[0][0].length];

		for(int i=0;i<mat.length;i++) for(int ii=0;ii<mat[0].length;ii++) for(int iii=0;iii<mat[0][0].length;iii++){
			double distSeedF=100000;
			for(int gy=0;gy<germeF.size();gy++){
				distSeedF=Math.min(Math.sqrt(((double)i-germeF.get(gy)[0])*((double)i-germeF.get(gy)[0])+((double)ii-germeF.get(gy)[1])*((double)ii-germeF.get(gy)[1])+((double)iii-germeF.get(gy)[2])*((double)iii-germeF.get(gy)[2])),distSeedF);
			}

			//box
			int decalXY=1;
			int decalZ=1;
			// Each loop pair steps by length+2 on one axis to visit only its two faces. Example:
			// 10 slices give t=-1, then t=11. With three or fewer planes in the third axis, those
			// faces and the z difference are ignored and the distance is 2D.
			if(mat[0][0].length>3){
			for(int t=-decalXY;t<=+mat.length+decalXY;t+=mat.length+2*decalXY) for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt++) for(int ttt=-decalZ;ttt<=mat[0][0].length+decalZ;ttt++)
				distSeedF=Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)+((double)iii-ttt)*((double)iii-ttt)),distSeedF);
			for(int t=-decalXY;t<=+mat.length+decalXY;t++) for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt+=mat[0].length+2*decalXY) for(int ttt=-decalZ;ttt<=mat[0][0].length+decalZ;ttt++)
				distSeedF=Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)+((double)iii-ttt)*((double)iii-ttt)),distSeedF);
			for(int t=-decalXY;t<=+mat.length+decalXY;t++) for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt++) for(int ttt=-decalZ;ttt<=mat[0][0].length+decalZ;ttt+=mat[0][0].length+2*decalZ)
				distSeedF=Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)+((double)iii-ttt)*((double)iii-ttt)),distSeedF);
			}
			else{
				for(int t=-decalXY;t<=+mat.length+decalXY;t+=mat.length+2*decalXY) for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt++)
					distSeedF=Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)),distSeedF);
				for(int t=-decalXY;t<=+mat.length+decalXY;t++) for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt+=mat[0].length+2*decalXY)
					distSeedF=Math.min(Math.sqrt(((double)i-t)*((double)i-t)+((double)ii-tt)*((double)ii-tt)),distSeedF);
			}

			double distSeedT=100000;
			for(int gy=0;gy<germeT.size();gy++){
				distSeedT=Math.min(Math.sqrt(((double)i-germeT.get(gy)[0])*((double)i-germeT.get(gy)[0])+((double)ii-germeT.get(gy)[1])*((double)ii-germeT.get(gy)[1])+((double)iii-germeT.get(gy)[2])*((double)iii-germeT.get(gy)[2])),distSeedT);
			}

			carte[i][ii][iii]=1./(1+Math.pow(distSeedT/distSeedF,2));
		}
		return carte;
	}

	  /**
	   * Flooding watershed on a copy of the FCM map. Values are inverted (lemax - m) so bright
	   * voxels flood first, and negative values are excluded. At each level, newly admitted voxels
	   * join the single basin they touch, become boundary (0) if they touch several, or found new
	   * basins. Basins that hold a tumour seed, or lie nearer a tumour seed than the border,
	   * become tumour. The returned array holds 2 for tumour, 1 for a boundary voxel touching
	   * tumour and 0 elsewhere.
	   */
	  public double[][][] watershed(double[][][] mat) {

		  double[][][] m=new double[mat.length][mat[0].length][mat[0][0].length];
		  for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){m[i][j][k]=mat[i][j][k];}


		  int[][][] mask=new int[m.length][m[0].length][m[0][0].length];
		  double[][][] map=new double[m.length][m[0].length][m[0][0].length];
		  // lemax ends as the largest non-negative value; if every value were negative it would
		  // stay -100000 and the level loop would not run.
		  double lemax=-100000.;
		  double lemin=0.;

		  for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				  mask[i][j][k]=-1;
		  		if(m[i][j][k]>=0. && m[i][j][k]>lemax) lemax=m[i][j][k];
		  }

		  for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			  if(map[i][j][k]<0.2*lemax){
				  }
		  }

		  for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			  if(m[i][j][k]>=0.){
				map[i][j][k]=lemax-m[i][j][k];
			  }
			  else{
				  map[i][j][k]=-1.;
			  }

		  }


		  double pas=0.0001;
		  int nb_masse=0;
		  // Uses 10000 levels of (lemax-lemin)*0.0001. Example: lemax 50 rises by 0.005 per level,
		  // and each level rescans the whole volume.
		  for(double step=0; step<lemax; step=step+(lemax-lemin)*pas){
			  ArrayList<int[]> al_new=new ArrayList<int[]>();

			  for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
				  if(m[i][j][k]>=0. && map[i][j][k]<=step && mask[i][j][k]==-1){
					  int[] d=new int[3];d[0]=i;d[1]=j;d[2]=k;
					  al_new.add(d);

				  }
			  }

				int previous_size=al_new.size();
				int new_size=al_new.size();
			do {
				previous_size=new_size;
				for(int i=0; i<al_new.size(); i++){
					// Counts neighbours per basin label; label 0 (boundary) is never counted
					// because the test requires a label above 0. The neighbourhood is the 3x3
					// block in the plane plus the voxels directly above and below.
					int[] voisin=new int[nb_masse+1];
					for(int t=1; t<nb_masse+1; t++) voisin[t]=0;
					for(int a=-1; a<=1; a++) for(int b=-1; b<=1; b++){
						int c=0;
							// Out-of-range neighbours at the array edge throw and are skipped by
							// the empty catch.
							try{
								if(mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]>0) voisin[mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]]++;
							}
							catch(Exception e){}
					}

					for(int c=-1; c<=1; c++){
						int b=0;
						int a=0;
							try{
								if(mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]>0) voisin[mask[al_new.get(i)[0]+a][al_new.get(i)[1]+b][al_new.get(i)[2]+c]]++;
							}
							catch(Exception e){}
					}


					int posit_voisin=0;
					int count_voisin_different=0;
					for(int t=1; t<nb_masse+1; t++) {
						if(voisin[t]>0 ){
							count_voisin_different++;
							posit_voisin=t;
						}
					}
					if(count_voisin_different==1){
						 mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]]=posit_voisin;
					}
					else if(count_voisin_different>1){
						mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]]=0; //BKG
					}


					// A resolved voxel leaves the list, and i-- keeps the next entry from being
					// skipped.
					if(count_voisin_different!=0){
						al_new.remove(i);
						i--;
					}
				}

				new_size=al_new.size();
			} while(new_size!=previous_size);


			// Leftover voxels touch no basin. Each takes the label of the last earlier leftover
			// voxel in its 26-neighbourhood, which is already labelled by this loop, or otherwise
			// opens a new basin numbered nb_masse.
			for(int i=0; i<al_new.size(); i++){

			  boolean aUnVoisinDansLaListeResiduelle=false;
			  int [] positVoisin=new int[3];
				  for(int j=0; j<i; j++){
					  if(Math.abs(al_new.get(i)[0]-al_new.get(j)[0])<=1 &&
					 		Math.abs(al_new.get(i)[1]-al_new.get(j)[1])<=1 &&
					 		Math.abs(al_new.get(i)[2]-al_new.get(j)[2])<=1
					 		){
					 	aUnVoisinDansLaListeResiduelle=true;
					 	positVoisin[0]=al_new.get(j)[0];
					 	positVoisin[1]=al_new.get(j)[1];
					 	positVoisin[2]=al_new.get(j)[2];

					 }
				  }

				  if(aUnVoisinDansLaListeResiduelle){
					  mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]]=mask[positVoisin[0]][positVoisin[1]][positVoisin[2]];
			  		}
				  else{
						nb_masse++;
					  mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]]=nb_masse;
				  }

			}


			al_new.clear();

		  }//end step




	    // Label slots run 0..nb_masse, hence nb_masse+1. The call also marks boundary voxels next
	    // to seeded basins with -2 in mask.
	    boolean[][][] isTumor=isIncludingTheMarks(m,mask,nb_masse+1);

	    for(int t=1; t<nb_masse+1; t++) {

	    	if(isNearTheCenter(m,mask,t)){
	    		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
	    			if( mask[i][j][k]==t ){
	    				isTumor[i][j][k]=true;
	    			}
	    		}
			}
	    	}


		// Boundary voxels touching any tumour voxel, now including the near-centre basins, are
		// marked -2 and then counted as tumour.
		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			if(mask[i][j][k]==0){
				for(int a=-1;a<=1; a++) for(int b=-1;b<=1; b++) for(int c=-1;c<=1; c++){
					try{
						if(isTumor[i+a][j+b][k+c] )	mask[i][j][k]=-2;
					}
					catch(Exception e){}
				}
			}
		}

		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++)
			if(mask[i][j][k]==-2){
				isTumor[i][j][k]=true;
			}

		// Collapses every label to the output coding; -2 voxels become contour (1), all other
		// tumour voxels 2 and the rest 0.
		for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++)
			if(isTumor[i][j][k]==true){
				if(mask[i][j][k]==-2) mask[i][j][k]=1;	//contour
				else mask[i][j][k]=2;				//tumeur
			}
			else mask[i][j][k]=0;					//BKG

		  // A contour voxel is kept only if one of its 26 neighbours is tumour (2); otherwise it
		  // is set to 0.
		  for(int i=0; i<m.length; i++) for(int j=0; j<m[0].length; j++) for(int k=0; k<m[0][0].length; k++){
			  m[i][j][k]=mask[i][j][k];
			  if(mask[i][j][k]==-1) m[i][j][k]=0;
			  else if(mask[i][j][k]==1){
				  boolean voisinegal2=false;
					for(int a=-1;a<=1; a++) for(int aa=-1;aa<=1; aa++) for(int aaa=-1;aaa<=1; aaa++  ){
						try{
							if(mask[i+a][j+aa][k+aaa]==2) voisinegal2=true;
						}
						catch(Exception e ){
						}
					}
					if(!voisinegal2) m[i][j][k]=0;
			  }
		  }

		  return m;

	  }



	/**
	 * Computes the intensity-weighted barycentre of basin numMasse and compares its distance to
	 * the nearest tumour seed with the smallest distance to the array faces or to a background
	 * seed. Both seed distances are reduced by a seed radius of 3 and clamped at 0. Example: a
	 * tumour seed 10 away counts as 7, so a face 5 away makes the result false. Ties also return
	 * false.
	 */
	boolean isNearTheCenter(double[][][] m, int[][][] mask, int numMasse){ //true si la masse mask est plus près du germe central que du bord de la ROI
			double[] positionBarycentre=new double[3];
			positionBarycentre[0]=0.;
			positionBarycentre[1]=0.;
			positionBarycentre[2]=0.;
			double count=0;
			for(int i=0; i<mask.length; i++) for(int j=0; j<mask[0].length; j++) for(int k=0; k<mask[0][0].length; k++){

				if(mask[i][j][k]==numMasse){
					positionBarycentre[0]+=i*m[i][j][k];
					positionBarycentre[1]+=j*m[i][j][k];
					positionBarycentre[2]+=k*m[i][j][k];
					count+=m[i][j][k];
				}
			}
			for(int t=0; t<3; t++) positionBarycentre[t]=positionBarycentre[t]/count;


			// Distance to the planes at 0 and at length-1 on each axis, sampled at every integer
			// position of that plane.
			double minDistanceBord=1000000;
			boolean [][][] bord=new boolean[m.length][m[0].length][m[0][0].length];
			for(int j=0; j<mask[0].length; j++) for(int k=0; k<mask[0][0].length; k++){
				bord[0][j][k]=true;
				bord[mask.length-1][j][k]=true;

				if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-0.,2 )+
						Math.pow(positionBarycentre[1]-j,2)+
						Math.pow(positionBarycentre[2]-k,2)))
					minDistanceBord=Math.sqrt(Math.pow(positionBarycentre[0]-0.,2 )+
							Math.pow(positionBarycentre[1]-j,2)+
							Math.pow(positionBarycentre[2]-k,2));
				if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-(mask.length-1.),2 )+
						Math.pow(positionBarycentre[1]-j,2)+
						Math.pow(positionBarycentre[2]-k,2)))
					minDistanceBord=Math.sqrt(Math.pow(positionBarycentre[0]-(mask.length-1.),2 )+
							Math.pow(positionBarycentre[1]-j,2)+
							Math.pow(positionBarycentre[2]-k,2));
			}

			for(int i=0; i<mask.length; i++) for(int k=0; k<mask[0][0].length; k++){
				bord[i][0][k]=true;
				bord[i][mask[0].length-1][k]=true;
				if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
						Math.pow(positionBarycentre[1]-0.,2)+
						Math.pow(positionBarycentre[2]-k,2)))
					minDistanceBord=Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
							Math.pow(positionBarycentre[1]-0.,2)+
							Math.pow(positionBarycentre[2]-k,2));
				if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
						Math.pow(positionBarycentre[1]-(mask[0].length-1.),2)+
						Math.pow(positionBarycentre[2]-k,2)))
					minDistanceBord=Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
							Math.pow(positionBarycentre[1]-(mask[0].length-1.),2)+
							Math.pow(positionBarycentre[2]-k,2));
			}

			for(int i=0; i<mask.length; i++) for(int j=0; j<mask[0].length; j++){
				bord[i][j][0]=true;
				bord[i][j][mask[0][0].length-1]=true;
				if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
						Math.pow(positionBarycentre[1]-j,2)+
						Math.pow(positionBarycentre[2]-0.,2)))
					minDistanceBord=Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
							Math.pow(positionBarycentre[1]-j,2)+
							Math.pow(positionBarycentre[2]-0.,2));
				if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
						Math.pow(positionBarycentre[1]-j,2)+
						Math.pow(positionBarycentre[2]-(mask[0][0].length-1.),2)))
					minDistanceBord=Math.sqrt(Math.pow(positionBarycentre[0]-i,2 )+
							Math.pow(positionBarycentre[1]-j,2)+
							Math.pow(positionBarycentre[2]-(mask[0][0].length-1.),2));
			}

			//+ proche germe de fond
			for(int i=0; i<germeF.size(); i++){
				double distanceBord=Math.sqrt(Math.pow(positionBarycentre[0]-germeF.get(i)[0],2 )+
						Math.pow(positionBarycentre[1]-germeF.get(i)[1],2)+
						Math.pow(positionBarycentre[2]-germeF.get(i)[2],2));
				if(distanceBord>3) distanceBord=distanceBord-3;//rayon du germe
				else distanceBord=0;
				if(distanceBord<minDistanceBord) minDistanceBord=distanceBord;
			}

			double minDistancegerme=1000000;
			for(int i=0; i<germeT.size(); i++){
				double distanceGerme=Math.sqrt(Math.pow(positionBarycentre[0]-germeT.get(i)[0],2 )+
						Math.pow(positionBarycentre[1]-germeT.get(i)[1],2)+
						Math.pow(positionBarycentre[2]-germeT.get(i)[2],2));
				if(distanceGerme<minDistancegerme) minDistancegerme=distanceGerme;
			}

			if(minDistancegerme>3) minDistancegerme=minDistancegerme-3;//rayon du germe
			else minDistancegerme=0;

			if(minDistancegerme<minDistanceBord) return true;
			else return false;

	}

	/**
	 * Flags each basin label found at a tumour seed position and marks its voxels as tumour.
	 * Boundary voxels (0) next to tumour become -2 in the caller's mask and are marked tumour too.
	 * Seed coordinates must lie inside mask, otherwise indexing throws.
	 */
	boolean[][][] isIncludingTheMarks(double[][][] m, int[][][] mask, int nb_mass){

			boolean[] isTheNearest=new boolean[nb_mass];
			for(int i=0; i<nb_mass; i++) isTheNearest[i]=false;
			for(int i=0; i<germeT.size(); i++) if(mask[germeT.get(i)[0]][germeT.get(i)[1]][germeT.get(i)[2]]>=0) isTheNearest[mask[germeT.get(i)[0]][germeT.get(i)[1]][germeT.get(i)[2]]]=true;

			boolean[][][] isTumor=new boolean[m.length][m[0].length][m[0][0].length];

			for(int i=0; i<mask.length; i++) for(int j=0; j<mask[0].length; j++) for(int k=0; k<mask[0][0].length; k++){
				// Only positive labels are tested, so a seed that sits on a boundary voxel does
				// not turn label 0 into tumour.
				if(mask[i][j][k]>0){
					if(mask[i][j][k]>=0 && isTheNearest[mask[i][j][k]]==true) isTumor[i][j][k]=true;
					else isTumor[i][j][k]=false;
				}
			}

			for(int i=0; i<mask.length; i++) for(int j=0; j<mask[0].length; j++) for(int k=0; k<mask[0][0].length; k++){
				if(mask[i][j][k]==0){
					for(int a=-1;a<=1; a++) for(int b=-1;b<=1; b++) for(int c=-1;c<=1; c++){
					try{
						if(isTumor[i+a][j+b][k+c] )	mask[i][j][k]=-2;
					}
					catch(Exception e){}
					}
				}
			}

			for(int i=0; i<mask.length; i++) for(int j=0; j<mask[0].length; j++) for(int k=0; k<mask[0][0].length; k++)
				if(mask[i][j][k]==-2) isTumor[i][j][k]=true;

			return isTumor;

		}





  /**
   * Drops "Composite" entries from the image list and requires exactly one remaining image;
   * otherwise it only logs. It reads that image and its 2D height map, smooths the map, and
   * rebuilds the 3D stack with slices along the old X, width along the old Y and height along the
   * old Z. It resizes the stack to the 2D pixel grid and draws one outline slice per map row.
   * Finally it merges both into the saved SeedImage composite.
   */
  public static void recalage(){

	// Height values are compared against this threshold times 10, and they are divided by 10 and
	// by fluo2DsizePixel wherever they become pixel rows.
	double seuilHauteurImageEpaisseur=3.;

	MonImage fluo=new MonImage();

	MesImages mi=new MesImages();
	mi.removeClosedImages();
	for(int y=0;y<MesImages.image.size();y++){
		if(MesImages.image.get(y).description.equals("Composite")){
			MesImages.image.remove(y);
			MesImages.description.remove(y);
			y--;
		}
	}

	mi.removeClosedImages();

	if(MesImages.image.size()>1){
		IJ.log("Traitement impossible, plusieurs images sont detect\u00e9es.");
		IJ.log("L'algo traite les images 1 par 1. Veuillez fermer les images non utiles");
	}
	else if(MesImages.image.size()==0){
		IJ.log("Traitement impossible, aucune image detect\u00e9e.");
		IJ.log("Veuillez ouvrir une image avec la fonction 'open Image TIF'");
	}
	else{

		fluo.readFluo3D(MesImages.image.get(0));





		double[][][] matfluo3D=fluo.getMatrice();

		fluo.fluo2D.close();




		double maxiHauteur=0;

		// ipc2 is a thresholded copy of fluo2Dcontour, so the means are read from values not yet
		// averaged. Values under 30 are zeroed, then each interior pixel becomes its 5x5 mean plus 1:
		// 25 pixels of 40 give 41.
		ImageProcessor ipc=fluo.fluo2Dcontour.getProcessor();
		ImageProcessor ipc2=ipc.duplicate();
		ImageStatistics isc=ipc.getStatistics();
		// maxiHauteur stays 0 unless the map maximum is positive; it then holds that maximum
		// divided by 10.
		if(isc.max>maxiHauteur) maxiHauteur=isc.max/10;

		for(int i=2;i<fluo.fluo2Ddimension[0]-2;i++)
			for(int j=2;j<fluo.fluo2Ddimension[1]-2;j++)
				if(ipc2.getPixelValue(i, j)<seuilHauteurImageEpaisseur*10) ipc2.putPixelValue(i, j, 0.);//seuillage 3mm
		for(int i=2;i<fluo.fluo2Ddimension[0]-2;i++){
			for(int j=2;j<fluo.fluo2Ddimension[1]-2;j++){
				double moy=0;
				for(int a=-2;a<=2;a++){
					for(int b=-2;b<=2;b++){
						moy+=ipc2.getPixelValue(i+a, j+b);
					}
				}
				ipc.putPixelValue(i, j, moy/25.+1);
			}
		}

		// Only map columns 125 to 374 (250 columns) enter the outline and the resized stack.
		int debut=125;
		int fin=375;



		//taille images
		double taille2DmmX=fluo.fluo2Ddimension[0]*fluo.fluo2DsizePixel;
		double taille2DmmY=(fin-debut)*fluo.fluo2DsizePixel;
		double taille3DmmX=fluo.sizeImage[0]*fluo.sizeVoxel[0];
		double taille3DmmY=fluo.sizeImage[1]*fluo.sizeVoxel[1];

		// Number of slices and width of the rebuilt stack that cover the 2D map extent in 3D voxel
		// units. Example: 500 map pixels of 0.2 give 100, and a 0.5 voxel gives 200 slices.
		int newTailleX3D=(int)(taille2DmmX/fluo.sizeVoxel[0]);
		int newTailleY3D=(int)(taille2DmmY/fluo.sizeVoxel[1]);


		// The stack height is ceil(maxiHauteur) when that exceeds the Z size, and Z size + 1
		// otherwise, so the volume always fits.
		int thehauteur=0;
		if(maxiHauteur>fluo.sizeImage[2]) thehauteur=(int)Math.ceil(maxiHauteur);
		else thehauteur=fluo.sizeImage[2]+1;
		fluo.fluo2Dcontour.show();
		ImageStack ims=new ImageStack(newTailleY3D,thehauteur);


		// Re-expresses the map origin relative to the first kept column (debut).
		fluo.fluo2DpositionOrigineY=fluo.fluo2DpositionOrigineY-debut;
		// Half of the gap between the 3D physical extent and the map window, used to centre one
		// inside the other.
		double decallage2ROIX=(fluo.sizeImage[0]*fluo.sizeVoxel[0]-(fluo.fluo2DpositionFinX-fluo.fluo2DpositionDepartX))/2.;
		double decallage2ROIY=(fluo.sizeImage[1]*fluo.sizeVoxel[1]-(fluo.fluo2DpositionFinY-fluo.fluo2DpositionDepartY))/2.;

		//positionnement de la lésion au sein de la ROI 3D
		int debutX=(int)Math.floor((fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel+fluo.fluo2DpositionDepartX-decallage2ROIX)/fluo.sizeVoxel[0]);
		int debutY=(int)Math.floor((fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel+fluo.fluo2DpositionDepartY-decallage2ROIY)/fluo.sizeVoxel[1]);

		double[] biais=new double[3];
		biais[0]=(fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel+fluo.fluo2DpositionDepartX-decallage2ROIX)/fluo.sizeVoxel[0]-debutX;
		biais[1]=(fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel+fluo.fluo2DpositionDepartY-decallage2ROIY)/fluo.sizeVoxel[1]-debutY;
		biais[2]=0;

		double[] echelleFluo2D3D=new double[2];
		echelleFluo2D3D[0]=fluo.fluo2DsizePixel/fluo.sizeVoxel[0];//factor expansion Fluo2D (décrémentation) compared to 3D
		echelleFluo2D3D[1]=fluo.fluo2DsizePixel/fluo.sizeVoxel[1];//factor expansion Fluo2D (décrémentation) compared to 3D

		//px2D * A + B = px3D
		AX=echelleFluo2D3D[0];
		// (debutX/e)*e equals debutX up to rounding, so BX is about -debutX. A map row r then maps
		// to slice r*AX - debutX; BY works the same way with debutY.
		BX=-(debutX/echelleFluo2D3D[0])*echelleFluo2D3D[0];
		AY=echelleFluo2D3D[1];
		BY=-(debutY/echelleFluo2D3D[1])*echelleFluo2D3D[1];
		AZ=fluo.fluo2DsizePixel/fluo.sizeVoxel[2];

		//image vide devant
		ImageProcessor ip=new FloatProcessor(newTailleY3D,thehauteur);
		// Blank leading slices place the data at slice debutX; all of them share one empty
		// processor.
		for(int k=0;k<debutX;k++) ims.addSlice("im",ip);

		//remplissage
		IJ.log("siz"+fluo.sizeImage[0]);

		// Source slice kk goes to slice debutX+kk and source y goes to column debutY+i. Z is
		// flipped into the bottom rows. Example: height 60 and Z size 40 fill rows 20..59, with
		// z=0 on row 59.
		for(int k=debutX,kk=0;k<debutX+fluo.sizeImage[0];k++,kk++){
			ip=new FloatProcessor(newTailleY3D,thehauteur);
			for(int i=0;i<fluo.sizeImage[1];i++){
				for(int j=0+(thehauteur-fluo.sizeImage[2]),jj=0;j<fluo.sizeImage[2]+(thehauteur-fluo.sizeImage[2]);j++,jj++)


					ip.putPixelValue(debutY+i,j,matfluo3D[kk][i][fluo.sizeImage[2]-1-jj]);
			}
			ims.addSlice("im",ip);
		}

		//image vide à la suite
		ip=new FloatProcessor(newTailleY3D,thehauteur);
		// Trailing blank slices bring the stack to newTailleX3D slices.
		for(int k=debutX+fluo.sizeImage[0];k<newTailleX3D;k++) ims.addSlice("im",ip);


    	// Saved for recalage(double[][][], double[][][]), which rebuilds stacks with the same
    	// geometry.
    	fluosizeAvantResize=new int[3]  ;
    	fluosizeAvantResize[0]=newTailleY3D;
    	fluosizeAvantResize[1]=thehauteur;
    	fluosizeAvantResize[2]=newTailleX3D;

     	fluosizeImage=new int[3];
     	fluosizeImage[0]=fluo.sizeImage[0];
     	fluosizeImage[1]=fluo.sizeImage[1];
     	fluosizeImage[2]=fluo.sizeImage[2];

		debutCoupeX=debutX;
		debutCoupeY=debutY;

		ImagePlus ii=new ImagePlus("flu",ims);


		// Rotates the voxel sizes to the new axes: width is the old Y, height the old Z and slices
		// the old X.
		double tmp=fluo.sizeVoxel[0];
		fluo.sizeVoxel[0]=fluo.sizeVoxel[1];
		fluo.sizeVoxel[1]=fluo.sizeVoxel[2];
		fluo.sizeVoxel[2]=tmp;

		fluo.imp=ii;
		fluo.fluo2D.close();


		fluo.updateSize();

		// Resamples to 250 columns, a height in 2D pixels and one slice per map row, so composite
		// slices line up with the outline slices.
		fluo.resize(fin-debut,(int)(fluo.sizeImage[1]*fluo.sizeVoxel[1]/fluo.fluo2DsizePixel),fluo.fluo2Ddimension[0]);
		fluo.updateSize();

    	fluosizeApresResize=new int[3]  ;
    	fluosizeApresResize[0]=fin-debut;
    	fluosizeApresResize[1]=(int)(fluo.sizeImage[1]*fluo.sizeVoxel[1]/fluo.fluo2DsizePixel);
    	fluosizeApresResize[2]=fluo.fluo2Ddimension[0];

		fluo.imp.show();


		// One outline slice per map row, each 250 wide and as tall as the resized stack;
		// putPixelValue ignores coordinates outside the slice.
		ImageStack ims3d = new ImageStack(fin-debut,fluo.sizeImage[1]);
		ISepaisseur = new ImageStack(fin-debut,fluo.sizeImage[1]);


		tyty=5;


		for(int i=0;i<fluo.fluo2Ddimension[0];i++){
			ImageProcessor ipc3d= new FloatProcessor(fin-debut,fluo.sizeImage[1]);

			//BARRE supErieure
			for(int j=debut,newj=0;j<fin;j++,newj++){
				// Top bar: a column with height value v above the threshold gets a point on row
				// sizeImage[1] - v/10/fluo2DsizePixel. Example: v 60 and pixel 0.5 give 12 rows
				// above the base. When the previous column also passes the threshold, half of the
				// row jump is drawn from each side to close the gap; with equal heights each loop
				// draws one point.
				if(ipc.getPixelValue(i, j)>seuilHauteurImageEpaisseur*10){

					ipc3d.putPixelValue(newj,fluo.sizeImage[1]-(int)(ipc.getPixelValue(i, j)/10/fluo.fluo2DsizePixel), 1.);

					if(ipc.getPixelValue(i, j-1)>seuilHauteurImageEpaisseur*10){
						int diff=((int)(ipc.getPixelValue(i, j)/10/fluo.fluo2DsizePixel)-(int)(ipc.getPixelValue(i, j-1)/10/fluo.fluo2DsizePixel))/2;
						for(int jjjj=0;jjjj<=diff;jjjj++){
							ipc3d.putPixelValue(newj,fluo.sizeImage[1]-(int)(ipc.getPixelValue(i, j )/10/fluo.fluo2DsizePixel)+jjjj,1);
							ipc3d.putPixelValue(newj-1,fluo.sizeImage[1]-(int)(ipc.getPixelValue(i, j-1)/10/fluo.fluo2DsizePixel)-jjjj, 1.);
						}
						for(int jjjj=0;jjjj>=diff;jjjj--){
							ipc3d.putPixelValue(newj,fluo.sizeImage[1]-(int)(ipc.getPixelValue(i, j )/10/fluo.fluo2DsizePixel)+jjjj,1);
							ipc3d.putPixelValue(newj-1,fluo.sizeImage[1]-(int)(ipc.getPixelValue(i, j-1)/10/fluo.fluo2DsizePixel)-jjjj, 1.);
						}
					}

				}

			}



			//rond gauche
			boolean trigger=false;
			// Left end: at the first column above the threshold, an arc of radius hauteur is drawn
			// over the next hauteur-1 columns. Example: hauteur 4 gives rows S-1, S-1 and S for
			// the three columns, where S is sizeImage[1]; the row S falls outside the slice and is
			// ignored.
			for(int j=debut,newj=0;j<fin &&!trigger;j++,newj++){

				if(ipc.getPixelValue(i, j)>seuilHauteurImageEpaisseur*10){
					trigger=true;
					int hauteur=(int)(ipc.getPixelValue(i, j)/10/fluo.fluo2DsizePixel);

					for(int jj=newj+1,jjj=hauteur-1;jj<hauteur+newj;jj++,jjj--){
						ipc3d.putPixelValue(jj, fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-jjj*jjj)), 1.);

						int diff=((fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-jjj*jjj))) - (fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-(jjj+1)*(jjj+1)))))/2;
						for(int jjjj=0;jjjj<=diff;jjjj++){
							ipc3d.putPixelValue(jj,(fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-jjj*jjj))-jjjj),1);
								ipc3d.putPixelValue(jj-1,(fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-(jjj+1)*(jjj+1)))+jjjj), 1.);

						}
					}

				}

			}

			//rond droite
			 trigger=false;
			// Mirror of the left end, drawn from the last column above the threshold and moving
			// left.
			for(int j=fin-1,newj=fin-debut-1;j>=debut &&!trigger;j--,newj--){
				if(ipc.getPixelValue(i, j)>seuilHauteurImageEpaisseur*10){
					trigger=true;
					int hauteur=(int)(ipc.getPixelValue(i, j)/10/fluo.fluo2DsizePixel);

					for(int jj=newj-1,jjj=hauteur-1;jj>=newj-hauteur;jj--,jjj--){
						ipc3d.putPixelValue(jj, fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-jjj*jjj)), 1.);
						int diff=((fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-jjj*jjj))) - (fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-(jjj+1)*(jjj+1)))))/2;
						for(int jjjj=0;jjjj<=diff;jjjj++){
							ipc3d.putPixelValue(jj,(fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-jjj*jjj))-jjjj),1);
							ipc3d.putPixelValue(jj+1,(fluo.sizeImage[1]-hauteur+(int)Math.round(Math.sqrt(hauteur*hauteur-(jjj+1)*(jjj+1)))+jjjj), 1.);
						}
					}
				}
			}

			// The same processor goes into both stacks, so they share pixel data; ISepaisseur
			// keeps the outline for the later overlay.
			ims3d.addSlice(ipc3d);
			ISepaisseur.addSlice(ipc3d);

		}

		fluo.fluo2Dcontour.close();

		ImagePlus iplc3d=new ImagePlus("epaisseur",ims3d);

		for (int i=1; i<=iplc3d.getNSlices(); i++) {
			ImageProcessor ip2 = iplc3d.getProcessor();
		}

		iplc3d.show();


		// Merges by window titles, so the "flu" and "epaisseur" windows shown above must still be
		// open. The resulting "Composite" is renamed SeedImage and given a display LUT.
		IJ.run("Merge Channels...", "red=*None* green=flu blue=*None* gray=epaisseur create");
		IJ.selectWindow("Composite");
		ImagePlus  imCompoz=IJ.getImage();
		imCompoz.setTitle("SeedImage");
		IJ.selectWindow("SeedImage");
		IJ.run("Rainbow Benoit");


		// The composite is saved next to the source as <name>_composite_epaisseur.tif; a path with
		// no '.' makes substring throw.
		int positionPointString=fluo.chemin.lastIndexOf(".");
		String filenamefintif=fluo.chemin.substring(0,positionPointString);

		filenamefintif=filenamefintif+"_composite_epaisseur.tif";
		IJ.save(imCompoz, filenamefintif);
		IJ.log("image composite sauvegard\u00e9e!");



		//Sauvegarde
		int[] sizeImage=new int[3];
		sizeImage[0]=iplc3d.getWidth();
		sizeImage[1]=iplc3d.getHeight();
		sizeImage[2]=iplc3d.getNSlices();
		double[] sizeVoxel=new double[3];
		sizeVoxel[0]=fluo.fluo2DsizePixel;
		sizeVoxel[1]=fluo.fluo2DsizePixel;
		sizeVoxel[2]=fluo.fluo2DsizePixel;
		// Registers the current image with fluo2DsizePixel as the voxel size on all three axes.
		mi.addMonImage(new MonImage(IJ.getImage(),sizeImage, sizeVoxel));
	}

  }




  /**
   * Builds the overlay in the same geometry as recalage(): a copy of the outline stack, then the
   * given intensity and segment volumes placed at the saved offsets and resized to the saved size.
   * These are merged with contour in green, outline in blue and intensity in gray. Each
   * setMinAndMax call applies to the image shown just before it.
   */
  public static void recalage(double[][][] matfluo3D, double[][][] segment){

	  ImageStack imse = new ImageStack(ISepaisseur.getWidth(),ISepaisseur.getHeight());
		// The new stack holds the same processors as ISepaisseur, so pixel data is shared, not
		// copied.
		for (int i=0; i<ISepaisseur.getSize(); i++) imse.addSlice(ISepaisseur.getProcessor(i+1));
		ImagePlus ipl=new ImagePlus("epaisseur",imse);
		ipl.show();
    	IJ.setMinAndMax(0,1);


		//FLUO 3D
		ImageStack ims=new ImageStack(fluosizeAvantResize[0],fluosizeAvantResize[1]);

		//image vide devant
		ImageProcessor ip=new FloatProcessor(fluosizeAvantResize[0],fluosizeAvantResize[1]);
		for(int k=0;k<debutCoupeX;k++) ims.addSlice("im",ip);

		//remplissage
		for(int k=debutCoupeX,kk=0;k<debutCoupeX+fluosizeImage[0];k++,kk++){
			ip=new FloatProcessor(fluosizeAvantResize[0],fluosizeAvantResize[1]);
			for(int i=0;i<fluosizeImage[1];i++){
				for(int j=0+(fluosizeAvantResize[1]-fluosizeImage[2]),jj=0;j<fluosizeImage[2]+(fluosizeAvantResize[1]-fluosizeImage[2]);j++,jj++)
					ip.putPixelValue(debutCoupeY+i,j,matfluo3D[kk][i][fluosizeImage[2]-1-jj]);
			}
			ims.addSlice("im",ip);
		}
		//image vide à la suite
		ip=new FloatProcessor(fluosizeAvantResize[0],fluosizeAvantResize[1]);
		for(int k=debutCoupeX+fluosizeImage[0];k<fluosizeAvantResize[2];k++) ims.addSlice("im",ip);


    ImagePlus ii=new ImagePlus("fluo",ims);
    MonImage mi=new MonImage(ii);
    mi.resize(fluosizeApresResize[0], fluosizeApresResize[1], fluosizeApresResize[2]);
    mi.updateSize();
    mi.imp.show();


	double maxi=0;
	for(int it=0; it<matfluo3D.length;it++) for(int iit=0; iit<matfluo3D[0].length;iit++) for(int iiit=0; iiit<matfluo3D[0][0].length;iiit++)
		if(matfluo3D[it][iit][iiit]>maxi) maxi=matfluo3D[it][iit][iiit];
    // The display range runs from 0 to the largest intensity in the volume.
    IJ.setMinAndMax(0,maxi);


	//segment 3D
	ImageStack ims2=new ImageStack(fluosizeAvantResize[0],fluosizeAvantResize[1]);

	//image vide devant
	ImageProcessor ip2=new FloatProcessor(fluosizeAvantResize[0],fluosizeAvantResize[1]);
	for(int k=0;k<debutCoupeX;k++) ims2.addSlice("im",ip);

	//remplissage
	for(int k=debutCoupeX,kk=0;k<debutCoupeX+fluosizeImage[0];k++,kk++){
		ip2=new FloatProcessor(fluosizeAvantResize[0],fluosizeAvantResize[1]);
		for(int i=0;i<fluosizeImage[1];i++){
			for(int j=0+(fluosizeAvantResize[1]-fluosizeImage[2]),jj=0;j<fluosizeImage[2]+(fluosizeAvantResize[1]-fluosizeImage[2]);j++,jj++)
				ip2.putPixelValue(debutCoupeY+i,j,segment[kk][i][fluosizeImage[2]-1-jj]);
		}
		ims2.addSlice("im",ip2);
	}
	//image vide à la suite
	ip2=new FloatProcessor(fluosizeAvantResize[0],fluosizeAvantResize[1]);
	for(int k=debutCoupeX+fluosizeImage[0];k<fluosizeAvantResize[2];k++) ims2.addSlice("im",ip2);


ImagePlus ii2=new ImagePlus("contour",ims2);
MonImage mi2=new MonImage(ii2);
mi2.resize(fluosizeApresResize[0], fluosizeApresResize[1], fluosizeApresResize[2]);
mi2.updateSize();
mi2.imp.show();

  // Segment values are 0, 1 or 2, so the range 0..5 shows them dimmed.
  IJ.setMinAndMax(0,5);


		IJ.run("Merge Channels...", "red=*None* green=contour blue=epaisseur gray=fluo create");

	    }



		/**
		 * Masks resultFCM with the watershed (labels 1 and 2 kept), removes isolated voxels,
		 * writes the result into image 0 and saves <source name>_MLFCM.tif plus the report as
		 * _MLFCM.txt. Any exception, such as running before MLFCM, only logs a warning.
		 */
		public static void valide(){
		try{
			MesImages mi=new MesImages();
			mi.removeClosedImages();
			double[][][] m=resultFCM;
			double[][][] mseg=resultWAT;

			double maxi=0;
			for(int i=0;i<m.length;i++)for(int ii=0;ii<m[0].length;ii++) for(int iii=0;iii<m[0][0].length;iii++){
				// Label 0 is the only value under 0.1, so contour and tumour voxels keep their FCM
				// value.
				if(mseg[i][ii][iii]<0.1) m[i][ii][iii]=0;
				if(m[i][ii][iii]>maxi) maxi=m[i][ii][iii];
			}


			//suppression des voxels isolés
			{
				double[][][] mo=new double[m.length][m[0].length][m[0][0].length];
				for(int i=0;i<m.length;i++)for(int ii=0;ii<m[0].length;ii++) for(int iii=0;iii<m[0][0].length;iii++){
					// mo is a frozen copy, so zeroing m below does not change the neighbour counts
					// of later voxels.
					if(m[i][ii][iii]<maxi*0.0001){
						mo[i][ii][iii]=0;
					}
					else mo[i][ii][iii]=m[i][ii][iii];

				}
				for(int i=0;i<m.length;i++)for(int j=0;j<m[0].length;j++) for(int k=0;k<m[0][0].length;k++){
						int nbVoisin=0;
						for(int a=-1;a<=1;a++)for(int aa=-1;aa<=1;aa++) for(int aaa=-1;aaa<=1;aaa++)
							try{
								if(mo[i+a][j+aa][k+aaa]>=maxi*0.1) nbVoisin++;
							}
							catch(Exception e){}

						// A voxel is cleared when at most 2 voxels of its 3x3x3 block, itself
						// included, reach 10% of the maximum. Example: maximum 200 makes the
						// threshold 20.
						if(nbVoisin<=2) m[i][j][k]=0;
				}
			}



			Traitement t=new Traitement();
			mi.image.get(0).fillZeroEverywhere();
			mi.image.get(0).setMatrice(m);
			String path=mi.image.get(0).dir+mi.image.get(0).fil;
					int positionPointString=path.lastIndexOf(".");
					String filenametif=path.substring(0,positionPointString);
			mi.image.get(0).saveImageTIF(filenametif+"_MLFCM.tif",mi.image.get(0).sizeVoxel);

					String pathFileResult=filenametif+"_MLFCM.txt";
			PrintWriter sortie=new PrintWriter(new FileWriter(pathFileResult,false));

			sortie.println(""+resultat);
			IJ.log("Well done !");
			sortie.close();
		}
		catch(Exception e){IJ.log("WARNING : Probleme validation");}
		}
		/**
		 * Asks for an output path and applies the same masking and cleaning as valide(), but saves
		 * only the TIF, at the chosen path plus "_MLFCM.tif"; a cancelled dialog returns without
		 * saving.
		 */
		public static void valideSavePath(){
		try{
			IJ.log("Merci de s\u00e9lectionner le fichier d'enregistrement des r\u00e9sultats");
			JFileChooser dialogue;
			// Opens in the first image's folder; if the list is empty, get(0) throws and the
			// current directory is used.
			try{dialogue=new JFileChooser(new File(MesImages.image.get(0).dir));}
			catch(Exception e){dialogue=new JFileChooser(new File("."));}

			String fil="";
			int x=dialogue.showSaveDialog(null);
			// If the dialog is cancelled, nothing is saved.
			if(x==JFileChooser.APPROVE_OPTION) {
					File fichier=dialogue.getSelectedFile();
					fil=fichier.getPath();
				}
			else return;
			IJ.log("path : "+fil);


			MesImages mi=new MesImages();
			mi.removeClosedImages();
			double[][][] m=resultFCM;
			double[][][] mseg=resultWAT;

			double maxi=0;
			for(int i=0;i<m.length;i++)for(int ii=0;ii<m[0].length;ii++) for(int iii=0;iii<m[0][0].length;iii++){
				if(mseg[i][ii][iii]<0.1) m[i][ii][iii]=0;
				if(m[i][ii][iii]>maxi) maxi=m[i][ii][iii];
			}


			//suppression des voxels isolés
			{
				double[][][] mo=new double[m.length][m[0].length][m[0][0].length];
				for(int i=0;i<m.length;i++)for(int ii=0;ii<m[0].length;ii++) for(int iii=0;iii<m[0][0].length;iii++){
					if(m[i][ii][iii]<maxi*0.0001){
						mo[i][ii][iii]=0;
					}
					else mo[i][ii][iii]=m[i][ii][iii];

				}
				for(int i=0;i<m.length;i++)for(int j=0;j<m[0].length;j++) for(int k=0;k<m[0][0].length;k++){
						int nbVoisin=0;
						for(int a=-1;a<=1;a++)for(int aa=-1;aa<=1;aa++) for(int aaa=-1;aaa<=1;aaa++)
							try{
								if(mo[i+a][j+aa][k+aaa]>=maxi*0.1) nbVoisin++;
							}
							catch(Exception e){}

						if(nbVoisin<=2) m[i][j][k]=0;
				}
			}



			Traitement t=new Traitement();
			mi.image.get(0).fillZeroEverywhere();
			mi.image.get(0).setMatrice(m);
			mi.image.get(0).saveImageTIF(fil+"_MLFCM.tif",mi.image.get(0).sizeVoxel);

		}
		catch(Exception e){IJ.log("WARNING : Probleme validation");}
		}



	/**
	 * Replaces each positive voxel with the smallest positive value in its 3x3x3 block; zero and
	 * negative voxels give 0. The voxel itself counts, so v is never empty.
	 */
	public double[][][] medianMin(double[][][] m){
				double[][][] matres=new double[m.length][m[0].length][m[0][0].length];
				int taille=1;


				for(int i=0;i<m.length;i++)for(int j=0;j<m[0].length;j++) for(int k=0;k<m[0][0].length;k++){
					matres[i][j][k]=0;
				}

				for(int i=0;i<m.length;i++)for(int j=0;j<m[0].length;j++) for(int k=0;k<m[0][0].length;k++){
					if(m[i][j][k]>0){
						int count=0;
						for(int x=-taille;x<=taille;x++)for(int y=-taille;y<=taille;y++) for(int z=-taille;z<=taille;z++){
							try{
								if(m[i+x][j+y][k+z]>0) count++;
							}
							catch(Exception e){}
						}
						double[] v=new double[count];
						int cpt=0;
						for(int x=-taille;x<=taille;x++)for(int y=-taille;y<=taille;y++) for(int z=-taille;z<=taille;z++){
							try{
								if(m[i+x][j+y][k+z]>0){
									v[cpt]=m[i+x][j+y][k+z];
									cpt++;
								}
							}
							catch(Exception e){}
						}
						Arrays.sort(v);
						matres[i][j][k]=v[0];
					}
				}
				return matres;

			}




	}
	/**
	 * Coefficients of px3D = px2D*A + B set by recalage() and read by both addPoint methods; they
	 * stay 0 until the fusion has run.
	 */
	public static double AX,AY,AZ,BX,BY;

	}
